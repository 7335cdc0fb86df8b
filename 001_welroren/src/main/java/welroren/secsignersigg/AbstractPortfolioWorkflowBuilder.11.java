package welroren.secsignersigg;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.PflDwnldHistory;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler
{
  final void startPortfolio(Long portfolioId,
                            List<WorkflPfStep> wflFlowStepList,
                            List<Map<String, Object>> stepRequirementParams,
                            Map<String, Object> documentPositionIdMap,
                            Map<String, Object> filter,
                            RequestContext reqCtx,
                            Connection dbConn)
    throws ConfigException,
    SQLException,
    PortalException
  {
    if (portfolioId == null) {
      throw new PortalException("Cannot prepare portfolio to be started. Portfolio ID is null.", 400);
    }

    if (CollectionUtils.isEmpty((Collection)wflFlowStepList))
    {
      throw new PortalException("Workflow portfolio does not have any portfolio steps.", 500);
    }

    Long wflId = createWorkflowId();

    WorkflPortfolio workflPortfolio = loadPortfolio(portfolioId, reqCtx, dbConn);

    loadWorkflowConf(wflId, reqCtx, dbConn);

    if (ParamUtils.hasKey(filter, "customemailpattern"))
    {
      String formattedCustomEmailPattern = ParamUtils.getValue(filter, new String[] { "customemailpattern" });
      try
      {
        EmailPatternDao emailPatternDao = new EmailPatternDao(reqCtx, getSessionContext());

        emailPatternDao.addPattern(formattedCustomEmailPattern, portfolioId, dbConn);
      }
      catch (QueryException | ConfigException | SQLException authServiceException)
      {
        throw new PortalException("Failed to add the provided custom email pattern into the database!", 500, authServiceException);
      }
    }

    setPortfolioState(workflPortfolio, workflPortfolio.getScheduledStart() == null ? 1 : 51);

    WorkflDocumentDao2 workflDocDao = new WorkflDocumentDao2(reqCtx, getSessionContext());
    List workflDocList = workflDocDao.findByPortfolio(workflPortfolio.getId(), false, dbConn);

    int docCount = CollectionUtils.size((Collection)workflDocList);
    long minDocCount;
    long maxDocCount;
    if (workflPortfolio.getMinDocuments() != null)
    {
      minDocCount = workflPortfolio.getMinDocuments().intValue();
      if ((minDocCount > 0L) && (minDocCount > docCount))
      {
        throw new PortalException("Cannot start signature workflow. Not enough documents uploaded in the portfolio with ID '" + workflPortfolio.getId() + "'. Min " + minDocCount + " documents required.", 400);
      }

    }

    if (workflPortfolio.getMaxDocuments() != null)
    {
      maxDocCount = workflPortfolio.getMaxDocuments().intValue();
      if ((maxDocCount > 0L) && (maxDocCount < docCount))
      {
        throw new PortalException("Cannot start signature workflow. To many documents in the portfolio with ID '" + workflPortfolio.getId() + "'. Max " + maxDocCount + " documents allowed.", 400);
      }

    }

    if ((workflPortfolio.isPdfOnly()) && 
      (workflDocList != null)) {
      for (WorkflDocument document : (List<WorkflDocument>)workflDocList) {
        if (!CssEscaper.endsWithAny(document.getFileName(), new String[] { ".pdf" })) {
          throw new PortalException("Cannot start signature workflow. Only pdf documents are allowed but portfolio document '" + document.getFileName() + "' is not a pdf document.", 400);
        }

      }

    }

    if ((dbConn instanceof ConnectionWrapper)) {
      ((ConnectionWrapper)dbConn).flushPending();
    }

    SigAnnotation signatureAnnotation = null;
    if (CollectionUtils.hasEntries(documentPositionIdMap))
    {
      signatureAnnotation = createAnnotation(4, reqCtx, dbConn);
    }
    if (!CollectionUtils.isEmpty((Collection)workflDocList))
    {
      int idx = 0;
      Map nameIdMap = new HashMap();

      List docIdList = new ArrayList();

      for (WorkflDocument document : (List<WorkflDocument>)workflDocList)
      {
        WorkflDocument whereDoc = new WorkflDocument();
        whereDoc.setId(document.getId());

        WorkflDocument newValues = new WorkflDocument();
        newValues.setIndex(Integer.valueOf(idx));

        if ((documentPositionIdMap != null) && (documentPositionIdMap.containsKey(String.valueOf(document.getId()))))
        {
          Map signatureParam = new HashMap();
          Map signaturePositionParams = ParamUtils.getValue(documentPositionIdMap, new String[] { String.valueOf(document.getId()) });
          signatureParam.put("top", signaturePositionParams.get("top"));
          signatureParam.put("left", signaturePositionParams.get("left"));
          signatureParam.put("width", signaturePositionParams.get("width"));
          signatureParam.put("height", signaturePositionParams.get("height"));
          signatureParam.put("page", signaturePositionParams.get("page"));
          signatureParam.put("sigtype", "autoseal");

          newValues.setAnnotationData(PdfAnnotationDataCodec.encode(createSignatureAnnotation(signatureParam, signatureAnnotation, reqCtx, dbConn, document), true));
        }

        document.setIndex(Integer.valueOf(idx));

        docIdList.add(document.getId());
        nameIdMap.put(document.getFileName(), document.getId());

        ++idx;
        try
        {
          long rows = workflDocDao.update(newValues, whereDoc, dbConn);
          if (rows != 1L) {
            throw portfolioError(new StringBuilder().append("Updated ").append(rows).append(" documents index. Must be exactly 1!").toString());
          }
          continue;
        }
        catch (QueryException | SQLException | ConfigException e)
        {
          throw wrapError("Cannot udpate index of workflow document", e); }
      }  } WorkflowPortfolioDao dao = ServiceLocator.getInstance().getWorkflowPortfolioDao();
    dao.savePortfolioSteps(portfolioId, wflFlowStepList, workflDocList);
    dao.savePortfolioStepsWithId(portfolioId, wflFlowStepList, workflDocList, wflId);
    convertSigPosAnnotations(workflPortfolio, reqCtx, dbConn);
    prepareWorkflowStart(portfolioId, stepRequirementParams, wflFlowStepList, reqCtx, dbConn);
  }

  protected Map<String, Object> prepareDownloads(WorkflPortfolio portfolio, Long stepId, RequestContext reqCtx, Connection dbConn, Boolean forPortal)
    throws PortalException, SQLException, ConfigException
  {
    Map result = new LinkedHashMap(getPortfolioFields(portfolio));

    WorkflowConf workflowConf = loadWorkflowConf(createWorkflowId(), reqCtx, dbConn);
    WorkflProtConf protConf = loadProtConf(createWorkflowId(), reqCtx, dbConn);

    boolean isStarter = portfolio.isStarter(getCurrentUserId());
    boolean isManager = (isStarter) || (isManagerOf(portfolio, getCurrentUserId(), reqCtx, dbConn));
    boolean isObserver = (isStarter) || (isManager) || (ServiceLocator.getInstance().getObserverService().isObserver(portfolio, getCurrentUserId()));

    boolean isSigner = false;

    boolean isSecSigner = ApplicationSession.isExternalSession(this.session);

    boolean isDirectSig = BeanMapper.isTrue(portfolio.getDirectSignature());
    Long portfolioId = portfolio.getId();

    // workflow action the download is prepared for (1 unless the step, preset or workflow says otherwise)
    int actionId;

    WflPfStepSigner signer = null;
    WorkflPfStep step = null;
    if (stepId != null)
    {
      step = loadStep(stepId, reqCtx, dbConn);

      signer = getStepSigner(portfolio, step, true, reqCtx, dbConn);

      isSigner = isStepSigner(portfolio, getCurrentUserId(), step, reqCtx, dbConn);

      StepRequirementDao stepReqDao = new StepRequirementDao(reqCtx, null);
      actionId = stepReqDao.getActionTypeId(step.getRequirementId(), dbConn).intValue();

    }
    else if (isDirectSig)
    {
      actionId = 1;
      if (portfolio.getPresetId() != null) {
        WorkflowPreset preset = loadPreset(portfolio.getPresetId(), reqCtx, dbConn);
        if ((preset != null) && (preset.getActionId() != null)) {
          actionId = preset.getActionId().intValue();
        }
      }

    }
    else if (hasAction("download-portfolio-for-secsigner-webrun"))
    {
      actionId = getWorkflowAction(portfolio, workflowConf);
    }
    else
    {
      actionId = 1;
    }

    boolean isSecSigSession = false;

    if (SecSignerSession.isSecSignerSession(this.session)) {
      SecSignerSession sss = (SecSignerSession)this.session;
      isSecSigSession = sss.hasPortfolio(portfolio.getId());
    }

    boolean replaceUnsafeChars = true;
    if (hasParam(new String[] { "ReplaceUnsafeFilenameChars" }))
      replaceUnsafeChars = Boolean.parseBoolean(getParam("ReplaceUnsafeFilenameChars"));
    else if (hasAction("ReplaceUnsafeFilenameChars")) {
      replaceUnsafeChars = Boolean.parseBoolean(getParamValue(new String[] { "ReplaceUnsafeFilenameChars" }));
    }

    DownloadFactory.DownloadRole roleType = DownloadFactory.DownloadRole.of(isSecSigner, isObserver, isManager, isStarter);

    boolean encryptDownload = ServiceLocator.getInstance().getDownloadEncryptionPolicy().isEncryptionRequired(roleType);

    boolean downloadPortfolio = (hasParam(new String[] { "Download" })) || (hasAnyAction("download-portfolio", "download-portfolio-consise", "download", "download-sig", "download-doc-or-sig"));

    boolean downloadProtocol = (hasParam(new String[] { "DownloadProtocol" })) || (hasAction("download-protocol"));
    boolean downloadReport = (hasParam(new String[] { "DownloadSigReport" })) || (hasAction("download-report"));

    boolean downloadPortalWorkflow = false;
    boolean downloadPortalProtocol = false;

    boolean downloadPortalReport = false;
    Set downloadKeys = new HashSet();

    if ((isRestrictedSession()) || (downloadPortfolio) || (downloadProtocol) || (downloadReport))
    {
      // users without a role in the workflow need the permission for the portal operation
      if ((!isStarter) && (!isManager) && (!isObserver) && (!isSigner) && (!isSecSigSession))
      {
        if ((downloadPortfolio) || (hasAnyAction("download", "download-sig", "download-doc-or-sig")))
        {
          invokeRemoteOperation("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio", reqCtx, dbConn);

          downloadPortalWorkflow = true;
        }
        else if (downloadProtocol)
        {
          invokeRemoteOperation("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol", reqCtx, dbConn);

          downloadPortalProtocol = true;
        }
        else
        {
          if (!downloadReport) {
            throw new PortalException(new StringBuilder().append("Cannot download portfolio with ID '").append(portfolio.getId()).append("'. The user is neither the starter nor a the signer of workflow.").toString(), 403);
          }

          invokeRemoteOperation("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadSignatureVerificationReport", reqCtx, dbConn);

          downloadPortalReport = true;
        }

      }

      if (downloadPortfolio)
      {
        boolean addWflDocs = false; boolean addWflSigs = true; boolean addWflVerifyReport = true; boolean addWflProtocols = false; boolean downloadAll = true; boolean generateSingleDocumentZip = false;

        boolean addPlainPdfs = hasAction("download-portfolio-consise");
        if ((!isDirectSig) && (WorkflowConfigService.isWorkflowFlagEnabled(workflowConf, portfolio)) && (PortfolioTypeUtils.supportsRevisions(portfolio.getType().intValue())))
        {
          RevsnDocDao revsnDao = new RevsnDocDao(reqCtx, null);

          if ((isStarter) || (isManager) || (downloadPortalWorkflow))
          {
            boolean hasDocumentVersions = revsnDao.hasPortfolioRevisions(portfolio, dbConn);

            if (!hasDocumentVersions)
            {
              DocumentContent revDocExtSigs = PortfolioDownloadFactory.createProtocol(portfolio, workflowConf, protConf, false, addPlainPdfs, reqCtx, dbConn);

              processDownloadRequest(DownloadRequestBuilder.build(portfolio, null, WorkflDocumentDao2.toDocumentList(revDocExtSigs)), reqCtx, dbConn);
            }
          }
          else if ((isSigner) && (isSecSigner))
          {
            boolean hasDocumentVersions = revsnDao.hasSignerRevisions(portfolio, dbConn);

            if (!hasDocumentVersions) {
              processDownloadRequest(DownloadRequestBuilder.build(portfolio, step, WorkflDocumentDao2.toSignerDocumentList(PortfolioDownloadFactory.createSignerProtocol(portfolio, signer, workflowConf, protConf, false, reqCtx, dbConn))), reqCtx, dbConn);
            }
          }

        }

        if (isDirectSig)
        {
          if (actionId == 1)
          {
            generateSingleDocumentZip = !workflowConf.isEnabled("genzipforsingledoc_sigverification");
            addWflVerifyReport = workflowConf.isEnabled("addvrfyreportinzip_sigverification");
            addWflProtocols = workflowConf.isEnabled("addprotocolinzip_sigverification");
            addWflSigs = workflowConf.isEnabled("addsignaturesinzip_sigverification");
            addWflDocs = workflowConf.isEnabled("adddocumentsinzip_sigverification");
          }
          else
          {
            generateSingleDocumentZip = !workflowConf.isEnabled("genzipforsingledoc_directsig");
            addWflVerifyReport = workflowConf.isEnabled("addvrfyreportinzip_directsig");
            addWflProtocols = workflowConf.isEnabled("addprotocolinzip_directsig");
            addWflSigs = workflowConf.isEnabled("addsignaturesinzip_directsig");
            addWflDocs = workflowConf.isEnabled("adddocumentsinzip_directsig");
          }

          downloadAll = false;
        }
        else if (isSigner)
        {
          if (isSecSigner)
          {
            generateSingleDocumentZip = !workflowConf.isEnabled("genzipforsingledoc_external");
            addWflVerifyReport = workflowConf.isEnabled("addvrfyreportinzip_external");
            addWflProtocols = workflowConf.isEnabled("addprotocolinzip_external");
            addWflSigs = workflowConf.isEnabled("addsignaturesinzip_external");
            addWflDocs = workflowConf.isEnabled("adddocumentsinzip_external");
          }
          else
          {
            generateSingleDocumentZip = !workflowConf.isEnabled("genzipforsingledoc_signer");
            addWflVerifyReport = workflowConf.isEnabled("addvrfyreportinzip_signer");
            addWflProtocols = workflowConf.isEnabled("addprotocolinzip_signer");
            addWflSigs = workflowConf.isEnabled("addsignaturesinzip_signer");
            addWflDocs = workflowConf.isEnabled("adddocumentsinzip_signer");
          }
        }
        else if ((isStarter) || (isManager) || (downloadPortalWorkflow))
        {
          generateSingleDocumentZip = !workflowConf.isEnabled("genzipforsingledoc_starter");
          addWflVerifyReport = workflowConf.isEnabled("addvrfyreportinzip_starter");
          addWflProtocols = workflowConf.isEnabled("addprotocolinzip_starter");
          addWflSigs = workflowConf.isEnabled("addsignaturesinzip_starter");
          addWflDocs = workflowConf.isEnabled("adddocumentsinzip_starter");

          downloadAll = false;
        }
        else if (isObserver)
        {
          generateSingleDocumentZip = !workflowConf.isEnabled("genzipforsingledoc_observer");
          addWflVerifyReport = workflowConf.isEnabled("addvrfyreportinzip_observer");
          addWflProtocols = workflowConf.isEnabled("addprotocolinzip_observer");
          addWflSigs = workflowConf.isEnabled("addsignaturesinzip_observer");
          addWflDocs = workflowConf.isEnabled("adddocumentsinzip_observer");
          downloadAll = false;
        }

        ZipOptions options = new ZipOptions();
        options.setAddDocuments(addWflDocs);
        options.setAddSignatures(addWflSigs);
        options.setAddVerifyReport(addWflVerifyReport);
        options.setAddProtocol(addWflProtocols);
        options.setEncrypt(encryptDownload);
        options.setReplaceUnsafeFilenameChars(replaceUnsafeChars);

        DocumentContent wflPtfl = DownloadFactory.createPortfolioDownload(portfolio.getId(), stepId, signer, options, downloadAll, generateSingleDocumentZip, downloadKeys, forPortal.booleanValue(), addPlainPdfs, isSigner, reqCtx, dbConn);

        if (wflPtfl == null) {
          throw new ConfigException(new StringBuilder().append("No documents to download for portfolio with ID '").append(portfolio.getId()).append("'.").toString());
        }
        result.put("download-portfolio", wflPtfl);
      }
      else if (downloadProtocol)
      {
        if ((isStarter) || (isManager) || (isObserver) || (downloadPortalProtocol))
        {
          if (WorkflowConfigService.isPortfolioFlagEnabled(workflowConf, portfolio)) {
            boolean hasDocumentVersions = false;

            if (PortfolioTypeUtils.supportsRevisions(portfolio.getType().intValue()))
            {
              RevsnDocDao revsnDao = new RevsnDocDao(reqCtx, null);

              hasDocumentVersions = revsnDao.hasPortfolioRevisions(portfolio, dbConn);

              if (!hasDocumentVersions)
              {
                DocumentContent revDocExtSigs = PortfolioDownloadFactory.createProtocol(portfolio, workflowConf, protConf, false, false, reqCtx, dbConn);

                processDownloadRequest(DownloadRequestBuilder.build(portfolio, null, WorkflDocumentDao2.toDocumentList(revDocExtSigs)), reqCtx, dbConn);
              }
            }
          }
          DocumentContent wflProtocol = PortfolioDownloadFactory.createProtocol(portfolio, workflowConf, protConf, true, false, reqCtx, dbConn);

          Triple key = new Triple(null, wflProtocol.getFileName(), DownloadType.WORKFLOW_PROTOCOL);
          downloadKeys.add(key);
          result.put("download-protocol", wflProtocol);
        }
        else
        {
          throw new PortalException(new StringBuilder().append("Cannot download complete protocol for portfolio with ID '").append(portfolio.getId()).append("'. The user is not the starter (or manager or observer) of workflow with ID '").append(portfolio.getWorkflowId()).append("'.").toString(), 403);
        }
      }
      else
      {
        if (!downloadReport) {
          throw new PortalException("Cannot download a single document as this is for a portfolio. Use /rest/signatureportal/v1/SPWorkflowDocument/<workflowdocumentid>", 400);
        }

        if ((isStarter) || (isManager) || (isObserver) || (isSigner) || (downloadPortalReport))
        {
          boolean includeWorkflowDocuments = true;
          boolean includeWorkflowSignatures = true;

          ZipOptions options = new ZipOptions();
          options.setAddVerifyReport(true);
          options.setEncrypt(encryptDownload);
          options.setReplaceUnsafeFilenameChars(replaceUnsafeChars);

          DocumentContent wflReport = DownloadFactory.createReportDownload(portfolio.getId(), stepId, signer, options, includeWorkflowDocuments, includeWorkflowSignatures, downloadKeys, true, false, reqCtx, dbConn);

          result.put("download-report", wflReport);
        }
        else
        {
          throw new PortalException(new StringBuilder().append("Cannot download signature verification reports for portfolio with ID '").append(portfolio.getId()).append("'. The user is not the starter (or manager or observer) nor a signer of workflow with ID '").append(portfolio.getWorkflowId()).append("'.").toString(), 403);
        }
      }

    }
    else
    {
      if (hasAction("download-portfolio-before-revision"))
      {
        if ((!isStarter) && (!isManager)) {
          throw new PortalException(new StringBuilder().append("Cannot download documents for portfolio with ID '").append(portfolio.getId()).append("'. The user isn't starter (or manager) of workflow with ID '").append(portfolio.getWorkflowId()).append("'.").toString(), 403);
        }

        ZipOptions options = new ZipOptions();
        options.setAddDocuments(workflowConf.isEnabled("adddocumentsinzip_starter"));
        options.setAddSignatures(workflowConf.isEnabled("addsignaturesinzip_starter"));
        options.setAddVerifyReport(workflowConf.isEnabled("addvrfyreportinzip_starter"));
        options.setAddProtocol(workflowConf.isEnabled("addprotocolinzip_starter"));
        options.setEncrypt(encryptDownload);
        options.setReplaceUnsafeFilenameChars(replaceUnsafeChars);

        boolean generateSingleDocumentZip = !workflowConf.isEnabled("genzipforsingledoc_starter");
        DocumentContent rputa = DownloadFactory.createDownload(portfolio.getId(), stepId, signer, options, false, generateSingleDocumentZip, downloadKeys, reqCtx, dbConn);

        if (rputa == null) {
          throw new ConfigException(new StringBuilder().append("No documents to download for portfolio with ID '").append(portfolio.getId()).append("'.").toString());
        }
        result.put("download-portfolio", rputa);
      }
      else if (hasAction("download-portfolio-extsig"))
      {
        if ((!isStarter) && (!isManager) && (!isSigner)) {
          throw new PortalException(new StringBuilder().append("Cannot download external signed documents for portfolio with ID '").append(portfolio.getId()).append("'. The user is neither the starter (or manager) nor a signer in of workflow with ID '").append(portfolio.getWorkflowId()).append("'.").toString(), 403);
        }

        List wflDocsWithExtSigs = new WorkflDocumentDao2(reqCtx, null).findByPortfolio(portfolioId, true, dbConn);

        DocumentContent wflExtSigs = DownloadFactory.createExtSigDownload(portfolio.getId(), stepId, wflDocsWithExtSigs, replaceUnsafeChars, downloadKeys, reqCtx, dbConn);

        if (wflExtSigs == null) {
          throw new ConfigException(new StringBuilder().append("No documents to download for portfolio with ID '").append(portfolio.getId()).append("'.").toString());
        }
        result.put("download-portfolio-extsig", wflExtSigs);
      }
      else if (hasAction("download-portfolio-for-secsigner-webrun"))
      {
        if ((!isStarter) && (!isManager) && (!isSigner)) {
          throw new PortalException(new StringBuilder().append("Cannot download documents to sign using SecSigner for portfolio with ID '").append(portfolio.getId()).append("'. The user is neither the starter (or manager) nor a signer in of workflow with ID '").append(portfolio.getWorkflowId()).append("'.").toString(), 403);
        }

        String externSecret = null;
        if ((this.session instanceof SecSignerSession)) {
          externSecret = ((SecSignerSession)this.session).getExternSecret();
        }
        String sessionId = this.session.getSessionId();
        String baseUrl = getBaseUrl();

        SigAnnotation savedSignatureAnnot = createAnnotation(AnnotationTypeUtil.forAction(actionId), reqCtx, dbConn);

        SigAnnotation savedSealAnnot = createAnnotation(6, reqCtx, dbConn);

        List workflDocs = new WorkflDocumentDao2(reqCtx, getSessionContext()).findByPortfolio(portfolioId, false, dbConn);

        List workflWebrunDocs = workflDocs;

        if (!isDirectSig)
        {
          workflWebrunDocs = DownloadFactory.filterDocuments(workflDocs, portfolio, stepId, true, true, reqCtx, dbConn);
        }

        IdProfile profile = null;
        if (!this.session.isAnonymous())
        {
          if (isSecSigner)
            profile = ProfileFactory.createProfile(((SecSignerSession)this.session).getSignerIdentity());
          else {
            profile = loadProfile(session.getProfileId(), true, reqCtx, dbConn);
          }
        }
        boolean useProfile = (isSecSigner) && (BeanMapper.isTrue(workflowConf.getUseIdProfile()));
        Map profileParams = createItemMap();

        List wfeAnnotoationList = new ArrayList();

        TreeSet docUrls = new TreeSet();

        for (DocumentRecord wflDoc : (List<DocumentRecord>)workflWebrunDocs)
        {
          Log.info(new StringBuilder().append("Workflow document '").append(wflDoc.getFileName()).append("' with ID ").append(wflDoc.getDocumentId()).append(" will be put into the SecSigner webrun file.").toString());

          String docUrl = new StringBuilder().append(baseUrl).append("/rest/signatureportal/v1/").append("SPWorkflowDocument/").append(wflDoc.getDocumentId()).append("/").append("Download/").toString();
          if (null != externSecret)
          {
            docUrl = new StringBuilder().append(docUrl).append("ExternSecret/").append(externSecret).toString();
          }
          else
          {
            if (null == sessionId)
            {
              throw new PortalException("Cannot generate a SecSigner document download URL since session ID and session external secret are both null. " + new StringBuilder().append("Portfolio ID '").append(portfolio.getId()).append("', workflow ID '").append(portfolio.getWorkflowId()).append("'.").toString(), 500);
            }

            docUrl = new StringBuilder().append(docUrl).append("SessionID/").append(sessionId).toString();
          }

          docUrls.add(docUrl);

          List items = getAnnotationItems(portfolio, step, wflDoc.getDocumentId(), true, profileParams, reqCtx, dbConn);

          if (items != null)
          {
            for (PDFAnnotationDataItem item : (List<PDFAnnotationDataItem>)items)
            {
              wfeAnnotoationList.add(buildAnnotationData(item, savedSignatureAnnot, savedSealAnnot, profile, useProfile, profileParams, portfolio.getId(), reqCtx, dbConn));
            }
          }

        }

        String wfeBaseUrl = baseUrl + "/rest/signatureportal/v1/" + "SPPortfolio/" + portfolio.getId() + "/" + "VerifySignedDocuments/";

        String wfeBaseUrlCredentials = null;
        if (null != externSecret)
          wfeBaseUrlCredentials = new StringBuilder().append(wfeBaseUrl).append("ExternSecret/").append(externSecret).toString();
        else {
          wfeBaseUrlCredentials = new StringBuilder().append(wfeBaseUrl).append("SessionID/").append(sessionId).toString();
        }

        String secSigActionId = wfeBaseUrlCredentials + "/" + "WorkflowAction" + "/" + actionId;

        boolean createTsp = BeanMapper.isTrue(workflowConf.getCreateTsp());
        String createTspValue = getParamValue(new String[] { "createtsp" });
        if (createTspValue != null) {
          createTsp = Boolean.parseBoolean(createTspValue);
        }

        result.put("download-secsignerwr", createWebrunFile(docUrls, wfeAnnotoationList, secSigActionId, createTsp));
      }
      else if (hasAction("download-extsigned-docs"))
      {
        if ((!isStarter) && (!isManager)) {
          throw new PortalException(new StringBuilder().append("Cannot download external signed documents for portfolio with ID '").append(portfolio.getId()).append("'. The user is not the starter or a manager of workflow with ID '").append(portfolio.getWorkflowId()).append("'.").toString(), 403);
        }

        WorkflRevsnDoc requestDocument = new WorkflRevsnDoc();
        requestDocument.setPortfolioId(portfolio.getId());
        requestDocument.setRevision(portfolio.getRevision());
        requestDocument.setExternallySigned(Boolean.valueOf(true));

        RevsnDocDao revsnDocDao = new RevsnDocDao(reqCtx, getSessionContext());

        List responseDocument = revsnDocDao.find(requestDocument, dbConn);

        for (WorkflRevsnDoc revsnDoc : (List<WorkflRevsnDoc>)responseDocument) {
          try
          {
            int maxdatalen = 2147483647;
            revsnDoc.setData(WorkflDocumentDao2.readDocumentData(revsnDoc, maxdatalen));
            revsnDoc.setSignatureData(WorkflDocumentDao2.readSignatureData(revsnDoc, maxdatalen));
          }
          catch (Exception e) {
            throw new ConfigException(new StringBuilder().append("Could not read the workflow revision document or signature with ID ").append(revsnDoc.getId()).append(": ").append(e.getMessage()).toString(), e);
          }

        }

        boolean downloadWorkflowDocuments = false;
        boolean downloadWorkflowSignatures = false;

        ZipOptions options = new ZipOptions();
        options.setAddSignatures(true);
        options.setEncrypt(encryptDownload);
        options.setReplaceUnsafeFilenameChars(replaceUnsafeChars);

        DocumentContent rputa = DownloadFactory.createRevisionDownload(portfolio.getId(), stepId, null, responseDocument, options, downloadWorkflowDocuments, downloadWorkflowSignatures, downloadKeys, false, reqCtx, dbConn);

        result.put("download-extsigned-docs", rputa);
      }

    }

    saveDownloadHistory(portfolioId, portfolio.getWorkflowId(), downloadKeys, reqCtx, dbConn);

    return result;
  }

  private final void saveDownloadHistory(Long portfolioId, Long workflowId, Set<Triple<Long, String, DownloadType>> downloadKeys, RequestContext reqCtx, Connection dbConn)
    throws ConfigException
  {
    String sessionId = null;
    String secsignerId = null;
    String scimId = null;

    // who downloaded is recorded depending on the session's login type
    switch (this.session.getLoginType()) {
    case 1:
      sessionId = String.valueOf(this.session.getLoginId());
      break;
    case 6:
    case 10:
      secsignerId = ((SecSignerSession)this.session).getSecSignerId();
      break;
    case 19:
      scimId = String.valueOf(this.session.getPinAccount().getPin().getExtAccountName());
      break;
    default:
      break;
    }

    DownloadHistoryDao dao = new DownloadHistoryDao(reqCtx, null);
    Date downloadDate = new Date();
    for (Triple downloadKey : downloadKeys) {
      PflDwnldHistory entity = new PflDwnldHistory();
      entity.setDateDownloaded(downloadDate);
      entity.setDocumentName((String)downloadKey.getSecond());
      entity.setDocumentType(((DownloadType)downloadKey.getThird()).ordinal());
      entity.setLoginId(sessionId);
      entity.setSecSignId(secsignerId);
      entity.setApiUserName(scimId);
      entity.setPortfolioId(portfolioId);
      entity.setWorkflowId(workflowId);
      try {
        dao.insert(entity, dbConn);
      }
      catch (ConfigException | SQLException | QueryException e)
      {
        throw new ConfigException("Cannot insert workflow portfolio download history entry.", e);
      }
    }
  }
}
