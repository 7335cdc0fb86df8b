package welroren.secsignersigg;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import welroren.forms.bo.Form;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Base class for handlers that create, start and manage workflow portfolios.
 */
public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler {

  /**
   * Builds an unsaved remote-signature history entry for one remote signing request, tagged with
   * action 17. The caller decides whether and when to persist it.
   */
  private final RemoteSigHstry createRemoteSigHistory(WorkflPortfolio portfolio, Long revisionDocId, RemoteSigRequest request, byte[] signedHash,
                                 String certSerialNr, SignOptions signOptions,
                                 RequestContext requestContext, Connection connection)
      throws ConfigException, SQLException {

    InetAddress clientAddress = getClientAddress();
    
    // The certificate subject is only available from a SecSigner session. For any other session it
    // stays null.
    final String certSubject;
    if (session instanceof SecSignerSession) {
      certSubject = ((SecSignerSession) session).getCertSubject();
    }
    else {
      certSubject = null;
    }
    
    RemoteSigHistoryDao histDao = new RemoteSigHistoryDao(requestContext, getDaoConfig());
    RemoteSigHstry hstry = histDao.createHistory(getUserId(), connection);
    // A subject already set by createHistory is kept. The session value only fills the gap.
    if (hstry.getCertSubject() == null) {
      hstry.setCertSubject(certSubject);
    }
    hstry.setOrgId(getOrgId());
    hstry.setRequestId(request.getRequestId());
    // Explicitly a root entry. Passing null through the Long cast picks the Long overload of the
    // setter.
    hstry.setParentHistoryId((Long) null);
    hstry.setProviderKey(request.getProvider().getKey());
    hstry.setCreated(new Date());
    // The client address may be unknown, in which case no IP is recorded rather than failing.
    hstry.setClientIp(clientAddress == null ? null : clientAddress.getHostAddress());
    hstry.setServerId(getAppConfig().getServerId());
    hstry.setActionId(Integer.valueOf(17));
    if (portfolio != null) {
      hstry.setPortfolioId(portfolio.getId());
    }
    if (revisionDocId != null) {
      hstry.setRevisionDocId(revisionDocId);
    }

    // The fingerprint is derived from the signed hash together with the signing options, so the
    // same hash signed with different options gives a different fingerprint.
    byte[] fingerprint = SignatureUtil.computeFingerprint(signedHash, signOptions, true, true, false);
    hstry.setFingerprint(fingerprint);
    hstry.setCertSerialNr(certSerialNr);
    return hstry;
  }

  /**
   * Loads the remote signature provider whose ID is given in the request data.
   *
   * @return the remote signature provider
   */
  protected RemoteSigProv getRemoteSigProvider(Map<String, Object> requestData, RequestContext requestContext, Connection connection)
      throws SQLException, ConfigException, PortalException {
    
    // Two request keys are accepted for the provider ID. "remotesigprovid" is tried first, then
    // "remsigproviderid".
    Long remSigProviderId = ParamUtils.getLong(requestData, "remotesigprovid", "remsigproviderid");
    if (remSigProviderId == null) {
      // A missing ID is a client error (400). A lookup miss below is reported without a status
      // code.
      throw new PortalException("No remote signature provider specified in request data.", 400);
    }
    
    // The provider lookup is scoped to the current organisation.
    RemoteSigProv remoteSigProv = ServiceLocator.getInstance().getRemoteSigProviders().getProvider(remSigProviderId, true, getOrgId());
    
    if (remoteSigProv == null) {
      throw new PortalException("Cannot start identity verification process. No remote signature provider specified.");
    }

    return remoteSigProv;
  }

  /**
   * Pairs documents and signature entries by index. documentSigs must hold at least as many
   * entries as workflDocs, or get(i) throws. Extra signature entries are ignored.
   */
  private final List<WorkflRevsnDoc> createRevisionDocs(List<WorkflDocument> workflDocs, List<DocumentSig> documentSigs,
                                       RequestContext requestContext, Connection connection)
      throws SQLException, PortalException {
    List<WorkflRevsnDoc> revisionDocs = new ArrayList<>();
    // Create revision docs
    for (int i = 0; i < workflDocs.size(); i++) {
      DocumentSig url = documentSigs.get(i);
      WorkflDocument workflDoc = workflDocs.get(i);
      // The DocumentSig description is passed on as the revision document's name.
      WorkflRevsnDoc workflRevsnDoc = createRevisionDoc(workflDoc, url.getDescription(), url.getSignatureFormatType(), requestContext, connection);
      revisionDocs.add(workflRevsnDoc);
    }
    
    return revisionDocs;
  }

  /**
   * Creates an unsaved, unsigned revision document pointing at the workflow document's original
   * content path. remsigUrl is used as both name and description.
   */
  private final WorkflRevsnDoc createRevisionDoc(WorkflDocument workflDoc, String remsigUrl, int remsigType,
                                 RequestContext requestContext, Connection connection)
      throws SQLException, PortalException {

    WorkflRevsnDoc workflRevsnDoc = new WorkflRevsnDoc();
    workflRevsnDoc.setDateCreated(new Date());
    workflRevsnDoc.setName(remsigUrl);
    workflRevsnDoc.setDescription(remsigUrl);
    workflRevsnDoc.setDocName(getRevisionDocName(remsigUrl, remsigType));
    workflRevsnDoc.setDocumentId(workflDoc.getId());
    workflRevsnDoc.setFileName(workflDoc.getFileName());
    workflRevsnDoc.setFilePath(workflDoc.getOriginalContentPath());
    workflRevsnDoc.setSigned(Boolean.FALSE);
    // The portfolio and transaction are copied only when the document has a portfolio and that
    // portfolio can be loaded. Otherwise both stay unset.
    if (workflDoc.getPortfolioId() != null) {
      WorkflPortfolio portfolio = getPortfolio(workflDoc.getPortfolioId(), requestContext, connection);
      if (portfolio != null) {
        workflRevsnDoc.setPortfolioId(portfolio.getId());
        workflRevsnDoc.setTransactionId(portfolio.getTransactionId());
      }
    }
    
    // Documents without a category default to category 10.
    workflRevsnDoc.setDocCategory(workflDoc.getDocCategory() != null ? workflDoc.getDocCategory() : 
      Integer.valueOf(10));
    
    return workflRevsnDoc;
  }

  /**
   * Decrypts the encrypted PDF documents of the given list in place.
   *
   * @param binaryDocuments information for the documents to add to the portfolio
   */
  private final void decryptDocuments(List<DocumentContent> binaryDocuments, RequestContext requestContext)
      throws PortalException {
    // decrypt documents
    for (DocumentContent binaryDoc : binaryDocuments) {
      // Only PDFs can be decrypted. Other content types pass through unchanged.
      if(!binaryDoc.isPdf()) {
        continue;
      }
      PdfDocument pdfDocument;
      try {
        pdfDocument = new PdfDocument(binaryDoc.getContent());
      } catch (ParseException | PdfException e) {
        throw new PortalException("Error in parsing pdf", e);
      }
      // Only encrypted PDFs are replaced. The content of unencrypted ones is left as it was.
      if(PdfDocument.isEncrypted(pdfDocument)) {
        binaryDoc.setContent(decryptPdf(pdfDocument, requestContext));
      }
    }
  }

  /**
   * To decrypt the protected pdf
   *
   * @param pdfDocument Pdf document
   * @throws PortalException Exception
   */
  private final byte[] decryptPdf(PdfDocument pdfDocument, RequestContext requestContext) throws PortalException {
    // Purview-encrypted content can only be decrypted with an Azure AD access token. Any other
    // session, or an Azure session without an Azure login, fails before the decrypt call is made.
    if(!(this.session instanceof AzureSession) || !((AzureSession) this.session).isAzureLogin()) {
      throw new PortalException("User needs to be logged in via Azure AD to use purview encrypted documents");
    }

    AzureSession azureSession = (AzureSession) this.session;
    try {
      // The token is refreshed first so the access token read on the next line is current.
      azureSession.getPurviewClient().ensureValidToken();
      return azureSession.getPurviewClient().decrypt(pdfDocument, azureSession.getAuthResult().getAccessToken());
    } catch (IOException | ParseException e) {
      throw new PortalException("Error while decrypting the pdf", e);
    }
  }

  /**
   * Tests if the document patterns references the existing binary documents and if the document types
   * are valid.
   * 
   * @param documentPatterns
   * @param binaryDocuments
   * @param requestContext
   * @param connection
   * @throws ConfigException
   */
  private final void checkDocumentPatterns(Map<String, String> documentPatterns, List<DocumentContent> binaryDocuments,
                             RequestContext requestContext, Connection connection)
      throws ConfigException {
    
    // Matching is done by file name only. Duplicate file names in the request collapse into one
    // entry.
    Set<String> documentNames = binaryDocuments.stream().map(doc -> doc.getFileName())
        .collect(Collectors.toSet());

    // An empty pattern map always passes this check.
    boolean allValidPatterns = documentNames.containsAll(documentPatterns.keySet());

    if (!allValidPatterns) {
      throw new ConfigException("The parameter 'documentPatterns' references a filename that does not exist in this request.");
    }
    
    DocumentTypeChecker docTypeCheck = new DocumentTypeChecker(requestContext, getDaoConfig());
    // Each referenced document type must exist for the current organisation. The first missing one
    // aborts the whole request.
    for (String docTypeName : documentPatterns.values()) {
      
      Object documentType = 
          docTypeCheck.findDocumentType(docTypeName, getOrgId(), connection);
      
      if (documentType == null) {
        throw new ConfigException("The parameter 'documentPatterns' references the document type '" + docTypeName + "' "
            + "which does not exist in the database for orgId '" + getOrgId() + "'.");
      }
    }
  }

  /**
   * Stores one document, always flagged as a template, with optional template content. File-based
   * content is stored by absolute path and in-memory content as bytes, so exactly one of content
   * and path is set.
   */
  private final WorkflDocument insertWorkflowDocument(Long portfolioId, Long documentTypeId, 
      DocumentContent binaryDocument, DocumentContent templateDocument, int toolType,
      RequestContext requestContext, Connection connection)
          throws PortalException {
    
    FormPdfRenderer formPdfRenderer = ServiceLocator.getInstance().getFormRenderer();
    Map scripts = getFormParameters();
      
    // A size of -1 marks an unknown size. Only positive sizes are written, so an empty in-memory
    // document also leaves the size unset.
    long documentSize = -1;
    
    long templateSize = -1;
    
    String fileName = null;    
    
    String templateFileName = null;
    
    byte[] binaryDocumentAsBytes = null;
    
    byte[] templateDocumentAsBytes = null;
    
    if (null == binaryDocument) {
      binaryDocumentAsBytes = null;
      fileName = null;
    }
    else if (binaryDocument instanceof FileContent) {
      // the content of a file based document is referenced by its path and not loaded into memory
      FileContent fileContent = (FileContent) binaryDocument;
      binaryDocumentAsBytes = null;
      fileName = fileContent.getFile().getAbsolutePath();
      documentSize = fileContent.getFile().length();
    }
    else {
      binaryDocumentAsBytes = binaryDocument.getContent();
      fileName = null;
      documentSize = binaryDocumentAsBytes.length;
    }
    
    String documentFileName = binaryDocument == null ? null : binaryDocument.getFileName();

    if (null == templateDocument) {
      templateDocumentAsBytes = null;
      templateFileName = null;
    }
    else if (templateDocument instanceof FileContent) {
      FileContent templateFileContent = (FileContent) templateDocument;
      templateDocumentAsBytes = null;
      templateFileName = templateFileContent.getFile().getAbsolutePath();
      templateSize = templateFileContent.getFile().length();
    }
    else {
      templateDocumentAsBytes = templateDocument.getContent();
      templateFileName = null;
      templateSize = templateDocumentAsBytes.length;
    }
    
    String templateDocumentFileName = templateDocument == null ? null : templateDocument.getFileName();
    
    // Without a document file name, the template's file name is used instead.
    if(StringUtils.isEmpty(documentFileName)) {
      documentFileName = templateDocumentFileName;
    }
    
    WorkflDocument doc = initWorkflowDocument(portfolioId, false, requestContext, connection);
    doc.setIsTemplate(Boolean.TRUE);
    doc.setContent(binaryDocumentAsBytes);
    doc.setStoragePath(fileName);
    doc.setOriginalContent(binaryDocumentAsBytes);
    doc.setOriginalContentPath(fileName);
    if (documentSize > 0) {
      doc.setContentSize(Long.valueOf(documentSize));
    }
    doc.setFileName(documentFileName);
    doc.setOriginalFileName(documentFileName);
    doc.setToolType(Integer.valueOf(toolType));
    doc.setBinaryDocTypeId(documentTypeId);
    doc.setTemplateContent(templateDocumentAsBytes);
    if (templateSize > 0) {
      doc.setTemplateSize(Long.valueOf(templateSize));
    }
    doc.setTemplatePath(templateFileName);
    doc.setTemplateFileName(templateDocumentFileName);
 
    // Form extraction runs only when the organisation enables it and the document is a PDF with
    // form fields. It sets document type 2 and the form ID.
    if (requestContext.getOrgSettings().isCreateFormsEnabled()) {

      if (binaryDocument != null && binaryDocument.isPdf()) {
        try {
          long t1 = System.currentTimeMillis();
          // getContent() is read again here. What it returns for file-based content is determined
          // by FileContent, not by this method.
          PdfDocument pdfDoc = new PdfDocument(binaryDocument.getContent());
          pdfDoc.setFileName(binaryDocument.getFileName());
          if (pdfDoc.hasFormFields()) {
            Form form = formPdfRenderer.createForm(pdfDoc, scripts);
            if (form != null) {
              doc.setFormId(formPdfRenderer.saveForm(form).getId());
              doc.setDocumentType(Integer.valueOf(2));
            }
          }
          long dt = System.currentTimeMillis() - t1;
          Log.debug("Creating a form for document '" + binaryDocument.getFileName() + " took " + dt + "ms.");
        } catch (PdfException | ParseException | QueryException | 
            SQLException | ConfigException | CrudException ex) {
          throw toPortalException("Cannot insert workflow template document", ex);
        }
      }    
    }

    // Refreshes a wrapped connection before the insert, because form saving may have been done on
    // other connections.
    if (connection instanceof ConnectionWrapper) {
      ((ConnectionWrapper) connection).refresh();
    }
    WorkflDocumentDao2 workflDocDao = new WorkflDocumentDao2(requestContext, getDaoConfig());
    
    try {
      workflDocDao.insert(doc, connection);
    } catch (QueryException | SQLException | ConfigException ex) {
      throw toPortalException("Cannot insert workflow template document", ex);
    }
    
    return doc;
  }
  
  /**
   * Initializes a new instance of the WorkflowDocument entity from the request parameters
   * "note", "description" and "workflowDocumentTypeId".
   * 
   * @param isTemplateDoc if true, the missing parameters are marked as null fields
   * @return the new workflow document
   */
  protected WorkflDocument initWorkflowDocument(Long portfolioId, boolean isTemplateDoc, 
      RequestContext requestContext, Connection connection) {
    WorkflDocument doc = new WorkflDocument();
    doc.setPortfolioId(portfolioId);
    doc.setCreatedBy(getUserId());
    
    // read the values from the HTTP parameters
    ArrayList<String> errParams = new ArrayList<>();
    String revDocNote = getRequestParam(new String[] {"note"});
    if (revDocNote != null) {
      doc.setNote(revDocNote);
    }
    else {
      errParams.add("note");
    }
    String revDocDesc = getRequestParam(new String[] {"description"});
    if (revDocDesc != null) {
      doc.setDescription(revDocDesc);
    }
    else {
      errParams.add("description");
    }
    
    if (isTemplateDoc && !errParams.isEmpty()) {
      doc.setNullFields( (String[]) errParams.toArray( new String[]{} ) );
    }
 
    String documentTypeId = getRequestParam(new String[] {"workflowDocumentTypeId"});
    if (documentTypeId != null) {
      // A non-numeric workflowDocumentTypeId throws NumberFormatException. A missing one defaults
      // to type 1.
      doc.setDocumentType(Integer.valueOf(documentTypeId));
    }
    else {
      Log.debug("Param workflowDocumentTypeId not provided, assuming workflow document type");
      doc.setDocumentType(Integer.valueOf(1));
    }
    
    return doc;
  }

  /**
   * Creates a new portfolio, optionally based on a workflow preset and a
   * workflow context, and records it with the status new.
   *
   * @param portfolioName the name of the portfolio
   * @param presetStepId  the ID of the workflow preset or null if no preset is used
   * @param contextId     the ID of the workflow context or null if no context is
   *                      defined
   * @param orgId
   * @return the newly created portfolio
   * @throws SQLException            if there is a problem with the database
   */
  protected WorkflPortfolio createPortfolio(String portfolioName, Long presetStepId, Long contextId, Long userId, Long orgId, 
      RequestContext requestContext, Connection connection)
      throws PortalException, ConfigException, SQLException {
    
    PortfolioNameBo portfolioBo = new PortfolioNameBo(requestContext, getDaoConfig());
   
    // create a new portfolio
    WorkflPortfolio portfolio = PortfolioNameBo.newPortfolio(portfolioName, userId, orgId);
    
    // if preset is selected look up all step data
    if (presetStepId != null) {
      // get the step
      WorkflowPreset step = getWorkflowPreset(presetStepId, requestContext, connection);
      
      // The preset and context IDs are copied from the loaded objects, not from the parameters.
      portfolio.setPresetId(step.getId());
      portfolio.setWorkflowShortName(step.getShortName());
      portfolio.setPresetOptions(step.getOptions());
    }
    
    if (contextId != null) {
      WorkflowContext context = getWorkflowContext(contextId, requestContext, connection);
      portfolio.setContextId(context.getId());
      portfolio.setContextName(context.getName());
    }
    
    try {
      portfolioBo.insert(portfolio, connection);
    } 
    catch (QueryException ex) {
      throw toPortalException("Cannot create new portfolio", ex);
    }
    
    Log.debug("Created a new portfolio with ID " + portfolio.getId() + " and with transaction id '" + portfolio.getTransactionId() + "'.");
    
    // Later requests in the same SecSigner session refer to this portfolio.
    if (session instanceof SecSignerSession) {
      ((SecSignerSession) session).setPortfolioId(portfolio.getId());
    }
    
    PortfolioStatus portfolioStatus = PortfolioStatus.ofStatus(1);
    addPortfolioHistory(
      portfolio, 
      null, 
      null,
      portfolioStatus,
      null);
    return portfolio;
  }
  
  /**
   * Does the following actions:
   * 
   * 1. Gets the portfolio from database by portfolio ID and checks that its
   * workflow is not deleted.
   * 2. If action permissions are checked, tests for every active signer of
   * every portfolio step that the signer may perform the step's action.
   * 3. Gets the start step of the portfolio.
   * 4. Updates the portfolio status to "waiting for virus scan" if a virus scan
   * wait time is configured, else to "active".
   * 5. Checks that all documents of the portfolio exist in the document directory.
   * 6. If no virus scan wait time is configured, updates the form fields of the
   * documents and continues the portfolio, else starts a thread that waits
   * for the virus scan.
   * 
   * @param portfolioId
   * @param mappingPaths
   * @throws SQLException
   * @throws ConfigException
   */
  protected void startPortfolio(Long portfolioId, List<Map<String, Object>> requestData, 
      List<String> mappingPaths, RequestContext requestContext, Connection connection)
          throws ConfigException, SQLException, PortalException {
    
    WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);
    if (portfolio.getWorkflowId() != null) {
      Workflow workflow = getWorkflow(portfolio.getWorkflowId(), requestContext, connection);
      
      Log.info("Starting workflow with ID '" + workflow + "' with portfolio width ID '" + portfolioId 
        + "' and short name '" + workflow.getShortName() + "'.");
      if (Boolean.TRUE.equals(workflow.isDeleted())) {
        throw new PortalException("Cannot start a portfolio in an already deleted workflow '" 
            + workflow.getShortName() + " (ID: " + workflow.getId() + ")", 400);
      }
    }
    else {
      Log.info("Starting workflow portfolio width ID '" + portfolioId + "' and short name '" + portfolio.getName() + "'.");
    }
    
    // Mapping paths are validated only for portfolios created through the API.
    if (BooleanUtil.isTrue(portfolio.getCreatedViaApi())) {
      validateMappingPaths("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow", mappingPaths, requestContext, connection);
    }
    
    PortfolioStepBo portfolioStepBo = new PortfolioStepBo(requestContext, getDaoConfig());
    if (ServiceLocator.getInstance().getLicense().isActionCheckEnabled(baseConfig)) {
      
      StepRequirementDao stepReqDao = DaoFactory.get(StepRequirementDao.class);
      StepSignerLoader rolesLoader = DaoFactory.get(StepSignerLoader.class);
      for (WorkflPfStep stepBo : portfolioStepBo.getSteps(portfolioId, connection)) {
        for (WflPfStepSigner roles : rolesLoader.findByStep(stepBo.getId(), portfolioId, connection)) {
          
          // Only signers explicitly disabled are skipped. A null enabled flag is checked like an
          // enabled signer.
          if (Boolean.FALSE.equals(roles.getEnabled())) {
            continue;
          }

          // A requirement without an action ID makes intValue() throw a NullPointerException
          // below.
          Long actionId = stepReqDao.getActionTypeId(stepBo.getRequirementId(), connection);
          Map actionNames = AnnotationTypeUtil.getActionNames();
          String actionName = (String) actionNames.get(actionId);

          // Signers that are neither a user nor a group are not permission-checked.
          if (SignerRoles.isUser(roles)) {

            if (!ServiceLocator.getInstance().getActionPermissions().isUserAllowed(Integer.valueOf(actionId.intValue()), 
                roles.getSecSignIdId(), portfolio.getOrgId())) {
              throw new PortalException("Cannot start a portfolio, because user '" + roles.getUsername() 
                + "' is not allowed to perform the chosen action '" + translate(actionName) + "'", 400);
            }
          }
          else if (SignerRoles.isGroup(roles)) {

            if (!ServiceLocator.getInstance().getActionPermissions().isGroupAllowed(Integer.valueOf(actionId.intValue()), 
                roles.getUserGroupId(), portfolio.getOrgId())) {
              throw new PortalException("Cannot start a portfolio, because group '" + roles.getUsername() 
                + "' is not allowed to perform the chosen action '" + translate(actionName) + "'", 400);
            }
          }
        }
      }
    }
    
    WorkflowConf orgConfig = getWorkflowConf(getOrgId(), requestContext, connection);
    
    WorkflPfStep requestedStep = portfolioStepBo.getStartStep(portfolioId, connection);
    if (requestedStep == null) {
      throw new PortalException("Cannot start workflow with portfolio with ID '" + portfolioId 
          + "' because no workflow portfolio step exist.", 412);
    }

    // A missing organisation timeout falls back to the default. Any positive value means "wait for
    // the virus scan", giving status 24 instead of 2.
    long virusScanTimeoutMins = orgConfig.getVirusScanTimeout() == null ? WorkflowConfDao.DEFAULT_VIRUS_SCAN_TIMEOUT 
                : orgConfig.getVirusScanTimeout().longValue();

    int newStatus;
    if (0L < virusScanTimeoutMins) {
      newStatus = 24;
    } else {
      newStatus = 2;
    }
    
    // Set the start status of the portfolio
    PortfolioStatus portfolioStatus = PortfolioStatus.forPortfolio(portfolio, newStatus);
    // The status is written before the document check, so a missing file is reported after the
    // status change unless the caller's transaction rolls it back.
    updatePortfolioStatus(portfolio, requestedStep.getId(), portfolioStatus, requestContext, connection);

    // Check that the documents of the portfolio exist in the document directory
    WorkflDocumentDao2 wfloDoc = new WorkflDocumentDao2(requestContext, getDaoConfig());
    // The file existence check runs only when a document directory is configured. Documents
    // without a storage path are not checked.
    if(requestContext.getServerConfig().getDocumentDirectory() != null)
    {
      List<WorkflDocument> binaryDocuments = wfloDoc.findByPortfolio(portfolioId, false, connection);
      if(CollectionUtils.isEmpty( (Collection) binaryDocuments))
      {
        throw new PortalException("Cannot start workflow. Could not find any document in portfolio with ID '" 
            + portfolioId + "'.", 500);
      }
      Map<Long, WorkflDocument> nonExistentFilesName = new HashMap<>();
      for (WorkflDocument workflDocument:binaryDocuments)
      {
        if(workflDocument.getStoragePath() != null && Files.notExists(Paths.get(workflDocument.getStoragePath())))
        {
          nonExistentFilesName.put(workflDocument.getId(), workflDocument);
        }
      }
    
    if(!nonExistentFilesName.isEmpty())
    {
      String errorMessage = translate("80000799");
      // Error 492 carries the missing documents keyed by document ID, so the caller can tell which
      // files are absent.
      throw new PortalException(errorMessage, 492, nonExistentFilesName, null, null);
    }
    }

    // Reloads the portfolio so that notifications and the continue step see the status and step
    // just written.
    WorkflPortfolio updatedPortfolio = getPortfolio(portfolioId, requestContext, connection);
    notifyPortfolioStatus(updatedPortfolio, requestedStep, portfolioStatus);
    
    if (0L >= virusScanTimeoutMins) {

      // without a virus scan wait time the portfolio is started right away
      try {
        DocumentTemplateFiller templateFiller = ServiceLocator.getInstance().getTemplateFiller();
        try {
          // A form-fill failure from config, SQL or CRUD errors aborts the start. PDF, parse, IO
          // and query errors are only logged, and the portfolio still continues.
          templateFiller.fillFormFields(portfolio);
        } catch (ConfigException | SQLException | CrudException ex) {
          throw new PortalException("Error while updating form field values in workflow documents for portfolio "
              + portfolio.getId() + " Reason: " + ex.getLocalizedMessage(), ex);
        }
      } catch (PdfException | ParseException | IOException | QueryException ex) {
        Log.warn(ex, "Cannot update workflow documents to current form for portfolio '" 
            + portfolio.getWorkflowId() + "' before starting workflow.");
      }
      
      continuePortfolio(updatedPortfolio, requestedStep, true, requestContext, connection);
    }
    else {
      
      // With a wait time, continuing is left to the background thread. This method returns without
      // waiting for it.
      List<WorkflDocument> binaryDocuments = wfloDoc.findByPortfolio(updatedPortfolio.getId(), false, connection);
      Thread thread = new Thread(new VirusScanWaitThread(updatedPortfolio, requestedStep, binaryDocuments, virusScanTimeoutMins));
      thread.setName("VirScanWait-" + ThreadNameUtils.describe(thread) 
          + ">" + ThreadNameUtils.currentName());
      thread.start();
      
    }
  }
  
  /**
   * Sets the status and step of the portfolio.
   * 
   * @param portfolio
   * @param stepId
   * @param portfolioStatus
   * 
   * @throws PortalException
   * @throws ConfigException
   * @throws SQLException
   */
  protected WorkflPortfolio updatePortfolioStatus(WorkflPortfolio portfolio, 
                    Long stepId, PortfolioStatus portfolioStatus, RequestContext requestContext, Connection connection)
      throws PortalException, ConfigException, SQLException {
    
    // The update is optimistic: it is keyed by ID and the current version, so the portfolio must
    // be the latest one read.
    if (portfolio == null) {
      throw new PortalException("Cannot update portfolio status. Portfolio is null.");
    }
    
    int status = portfolioStatus.getStatus();
    int state = PortfolioTypeUtils.getStateForStatus(status);
    String msg = portfolioStatus.getMessage();
    
    Log.debug("Update portfolio with ID '" + portfolio.getId() + "' status to " 
            + PortfolioTypeUtils.toName(status) + " and to portfolio state " + PortfolioTypeUtils.toName(state) + ".");
    
    final Long userId = getUserId();
    
    final Date chDate = new Date();
    
    List<String> params = new ArrayList<>();
    WorkflPortfolio upd = new WorkflPortfolio();
    upd.setDateChanged(chDate);
    upd.setStatus(Integer.valueOf(status));
    // Both start statuses, 2 and 24, record who started the portfolio and when.
    if (status == 2 ||
        status == 24){
      upd.setStarterUserIdId(userId);
      upd.setStartDate(chDate);
    }
    upd.setPortfolioState(Integer.valueOf(state));
    // An empty message explicitly clears the stored status message. A non-empty one is cut to 1023
    // characters.
    if (StringUtils.isEmpty(msg)) {
      params.add("PortfolioStatusMsg");
    }
    else {
      upd.setStatusMsg(StringUtils.truncate(msg, 1023));
    }
    // In a SecSigner session the acting user is recorded as the changer instead of the logged-in
    // user.
    if (session instanceof SecSignerSession) {
      upd.setModifiedBy(((SecSignerSession) session).getActingUserId());
    }
    else {
      upd.setModifiedBy(userId);
    }
    if (stepId != null) {
      upd.setCurrentStepId(stepId);
    }
    if (!params.isEmpty()) {
      upd.setNullFields( (String[]) params.toArray( new String[0] ) );
    }
    upd.setVersion(portfolio.getVersion());
    WorkflPortfolio qry = new WorkflPortfolio();
    qry.setId(portfolio.getId());
    
    PortfolioNameBo portfolioDao = DaoFactory.get(PortfolioNameBo.class);
    try {
      long rowCount = portfolioDao.update(upd, qry, connection);
      // Any row count other than one, including zero when the version is stale, is reported as an
      // internal error.
      if (rowCount != 1L)
        throw internalError("Updated " + rowCount + " entries in table WorkflPortfolio for portfolio with ID '" 
            + portfolio.getId() + "'. Must be exactly one!");
    } catch (QueryException ex) {
      throw toPortalException("Cannot update portfolio with ID '" + portfolio.getId() + "'", ex);
    }
    
    // Returns a fresh read, not the partial update object.
    return readPortfolio(portfolio.getId(), false, requestContext, connection);
    
  }
  
  protected Map<String, Object> getPortfolioStatus(Long portfolioId, RequestContext requestContext, Connection connection) throws SQLException, PortalException {
    return collectPortfolioStatus(portfolioId, (List<String>) null, requestContext, connection);
  }
  
  /**
   * Gets the status of a portfolio and returns it in a map. The keys of the
   * returned map have the following values:
   * 
   * "portfolioid" - the ID of the portfolio
   * 
   * "workflowid" - the ID of the workflow of the portfolio
   * 
   * "portfolioname" - the name of the portfolio
   * 
   * "portfoliostate" - the state of the portfolio
   * 
   * "portfoliostatus" - the status of the portfolio
   * 
   * "portfoliostatusmsg" - a message that describes the portfolio status
   * 
   * "portfolioerrormsg" - the error message of the portfolio
   * 
   * "isended" - true if the portfolio has ended
   * 
   * "iserror" - true if the portfolio is in an error status
   * 
   * "workflowstepid" - the ID of the current workflow step
   * 
   * "workflowstepurl" - the URL that can be used to open the portfolio at the
   * current workflow step
   * 
   * @throws SQLException
   * @throws PortalException
   */
  protected Map<String, Object> collectPortfolioStatus(Long portfolioId, List<String> mappingPaths, RequestContext requestContext, Connection connection) throws SQLException, PortalException {
  
    WorkflPortfolio portfolio = readPortfolio(portfolioId, false, requestContext, connection);
    
    // Access is checked before any field is exposed in the result.
    checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
        false, true, mappingPaths, 
        requestContext, connection);
    
    int portfolioState = portfolio.getPortfolioState();
    int portfolioStatus = portfolio.getStatus();
    
    Map<String, Object> result = new LinkedHashMap<>();
    
    result.put("portfolioid", portfolio.getId());
    result.put("workflowid", portfolio.getWorkflowId());
    result.put("portfolioname", portfolio.getName());
    result.put("portfoliostate", portfolioState);
    result.put("portfoliostatename", PortfolioTypeUtils.toName(portfolioState));
    result.put("portfoliostatus", portfolioStatus);
    result.put("portfoliostatusname", PortfolioTypeUtils.toName(portfolioStatus));
    result.put("portfoliostatusmsg", portfolio.getStatusMsg());
    result.put("portfolioerrormsg", portfolio.getErrorMsg());
    
    // The flag is true for ended portfolios, despite the variable name, and is stored under
    // "isended".
    boolean isActive = PortfolioTypeUtils.isEnded(portfolio.getPortfolioState().intValue());
    boolean isInError = PortfolioTypeUtils.isError(portfolio.getStatus().intValue());
    result.put("isended", isActive);
    result.put("iserror", isInError);
    
    result.put("sealdocsatend", portfolio.getSealDocsAtEnd());
    result.put("sealprotclatend", portfolio.getSealProtocolAtEnd());
    result.put("informwlfstrtatend", portfolio.getInformStarterAtEnd());
    
    Long workflowStepId = portfolio.getCurrentStepId();
    result.put("workflowstepid", workflowStepId);
    
    String workflowStepURL = SignatureEditorPage.getStepUrl(portfolio, workflowStepId);
    result.put("workflowstepurl", workflowStepURL);
    return result;
  }

  /**
   * Cancels the portfolio because it is deleted.
   *
   * @param portfolio the workflow portfolio
   * @param portfolioStatus    the status with which the portfolio should be stopped
   * @throws PortalException if an error occurs
   */
  protected void cancelDeletedPortfolio(final WorkflPortfolio portfolio, int portfolioStatus, RequestContext requestContext, Connection connection)
          throws PortalException, ConfigException, SQLException {
    // Portfolios without a current step are cancelled with a null step.
    WorkflPfStep currentStep = null;
    if (portfolio.getCurrentStepId() != null) {
      currentStep = getPortfolioStep(portfolio.getCurrentStepId(), requestContext, connection);
    }

    PortfolioCancel portfolioCancel = new PortfolioCancel(portfolio, portfolioStatus, "Canceled because portfolio is deleted");
    ServiceLocator.getInstance().getPortfolioCanceller().cancel(portfolio, currentStep, portfolioCancel,
            AbstractPortfolioWorkflowBuilder::checkSession);
  }
  
  /**
   * Gets a workflow document from database and throws an exception if it
   * cannot be found.
   *
   * @return the workflow document
   * @throws SQLException            if there is a problem with the database
   * @throws PortalException         if the workflow document cannot be found
   * @throws ConfigException         if another problem occurs
   */
  protected WorkflDocument getWorkflowDocument(Long portfolioId, boolean pcTemplate, RequestContext requestContext, Connection connection)
          throws PortalException, ConfigException, SQLException {
    return findWorkflowDocument(portfolioId, pcTemplate, true, requestContext, connection);
  }
  
  /**
   * Gets a workflow document from database. If it cannot be found, an
   * exception is thrown if throwIfNotFound is set, else null is returned.
   *
   * @return the workflow document or null if it cannot be found
   * @throws SQLException            if there is a problem with the database
   * @throws PortalException         if the workflow document cannot be found
   * @throws ConfigException         if another problem occurs
   */
  protected WorkflDocument findWorkflowDocument(Long portfolioId, boolean pcTemplate, 
      boolean throwIfNotFound, RequestContext requestContext, Connection connection)
          throws PortalException, ConfigException, SQLException {
    
    WorkflDocumentDao2 workflDocDao = new WorkflDocumentDao2(requestContext, getDaoConfig());
    WorkflDocument doc = null;
    try {
      doc = workflDocDao.findDocument(portfolioId, pcTemplate, connection);
    }
    catch (ConfigException ex) {
      if (throwIfNotFound) {
        // Error codes 2 and 4037 from the lookup are mapped to not found. Other configuration
        // errors are rethrown. When throwIfNotFound is false, every configuration error is only
        // logged and null is returned.
        switch (ex.getErrorCode()) {
          case 2:
          case 4037:
            throw notFoundWithCause("workflow document", portfolioId, ex);
          default:
            throw ex;
        }  
      }
      else {
        Log.logException(ex);
      }
    }
    
    if (doc == null && throwIfNotFound) {
      throw notFound("workflow document", (Object) portfolioId);
    }
    
    return doc;
  }

  /**
   * Checks whether no other step with a blocking action remains to be done
   * besides the given step. For a sequential portfolio the steps after the
   * given step are checked, otherwise all steps that are neither the given
   * step nor already completed.
   *
   * @param currentStep          the current step of the portfolio
   * @return true if no other step with a blocking action remains
   * @throws ConfigException     if a database error occurs
   * @throws SQLException
   * @throws PortalException
   */
  protected boolean isLastBlockingStep(WorkflPortfolio portfolio, WorkflPfStep currentStep, RequestContext requestContext, Connection connection)
          throws ConfigException, SQLException, PortalException {

    List<WorkflPfStep> steps = new PortfolioStepBo(requestContext, getDaoConfig()).getSteps(portfolio.getId(), connection);
    if(steps.isEmpty())
    {
      throw new PortalException("Could not get next workflow step. No workflow steps found in workflow with ID '" 
          + portfolio.getWorkflowId() + "'.", 500);
    }

    // Stays true unless a pending step with a blocking action is found.
    boolean notOrLastBlockingOrSelfBlockingStep = true;

    boolean isSequentialPortfolio = BeanMapper.isTrue(portfolio.getOrdered());
    
    if (isSequentialPortfolio) {
      boolean isNextStep = false;
      for (WorkflPfStep step : steps) {
        // In a sequential portfolio, only steps after the current step in the ordered list count.
        // Steps before it fall into the else branch but are ignored while isNextStep is false.
        if (!isNextStep && step.getId().equals(currentStep.getId())) {
          isNextStep = true;
        }
        else {
          // The action ID is looked up even for earlier steps. A null action ID would throw in the
          // lambda.
          Long actionId = ServiceLocator.getInstance().getStepRequirements().getActionId(step.getRequirementId());
          if (isNextStep && Arrays.stream(AnnotationTypeUtil.BLOCKING_ACTIONS).anyMatch(x -> actionId.longValue() == x)) {
            notOrLastBlockingOrSelfBlockingStep = false;
            break;
          }
        }
      }
    } else {
      Map<Long, WorkflPfStep> pendingSteps = new HashMap<>();
      for (WorkflPfStep step : steps) {
        pendingSteps.put(step.getId(), step);
      }
      
      // In a non-sequential portfolio, pending means all steps except the current step and the
      // steps history records in a finished state.
      pendingSteps.remove(currentStep.getId()); // subtract current step
      
      WorkflowHistoryQuery histDao = new WorkflowHistoryQuery(requestContext, getDaoConfig());
      
      List<Long> historySteps = histDao.getCompletedStepIds(portfolio, PortfolioTypeUtils.FINISHED_STATES, connection);
      for (Long historyStep : historySteps) {
        pendingSteps.remove(historyStep); // subtract history steps
      }

      // if any of the remaining steps has a blocking action, they have not been completed yet,
      // so this is not the end yet
      for (Map.Entry<Long, WorkflPfStep> entry : pendingSteps.entrySet()) {
        WorkflPfStep step = entry.getValue();
        Long actionId = ServiceLocator.getInstance().getStepRequirements().getActionId(step.getRequirementId());
        if (Arrays.stream(AnnotationTypeUtil.BLOCKING_ACTIONS).anyMatch(x -> actionId.longValue() == x)) {
          notOrLastBlockingOrSelfBlockingStep = false;
          break;
        }
      }
    }

    return notOrLastBlockingOrSelfBlockingStep;
  }
}
