package welroren.secsignersigg;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import welroren.bo.EMailGroup;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler {
    private static final String[] workflowGetterNames = {"getProcessed", "getProcessedBy", "getModifiedBy", "getWorkflowStepSigner",
            "isWorkflowStep", "getWorkflowStep", "getPrevStep", "getNextStep", "getWorkflStepAccess",
            "getWorkflSigApproval", "getWorkflPfSigApprov", "getDefaultWorkflPfStep", "getUploadNote",
            "getChildrenAsList"};
    private static final String[] signerGetterNames = {"getWflPfStepSignerRef", "getWorkflowStepId", "getExtSignerSecret",
            "getSignerId", "getInformSignerToSign", "getInformSignerAtEnd"};
    protected static final int[] documentStatusIds = {6, 7};

    @Override
    public boolean isExternalSignSession() {
        if (session == null) {
            return false;
        }
        if (ApplicationSession.isExternal(session)) {
            return true;
        }
        return session.isExternSignerSession();
    }

    protected String findExternSecret() {
        String foundSecret = null;
        for (String secret : request.getPathParts()) {
            if (SecSignerSession.isExternSecret(secret) || secret.startsWith("V3_") || secret.startsWith("V2_")) {
                foundSecret = secret;
                break;
            }
        }
        if (foundSecret == null) {
            foundSecret = configString("ExternSecret");
        }
        return foundSecret;
    }

    protected void initExternSession(RequestContext context, Connection con) throws PortalException, SQLException, ConfigException {
        String externSecret = findExternSecret();
        if (externSecret == null) {
            return;
        }
        if (session != null) {
            if (!(session instanceof SecSignerSession)) {
                throw new PortalException("You must logout first to process the external signature request",
                        409, getSessionDescription());
            }
            SecSignerSession sess = (SecSignerSession) session;
            if (sess.getSecret().equals(externSecret)) {
                if (sess instanceof LinkedSecSignerSession) {
                    if (((LinkedSecSignerSession) sess).isSignerBound()) {
                        checkSessionSigner(sess);
                    }
                }
                return;
            } else {
                session = null;
            }
        }
        Long portfolioId = null;
        Long portfolioStepId = null;
        if (externSecret.startsWith("V5_")) {
            // A V5 secret references no portfolio here.
        } else if (externSecret.startsWith("V4_")) {
            String wflPfStepSignRef = externSecret.substring(3);
            WflPfStepSigner signer = new StepSignerLoader(context, getContext()).findBySignerRef(wflPfStepSignRef, con);

            if (signer == null) {
                throw new PortalException("Could not find signer for secret '" + externSecret + "'", 404);
            }
            portfolioId = signer.getPortfolioId();
            portfolioStepId = signer.getStepId();
        } else {
            Map idMap = SecSignerSession.parseSecret(externSecret);
            if (idMap.isEmpty()) {
                throw new PortalException("Could not find resource '" + externSecret + "'", 404);
            }
            portfolioId = (Long) idMap.get("portfolioId");
            portfolioStepId = (Long) idMap.get("workflowStepId");
        }

        if (portfolioId == null) {
            return;
        }
        if (session == null) {

            SecSignerSession sess = (SecSignerSession) createSession(null,
                    externSecret, 6, true);

            if (sess.isRestored()) {
                sess.reload(context, con);
            } else {

                WorkflPfStep step = loadPortfolioStep(portfolioStepId, context, con);
                sess.setStep(step);
                List<WflPfStepSigner> signers = loadStepSigners(step, portfolioId, context, con);

                for (WflPfStepSigner signer : signers) {
                    if (SignerRoles.isSigner(signer) && (StringUtils.equalsIgnoreCase(signer.getEmailAddress(), sess.getEmailAddress())
                            || StringUtils.equalsIgnoreCase(signer.getUsername(), sess.getEmailAddress()))) {
                        sess.setSigner(signer);
                        if (signer.isCurrent()) {
                            break;
                        }
                    }
                }

                ExternalUserDao externalUserDao = new ExternalUserDao(context, getContext());
                sess.setExternalUser(externalUserDao.findByEmail(sess.getEmailAddress(), sess.getAccountId(), con));
            }

            checkSessionSigner(sess);
            session = sess;
        }

        checkPortfolioStep(portfolioId, portfolioStepId, context, con);
    }

    private static void checkSessionSigner(SecSignerSession session) throws PortalException {
        if (session.getSigner() == null) {
            throw new PortalException("Did not find email address of signer or external signer for workflow step with ID "
                    + session.getStepId() + ".", 500);
        }

        if (BeanMapper.isInactive(session.getSigner().getStatus())) {
            throw new PortalException("The signer '" + session.getSigner().getSignerName() + "' is not active and not allowed to sign the request.",
                    500);
        }
    }

    private final void checkPortfolioStep(Long portfolioId, Long portfolioStepId,
                                          RequestContext context, Connection con) throws PortalException {

        WorkflPortfolio portfolio;
        try {
            portfolio = getWorkflPortfolio(portfolioId, false, context, con);
        } catch (SQLException e) {
            throw wrapError("Cannot get the portfolio", e);
        }
        if (portfolio == null) {
            throw new PortalException("The portfolio does not exist any longer.",
                    404);
        }

        WorkflPfStep step;
        try {
            step = loadPortfolioStep(portfolioStepId, context, con);
        } catch (SQLException e) {
            throw wrapError("Cannot get the workflow step", e);
        }
        if (step == null) {
            throw new PortalException("The workflow portfolio step does not exist any longer.",
                    404);
        }
    }

    protected void checkDocumentAccess(RequestContext context, Connection con) throws PortalException, ConfigException, SQLException {
        if (session == null) {
            throw new PortalException("Cannot access workflow document for portfolio from " + getSessionDescription() +
                    " in extern signature portal session. No session.", 401);
        }

        if (!(session instanceof SecSignerSession)) {
            return;
        }

        SecSignerSession sess = (SecSignerSession) session;
        if (sess.getType() == 10) {
            Long externUserId = longParam("Portfolio");
            if (externUserId != null) {
                if (!sess.hasPortfolio(externUserId)) {
                    throw new PortalException("Cannot access workflow document for portfolio from " + getSessionDescription() +
                            " in extern signature portal session. Portfolio does not belong to gthis session.",
                            403);
                }
            } else {
                String spDocumentStr = configString("SPWorkflowDocument");
                if (spDocumentStr != null) {
                    Long[] spDocumentIds = IdParser.parseIds(StringUtils.split(spDocumentStr, ','));
                    for (Long id : spDocumentIds) {
                        WorkflDocument workflDocument = getWorkflDocument(id, false, context, con);
                        if (!sess.hasPortfolio(workflDocument.getPortfolioId())) {
                            throw new PortalException("Cannot access workflow document for portfolio from " + getSessionDescription() +
                                    " in extern signature portal session. Portfolio does not belong to gthis session.",
                                    403);
                        }
                    }
                }
            }
        } else {
            checkPortfolioStep(sess.getPortfolioId(), sess.getStepId(), context, con);

            String wflDocumentStr = configString("SPWorkflowDocument");
            if (wflDocumentStr != null) {
                Long[] spDocumentIds = IdParser.parseIds(StringUtils.split(wflDocumentStr, ','));
                for (Long id : spDocumentIds) {
                    WorkflDocument document = getWorkflDocument(id, false, context, con);
                    if (!document.getPortfolioId().equals(sess.getPortfolioId())) {
                        throw new PortalException("Cannot access workflow document for portfolio from " + getSessionDescription() +
                                " in extern signature portal session. Portfolio ID is different.",
                                403);
                    }
                }
            }

            String revsnDocumentStr = configString("SPRevisionDocument");
            if (revsnDocumentStr != null) {
                Long[] spDocumentIds = IdParser.parseIds(StringUtils.split(revsnDocumentStr, ','));
                for (Long id : spDocumentIds) {
                    if (!new RevsnDocDao(context, getContext()).load(id, false, con).getPortfolioId().equals(sess.getPortfolioId())) {
                        throw new PortalException("Cannot access workflow document for portfolio from " + getSessionDescription() +
                                " in extern signature portal session. Portfolio ID is different.",
                                403);
                    }
                }
            }

            String processStr = configString("SignatureProcess");
            if (processStr != null) {
                Long portfolioId = getSignatureProcessDao().findProcess(processStr, getCurrentUserId()).getPortfolioId();
                if (portfolioId == null || !portfolioId.equals(sess.getPortfolioId())) {
                    throw new PortalException("Cannot access portfolio from " + getSessionDescription() +
                            " in extern signature portal session. Portfolio ID is different.",
                            403);
                }
            } else {
                String portfolioIdStr = configString("SPPortfolio");
                if (portfolioIdStr == null) {
                    portfolioIdStr = configString("Portfolio");
                }
                if (!StringUtils.isEmpty(portfolioIdStr) && !sess.getSecret().equals(portfolioIdStr)) {
                    // If annotation options are passed in the request, the request can
                    // access another portfolio than the portfolio of the step.
                    if (hasAnyParam(new String[]	{"WfPfAnnotOptions"})) {
                        return;
                    }

                    Long portfolioId = null;
                    try {
                        portfolioId = Long.valueOf(portfolioIdStr);
                    } catch (Exception e) {
                        Log.logException(e);
                    }
                    if (portfolioId == null || !portfolioId.equals(sess.getPortfolioId())) {
                        throw new PortalException("Cannot access portfolio from " + getSessionDescription() +
                                " in extern signature portal session. Portfolio ID is different.",
                                403);
                    }
                }
            }
        }
    }

    protected void updatePortfolioStep(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context, Connection con)
            throws PortalException, ConfigException, SQLException {

        if (PortfolioNameBo.isReadOnly(portfolio)) {
            return;
        }

        // Update the workflow step in the database.
        Long newStepId = null;
        if (step != null) {

            WorkflPortfolio updParams = new WorkflPortfolio();
            updParams.setCurrentStepId(step.getId());

            WorkflPortfolio whereParams = new WorkflPortfolio();
            whereParams.setId(portfolio.getId());
            PortfolioNameBo portfolioNameBo = new PortfolioNameBo(context, getContext());
            try {
                long countChanged = portfolioNameBo.update(updParams, whereParams, con);
                if (countChanged > 1) {
                    throw portfolioException("Updated " + countChanged + " entries in table WorkflPortfolio for portfolio with ID '"
                            + portfolio.getId() + "'. Must be exactly one!");
                }
            } catch (QueryException qe) {
                throw wrapError("Cannot update portfolio with ID '" + portfolio.getId() + "'", qe);
            }
            newStepId = step.getId();
        }

        // Lock the portfolio.
        lockPortfolio(portfolio, newStepId, context, con);
    }

    protected void lockPortfolio(WorkflPortfolio parsedPortfolio, Long newWorkflPfStepId,
                                 RequestContext context, Connection con) throws PortalException,
            ConfigException, SQLException {

        checkPortfolioAccess(parsedPortfolio, newWorkflPfStepId,
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.lockPortfolio", true, true, context, con);

        if (PortfolioNameBo.isReadOnly(parsedPortfolio)) {
            return;
        }
        if (PortfolioTypeUtils.isClosedStatus(parsedPortfolio.getStatus())) {
            return;
        }

        checkPortfolioStatus(parsedPortfolio, 6, 7);

        Long lockUserId;
        if (session instanceof SecSignerSession) {
            lockUserId = ((SecSignerSession) session).getUserId();
        } else {
            lockUserId = getCurrentUser();
        }

        Long portfolioId = parsedPortfolio.getId();
        Date lockDate = new Date();

        if (PortfolioNameBo.isLocked(parsedPortfolio)) {
            Log.info("Check and update locked portfolio with ID '" + portfolioId + "'.");
            if (lockUserId == null || !lockUserId.equals(parsedPortfolio.getLockedBy())) {
                throw new PortalException("The locked portfolio with ID '" + parsedPortfolio.getId() + "' " +
                        "was locked by another user. Cannot check and update the lock on portfolio.",
                        500);
            }
        } else {
            Log.info("Lock portfolio with ID '" + portfolioId + "'.");
        }

        WorkflPortfolio parsedPortfolioId = new WorkflPortfolio();
        parsedPortfolioId.setStatus(7);
        parsedPortfolioId.setDateChanged(lockDate);
        parsedPortfolioId.setDateLocked(lockDate);
        parsedPortfolioId.setModifiedBy(lockUserId);
        parsedPortfolioId.setLockedBy(lockUserId);

        WorkflPortfolio whereParams = new WorkflPortfolio();
        whereParams.setId(portfolioId);
        whereParams.setStatus(6);

        PortfolioNameBo portfolioNameBo = new PortfolioNameBo(context, getContext());
        try {
            long countChanged = portfolioNameBo.update(parsedPortfolioId, whereParams, con);
            if (countChanged > 1) {
                throw portfolioException("Updated " + countChanged + " entries in table WorkflPortfolio for portfolio with ID '"
                        + portfolioId + "'. Must be exactly one!");
            }
        } catch (QueryException qe) {
            throw wrapError("Cannot update portfolio with ID '" + portfolioId + "'", qe);
        }
    }

    protected void unlockPortfolio(WorkflPortfolio portfolio, Long workflPfStepId,
                                   boolean changeCheck, RequestContext context, Connection con) throws PortalException, ConfigException, SQLException {
        checkPortfolioAccess(portfolio, workflPfStepId,
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.unlockPortfolio", true, true, context, con);

        releasePortfolioLock(portfolio, changeCheck, context, con);
    }

    protected void releasePortfolioLock(WorkflPortfolio wflPortfolio, boolean checkLockedByCurrentUser,
                                        RequestContext context, Connection con) throws PortalException, ConfigException, SQLException {

        if (PortfolioNameBo.isReadOnly(wflPortfolio)) {
            return;
        }

        if (checkLockedByCurrentUser) {
            checkPortfolioStatus(wflPortfolio, 6, 7);
        }

        Long portfolioId = wflPortfolio.getId();

        Log.info("Unlock portfolio with ID '" + portfolioId + "'.");

        WorkflPortfolio parsedPortfolioId = new WorkflPortfolio();
        parsedPortfolioId.setStatus(6);
        parsedPortfolioId.setDateChanged(new Date());
        if (session instanceof SecSignerSession) {
            parsedPortfolioId.setModifiedBy(((SecSignerSession) session).getUserId());
        } else {
            parsedPortfolioId.setModifiedBy(getCurrentUser());
        }
        parsedPortfolioId.setNullFields("DateLocked", "LockedBy");

        WorkflPortfolio whereParams = new WorkflPortfolio();
        whereParams.setId(portfolioId);
        whereParams.setStatus(7);

        PortfolioNameBo portfolioNameBo = new PortfolioNameBo(context, getContext());
        try {
            long countChanged = portfolioNameBo.update(parsedPortfolioId, whereParams, con);
            if (countChanged > 1) {
                throw portfolioException("Updated " + countChanged + " entries in table WorkflPortfolio for portfolio with ID '"
                        + portfolioId + "'. Must be exactly one!");
            }
        } catch (QueryException qe) {
            throw wrapError("Cannot update portfolio with ID '" + portfolioId + "'", qe);
        }
    }

    protected Workflow createWorkflow(boolean isInsert, boolean isGivenSession, RequestContext context, Connection con)
            throws PortalException, ConfigException, SQLException, ValidationException2, QueryException {

        ArrayList<String> missingAttributes = new ArrayList<String>();

        WorkflowConf workfluConf = loadWorkflowConf(getCurrentUserId(), context, con);

        Workflow workflow;
        if (isInsert) {
            workflow = new Workflow();
            workflow.setUserId(getCurrentUserId());

            workflow.setCreatedBy(0L);
            workflow.setModifiedBy(getCurrentUser());
            workflow.setDateCreated(new Date());
        } else {
            workflow = WorkflowDao.newWorkflow(getCurrentUser(), getCurrentUserId());
        }

        // Validate parameter 'shortname'.
        workflow.setShortName(param("shortname", "workflowname"));

        // Validate workflow context.
        String contextIdStr = param("contextid", "contextId");
        String contextName = param(new String[]	{"contextname"});
        Long contextId = null;
        WorkflowContext modifConfContext = null;
        if (contextIdStr != null) {
            contextId = parseId(contextIdStr);
        } else if (StringUtils.isNotEmpty(contextName)) {
            modifConfContext = findContextByName(contextName, context, con);
            if (modifConfContext == null) {
                throw new PortalException("Could not find a context with name '" +
                    contextName + "'.", 400);
            }
            contextId = modifConfContext.getId();
        }
        if (contextId != null) {
            workflow.setContextId(contextId);
            if (StringUtils.isEmpty(contextName)) {
                modifConfContext = findContextById(contextId, context, con);
                if (modifConfContext == null) {
                    throw new PortalException("Could not find a context with ID '" +
                        contextId + "'.", 400);
                }
                workflow.setContextName(modifConfContext.getName());
            } else {
                workflow.setContextName(contextName);
            }

        } else {
            missingAttributes.add("workflowContextId");
            missingAttributes.add("workflowContxtName");
        }

        String contextIndexStr = param(new String[]	{"wrkflcontextindex"});
        if (!StringUtils.isEmpty(contextIndexStr)) {
            modifConfContext.setContextIndex(Long.valueOf(contextIndexStr));
        }

        if (contextId == null) {
            String emailGroupIdStr = param("emailgroup", "emailgroupid");
            String emailGroupname = param(new String[]	{"emailgroupname"});
            Long emailGroupId = null;
            if (emailGroupIdStr != null) {
                emailGroupId = parseId(emailGroupIdStr);
                EMailGroupDao emailGroupDao = new EMailGroupDao(context, getContext());
                emailGroupDao.loadById(emailGroupId, getCurrentUserId(), con);
            } else if (StringUtils.isNotEmpty(emailGroupname)) {
                EMailGroupDao emailGroupDao = new EMailGroupDao(context, getContext());
                EMailGroup emailGroup = emailGroupDao.findByName(emailGroupname, getCurrentUserId(), con);
                if (emailGroup == null) {
                    throw new PortalException("Could not find an email group with name '" +
                            emailGroupname + "'.", 400);
                }
                emailGroupId = emailGroup.getId();
            }
            if (emailGroupId != null) {
                workflow.setEmailGroupId(emailGroupId);
            } else {
                missingAttributes.add("emailGroupId");
            }
        }

        // Resolve the workflow preset.
        Long presetId = resolvePresetId(context, con);
        if (presetId != null) {
            WorkflowPreset preset = loadPreset(presetId, context, con);
            if (preset == null) {
                throw new PortalException("Could not find a preset with ID '" +
                    presetId + "'.", 400);
            }
            workflow.setPresetId(preset.getId());
            workflow.setDirectSign(preset.getDirectSig());
            workflow.setContextName(preset.getName());
        } else {
            missingAttributes.add("workflowPresetId");
            missingAttributes.add("wflPresetDirectSig");
            missingAttributes.add("workflowPresetName");
        }

        // Validate parameter 'isordered'.
        String signerAreOrderedStr = param("isordered", "signerareordered");
        if (signerAreOrderedStr == null) {
            workflow.setSignersOrdered(loadWorkflowConf(getCurrentUserId(), context, con).areSignersOrdered());
        } else {
            workflow.setSignersOrdered(Boolean.valueOf(signerAreOrderedStr));
        }

        // Validate parameter 'pdfonly'.
        String pdfOnlyStr = param(new String[]	{"pdfonly"});
        if (pdfOnlyStr == null) {
            workflow.setPdfOnly(loadWorkflowConf(getCurrentUserId(), context, con).getFlag("enforcepdfonly"));
        } else {
            workflow.setPdfOnly(Boolean.valueOf(pdfOnlyStr));
        }

        // Validate parameter 'description'.
        String description = param(new String[]	{"description"});
        if (StringUtils.isEmpty(description)) {
            missingAttributes.add("description");
        } else {
            workflow.setDescription(description);
        }

        // Validate parameter 'note'.
        String note = param(new String[]	{"note"});
        if (StringUtils.isEmpty(note)) {
            missingAttributes.add("note");
        } else {
            workflow.setNote(note);
        }

        // Validate parameter 'noteedit'.
        workflow.setNoteEditable(Boolean.valueOf(param(new String[]	{"noteedit"})));

        // Validate parameter 'department'.
        String department = param(new String[]	{"department"});
        if (StringUtils.isEmpty(department)) {
            missingAttributes.add("department");
        } else {
            workflow.setDepartment(department);
        }

        // Validate parameter 'departmentedit'.
        workflow.setDepartmentEditable(Boolean.valueOf(param(new String[]	{"departmentedit"})));

        // Validate parameter 'sealdocsatend'.
        Boolean useWorkflowSealSettings = flagParam(new String[]	{"useworkflowsetting__seal"});
        Boolean sealDocsAtEnd = flagParam(new String[]	{"sealdocsatend"});
        if (Boolean.FALSE.equals(useWorkflowSealSettings)) {
            // Ignore the flag if 'useworkflowsetting__seal' is false.
            sealDocsAtEnd = null;
        }
        if (hasParam("sealdocsatend") && sealDocsAtEnd != null) {
            if (session.isApiSession()) {
                if (!workfluConf.isEnabled("signature_portal_api_overrides_seal_config")) {
                    throw new PortalException("Cannot set value 'sealdocsatend' in API session. " +
                            "This must be allowed in the workflow config.", 489);
                }
            } else if (!isGivenSession) {
                if (!workfluConf.isEnabled("workflow_starter_overrides_seal_config")) {
                    throw new PortalException("Cannot set value 'sealdocsatend' by workflow starter. " +
                            "This must be allowed in the workflow config.", 489);
                }
            }
            workflow.setSealDocsAtEnd(sealDocsAtEnd);
        } else {
            missingAttributes.add("SealDocsAtEnd");
        }

        // Validate parameter 'sealprotclatend'.
        Boolean sealProtclAtEnd = flagParam(new String[]	{"sealprotclatend"});
        if (Boolean.FALSE.equals(useWorkflowSealSettings)) {
            // Ignore the flag if 'useworkflowsetting__seal' is false.
            sealProtclAtEnd = null;
        }
        if (hasParam("sealprotclatend") && sealProtclAtEnd != null) {
            if (session.isApiSession()) {
                if (!workfluConf.isEnabled("signature_portal_api_overrides_seal_config")) {
                    throw new PortalException("Cannot set value 'sealprotclatend' in API session. " +
                            "This must be allowed in the workflow config.", 489);
                }
            } else if (!isGivenSession) {
                if (!workfluConf.isEnabled("workflow_starter_overrides_seal_config")) {
                    throw new PortalException("Cannot set value 'sealprotclatend' by workflow starter. " +
                            "This must be allowed in the workflow config.", 489);
                }
            }
            workflow.setSealProtocolAtEnd(sealProtclAtEnd);
        } else {
            missingAttributes.add("SealProtclAtEnd");
        }

        // Validate parameter 'informwlfstrtatend'.
        Boolean useWorkflowStarterSettings = flagParam(new String[]	{"useworkflowsetting__wflstarter"});
        Boolean informWlfStrtAtEnd = flagParam(new String[]	{"informwlfstrtatend"});
        if (Boolean.FALSE.equals(useWorkflowStarterSettings)) {
            // Ignore the flag if 'useworkflowsetting__wflstarter' is false.
            informWlfStrtAtEnd = null;
        }
        if (hasParam("informwlfstrtatend") && informWlfStrtAtEnd != null) {
            if (session.isApiSession()) {
                if (!workfluConf.isEnabled("signature_portal_api_overrides_wrflstarter_mail_config")) {
                    throw new PortalException("Cannot set value 'informwlfstrtatend' in API session. " +
                            "This must be allowed in the workflow config.", 489);
                }
            } else if (!isGivenSession) {
                if (!workfluConf.isEnabled("workflow_starter_overrides_wrflstarter_mail_config")) {
                    throw new PortalException("Cannot set value 'informwlfstrtatend' by workflow starter. " +
                            "This must be allowed in the workflow config.", 489);
                }
            }
            workflow.setInformStarterAtEnd(informWlfStrtAtEnd);
        } else {
            missingAttributes.add("InformWlfStrtAtEnd");
        }

        // Validate parameter 'sigposbysigner'.
        boolean sigPosBySigner = Boolean.parseBoolean(param(new String[]	{"sigposbysigner"}));
        workflow.setSigPosBySigner(sigPosBySigner);

        // Validate parameter 'sigposbyworkfluser'.
        boolean sigPosByWorkflUser = Boolean.parseBoolean(param(new String[]	{"sigposbyworkfluser"}));
        workflow.setSigPosByWorkflowUser(sigPosByWorkflUser);

        // Validate parameter 'minnumofdocs'.
        String minNumOfDocsStr = param(new String[]	{"minnumofdocs"});
        if (!StringUtils.isEmpty(minNumOfDocsStr)) {
            try {
                workflow.setMinDocuments(Integer.valueOf(minNumOfDocsStr));
            } catch (Exception e) {
                throw wrapParamError("minnumofdocs", e);
            }
        } else {
            missingAttributes.add("minnumofdocs");
        }

        // Validate parameter 'maxnumofdocs'.
        String maxNumOfDocsStr = param(new String[]	{"maxnumofdocs"});
        if (!StringUtils.isEmpty(maxNumOfDocsStr)) {
            try {
                workflow.setMaxDocuments(Integer.valueOf(maxNumOfDocsStr));
            } catch (Exception e) {
                throw wrapParamError("maxnumofdocs", e);
            }
        } else {
            missingAttributes.add("maxnumofdocs");
        }
        if (workflow.getMaxDocuments() != null && workflow.getMaxDocuments().intValue() > 0) {
            if (workflow.getMinDocuments() != null &&
                    workflow.getMinDocuments().intValue() > workflow.getMaxDocuments().intValue()) {
                throw new PortalException("Cannot create template. " +
                        "The min number of documents is greater than the " +
                        "max number of documents. This prevents a workflow " +
                        "being started using this template.");

            }
        }

        String mailinboxaddress = param(new String[]	{"mailinboxaddress"});
        if (StringUtils.isEmpty(mailinboxaddress)) {
            missingAttributes.add("mailinboxaddress");
        }

        // Validate parameter 'permalinkconf'.
        if (hasParam("permalinkconf")) {
            PermalinkConf attachments = TransferObject.fromMap(
                    ParamUtils.getParamMap(getRequestParams(), new String[]{"permalinkconf"}), new PermalinkConf());
            ServiceLocator.getInstance().getPermalinkConfService().save(attachments);
            workflow.setPermalinkConfId(attachments.getId());
        } else {
            missingAttributes.add("permalinkconfid");
        }

        if (isInsert && !missingAttributes.isEmpty()) {
            workflow.setNullFields(missingAttributes.toArray(new String[0]));
        }
        return workflow;
    }

    protected void saveWorkflowClosures(Long workflowId, List<Map<String, Object>> closurePropArr,
                                        boolean deleteOldClosures, RequestContext context, Connection con)
            throws ConfigException, SQLException, PortalException {
        if (workflowId == null) {
            throw new PortalException("Cannot insert or update workflow closures. " +
                    "Workflow ID is null.", 400);
        }

        Log.info("Insert or update workflow closures for workflow with ID '" + workflowId + "'");

        WorkflClosureDao clos = new WorkflClosureDao(context, getContext());
        if (deleteOldClosures) {
            clos.deleteByWorkflowId(workflowId, con);
        }
        if (closurePropArr == null) {
            return;
        }
        for (Map<String, Object> closureProps : closurePropArr) {
            // The attribute emailAddress can hold several addresses separated by ';'.
            String[] emailAddr = StringUtils.split(
                    ParamUtils.getParamMap(closureProps, new String[]	{"emailaddress"}), ';');
            if (emailAddr == null) {
                continue;
            }
            for (int i = 0; i < emailAddr.length; i++) {
                if (StringUtils.isEmpty(emailAddr[i])) {
                    continue;
                }
                emailAddr[i] = emailAddr[i].trim();
                String mailSubject = StringUtils.normalize(ParamUtils.getParamMap(closureProps, new String[]	{"mailsubject"}));
                String mailSender = StringUtils.normalize(ParamUtils.getParamMap(closureProps, new String[]	{"mailsender"}));
                String mailText = StringUtils.normalize(ParamUtils.getParamMap(closureProps, new String[]	{"mailtext"}));

                WorkflClosure closure = new WorkflClosure();
                closure.setWorkflowId(workflowId);
                closure.setEmailAddress(emailAddr[i]);
                closure.setMailSubject(mailSubject);
                closure.setMailSender(mailSender);
                closure.setMailText(mailText);

                Boolean sendWhenRejObj = readFlag("sendwhenrejected", closureProps);
                closure.setSendWhenRejected(sendWhenRejObj);
                Boolean sendWhenErrObj = readFlag("sendwhenerror", closureProps);
                closure.setSendWhenError(sendWhenErrObj);
                Boolean sendDoc = readFlag("senddoc", closureProps);
                closure.setSendDoc(sendDoc);
                Boolean sendSignedDoc = readFlag("sendsigneddoc", closureProps);
                closure.setSendSignedDoc(sendSignedDoc);
                Boolean sendReport = readFlag("sendreport", closureProps);
                closure.setSendReport(sendReport);
                Boolean sendPubProt = readFlag("sendpubprotocol", closureProps);
                closure.setSendPubProtocol(sendPubProt);
                Boolean sendComplProt = readFlag("sendcompltprotocol", closureProps);
                closure.setSendCompltProtocol(sendComplProt);

                try {
                    clos.insert(closure, con);
                } catch (QueryException qe) {
                    throw wrapError("Cannot insert workflow closure", qe);
                }
            }
        }
    }

}
