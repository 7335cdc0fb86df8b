/*
 * Builds the records of a signing portfolio from request parameters and makes full copies of
 * existing portfolios. createPlaceholderSigners and insertStepSignaturePositions walk request
 * parameter lists in order, pairing the n-th entry with the n-th portfolio step.
 * applyPortfolioRedirectSettings turns request parameters into portfolio metadata entries.
 * clonePortfolio creates a new portfolio root, then copies managers, observers and closures, then
 * documents, refusal and steps with their dependent rows, then metadata and fields. The copy
 * rewrites references through a map of workflow step IDs and a list of new document IDs that is
 * index-aligned with the source documents. Subclasses supply persistence and lookup through the
 * abstract methods, and every call runs on the connection the caller passes in.
 */
package welroren.secsignersigg;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfRefuse;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * The concrete methods here fix the order of the create and copy flows, and the abstract hooks at
 * the end do the storage work. None of the concrete methods commit or close the connection they
 * are given.
 */
public abstract class AbstractPortfolioHandler extends AbstractBaseHandler {
  /**
   * Creates the placeholder signers.
   *
   * @param portfolioId
   *            The ID of the portfolio
   * @param placeholders
   *            The placeholder parameters, one entry per step
   * @param steps
   *            The portfolio steps
   * @param requestContext
   *            The request context
   * @param connection
   *            DB connection
   * @throws PortalException
   * @throws SQLException
   */

  @SuppressWarnings("unchecked")
  final void createPlaceholderSigners(Long portfolioId, List<Map<String, Object>> placeholders, List<WorkflPfStep> steps, RequestContext requestContext, Connection connection) throws PortalException, SQLException, ConfigException {

    // Iterates the outer list, which holds one entry per portfolio step.
    Iterator<Map<String, Object>> plceholderIter;

    // Holds the outer step entry first, and then each signer entry inside the inner loop. The
    // step's mail fields are therefore read before the inner loop overwrites it.
    Map<String, Object> placeholder;

    // An empty placeholder list creates no signers.
    if (!CollectionUtils.isEmpty(placeholders)) {
      plceholderIter = placeholders.iterator();
      // This index pairs each outer entry with steps.get(index). It advances even for entries
      // without signers, so such an entry still uses up a step. For example, with entries [A
      // without signers, B with two signers], both of B's signers go to steps.get(1).
      int placeholderPosition = 0;
      while (plceholderIter.hasNext()) {
        placeholder = plceholderIter.next();

        // The "placeholder" key of a step entry holds the list of signer maps for that step.
        List<Map<String, Object>> placeHolderSigner = ParamUtils.getList(placeholder, "placeholder");


        if (!CollectionUtils.isEmpty(placeHolderSigner)) {
          // Get every parameter
          String mailsender = ParamUtils.getString(placeholder, "mailsender");
          String mailsubject = ParamUtils.getString(placeholder, "mailsubject");
          String mailtext = ParamUtils.getString(placeholder, "mailtext");
          Iterator<Map<String, Object>> pholderSignerIter = placeHolderSigner.iterator();
          while (pholderSignerIter.hasNext()) {
            placeholder = pholderSignerIter.next();

            // If the request has more step entries than there are steps, this get throws
            // IndexOutOfBoundsException.
            WorkflowStep step = steps.get(placeholderPosition);
            // signer_type must be present, because the equalsIgnoreCase call below is made on this
            // value.
            String signerType = (String) placeholder.get("signer_type");
            String email;
            String name = (String) placeholder.get("name");
            String firstname = (String) placeholder.get("firstname");
            String lastname = (String) placeholder.get("lastname");
            String organization = (String) placeholder.get("title");
            // Takes the first phone number found under mobilephonenr, phonenumber or
            // authphonenumber, in that order.
            String mobilePhoneNr = getPhoneNumber(placeholder);
            // Takes the first non-empty value of emailaddress, authmail or mail.
            email = getEmailAddress(placeholder);
            // Only external signers fall back to the name. An external signer with name "Sales
            // Team" and no mail key gets "Sales Team" as its email address.
            if (signerType.equalsIgnoreCase("external") && StringUtils.isEmpty(email)) {
              //If no email was given, the name is used
              email = name;
            }
            // Validation runs before the signer object is built. If it throws, nothing is stored
            // for this signer.
            validateSignerContacts(step, placeholder, requestContext, connection);
            // placeholder_name selects which placeholder of the step this signer fills.
            String phPattern = (String) placeholder.get("placeholder_name");
            PlaceholderSigner placeholderSigner = new PlaceholderSigner();
            placeholderSigner.setPlaceholderName(phPattern);
            placeholderSigner.setName(name);
            placeholderSigner.setSignerType(signerType);
            placeholderSigner.setTitle(organization);
            placeholderSigner.setFirstName(firstname);
            placeholderSigner.setLastName(lastname);
            placeholderSigner.setEmailAddress(email);
            placeholderSigner.setMobilePhoneNr(mobilePhoneNr);
            placeholderSigner.setMailSender(mailsender);
            placeholderSigner.setMailSubject(mailsubject);
            placeholderSigner.setMailText(mailtext);
            // The subclass stores the signer, and the returned WorkflStepSigner is not used here.
            setPlaceholderSigner(step, portfolioId, placeholderSigner, requestContext, connection);
          }
        } else {
          // The logged position is zero-based, matching the index into steps.
          Log.warn("No placeholder to set in workflow step " + placeholderPosition);
        }

        placeholderPosition++;
      }
    }

  }

