package welroren.secsignersigg;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.forms.bo.FormWorkflowStep;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowStep;

public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler {

  /**
   * Managers and observers are stored first, then registered with the handler service for both the
   * portfolio and workflow IDs.
   */
  private final void addPortfolioManagersAndObservers(@NotNull WorkflPortfolio portfolio, RequestContext context, Connection conn) throws PortalException, SQLException, ConfigException {
    Objects.requireNonNull(portfolio, "Cannot add WorkflowPortfolioHandlers from RequestData. Given portfolio must not be null.");
    var requestData = this.getRequestParams();
    var portfolioId = portfolio.getPortfolioId();
    var workflowId = portfolio.getId();

    // portfolio managers
    var portfolioManagerParameters = ParamUtils.getList(requestData, "portfoliomanagers");
    var portfolioManagers = this.parseHandlerEntries(portfolioManagerParameters);
    List storedPortfolioManagers = storeHandlers(portfolioManagers, () -> {
      var portfolioManager = new WorkflowManager();
      portfolioManager.setPortfolioId(portfolioId);
      return portfolioManager;
    }, context, conn);

    // portfolio observers
    var portfolioObserverParameters = ParamUtils.getList(requestData, "portfolioobservers");
    var portfolioObservers = this.parseHandlerEntries(portfolioObserverParameters);
    List storedPortfolioObservers = storeHandlers(portfolioObservers, () -> {
      var portfolioObserver = new WorkflowObserver();
      portfolioObserver.setPortfolioId(portfolioId);
      return portfolioObserver;
    }, context, conn);

    // add managers and observers
    ServiceLocator.getInstance().getPortfolioHandlerService().addManagers(portfolioId, workflowId, storedPortfolioManagers);
    ServiceLocator.getInstance().getPortfolioHandlerService().addObservers(portfolioId, workflowId, storedPortfolioObservers);
  }


  /**
   * Collects the "wfldocsigannotid" of every signer position. Positions without that key are
   * ignored, and null signers yield an empty set.
   */
  private final Set<Long> collectSigAnnotIds(List<Map<String, Object>> signers) {
    if (signers == null)
      return Collections.emptySet();

    var result = new HashSet<Long>();
    for (var signer : signers) {
      var sigPositions = ParamUtils.getList(signer, "sigpos");

      for (Object item : sigPositions) {
        Map position = (Map) item;
        var hasAnnotId = position.containsKey("wfldocsigannotid");

        if (!hasAnnotId)
          continue;

        var positionId = ParamUtils.getLong(position, new String[] {"wfldocsigannotid"});
        result.add(positionId);
      }
    }

    return result;
  }

  /**
   * Creates the workflow documents copying them from given WorkflowTemplate to storage and database.
   */

  private final Map<Long, Long> copyTemplateDocuments(
    List<WorkflDocTmplt> workflDocTmpltsList,
    Map<Long, WorkflPfStep> wflTmplt2WflPfStep,
    WorkflPortfolio portfolio,
    List<Map<String, Object>> signers,
    Map<String, Object> requestData,
    RequestContext context,
    Connection conn) throws PortalException, SQLException, ConfigException {

    DocumentTemplateFiller documentFiller = ServiceLocator.getInstance().getTemplateFiller();
    // Annotations already referenced by a signer's "sigpos" entries are not copied again from the
    // template.
    var sigAnnotIds = this.collectSigAnnotIds(signers);

    // this map will contain <WorkflowTemplateDocumentId, PortfolioDocumentId>
    Map<Long, Long> result = new HashMap<Long, Long>();

    if (!CollectionUtils.isEmpty(workflDocTmpltsList)) {
      var documentDAO = new WorkflDocumentDao2(context, this.getDbConfig());

      var workflowConf = this.loadWorkflowConf(this.getClientId(), context, conn);
      var enforcePdfOnly = workflowConf.getBooleanOption("enforcepdfonly");
      var portfolioId = portfolio.getId();
      // Locks are checked once before any document is written, and only when there are templates
      // to copy.
      this.checkPortfolioLocks(portfolioId, context, conn);

      var docCount = 0;

      for (var workflowDocTmplt : workflDocTmpltsList) {
        if (enforcePdfOnly)
          this.checkPdfTemplate(workflowDocTmplt);

        // copy the template content to storage (or read it for the database), create the workflow document and then
        // add the access rights and annotation positions copied from the template
        Pair<byte[], String> contentAndPath = this.copyTemplateToStorage(workflowDocTmplt, context, conn);

        WorkflDocument document = new WorkflDocument();

        document.setCreatedBy(this.getUserId());
        document.setPortfolioId(portfolio.getId());

        // Exactly one of content or storage path is set, depending on whether a container factory
        // exists. The original fields keep the first version.
        document.setContent((byte[]) contentAndPath.getFirst());
        document.setStoragePath((String) contentAndPath.getSecond());
        document.setOriginalContent((byte[]) contentAndPath.getFirst());
        document.setOriginalContentPath((String) contentAndPath.getSecond());
        document.setName(workflowDocTmplt.getDocumentName());
        document.setFileName(workflowDocTmplt.getDocumentName());
        document.setDocumentType(workflowDocTmplt.getWorkflDocTypeId());
        document.setVersion(Integer.valueOf(1));
        // Sort index follows template list order, starting at 0.
        document.setIndex(Integer.valueOf(docCount));
        docCount++;
        document.setSignable(workflowDocTmplt.getSignInWorkflow());

        // write doc to database
        try {
          // The template is filled with request data before insert, and the insert assigns the
          // document ID used by the mapping and the access and annotation copies below.
          documentFiller.fill(workflowDocTmplt, document, wflTmplt2WflPfStep, requestData, this.getLanguage());
          documentDAO.insert(document, conn);
        } catch (QueryException | SQLException | ConfigException | CrudException e) {
          throw this.wrapException("Cannot insert workflow template document", e);
        }

        // map old document ID to new document ID
        result.put(workflowDocTmplt.getId(), document.getId());

        this.copyDocAccess(workflowDocTmplt, portfolio, document, wflTmplt2WflPfStep, context, conn);
        this.copySigAnnotations(workflowDocTmplt, portfolio, document, wflTmplt2WflPfStep, sigAnnotIds, context, conn);
      }
    }

    return result;
  }

  private final void checkPdfTemplate(WorkflDocTmplt workflowTemplate) throws PortalException {
    byte[] templateBytes;

    try {
      // Only the first 10 bytes are read, which is enough to recognize the PDF header.
      templateBytes = WorkflDocumentDao2.readContent(workflowTemplate, 10);
    } catch (Exception e) {
      throw new PortalException(
        "Could not read the workflow template document with ID " + workflowTemplate.getId() + " to recognize its file type: " + e.getMessage(),
        500,
        e);
    }

    // Non-PDF templates give a 400 because this comes from the request data, while read failures
    // above give a 500.
    if (!StringUtils.isPdf(templateBytes)) {
      throw new PortalException(
        "Cannot start signature workflow. Only PDF documents are allowed but template document '" + workflowTemplate.getDocumentName()
          + "' is not a PDF document.",
        400);
    }
  }

  private final void copySigAnnotations(
    WorkflDocTmplt workflowDocTmplt,
    WorkflPortfolio portfolio,
    WorkflDocument document,
    Map<Long, WorkflPfStep> wflTmplt2WflPfStep,
    Set<Long> sigAnnotIds,
    RequestContext context,
    Connection conn) throws SQLException, PortalException, ConfigException {
    // copy the signature annotations of the template document
    var annotationQuery = new WflDocSigAnnot();
    annotationQuery.setDocumentId(workflowDocTmplt.getId());
    var docSigAnnotBO = new DocSigAnnotBo(context, getDbConfig());
    var wflDocSigAnnotDAO = new WflDocSigAnnotDao(context, getDbConfig());
    List<WflDocSigAnnot> annotations = wflDocSigAnnotDAO.findByExample(annotationQuery, conn);

    for (var currAnnotation : annotations) {
      // Skipping here keeps an annotation assigned through the request from being duplicated.
      if (sigAnnotIds.contains(currAnnotation.getId()))
        // annotations already assigned to signers via the request are skipped
        continue;

      var workflowStep = currAnnotation.getStepId();
      var workflPfStep = wflTmplt2WflPfStep.get(workflowStep);

      if (workflPfStep == null)
        throw new PortalException("Did not find a mapped portfolio step to workflow step with ID '" + workflowStep + "'",
          500);

      WflPfDocSigAnnot wflPfDocSigAnnot = new WflPfDocSigAnnot();
      wflPfDocSigAnnot.setDocumentId(document.getId());
      wflPfDocSigAnnot.setPage(currAnnotation.getPage());
      wflPfDocSigAnnot.setLabel(currAnnotation.getLabel());
      wflPfDocSigAnnot.setPosX(currAnnotation.getPosX());
      wflPfDocSigAnnot.setPosY(currAnnotation.getPosY());
      wflPfDocSigAnnot.setWidth(currAnnotation.getWidth());
      wflPfDocSigAnnot.setHeight(currAnnotation.getHeight());

      // copy the step
      wflPfDocSigAnnot.setStepId(workflPfStep.getId());
      wflPfDocSigAnnot.setPortfolioId(portfolio.getId());

      try {
        docSigAnnotBO.insert(wflPfDocSigAnnot, conn);
      } catch (QueryException e) {
        throw this.wrapException("Cannot update workflow portfolio doc sig annot for document with ID " + document.getId() + " from template document with ID " + workflowDocTmplt.getId(), e);
      }
    }
  }

  private final void copyDocAccess(WorkflDocTmplt workflowDocTmplt, WorkflPortfolio portfolio, WorkflDocument document, Map<Long, WorkflPfStep> wflTmplt2WflPfStep, RequestContext context, Connection conn) throws PortalException {
    DocAccessBo docAccBO = new DocAccessBo(context, this.getDbConfig());

    // A template with its own access entry gives access only to its mapped step. Without one,
    // every portfolio step gets access with the template's flags.
    if (workflowDocTmplt.getDocAccess() != null) {
      WorkflDocAccess tmplatAccess = workflowDocTmplt.getDocAccess();
      var workflowStep = tmplatAccess.getStepId();
      var workflPfStep = wflTmplt2WflPfStep.get(workflowStep);

      if (workflPfStep == null)
        throw new PortalException("Did not find a mapped portfolio step to workflow step with ID '" + workflowStep + "'",
          500);

      WorkflPfDocAccess access = new WorkflPfDocAccess();
      access.setPfStepId(workflPfStep.getId());
      access.setWorkflowId(portfolio.getId());
      access.setDocumentId(document.getId());
      access.setSignable(tmplatAccess.getSignable());
      access.setViewable(tmplatAccess.getViewable());

      try {
        docAccBO.insert(access, conn);
      } catch (QueryException | ConfigException | SQLException e) {
        throw this.wrapException("Cannot update workflow portfolio doc access for document with ID " + document.getId() + " from template document with ID " + workflowDocTmplt.getId(), e);
      }
    } else {
      for (WorkflPfStep workflPfStep : wflTmplt2WflPfStep.values()) {
        WorkflPfDocAccess access = new WorkflPfDocAccess();
        access.setPfStepId(workflPfStep.getId());
        access.setWorkflowId(portfolio.getId());
        access.setDocumentId(document.getId());

        var signable = BooleanUtil.isTrue(workflowDocTmplt.getSignInWorkflow());
        // A signable document is always made viewable too.
        var viewable = BooleanUtil.isTrue(workflowDocTmplt.getUseInWorkflow()) || signable;

        access.setSignable(Boolean.valueOf(signable));
        access.setViewable(Boolean.valueOf(viewable));

        try {
          docAccBO.insert(access, conn);
        } catch (QueryException | ConfigException | SQLException e) {
          throw this.wrapException("Cannot update workflow portfolio doc access for document with ID " + document.getId() + " from template document with ID " + workflowDocTmplt.getId(), e);
        }
      }
    }
  }

  private final Pair<byte[], String> copyTemplateToStorage(WorkflDocTmplt workflDocTmplt, RequestContext context, Connection conn) throws ConfigException {
    var containerFactory = (ContainerFactory) ContextHolder.getContainerFactory();

    byte[] content;
    File storageFile;

    // With a container factory the content goes to a new storage file, and the returned content is
    // null. Without one, the bytes are returned for the database, and the path is null.
    if (null != containerFactory) {
      content = null;
      try {
        storageFile = containerFactory.createStorageFile();
        var inputPath = workflDocTmplt.getDocStoredFileName();

        // content is stored at a storage path, so copy this file to the storage file to use it in the workflow
        if (null != inputPath) {
          Log.debug("Copying the template document " + workflDocTmplt.getId() + " from the storage file " + inputPath + " to the storage file "
            + storageFile.getAbsolutePath() + " to use it in the new workflow.");

          var inputFile = new File(inputPath);
          // REPLACE_EXISTING is needed because the new storage file may already exist.
          Files.copy(inputFile.toPath(), storageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // content is stored in database as bytes, so write bytearray to file to use it in the workflow
        else {
          Log.debug("Writing the the template document " + workflDocTmplt.getId() + " to the storage file " + storageFile.getAbsolutePath()
            + " to use it in the new workflow.");
          FileUtils.write(storageFile, workflDocTmplt.getDocument());
        }
      } catch (Exception se) {
        throw new ConfigException("Could not write the template document " + workflDocTmplt.getId() + " to a storage file to use it in the new workflow: " + se.getMessage(), se);
      }
    } else {
      storageFile = null;

      try {
        var inputPath = workflDocTmplt.getDocStoredFileName();

        // content is stored at a storage path, so read this file to store its bytes in the database
        if (null != inputPath) {
          Log.debug("Copying the workflow document " + workflDocTmplt.getId() + " from the storage file " + inputPath
            + " to the database use it in the new workflow.");
          content = StorageReader.read(inputPath);
        }
        // content is stored in database as bytes, so take these bytes
        else {
          Log.debug("Copying the template document " + workflDocTmplt.getId() + " from the database to the database use it in the new workflow.");
          content = workflDocTmplt.getDocument();
        }
      } catch (Exception se) {
        throw new ConfigException("Could not read the template document " + workflDocTmplt.getId() + " from a storage file to use it in the new workflow: " + se.getMessage(), se);
      }
    }

    return Pair.of(content, storageFile == null ? null : storageFile.getAbsolutePath());
  }

  /**
   * Creates the workflow steps copying them from given WorkflowTemplate.
   *
   * @return Map which maps the given WorkflowSteps to the resulting WorkflPfSteps
   */

  private final Map<Long, WorkflPfStep> copyWorkflowSteps(WorkflPortfolio portfolio,
                                                          List<WorkflowStep> workflowSteps,
                                                          List<Long> portfolioDocIds,
                                                          Map<String, Long> portfolioDocumentMapping,
                                                          List<WorkflDocTmplt> missingDocuments,
                                                          List<Map<String, Object>> signers,
                                                          List<Map<String, Object>> formDocuments,
                                                          SignerNameState signerState,
                                                          RequestContext context,
                                                          Connection conn) throws ConfigException, PortalException {

    try {

      // stepSigner create new signers for portfolio
      WorkflStepSignerDao stepSignerDao = new WorkflStepSignerDao(context, this.getDbConfig());
      StepSignerLoader stepSignerLoader = new StepSignerLoader(context, getDbConfig());
      WflDocSigAnnotDao wflDocSigAnnotDAO = new WflDocSigAnnotDao(context, getDbConfig());
      DocSigAnnotBo signatureAnnotationsBO = new DocSigAnnotBo(context, this.getDbConfig());

      FormWorkflowStepDao2 frmWflStepDao = new FormWorkflowStepDao2(context, this.getDbConfig());
      FormWorkflPfStepDao2 frmWfPfStepDao = new FormWorkflPfStepDao2(context, this.getDbConfig());

      FormInstanceQuery formInstanceQuery = new FormInstanceQuery(context, getDbConfig());
      new FormDao2(context, this.getDbConfig());

      new FormInstanceDao2(context, this.getDbConfig());
      FormPdfRenderer formPdfRenderer = ServiceLocator.getInstance().getFormPdfRenderer();

      Map<Long, Long> formInstanceMap = new HashMap<>();
      PortfolioStepBo wflPfStepBO = new PortfolioStepBo(context, this.getDbConfig());

      var wflSteps2WflPfSteps = new LinkedHashMap<Long, WorkflPfStep>();

      for (var step : workflowSteps) {
        // indexOf returns the first equal element, so if workflowSteps holds equal steps twice,
        // the second copy gets the index and stepData of the first.
        var index = workflowSteps.indexOf(step);
        Map<String, Object> stepData = null;
        // Signers are matched by list position only. With 3 workflow steps and 2 signer entries,
        // the third step gets no stepData and keeps the template's note values.
        if (CollectionUtils.isNotEmpty(signers) && index < signers.size())
          // Signers are a 1:1 relation regarding their index in the list. StepData for a workflowstep is stored on matching position in the signer
          // list.
          stepData = signers.get(index);

        // Each workflow step becomes one new portfolio step, then its signers, signature
        // annotations, form steps, upload requests and document checks are copied with the new
        // step ID, so the step has to be inserted before any of them.
        WorkflPfStep wflPfStep = PortfolioStepBo.newStep();
        BaseDao.copyProperties(step, wflPfStep, new String[] {"isWorkflowStep", "getWorkflPfSigApprov"});
        if (null != stepData) {
          // A blank or missing note clears the template note, while a blank or missing welcome or
          // upload note keeps the template value.
          if (null != stepData.get("note")) {
            var note = (String) stepData.get("note");
            if (StringUtils.isNotBlank(note))
              wflPfStep.setNote(note);
            else
              wflPfStep.setNote((String) null);
          } else {
            wflPfStep.setNote((String) null);
          }
          if (null != stepData.get("welcomenote")) {
            var welcomeNote = (String) stepData.get("welcomenote");
            if (StringUtils.isNotBlank(welcomeNote))
              wflPfStep.setWelcomeNote(welcomeNote);
          }
          if (null != stepData.get("uploadnote")) {
            var uploadNote = (String) stepData.get("uploadnote");
            if (StringUtils.isNotBlank(uploadNote)) {
              wflPfStep.setUploadNote(uploadNote);
            }
          }
        }
        wflPfStep.setWorkflowId(portfolio.getId());

        StepIdResolver idResolver = new StepIdResolver(context, null);
        Long stepPositionIdOfWorkflowStep = null;
        if (stepData != null && stepData.containsKey("signers"))
          stepPositionIdOfWorkflowStep = this.getStepPositionId(stepData);
        Long assignedPersonIdOfWorkflowStep = null;
        if (stepData != null && stepData.containsKey("signers"))
          assignedPersonIdOfWorkflowStep = this.getAssignedPersonId(stepData);
        // The initial state is resolved against the requested step position and assigned person,
        // which are read only when the step data holds a "signers" entry.
        var state = idResolver.resolveState(step.getInitialState(), stepPositionIdOfWorkflowStep, null, assignedPersonIdOfWorkflowStep, conn);
        wflPfStep.setState(state);

        // create the new step
        wflPfStepBO.insert(wflPfStep, conn);
        // The map is keyed by template step ID and keeps insertion order, so callers see portfolio
        // steps in template order. Document copying later looks steps up here and fails with 500
        // when an ID is absent.
        wflSteps2WflPfSteps.put(step.getId(), wflPfStep);

        // ================ store signers
        // fetch the signers for specific step
        WorkflStepSigner stepSigner = new WorkflStepSigner();
        stepSigner.setStepId(step.getId());
        List<WorkflStepSigner> signerList = stepSignerDao.findByExample(stepSigner, conn);

        // auto assign signers to signer positions if the signer is internal
        if (!signerList.isEmpty()) {
          List<WflPfStepSigner> state2Signer = new ArrayList<>();
          for (var currSigner : signerList) {
            var wflPfSigner = new WflPfStepSigner();
            BaseDao.copyProperties(currSigner, wflPfSigner, new String[] {"getWorkflowStepSignerName", "isWorkflow", "getUniqueIdentifier"});
            wflPfSigner.setStepId(wflPfStep.getId());
            wflPfSigner.setPortfolioId(portfolio.getId());
            wflPfSigner.setActive(Boolean.TRUE);
            if (SignerRoles.needsGeneratedName(currSigner)) {
              wflPfSigner.setSignerName(SecSignerSession.newSignerName());
            }
            if (SignerRoles.isInternal(currSigner)) {
              // Only internal signers of the first step (index 0) are auto assigned, and only when
              // the portfolio enables it. They get no invitation.
              var autoAssignSigners = index == 0 && portfolio.getAutoAssignFirstStep();
              if (autoAssignSigners) {
                wflPfSigner.setInvite(Boolean.FALSE);
              }

              stepSignerLoader.resolveSigner(wflPfSigner, signerState);

              // signerState is shared across all steps and signers. After the first unnamed
              // auto-assigned signer takes the creator's name, the creator is marked assigned, and
              // its first name is set only once.
              if (signerState.isNameMissing()) {
                String sessionSuffix;
                if (autoAssignSigners) {
                  sessionSuffix = signerState.getCreatorName();
                  signerState.setCreatorAssigned(true);
                } else {
                  sessionSuffix = SecSignerSession.newSignerName();
                }

                if (signerState.getFirstName() == null)
                  signerState.setFirstName(sessionSuffix);
                wflPfSigner.setUsername(sessionSuffix);
              }
            }

            var dataForAllSigners = stepData != null;
            if (dataForAllSigners) {
              // A procuration given by name takes precedence over one given by ID. An ID is
              // accepted only after an access check against the current client.
              if (stepData.get("procuration") != null) {
                String procuration = (String) stepData.get("procuration");
                if (StringUtils.isNotBlank(procuration)) {
                  var procurationDAO = new ProcurationDao(context, this.getDbConfig());
                  var proc = procurationDAO.findByName(procuration, this.getClientId(), conn);
                  wflPfSigner.setProcurationId(proc.getId());
                }
              } else if (stepData.get("procurationid") != null) {
                var procurationId = ParamUtils.getLong(stepData, new String[] {"procurationid"});
                var procurationDAO = new ProcurationDao(context, this.getDbConfig());
                procurationDAO.checkAccess(procurationId, this.getClientId(), conn);
                wflPfSigner.setProcurationId(procurationId);
              }
            }

            state2Signer.add(wflPfSigner);
            Log.debug("Portfolio " + portfolio.getName() + "(" + portfolio.getId() + ") has signer " + wflPfSigner);
          }
          // All signers of a step are inserted in one batch after every one has been resolved.
          stepSignerLoader.insertAll(state2Signer, conn);
        }

        // ================ store docSigAnnot
        WflDocSigAnnot signatureAnnotation = new WflDocSigAnnot();

        signatureAnnotation.setStepId(step.getId());
        // Template document ID is ignored in the query, so annotations of this step are found
        // whatever document they belong to.
        signatureAnnotation.setIgnoredFields(new String[] {"documentId"});

        List<WflDocSigAnnot> annotations = wflDocSigAnnotDAO.findByExample(signatureAnnotation, conn);

        if (!annotations.isEmpty()) {
          List<WflPfDocSigAnnot> targetAnnotations = new ArrayList<>();

          for (var currAnnotation : annotations) {
            WflPfDocSigAnnot targetAnnotation = new WflPfDocSigAnnot();
            BaseDao.copyProperties(currAnnotation, targetAnnotation, new String[] {"isWorkflowDocSigAnnot", "getWorkflStepId"});

            targetAnnotation.setStepId(wflPfStep.getId());
            targetAnnotation.setPortfolioId(portfolio.getId());

            var templateId = currAnnotation.getDocumentId();

            // The annotation's document is found by position: the index of its template in
            // missingDocuments picks the entry of the same index in portfolioDocIds. If there are
            // fewer portfolio IDs, the document ID stays unset.
            if (templateId != null && missingDocuments != null) {
              int docCount = 0;

              for (var currMissingWflTmplt : missingDocuments) {
                if (currMissingWflTmplt.getId().equals(templateId)) {
                  if (portfolioDocIds.size() > docCount)
                    targetAnnotation.setDocumentId(portfolioDocIds.get(docCount));

                  break;
                }

                docCount++;
              }
            }
            targetAnnotations.add(targetAnnotation);
          }

          signatureAnnotationsBO.insertAll(targetAnnotations, conn);
        }

        // ---- form docs
        FormWorkflowStep wflStep = new FormWorkflowStep();
        wflStep.setStepId(step.getId());

        List<FormWorkflowStep> wflStepList = frmWflStepDao.findByExample(wflStep, conn);
        if (!wflStepList.isEmpty()) {
          List<FormWorkflPfStep> frmWflStepList = new ArrayList<>();
          for (var currentFrmWflStep : wflStepList) {
            FormWorkflPfStep currentFrmWflPfStep = FormWorkflPfStepDao2.newStep();
            BaseDao.copyProperties(currentFrmWflStep, currentFrmWflPfStep, new String[] {"getWorkflowStepId"});

            var templateFormId = currentFrmWflStep.getFormId();

            // One form instance per form ID is shared by all steps of this portfolio. An existing
            // instance on a portfolio document is reused when its form matches. Otherwise a new
            // one is created.
            if (!formInstanceMap.containsKey(templateFormId)) {
              // reuse a form instance of a portfolio document if one matches the form, else create a new one
              var allDocuments = portfolioDocIds;
              FormInstance formInstance = null;

              for (var documentId : allDocuments) {
                var doc = this.loadDocument(documentId, false, context, conn);
                // check if the doc already has a current form instance which matches the current instance
                if (doc != null && doc.getFormInstanceId() != null) {
                  formInstance = formInstanceQuery.findById(doc.getFormInstanceId(), conn);

                  if (formInstance != null && formInstance.getFormId().equals(templateFormId))
                    break;

                  formInstance = null;
                }
              }

              if (formInstance == null) {
                Log.debug("Creating new form instance for formId " + templateFormId);
                formInstance = formInstanceQuery.createForForm(templateFormId, conn);
              }

              formInstanceMap.put(templateFormId, formInstance.getId());
            }

            currentFrmWflPfStep.setFormInstanceId(formInstanceMap.get(templateFormId));
            currentFrmWflPfStep.setPfStepId(wflPfStep.getId());

            frmWflStepList.add(currentFrmWflPfStep);
          }

          frmWfPfStepDao.insertAll(frmWflStepList, conn);

          // fill initial contents ---------------------------------
          if (CollectionUtils.isNotEmpty(formDocuments)) {
            var docDao = new WorkflDocumentDao2(context, this.getDbConfig());
            for (var formDoc : formDocuments) {
              var rawDocId = formDoc.get("workflowdocumentid");
              var rawFormId = formDoc.get("formid");

              if (rawDocId != null && rawFormId != null) {
                var documentId = Long.valueOf(rawDocId.toString());
                var formdId = Long.valueOf(rawFormId.toString());

                // need mapped formId
                var mappedFormId = formInstanceMap.get(formdId);

                docDao.setFormInstance(documentId, mappedFormId, conn);

                // Only documents that already have content are rerendered from the form instance
                // and replaced with the generated PDF.
                if (DocumentChecks.hasContent(docDao.findById(documentId, conn))) {
                  FormSection latestFormSection = formPdfRenderer.render(formInstanceQuery.findById(mappedFormId, conn), this.getLanguage());

                  try {
                    docDao.updateContent(documentId, FormInstanceQuery.toPdf(latestFormSection).toByteArray(), conn);
                  } catch (ConfigException | ParseException | PdfException | IOException e) {
                    throw new ConfigException("Error creating PDF from form instance " + mappedFormId + " Reason: " + e.getLocalizedMessage(), e);
                  }
                }
              }
            }
          }
        }

        // === UPLOAD DOCS
        if (null != stepData && null != stepData.get("uploaddocuments")) {
          var onlyExternalSigners = true;

          if (!signerList.isEmpty()) {
            // With no template signers the step counts as external only, so upload requests are
            // allowed.
            onlyExternalSigners = signerList.stream().allMatch(signer -> signer.isExternal());
          }

          List uploadSteps = ParamUtils.getList(stepData, "uploaddocuments");

          if (CollectionUtils.isNotEmpty(uploadSteps)) {
            // Upload requests are rejected with 400 as soon as any signer of the step is internal,
            // and only when the upload list is not empty.
            if (!onlyExternalSigners)
              throw new PortalException("Upload requests are currently only available for external workflow participants",
                400);

            int position = 0;
            for (Map upload : (List<Map>) uploadSteps) {
              var uploadDocWrapper = new UploadedDocBo(context, this.getDbConfig());

              var uploadDocPf = new WorkflPfUpldDoc();
              var docName = String.valueOf(upload.get("name"));
              // Anything except the text "true" (ignoring case), including a missing value, makes
              // the upload optional.
              var reqDoc = Boolean.valueOf(String.valueOf(upload.get("required")));
              uploadDocPf.setWorkflowId(wflPfStep.getWorkflowId());
              uploadDocPf.setStepId(wflPfStep.getId());
              uploadDocPf.setName(docName);
              // Positions start at 0 per step and follow the request order.
              uploadDocPf.setPosition(Long.valueOf(position++));
              uploadDocPf.setRequired(reqDoc);

              uploadDocWrapper.insert(uploadDocPf, conn);
            }
          }
        }

        // === DOC CHECKS
        if (null != stepData && null != stepData.get("checkdocuments")) {
          List checkDocs = ParamUtils.getList(stepData, "checkdocuments");

          if (CollectionUtils.isNotEmpty(checkDocs)) {
            for (Map checkDoc : (List<Map>) checkDocs) {
              var docCheckWrapper = new DocCheckBo(context, this.getDbConfig());

              var docCheckPf = new WorkflPfDocCheck();
              var docName = String.valueOf(checkDoc.get("docname"));
              // Check documents are matched by document name, and an unknown name aborts the whole
              // copy.
              var docId = portfolioDocumentMapping.get(docName);

              if (docId == null)
                throw new PortalException("Document with name '" + docName + "' could not be found while processing the list 'checkdocuments'");

              docCheckPf.setWorkflowId(wflPfStep.getWorkflowId());
              docCheckPf.setStepId(wflPfStep.getId());
              docCheckPf.setDocumentId(docId);

              docCheckWrapper.insert(docCheckPf, conn);
            }
          }
        }
      }

      return wflSteps2WflPfSteps;
    } catch (SQLException | QueryException | CrudException e) {
      throw new PortalException("Error while copying workflow steps to portfolio steps: " + e.getMessage(), 500, e);
    }
  }

  protected void prepareWorkflowStart(Long portfolioId,
                                      List<Map<String, Object>> signers,
                                      List<WorkflPfStep> workflPfSteps,
                                      RequestContext context,
                                      Connection connection) throws PortalException, SQLException, ConfigException {
    // Placeholder signers must exist before the enforcement check below looks for them.
    this.createPlaceholderSigners(portfolioId, signers, workflPfSteps, context, connection);

    StepSignerLoader stepSignerLoader = new StepSignerLoader(context, getDbConfig());
    WorkflowConf workflowConf = this.loadWorkflowConf(this.getClientId(), context, connection);
    var enforcePlaceholderAssignment = workflowConf.isPlaceholderAssignmentEnforced();

    if (enforcePlaceholderAssignment) {
      List<WflPfStepSigner> allPlaceholders = stepSignerLoader.findPlaceholders(portfolioId, connection);

      if (!allPlaceholders.isEmpty()) {
        var missingPlaceholders = new HashMap<Long, WflPfStepSigner>();
        for (var missingSigners : allPlaceholders) {
          missingPlaceholders.put(missingSigners.getId(), missingSigners);
        }

        List<WflPfStepSigner> allInternalAssignedSigners = stepSignerLoader.findAssignedSigners(portfolioId, connection);
        for (var signer : allInternalAssignedSigners) {
          // Signer type 4 is excluded. A placeholder counts as filled only when some other
          // assigned signer references it.
          var isNoPlaceholder = signer.getSignerType().intValue() != 4;
          var placeholderSet = signer.getPlaceholderSignerId() != null;

          if (isNoPlaceholder && placeholderSet)
            missingPlaceholders.remove(signer.getPlaceholderSignerId());
        }

        // Start fails with 412 while any placeholder is unfilled. The message names an arbitrary
        // one of them, since HashMap order is unspecified.
        if (!missingPlaceholders.isEmpty()) {
          var firstSigner = missingPlaceholders.values().iterator().next();
          var firstSignerName = ((WorkflStepSigner) firstSigner).getUsername();

          throw new PortalException(
            "Cannot start workflow as there are placeholder which are not set to a signer: " + firstSignerName,
            412);
        }
      }
    }

    // Only internal signers with notify set are told. Immediate notification takes precedence over
    // delayed.
    var sendWorkflowNotifications = workflowConf.isNotifySigners() || workflowConf.isNotifySignersDelayed();
    if (sendWorkflowNotifications) {

      List allInternalAssignedSigners = stepSignerLoader.findInternalSigners(portfolioId, connection);
      if (CollectionUtils.isNotEmpty(allInternalAssignedSigners)) {
        List<WflPfStepSigner> readySigners = (List<WflPfStepSigner>) (List) allInternalAssignedSigners.stream()
          .filter(BooleanUtil.whereTrue(WorkflStepSigner::getNotify)).collect(Collectors.toList());

        for (var signer : readySigners) {
          if (workflowConf.isNotifySigners())
            this.notifySigner(signer, portfolioId, context, connection);
          else
            this.notifySignerDelayed(signer, portfolioId, context, connection);
        }
      }
    }
  }

}