  /**
   * Method is used to store the signature position before a template is used
   *
   * @param portfolioId           The portfolio ID
   * @param parameterParcels      the parameter parcels to update the template
   * @param steps                 The WorkflPfSteps
   * @param parameterSignerRights the signer rights by signer ID
   */
  @SuppressWarnings("unchecked")
  protected final void insertStepSignaturePositions(Long portfolioId, List<Map<String, Object>> parameterParcels,
                                                  List<WorkflPfStep> steps, Map<Long, Long> stepIdList, List<Map<String, Object>> parameterSignerRights, boolean deepStartTemplateFilling,
                                                  Map<String, Object> docParameters, RequestContext requestContext,
                                                  Connection connection) throws PortalException, ConfigException,
      SQLException {

    Log.info("Insert portfolio step signature positions for portfolio width ID '"
        + portfolioId
        + "'.");

    // With no parcels the method returns before the template filler, form map or portfolio are
    // loaded.
    if (CollectionUtils.isEmpty(parameterParcels)) {
      return;
    }

    // One filler is fetched and reused for every step parcel.
    DocumentTemplateFiller documentTemplateFiller = ServiceLocator.getInstance().getTemplateFiller();

    // This string-keyed ID map is loaded once and shared by the annotation, access and
    // template-fill calls of every step.
    Map<String, Long> formMap = new WorkflDocumentDao2(requestContext, getDbContext()).getFormMap(portfolioId, connection);

    WorkflPortfolio portfolio = loadPortfolio(portfolioId, requestContext, connection);
    // Parcel i is paired with steps.get(i). Fewer parcels than steps is allowed, and the remaining
    // steps are left untouched.
    int stepPosition = 0;

    for (Map<String, Object> steParameterParcel : parameterParcels) {

      // More parcels than steps is rejected. With three parcels and two steps, the third pass has
      // stepPosition 2, which is greater than 1, so ConfigException is thrown.
      if (stepPosition > steps.size() - 1) {
        throw new ConfigException("Error while starting workflow. Reason: More steps were defined in the request than are configured in the workflow template.");
      }
      // Passed as the skipRestrictions argument of createPortfolioDocSigAnnots. This method always
      // passes false.
      boolean stepDocsOnly = false;
      WorkflPfStep workflPfStep = steps.get(stepPosition);

      // create signature positions
      List<WflPfDocSigAnnot> sigantures = createPortfolioDocSigAnnots(workflPfStep, portfolioId, steParameterParcel, formMap, stepIdList, stepDocsOnly, requestContext, connection);

      /*
       * Get document access of this step
       */
      Map<Long, WorkflPfDocAccess> workflPfDocAccessList = buildPfDocRestrictions(workflPfStep, portfolioId, steParameterParcel, formMap, requestContext, connection);
      /*
       * if visibility false for signature doc ==> Stop!
       */
      if (!CollectionUtils.isEmpty(sigantures) && (!CollectionUtils.isEmpty
          (workflPfDocAccessList))) {
        // The visibility check runs only when the step has both signature annotations and access
        // entries. Annotations without a document ID have no access entry to check and are
        // skipped.
        for (WflPfDocSigAnnot sigantureEntity : sigantures) {
          // with this we check if user shall sign a doc that is invisible
          if (sigantureEntity.getDocumentId() == null) {
            continue;
          }

          WorkflPfDocAccess workflPfDocAccess = workflPfDocAccessList.get(sigantureEntity.getDocumentId());
          // A document with no access entry in this step has no restriction, so signing it is
          // allowed.
          if (workflPfDocAccess != null) {// if access is set
            // Boolean.FALSE.equals treats a null visibility as visible. Only an explicit false
            // stops the start.
            if (Boolean.FALSE.equals(workflPfDocAccess.isVisible())) {
              // The document is loaded only to put its name into the 409 error message.
              WorkflDocument document = getWorkflowDocument(sigantureEntity.getDocumentId(), false, requestContext, connection);
              throw new PortalException("The document '" + document.getName() + "' with ID '" + sigantureEntity.getDocumentId() + "' shall be signed but is set invisible. The user cannot sign the document.", 409);
            }
          }
        }
      }
      // fill form placeholder with users signer data
      // update form with documentlinks
      // update form with metadata
      try {
        // The filler gets the step, its parcel, the shared maps, the signer rights and the session
        // data. The position advances only after a successful fill. Any failure ends the loop
        // through the rethrow below.
        documentTemplateFiller.fillTemplate(workflPfStep, portfolio, steParameterParcel, formMap, stepIdList, parameterSignerRights, docParameters, deepStartTemplateFilling, true, false, getLocale(), getSession().getSessionData(), getRequestBody());
        stepPosition++;
      } catch (SQLException | ConfigException | PortalException | CrudException e) {
        // Every checked failure from the fill is rethrown as PortalException with the portfolio ID
        // in the message and the original exception kept as its cause.
        throw new PortalException("Error while updating forms for portfolios started via template for portfolio " +
            portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
      }
    }
  }

  /**
   * Stores the partner number, contract number, portfolio info and the
   * "redirectToApplicationAtWorkflowEnd" settings as metadata of the portfolio.
   *
   * @param portfolioId    The ID of the created portfolio
   * @param requestContext The request context
   * @param connection     DB connection
   */
  protected void applyPortfolioRedirectSettings(Long portfolioId, RequestContext requestContext, Connection connection) throws PortalException, ConfigException, SQLException {
    // One metadata business object and the current user ID are obtained once and used for every
    // entry written below.
    MetaDataBo metaDataBo = new MetaDataBo(requestContext, getDbContext());
    final Long userId = getCurrentUserId();

    // partnerNumber
    String partnerNumber = getParam("partnerNumber", "partnernumber");
    // Partner number, contract number and info data are stored only when StringUtils.hasText
    // accepts them.
    if (StringUtils.hasText(partnerNumber)) {
      metaDataBo.putMetaData(portfolioId, "partnerNumber", partnerNumber, userId, connection);
    }

    // contractNumber
    String contractNumber = getParam("contractNumber", "contractnumber");
    if (StringUtils.hasText(contractNumber)) {
      metaDataBo.putMetaData(portfolioId, "contractNumber", contractNumber, userId, connection);
    }

    // infoData
    String infoData = getParam("portfolioinfo");
    if (StringUtils.hasText(infoData)) {
      metaDataBo.putMetaData(portfolioId, "infoData", infoData, userId, connection);
    }

    // Redirect - URL
    boolean hasRedirect = false;
    final String urlParamName = "redirectUrl";
    final String urlParamName_2 = "redirecturl";
    final String urlParamName_Decline = "redirectDeclineUrl";
    final String urlParamName_Decline_2 = "redirectdeclineurl";
    // Unlike the three values above, redirect values are checked only against null, so any
    // non-null value, empty strings included, marks the portfolio as having a redirect.
    String redirectUrl = getParam(urlParamName, urlParamName_2);
    if (redirectUrl != null) {
      hasRedirect = true;
      try {
        // The RedirectUrl object is created only for its MalformedURLException. The metadata is
        // written only after the URL passes that check.
        new RedirectUrl(redirectUrl); // only used to check for malformed one
        metaDataBo.putMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Url", redirectUrl, userId, connection);
      } catch (MalformedURLException ex) {
        String message =
            "The redirect url is malformed: " + ex.getMessage();

        throw new PortalException(
            message,
            ex);
      }
    }
    // The decline URL follows the same rule: it is validated first and then stored under its own
    // key.
    String redirectUrlDecline = getParam(urlParamName_Decline, urlParamName_Decline_2);
    if (redirectUrlDecline != null) {
      hasRedirect = true;
      try {
        new RedirectUrl(redirectUrlDecline); // only used to check for malformed one
        metaDataBo.putMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.DeclineUrl", redirectUrlDecline, userId, connection);
      } catch (MalformedURLException ex) {
        String message =
            "The redirect decline url is malformed: " + ex.getMessage();

        throw new PortalException(
            message,
            ex);
      }
    }

    // Redirect - name
    final String paramName = "redirectName";
    final String paramName_2 = "redirectname";
    // The name is stored as given, with no format check.
    String redirectName = getParam(paramName, paramName_2);
    if (redirectName != null) {
      hasRedirect = true;
      metaDataBo.putMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Name", redirectName, userId, connection);
    }

    // Redirect - message
    final String messageParamName = "redirectMessage";
    final String messageParamName_2 = "redirectmessage";
    String redirectMessage = getParam(messageParamName, messageParamName_2);
    if (redirectMessage != null) {
      hasRedirect = true;
      metaDataBo.putMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Message", redirectMessage, userId, connection);
    }

    // Redirect - timeout
    final String timeoutParamName = "redirectTimeout";
    final String timeoutParamName_2 = "redirecttimeout";
    // The timeout is read as a Long. A given timeout also counts as a redirect on its own.
    Long redirectTimeout = getLongParam(timeoutParamName, timeoutParamName_2);
    if (redirectTimeout != null) {
      hasRedirect = true;
      metaDataBo.putMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Timeout", redirectTimeout.toString(), userId, connection);
    } else {
      // The default timeout of 10 is written only when some other redirect value was given. If
      // only redirectName is sent, the stored entries are Name, Timeout "10" and Enabled "true".
      if (hasRedirect) {
        Long timeout = 10L;
        metaDataBo.putMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Timeout", timeout.toString(), userId, connection);
      }
    }

    // Enabled is written last and only when at least one redirect value was found. Without any
    // redirect parameter, no redirectToApplicationAtWorkflowEnd entry is created.
    if (hasRedirect) {
      metaDataBo.putMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Enabled", Boolean.TRUE.toString(), userId, connection);
    }
  }

  /**
   * Copy the given portfolio.
   *
   * @param portfolio             Source portfolio
   * @param newPortfolioIsPartner Flag passed on when copying the observers
   * @return The copied portfolio
   * @throws SQLException
   * @throws PortalException
   * @throws QueryException
   */
  protected WorkflPortfolio clonePortfolio(
      @NotNull final WorkflPortfolio portfolio, final boolean newPortfolioIsPartner, RequestContext requestContext, Connection connection)
      throws SQLException, PortalException, ConfigException, QueryException {
    // Fails fast before any row is created for the copy.
    Objects.requireNonNull(portfolio, "Given portfolio must not be null.");

    DbContext dbContext = getDbContext();

    Objects.requireNonNull(portfolio, "Given portfolio must not be null.");

    // A null source name is replaced by the current date text inside uniquePortfolioName.
    String possiblyDuplicateName = portfolio.getName();

    //fetch new unique name
    String copyPortfolioName = uniquePortfolioName(possiblyDuplicateName, getCurrentUserId(), connection, requestContext);

    // copy portfolio root data (for relational integrity)
    WorkflPortfolio po = createPortfolio(copyPortfolioName, null, null, getCurrentUserId(), getOrgId(), requestContext, connection);

    // Managers, observers and closures are copied onto the new root before any step exists.
    // newPortfolioIsPartner is passed on only to the observer copy.
    updateManagers(portfolio, po, requestContext, connection, dbContext);
    updateObservers(portfolio, po, newPortfolioIsPartner, requestContext, connection, dbContext);
    updateClosures(portfolio, po, requestContext, connection, dbContext);

    // copy all portfolio data
    final Map<Long, Long> stepIdMap = mapStepIds(portfolio, requestContext, connection);
    // Copies documents, the refusal and the steps with all of their dependent rows.
    copyPortfolioContents(portfolio, po, stepIdMap, requestContext, connection, dbContext);
    // Metadata and subclass-specific fields are copied after the contents, onto the same new root.
    copyMetaData(portfolio, po, requestContext, connection);
    copyPortfolioFields(portfolio, po, requestContext, connection);

    // The returned object carries the current step ID that copyPortfolioSteps set on it in memory.
    return po;
  }

  /**
   * Take a hopefully unique portfolio name  pattern and return it (possibly slightly altered)
   *
   * @param copyPortfolio    the name if the portfolio that was copied and should be saved as his
   *                         new name
   * @param currentUserId    the id of the current user
   * @param connection       an Open SQL connection
   * @param requestContext   The current request context
   * @return the unique name
   * @throws ConfigException
   * @throws SQLException
   * @throws PortalException
   */
  private final String uniquePortfolioName(String copyPortfolio, final Long currentUserId, Connection connection, RequestContext requestContext) throws ConfigException, SQLException, PortalException {

    //if no portfolioname was set, we can just set the time as name
    if (copyPortfolio == null) {
      // A portfolio without a name gets the current date and time text as its base name.
      copyPortfolio = new Date().toString();
    }

    PortfolioNameBo portfolioBl = new PortfolioNameBo(requestContext, getDbContext());
    // Numbering happens only when the organisation's workflow configuration asks for unique names.
    // Otherwise the name is returned unchanged, even if it already exists.
    boolean checkNumber = BeanMapper.isTrue(loadWorkflowConf(getOrgId(), requestContext, connection).getUniqueNames());

    if (checkNumber) {
      String baseName = copyPortfolio;
      // The suffix is always built from the base name and starts at 2. If "Offer" and "Offer (2)"
      // exist for the user, the result is "Offer (3)".
      int number = 2;
      // Uniqueness is checked only among the portfolios counted for the current user, and the loop
      // queries once per candidate name.
      while (portfolioBl.countByName(copyPortfolio, currentUserId, connection) > 0L) {
        copyPortfolio = baseName + " (" + number + ")";
        number++;
      }
    }
    return copyPortfolio;
  }

  /**
   * Maps the workflow step ID of each step in a portfolio to the ID used by the copied step.
   * IDs that belong to signer patterns of the organisation are mapped to themselves.
   *
   * @param portfolio      Source portfolio
   * @param connection     DB connection
   * @param requestContext The request Data
   * @return the map from old to new workflow step IDs
   * @throws SQLException
   * @throws QueryException
   * @throws ConfigException
   */
  @NotNull
  protected final Map<Long, Long> mapStepIds(@NotNull final WorkflPortfolio portfolio, RequestContext requestContext, Connection connection)
      throws SQLException, QueryException, ConfigException {
    Objects.requireNonNull(portfolio, "Given portfolio must not be null.");

    StepIdResolver stepidResolver = new StepIdResolver(requestContext, getDbContext());
    // Steps are read from the source portfolio, and their workflow step IDs are the keys of the
    // map.
    List<WorkflPfStep> steps = new PortfolioStepBo(requestContext, getDbContext()).getSteps(portfolio.getId(), connection);
    Map<Long, Long> stepIdMap = new HashMap<>();
    // Workflow step IDs used by the organisation's signer patterns are collected so that they can
    // keep their value.
    List<Long> specialIds = getSignerPatternIds(getOrgId(), connection, requestContext, getDbContext());

    for (WorkflPfStep step : steps) {
      Long mappedId;
      Long oldId = step.getWorkflowStepId();

      // Several portfolio steps can share one workflow step ID. Each ID is resolved only once, and
      // later steps reuse the first mapping.
      if (stepIdMap.containsKey(oldId)) {
        continue;
      }

      // Pattern-linked IDs map to themselves, so copied steps stay tied to the same signer pattern
      // step.
      if (specialIds.contains(oldId)) { // is the stepId aligned to some special step id
        stepIdMap.put(oldId, oldId);
      } else {
        // All other IDs are resolved through StepIdResolver. The three null arguments are passed
        // as given.
        mappedId = stepidResolver.resolveStepId(oldId, null, null, null,
            connection);
        stepIdMap.put(oldId, mappedId);
      }
    }

    return stepIdMap;
  }

  /**
   * Gets the step IDs of the signer patterns of the given organisation.
   *
   * @param orgId
   * @return List of step IDs of the signer patterns, without duplicates
   * @throws SQLException
   */
  private final List<Long> getSignerPatternIds(@NotNull final Long orgId, Connection connection, RequestContext requestContext, DbContext dbContext) throws SQLException {
    Objects.requireNonNull(orgId, "Given org ID must not be null.");
    List<Long> specialIds = new ArrayList<>();
    // Loads every signer pattern of the organisation.
    List<WrkflSgnrPattern> signersPattern = new SignerPatternBo(requestContext, dbContext).getPatterns(orgId, connection);
    for (WrkflSgnrPattern signer : signersPattern) {
      Long id = signer.getStepId();
      // Null step IDs are skipped, and repeats are dropped while first-seen order is kept.
      if (id != null && !specialIds.contains(id)) {
        specialIds.add(id);
      }
    }

    return specialIds;
  }

  /**
   * Documents are copied first because both the refusal copy and every step copy translate
   * document IDs through the returned clone list, which is index-aligned with sourceDocumentList.
   */
  private final void copyPortfolioContents(@NotNull final WorkflPortfolio portfolio, @NotNull final WorkflPortfolio copy, @NotNull final Map<Long, Long> stepIdMap, RequestContext requestContext, Connection connection, DbContext dbContext) throws SQLException, QueryException, ConfigException {
    Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
    Objects.requireNonNull(copy, "Given portfolio clone must not be null.");
    Objects.requireNonNull(stepIdMap, "Given map must not be null.");

    // Copy documents
    WorkflDocumentDao2 workflDocumentDao = new WorkflDocumentDao2(requestContext, dbContext);
    // The same source list is later matched by ID in the refusal and step copies. Its order
    // defines the index alignment with the clone IDs.
    List<WorkflDocument> sourceDocumentList = workflDocumentDao.findByPortfolio(portfolio.getId(), false, connection);
    List<Long> docIdClones = copyDocuments(copy, sourceDocumentList, workflDocumentDao, connection);

    // Set the refusal copies properties
    copyRefusal(portfolio, copy, sourceDocumentList, docIdClones, requestContext, connection);

    // Copy steps
    copyPortfolioSteps(portfolio, copy, sourceDocumentList, docIdClones, stepIdMap, connection, requestContext);
  }

  private final void copyRefusal(final WorkflPortfolio portfolio, final WorkflPortfolio copy, final List<WorkflDocument> sourcedocuments, List<Long> docIdClones, RequestContext requestContext, Connection connection) throws SQLException, ConfigException, QueryException {
    RefusalBo bl = new RefusalBo(requestContext, getDbContext());
    // Looks up the refusal of the source portfolio. A null result means there is nothing to copy.
    final WorkflPfRefuse refusal = bl.findRefusal(null, portfolio.getId(), null, null, null, connection);

    // -1 marks that no source document matched the refused document.
    int refusedDocIndex = -1;
    for (int docIndex = 0; refusal != null && docIndex < sourcedocuments.size(); docIndex++) {
      // Without a refusal row nothing matches. The match is by position, so the clone ID at the
      // same index is the copied refused document.
      if (sourcedocuments.get(docIndex).getId().equals(refusal.getDocumentId())) {
        refusedDocIndex = docIndex;
        break;
      }
    }

    // If the portfolio has no refused document among its documents, there is no refusal to copy.
    if (refusedDocIndex == -1) {
      return;
    }

    // clone
    refusal.setPortfolioId(copy.getId());
    refusal.setDocumentId(docIdClones.get(refusedDocIndex));

    // save
    bl.updateRefusal(refusal, refusal.getId(), connection);
  }

  private final void copyPortfolioSteps(@NotNull final WorkflPortfolio portfolio, @NotNull final WorkflPortfolio po, @NotNull final List<WorkflDocument> documents, @NotNull final List<Long> newdocIds, @NotNull final Map<Long, Long> stepIdMap, Connection connection, RequestContext requestContext) throws QueryException, ConfigException, SQLException {
    Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
    Objects.requireNonNull(po, "Given portfolio clone must not be null.");
    Objects.requireNonNull(documents, "Given document list must not be null.");
    Objects.requireNonNull(newdocIds, "Given list must not be null."); // may be empty
    Objects.requireNonNull(stepIdMap, "Given map must not be null.");

    // The copy keeps the order in which getSteps returns the source steps.
    List<WorkflPfStep> steps = new PortfolioStepBo(requestContext, getDbContext()).getSteps(portfolio.getId(), connection);

    // 0L means that no step has been copied yet. The first copied step becomes the copy's current
    // step. If the portfolio has no steps, the current step ID stays 0.
    Long firstStepId = 0L;

    for (WorkflPfStep step : steps) {
      // Every copied step restarts as unfinished and inactive. Signature annotations are copied
      // because clearParameter is false.
      boolean clearCompleted = true;
      boolean clearParameter = false;

      // No step or signer modifier is applied when copying a whole portfolio.
      WorkflPfStep cp = copyStep(portfolio, po, step, stepIdMap, documents, newdocIds, clearCompleted, clearParameter, null, null, requestContext, connection);

      Long newStepId = cp.getId();
      // The new ID is needed both as the current step and as the key for the dependent rows copied
      // inside copyStep.
      if (newStepId == null) {
        throw new QueryException("Error while copying workflow portfolio step: new step ID is null.");
      }

      // Set portfolio current step ID
      if (firstStepId.equals(0L)) {
        firstStepId = newStepId;
      }
    }

    // Only the in-memory copy object is changed here.
    po.setCurrentStepId(firstStepId);
  }

  /**
   * Inserts one step copy first, because its dependent rows are keyed by the new step ID that
   * exists only after the insert. It then copies document links, messages, signers and, unless
   * clearParameter is set, signature annotations.
   */
  protected WorkflPfStep copyStep(@NotNull final WorkflPortfolio oldPortfolio, final WorkflPortfolio newPortfolio, final WorkflPfStep step, final Map<Long, Long> stepIdMap, final List<WorkflDocument> documents, final List<Long> newdocIds, boolean clearCompleted, boolean clearParameter, @Nullable final Consumer<WorkflPfStep> stepModifer, @Nullable final Consumer<WflPfStepSigner> signerModifer, RequestContext requestContext, Connection connection) throws QueryException, ConfigException, SQLException {
    // Copie des Schrittes
    WorkflPfStep cp = new WorkflPfStep();
    // Copies the column values of the source step into the new object, including its ID and
    // portfolio, which the following lines may override.
    BaseDao.copyFields(step, cp, false); // copy db columns

    PortfolioStepBo stepBl = new PortfolioStepBo(requestContext, getDbContext());
    // When newPortfolio is null, the portfolio value taken over from the source step stays as it
    // is.
    if (newPortfolio != null) {
      cp.setPortfolioId(newPortfolio.getId());
    }
    if (stepIdMap != null) {
      // The workflow step ID is translated through the map. An ID that is missing from the map
      // becomes null, because Map.get returns null for it.
      cp.setWorkflowStepId(stepIdMap.get(step.getWorkflowStepId()));
    }
    if (stepModifer != null) {
      // The caller's modifier runs before clearCompleted, so a modifier cannot keep finished,
      // active or completedBy values when clearCompleted is true.
      stepModifer.accept(cp); // apply custom parameters provided by the caller, if any
    }

    if (clearCompleted) {
      cp.setFinished(Boolean.FALSE);
      cp.setActive(Boolean.FALSE);
      cp.setCompletedById((Long) null);
    }

    stepBl.insert(cp, connection);

    // The source step ID selects the rows to copy, and the new step ID is written into each copied
    // row.
    Long lastStepId = step.getId();
    Long copyStepId = cp.getId();

    // Copy references
    copyStepDocLinks(oldPortfolio, newPortfolio, lastStepId, copyStepId, documents, newdocIds, requestContext, connection);
    copyStepMessages(oldPortfolio, newPortfolio, lastStepId, copyStepId, requestContext, connection);

    // Signers are always copied. signerModifer, which may be null, is handed to the subclass.
    updateSigners(oldPortfolio, newPortfolio, lastStepId, copyStepId, signerModifer, requestContext, connection);

    if (!clearParameter) {
      copyDocSigAnnots(oldPortfolio, newPortfolio, lastStepId, copyStepId, documents, newdocIds, requestContext, connection);
    }

    return cp;
  }

  private final void copyMetaData(@NotNull final WorkflPortfolio portfolio, @NotNull final WorkflPortfolio po, RequestContext requestContext, Connection connection) throws SQLException, ConfigException, QueryException {
    Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
    Objects.requireNonNull(po, "Given portfolio clone must not be null.");

    MetaDataBo metaDataBo = new MetaDataBo(requestContext, getDbContext());
    // Metadata is read for the source portfolio with the current user ID.
    List<WorkflPfMetaData> mdList = metaDataBo.getMetaDataList(portfolio.getId(), getCurrentUserId(), connection);
    for (WorkflPfMetaData md : mdList) {
      // Each fetched entry is switched to the copy and inserted again.
      md.setPortfolioId(po.getId()); // attach to copy
      metaDataBo.insert(md, connection);
    }
  }

  private final void copyDocSigAnnots(@NotNull final WorkflPortfolio portfolio, WorkflPortfolio newPortfolioId, @NotNull final Long oldStepId, @NotNull final Long newStepId, @NotNull final List<WorkflDocument> documents, @NotNull final List<Long> newdocIds, RequestContext requestContext, Connection connection) throws SQLException, ConfigException, QueryException {
    Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
    Objects.requireNonNull(oldStepId, "Given ID must not be null.");
    Objects.requireNonNull(newStepId, "Given ID must not be null.");

    DocSigAnnotBo docSigAnnotBo = new DocSigAnnotBo(requestContext, getDbContext());
    // Only the annotations of the given source step are fetched.
    List<WflPfDocSigAnnot> annots = docSigAnnotBo.getAnnotations(portfolio.getId(), oldStepId, connection);
    for (WflPfDocSigAnnot annot : annots) {
      if (newPortfolioId != null) {
        annot.setPortfolioId(newPortfolioId.getId()); // set new portfolio
      }
      // Every annotation moves to the new step, and its portfolio changes only when a new
      // portfolio is given.
      annot.setStepId(newStepId);

      // Replace object document ID
      if (documents != null) {
        for (final WorkflDocument document : documents) {
          if (document.getId().equals(annot.getDocumentId())) {
            // The clone ID is taken at the same index as the source document. With documents [10,
            // 11] and clone IDs [55, 56], an annotation on document 11 gets 56. An annotation
            // whose document is not in the list keeps its old ID.
            annot.setDocumentId(newdocIds.get(documents.indexOf(document)));
            break;
          }
        }
      }

      docSigAnnotBo.insert(annot, connection);
    }
  }

  private final void copyStepDocLinks(@NotNull final WorkflPortfolio portfolio, @Nullable final WorkflPortfolio newPortfolio, @NotNull final Long oldStepId, @NotNull final Long newStepId, @Nullable final List<WorkflDocument> documents, @Nullable final List<Long> newdocIds, RequestContext requestContext, Connection connection) throws ConfigException, QueryException, SQLException {
    Objects.requireNonNull(oldStepId, "Given step ID must not be null.");
    Objects.requireNonNull(newStepId, "Given step ID must not be null.");

    // Document accesses and checks are only copied if documents are given
    if (documents != null) {
      Objects.requireNonNull(documents, "Given document list must not be null.");
      Objects.requireNonNull(newdocIds, "Given list must not be null.");
      copyDocAccesses(portfolio, newPortfolio, oldStepId, newStepId, documents, newdocIds, requestContext, connection);
      copyDocChecks(portfolio, newPortfolio, oldStepId, newStepId, documents, newdocIds, requestContext, connection);
    }
    // Uploads need no document ID translation, so they are copied in either case.
    copyUploadedDocs(portfolio, newPortfolio, oldStepId, newStepId, requestContext, connection);
  }

  private final void copyDocAccesses(@NotNull final WorkflPortfolio portfolio, final WorkflPortfolio newPortfolio, @NotNull final Long oldStepId, @NotNull final Long newStepId, @NotNull final List<WorkflDocument> documents, @NotNull final List<Long> newdocIds, RequestContext requestContext, Connection connection) throws ConfigException, QueryException, SQLException {
    Objects.requireNonNull(oldStepId, "Given step ID must not be null.");
    Objects.requireNonNull(newStepId, "Given step ID must not be null.");

    DocAccessBo docAccessBo = new DocAccessBo(requestContext, getDbContext());
    // Access rows are filtered by step in the query, unlike checks, uploads and messages, which
    // are loaded for the whole portfolio and filtered in the loop.
    List<WorkflPfDocAccess> accesses = docAccessBo.getDocAccesses(portfolio.getId(), oldStepId, connection);
    for (WorkflPfDocAccess access : accesses) {
      if (newPortfolio != null) {
        access.setPortfolioId(newPortfolio.getId()); // set new portfolio
      }
      access.setPfStepId(newStepId);

      // Replace object document ID
      if (documents != null) {
        for (final WorkflDocument document : documents) {
          if (document.getId().equals(access.getDocumentId())) {
            // Same index lookup as for annotations: an access whose document is not in the list
            // keeps its old document ID.
            access.setDocumentId(newdocIds.get(documents.indexOf(document)));
            break;
          }
        }
      }

      docAccessBo.insert(access, connection);
    }
  }

  private final void copyDocChecks(@NotNull final WorkflPortfolio portfolio, @Nullable final WorkflPortfolio newPortfolio, @NotNull final Long oldStepId, @NotNull final Long newStepId, @NotNull final List<WorkflDocument> documents, @NotNull final List<Long> newdocIds, RequestContext requestContext, Connection connection) throws ConfigException, QueryException, SQLException {
    Objects.requireNonNull(oldStepId, "Given step ID must not be null.");
    Objects.requireNonNull(newStepId, "Given step ID must not be null.");
    Objects.requireNonNull(documents, "Given document list must not be null.");
    Objects.requireNonNull(newdocIds, "Given list must not be null.");

    DocCheckBo docCheckBo = new DocCheckBo(requestContext, getDbContext());
    // All checks of the source portfolio are loaded and then narrowed to the old step. The equals
    // call requires each check to have a step ID.
    List<WorkflPfDocCheck> checks = docCheckBo.getDocChecks(portfolio.getId(), connection);
    for (WorkflPfDocCheck check : checks) {
      if (!check.getStepId().equals(oldStepId)) {
        continue;
      }
      if (newPortfolio != null) {
        check.setPortfolioId(newPortfolio.getId()); // set new portfolio!
      }
      check.setStepId(newStepId); // set new step!

      // Replace object document ID
      for (final WorkflDocument document : documents) {
        if (document.getId().equals(check.getDocumentId())) {
          // The cloned document ID is taken at the matching index.
          check.setDocumentId(newdocIds.get(documents.indexOf(document)));
          break;
        }
      }

      docCheckBo.insert(check, connection);
    }
  }

  private final void copyUploadedDocs(@NotNull final WorkflPortfolio portfolio, @Nullable final WorkflPortfolio portfolio2, @NotNull final Long oldStepId, @NotNull final Long newStepId, RequestContext requestContext, Connection connection) throws ConfigException, QueryException, SQLException {
    Objects.requireNonNull(oldStepId, "Given step ID must not be null.");
    Objects.requireNonNull(newStepId, "Given step ID must not be null.");

    UploadedDocBo uploadedDocBo = new UploadedDocBo(requestContext, getDbContext());
    // All uploads of the source portfolio are loaded, and only those of the old step are copied.
    List<WorkflPfUpldDoc> uploads = uploadedDocBo.getUploadedDocs(portfolio.getId(), connection);

    for (WorkflPfUpldDoc upload : uploads) {
      // The equals call requires each upload to have a step ID.
      if (!upload.getStepId().equals(oldStepId)) {
        continue;
      }
      if (portfolio2 != null) {
        upload.setPortfolioId(portfolio2.getId()); // set new portfolio!
      }
      upload.setStepId(newStepId); // set new step!
      uploadedDocBo.insert(upload, connection);
    }
  }

  private final void copyStepMessages(@NotNull final WorkflPortfolio oldPortfolio, @Nullable final WorkflPortfolio newPortfolio, @NotNull final Long oldStepId3, @NotNull final Long newStepId, RequestContext requestContext, Connection connection) throws ConfigException, QueryException, SQLException {
    Objects.requireNonNull(oldStepId3, "Given old step ID must not be null.");
    Objects.requireNonNull(newStepId, "Given new step ID must not be null.");

    StepMessageBo stepMessageBo = new StepMessageBo(requestContext, getDbContext());
    // All messages of the old portfolio are loaded, and those of other steps are skipped.
    List<WorkflPfMessage> messages = stepMessageBo.getMessages(oldPortfolio.getId(), connection);

    for (WorkflPfMessage message : messages) {
      // The equals call requires each message to have a step ID.
      if (!message.getStepId().equals(oldStepId3)) {
        continue;
      }
      if (newPortfolio != null) {
        message.setPortfolioId(newPortfolio.getId()); // set new portfolio!
      }
      message.setStepId(newStepId); // set new step!
      stepMessageBo.insert(message, connection);
    }
  }

  /**
   * Copies the given documents into the given portfolio.
   *
   * @param portfolio    Portfolio the new documents will be attached to
   * @param docsToCopy   The documents to copy
   * @param workflDocbo  The BLO
   * @param connection   DB connection
   * @return The IDs of the created documents, in the order of the given documents
   */
  @NotNull
  private final List<Long> copyDocuments(@NotNull final WorkflPortfolio portfolio, @NotNull final List<WorkflDocument> docsToCopy, @NotNull final WorkflDocumentDao2 workflDocbo,
                                         Connection connection)
      throws QueryException, ConfigException, SQLException {
    Objects.requireNonNull(portfolio, "Given portfolio clone must not be null.");
    Objects.requireNonNull(docsToCopy, "Given document list must not be null.");
    Objects.requireNonNull(workflDocbo, "Given BL must not be null.");

    // The ID list is index-aligned with docsToCopy, and later copies depend on this alignment.
    List<Long> IdClones = new ArrayList<>();

    for (WorkflDocument document : docsToCopy) {
      final Long oldDocId = document.getId();

      // The source objects themselves serve as the insert payload. After this method their
      // portfolio ID and storage ID hold the copy's values, and only the ID is restored.
      document.setPortfolioId(portfolio.getId());
      // The storage ID is cleared so that the copy does not carry the source's storage ID.
      document.setStorageId((Long) null);

      // File storage is attempted only when there is content or a storage path. An IOException is
      // logged and the copy continues with the database insert.
      if (document.getContent() != null || document.getStoragePath() != null) {
        try {
          storeDocumentToFile(document);
        } catch (IOException e) {
          Log.error("Storing document in DB. Document was supposed to be stored on the filesystem, but an error occurred: " + e);
        }
      }

      // Copie in DB
      final Long documentId = workflDocbo.insertDocument(document, connection);
      // A missing ID would break the index alignment, so the whole copy stops here.
      if (documentId == null) {
        throw new QueryException("Error while copying documents to portfolio: new document ID is null.");
      }
      IdClones.add(documentId);

      // The source ID is restored because copyRefusal and the step copies match rows against the
      // source document IDs.
      document.setId(oldDocId); // restore the source document ID
    }

    return IdClones;
  }

  /**
   * Returns access entries keyed by document ID. insertStepSignaturePositions looks them up by the
   * annotation's document ID.
   */
  protected abstract Map<Long, WorkflPfDocAccess> buildPfDocRestrictions(WorkflPfStep wfPfStep, Long pfId, Map<String, Object> step, Map<String, Long> documentNameToWorkflDocMap, RequestContext context, Connection con) throws PortalException, SQLException, ConfigException;
  protected abstract void copyPortfolioFields(WorkflPortfolio portfolio, WorkflPortfolio clone, RequestContext requestContext, Connection connection) throws SQLException, ConfigException, QueryException;
  /**
   * clonePortfolio calls this with null for both the preset step and the context.
   */
  protected abstract WorkflPortfolio createPortfolio(String portfolioName, Long presetStepId, Long contextId, Long userId, Long orgId, RequestContext requestContext, Connection connection) throws PortalException, ConfigException, SQLException;
  protected abstract List<WflPfDocSigAnnot> createPortfolioDocSigAnnots(WorkflPfStep portfoliowflStep, Long portfolioId, Map<String, Object> map, Map<String, Long> documentNameToDocId, Map<Long, Long> templateToDocumentMap, boolean skipRestrictions, RequestContext reqCtx, Connection conn) throws ConfigException, PortalException, SQLException;
  protected abstract WorkflDocument getWorkflowDocument(Long portfolioId, boolean pcTemplate, RequestContext requestContext, Connection connection) throws PortalException, ConfigException, SQLException;
  /**
   * Called by copyDocuments, where a thrown IOException is logged and does not stop the copy.
   */
  protected abstract void storeDocumentToFile(WorkflDocument document) throws IOException;
  protected abstract void updateClosures(WorkflPortfolio portfolio, WorkflPortfolio clone, RequestContext requestContext, Connection connection, DbContext dbContext) throws SQLException, QueryException, ConfigException;
  protected abstract void updateManagers(WorkflPortfolio portfolio, WorkflPortfolio clone, RequestContext requestContext, Connection connection, DbContext dbContext) throws SQLException, ConfigException, QueryException;
  protected abstract void updateObservers(WorkflPortfolio portfolio, WorkflPortfolio clone, boolean updateProtectedObservers, RequestContext requestContext, Connection connection, DbContext dbContext) throws SQLException, ConfigException, QueryException;
  /**
   * Receives the signer modifier from copyStep, which may be null.
   */
  protected abstract void updateSigners(WorkflPortfolio portfolio, WorkflPortfolio clone, Long stepId, Long targetStepId, Consumer<WflPfStepSigner> consumer, RequestContext requestContext, Connection connection) throws QueryException, ConfigException, SQLException;
  /**
   * createPlaceholderSigners ignores the returned signer.
   */
  protected abstract WorkflStepSigner setPlaceholderSigner(WorkflowStep step, Long portfolioId, PlaceholderSigner placeholder, RequestContext requestContext, Connection connection) throws SQLException, ConfigException, PortalException;
  protected abstract void validateSignerContacts(WorkflowStep wfStep, Map<String, Object> signerParam, RequestContext reqContext, Connection con) throws PortalException, SQLException, ConfigException;

    /**
     * The keys are tried in the order mobilephonenr, phonenumber, authphonenumber. A map with only
     * authphonenumber still yields that number. Null is returned when none of the keys gives a
     * phone value.
     */
    protected static String getPhoneNumber(Map<String, Object> signerParam){
        PhoneNumber phone1 = getPhoneParam("mobilephonenr", signerParam);
        if(phone1 == null){
            phone1 = getPhoneParam("phonenumber", signerParam);
            if(phone1 == null){
                phone1 = getPhoneParam("authphonenumber", signerParam);
            }
        }
        return phone1 == null ? null : phone1.getNumber();
    }

    /**
     * The keys are tried in the order emailaddress, authmail, mail, and an empty value counts as
     * missing. When all three are empty, the value of the last lookup is returned.
     */
    protected static String getEmailAddress(Map<String, Object> signerParam){
        String mail = ParamUtils.getValue(signerParam, "emailaddress");
        if(StringUtils.isEmpty(mail)) {
            mail = ParamUtils.getValue(signerParam, "authmail");
        }
        if(StringUtils.isEmpty(mail)) {
            mail = ParamUtils.getValue(signerParam, "mail");
        }
        return mail;
    }
}
