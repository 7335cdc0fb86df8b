package welroren.secsignersigg;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.EMailGroup;
import welroren.bo.SigAnnotation;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.forms.bo.FormWorkflowStep;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.PflDwnldHistory;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WflSigPos;
import welroren.workflow.bo.WflSigPosObj;
import welroren.workflow.bo.WflSigPosObjType;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;
import java.util.concurrent.Callable;
import welroren.forms.bo.FormSection;
import welroren.secsignerext.SignerEmailNotifier;
import welroren.secsignerext.SignerLoginNotifier;
import welroren.secsignerext.SignerMailBase;
import welroren.secsignerext.SignerPlainNotifier;
import welroren.secsignerext.WorkstepInfo;
import welroren.secsignerext.FileUtils;

/**
 * Base for handlers that turn request maps into workflow and portfolio rows: observers, steps and
 * signature annotations. Every method writes through the caller's connection, so commit and
 * rollback belong to the caller.
 *
 * Base class for handlers that create, start and manage workflow portfolios.
 *
 * Abstract base class for all building workflow portfolios.
 *
 * Extends the handler by methods to build a Signature Portal workflow from a
 * portfolio as entry.
 *
 * Parent class for classes creating or adding workflow steps to workflow templates or workflow portfolios.
 *
 */
public abstract class AbstractPortfolioWorkflowBuilder extends AbstractWorkflowHandler {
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
        if (ApplicationSession.isExternalSession(session)) {
            return true;
        }
        return session.isExternSignerSession();
    }

    protected String findExternSecret() {
        String foundSecret = null;
        for (String secret : getPathParts()) {
            if (SecSignerSession.isExternSecret(secret) || secret.startsWith("V3_") || secret.startsWith("V2_")) {
                foundSecret = secret;
                break;
            }
        }
        if (foundSecret == null) {
            foundSecret = getParam("ExternSecret");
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
            WflPfStepSigner signer = new StepSignerLoader(context, getDbContext()).findBySignerRef(wflPfStepSignRef, con);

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

                WorkflPfStep step = getPortfolioStep(portfolioStepId, context, con);
                sess.setStep(step);
                List<WflPfStepSigner> signers = getStepSigners(step, portfolioId, context, con);

                for (WflPfStepSigner signer : signers) {
                    if (SignerRoles.isSigner(signer) && (StringUtils.equalsIgnoreCase(signer.getEmailAddress(), sess.getEmailAddress())
                            || StringUtils.equalsIgnoreCase(signer.getUsername(), sess.getEmailAddress()))) {
                        sess.setSigner(signer);
                        if (signer.isCurrent()) {
                            break;
                        }
                    }
                }

                ExternalUserDao externalUserDao = new ExternalUserDao(context, getDbContext());
                sess.setExternalUser(externalUserDao.findByEmail(sess.getEmailAddress(), sess.getOrgId(), con));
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

        if (BeanMapper.isNotTrue(session.getSigner().isActive())) {
            throw new PortalException("The signer '" + session.getSigner().getUsername() + "' is not active and not allowed to sign the request.",
                    500);
        }
    }

    private final void checkPortfolioStep(Long portfolioId, Long portfolioStepId,
                                          RequestContext context, Connection con) throws PortalException {

        WorkflPortfolio portfolio;
        try {
            portfolio = loadPortfolio(portfolioId, false, context, con);
        } catch (SQLException e) {
            throw wrapError("Cannot get the portfolio", e);
        }
        if (portfolio == null) {
            throw new PortalException("The portfolio does not exist any longer.",
                    404);
        }

        WorkflPfStep step;
        try {
            step = getPortfolioStep(portfolioStepId, context, con);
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
            Long externUserId = getLongParam("Portfolio");
            if (externUserId != null) {
                if (!sess.hasPortfolio(externUserId)) {
                    throw new PortalException("Cannot access workflow document for portfolio from " + getSessionDescription() +
                            " in extern signature portal session. Portfolio does not belong to gthis session.",
                            403);
                }
            } else {
                String spDocumentStr = getParam("SPWorkflowDocument");
                if (spDocumentStr != null) {
                    Long[] spDocumentIds = IdParser.parseIds(StringUtils.split(spDocumentStr, ','));
                    for (Long id : spDocumentIds) {
                        WorkflDocument workflDocument = getWorkflowDocument(id, false, context, con);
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

            String wflDocumentStr = getParam("SPWorkflowDocument");
            if (wflDocumentStr != null) {
                Long[] spDocumentIds = IdParser.parseIds(StringUtils.split(wflDocumentStr, ','));
                for (Long id : spDocumentIds) {
                    WorkflDocument document = getWorkflowDocument(id, false, context, con);
                    if (!document.getPortfolioId().equals(sess.getPortfolioId())) {
                        throw new PortalException("Cannot access workflow document for portfolio from " + getSessionDescription() +
                                " in extern signature portal session. Portfolio ID is different.",
                                403);
                    }
                }
            }

            String revsnDocumentStr = getParam("SPRevisionDocument");
            if (revsnDocumentStr != null) {
                Long[] spDocumentIds = IdParser.parseIds(StringUtils.split(revsnDocumentStr, ','));
                for (Long id : spDocumentIds) {
                    if (!new RevsnDocDao(context, getDbContext()).load(id, false, con).getPortfolioId().equals(sess.getPortfolioId())) {
                        throw new PortalException("Cannot access workflow document for portfolio from " + getSessionDescription() +
                                " in extern signature portal session. Portfolio ID is different.",
                                403);
                    }
                }
            }

            String processStr = getParam("SignatureProcess");
            if (processStr != null) {
                Long portfolioId = getProcessStore().findProcess(processStr, session.getSessionId()).getPrimaryId();
                if (portfolioId == null || !portfolioId.equals(sess.getPortfolioId())) {
                    throw new PortalException("Cannot access portfolio from " + getSessionDescription() +
                            " in extern signature portal session. Portfolio ID is different.",
                            403);
                }
            } else {
                String portfolioIdStr = getParam("SPPortfolio");
                if (portfolioIdStr == null) {
                    portfolioIdStr = getParam("Portfolio");
                }
                if (!StringUtils.isEmpty(portfolioIdStr) && !sess.getSecret().equals(portfolioIdStr)) {
                    // If annotation options are passed in the request, the request can
                    // access another portfolio than the portfolio of the step.
                    if (hasParam(new String[]	{"WfPfAnnotOptions"})) {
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
            PortfolioNameBo portfolioNameBo = new PortfolioNameBo(context, getDbContext());
            try {
                long countChanged = portfolioNameBo.update(updParams, whereParams, con);
                if (countChanged > 1) {
                    throw internalError("Updated " + countChanged + " entries in table WorkflPortfolio for portfolio with ID '"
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
            lockUserId = getCurrentUserId();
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

        PortfolioNameBo portfolioNameBo = new PortfolioNameBo(context, getDbContext());
        try {
            long countChanged = portfolioNameBo.update(parsedPortfolioId, whereParams, con);
            if (countChanged > 1) {
                throw internalError("Updated " + countChanged + " entries in table WorkflPortfolio for portfolio with ID '"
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
            parsedPortfolioId.setModifiedBy(getCurrentUserId());
        }
        parsedPortfolioId.setNullFields("DateLocked", "LockedBy");

        WorkflPortfolio whereParams = new WorkflPortfolio();
        whereParams.setId(portfolioId);
        whereParams.setStatus(7);

        PortfolioNameBo portfolioNameBo = new PortfolioNameBo(context, getDbContext());
        try {
            long countChanged = portfolioNameBo.update(parsedPortfolioId, whereParams, con);
            if (countChanged > 1) {
                throw internalError("Updated " + countChanged + " entries in table WorkflPortfolio for portfolio with ID '"
                        + portfolioId + "'. Must be exactly one!");
            }
        } catch (QueryException qe) {
            throw wrapError("Cannot update portfolio with ID '" + portfolioId + "'", qe);
        }
    }

    protected Workflow createWorkflow(boolean isInsert, boolean isGivenSession, RequestContext context, Connection con)
            throws PortalException, ConfigException, SQLException, ValidationException2, QueryException {

        ArrayList<String> missingAttributes = new ArrayList<String>();

        WorkflowConf workfluConf = loadWorkflowConf(getOrgId(), context, con);

        Workflow workflow;
        if (isInsert) {
            workflow = new Workflow();
            workflow.setUserId(getCurrentUserId());

            workflow.setCreatedBy(0L);
            workflow.setModifiedBy(getCurrentUserId());
            workflow.setDateCreated(new Date());
        } else {
            workflow = WorkflowDao.newWorkflow(getCurrentUserId(), getCurrentUserId());
        }

        // Validate parameter 'shortname'.
        workflow.setShortName(getParam("shortname", "workflowname"));

        // Validate workflow context.
        String contextIdStr = getParam("contextid", "contextId");
        String contextName = getParam(new String[]	{"contextname"});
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
                modifConfContext = loadContext(contextId, context, con);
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

        String contextIndexStr = getParam(new String[]	{"wrkflcontextindex"});
        if (!StringUtils.isEmpty(contextIndexStr)) {
            modifConfContext.setContextIndex(Long.valueOf(contextIndexStr));
        }

        if (contextId == null) {
            String emailGroupIdStr = getParam("emailgroup", "emailgroupid");
            String emailGroupname = getParam(new String[]	{"emailgroupname"});
            Long emailGroupId = null;
            if (emailGroupIdStr != null) {
                emailGroupId = parseId(emailGroupIdStr);
                EMailGroupDao emailGroupDao = new EMailGroupDao(context, getDbContext());
                emailGroupDao.getById(emailGroupId, getOrgId(), con);
            } else if (StringUtils.isNotEmpty(emailGroupname)) {
                EMailGroupDao emailGroupDao = new EMailGroupDao(context, getDbContext());
                EMailGroup emailGroup = emailGroupDao.getByShortName(emailGroupname, getOrgId(), con);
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
        String signerAreOrderedStr = getParam("isordered", "signerareordered");
        if (signerAreOrderedStr == null) {
            workflow.setSignersOrdered(loadWorkflowConf(getOrgId(), context, con).getSignersOrdered());
        } else {
            workflow.setSignersOrdered(Boolean.valueOf(signerAreOrderedStr));
        }

        // Validate parameter 'pdfonly'.
        String pdfOnlyStr = getParam(new String[]	{"pdfonly"});
        if (pdfOnlyStr == null) {
            workflow.setPdfOnly(loadWorkflowConf(getOrgId(), context, con).isEnabled("enforcepdfonly"));
        } else {
            workflow.setPdfOnly(Boolean.valueOf(pdfOnlyStr));
        }

        // Validate parameter 'description'.
        String description = getParam(new String[]	{"description"});
        if (StringUtils.isEmpty(description)) {
            missingAttributes.add("description");
        } else {
            workflow.setDescription(description);
        }

        // Validate parameter 'note'.
        String note = getParam(new String[]	{"note"});
        if (StringUtils.isEmpty(note)) {
            missingAttributes.add("note");
        } else {
            workflow.setNote(note);
        }

        // Validate parameter 'noteedit'.
        workflow.setNoteEditable(Boolean.valueOf(getParam(new String[]	{"noteedit"})));

        // Validate parameter 'department'.
        String department = getParam(new String[]	{"department"});
        if (StringUtils.isEmpty(department)) {
            missingAttributes.add("department");
        } else {
            workflow.setDepartment(department);
        }

        // Validate parameter 'departmentedit'.
        workflow.setDepartmentEditable(Boolean.valueOf(getParam(new String[]	{"departmentedit"})));

        // Validate parameter 'sealdocsatend'.
        Boolean useWorkflowSealSettings = getBooleanParam(new String[]	{"useworkflowsetting__seal"});
        Boolean sealDocsAtEnd = getBooleanParam(new String[]	{"sealdocsatend"});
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
        Boolean sealProtclAtEnd = getBooleanParam(new String[]	{"sealprotclatend"});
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
        Boolean useWorkflowStarterSettings = getBooleanParam(new String[]	{"useworkflowsetting__wflstarter"});
        Boolean informWlfStrtAtEnd = getBooleanParam(new String[]	{"informwlfstrtatend"});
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
        boolean sigPosBySigner = Boolean.parseBoolean(getParam(new String[]	{"sigposbysigner"}));
        workflow.setSigPosBySigner(sigPosBySigner);

        // Validate parameter 'sigposbyworkfluser'.
        boolean sigPosByWorkflUser = Boolean.parseBoolean(getParam(new String[]	{"sigposbyworkfluser"}));
        workflow.setSigPosByWorkflowUser(sigPosByWorkflUser);

        // Validate parameter 'minnumofdocs'.
        String minNumOfDocsStr = getParam(new String[]	{"minnumofdocs"});
        if (!StringUtils.isEmpty(minNumOfDocsStr)) {
            try {
                workflow.setMinDocuments(Integer.valueOf(minNumOfDocsStr));
            } catch (Exception e) {
                throw requestError("minnumofdocs", e);
            }
        } else {
            missingAttributes.add("minnumofdocs");
        }

        // Validate parameter 'maxnumofdocs'.
        String maxNumOfDocsStr = getParam(new String[]	{"maxnumofdocs"});
        if (!StringUtils.isEmpty(maxNumOfDocsStr)) {
            try {
                workflow.setMaxDocuments(Integer.valueOf(maxNumOfDocsStr));
            } catch (Exception e) {
                throw requestError("maxnumofdocs", e);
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

        String mailinboxaddress = getParam(new String[]	{"mailinboxaddress"});
        if (StringUtils.isEmpty(mailinboxaddress)) {
            missingAttributes.add("mailinboxaddress");
        }

        // Validate parameter 'permalinkconf'.
        if (hasParam("permalinkconf")) {
            PermalinkConf attachments = TransferObject.fromMap(
                    ParamUtils.getParamMap(getRequestBody(), new String[]{"permalinkconf"}), new PermalinkConf());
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

        WorkflClosureDao clos = new WorkflClosureDao(context, getDbContext());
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

                Boolean sendWhenRejObj = getBooleanParam("sendwhenrejected", closureProps);
                closure.setSendWhenRejected(sendWhenRejObj);
                Boolean sendWhenErrObj = getBooleanParam("sendwhenerror", closureProps);
                closure.setSendWhenError(sendWhenErrObj);
                Boolean sendDoc = getBooleanParam("senddoc", closureProps);
                closure.setSendDoc(sendDoc);
                Boolean sendSignedDoc = getBooleanParam("sendsigneddoc", closureProps);
                closure.setSendSignedDoc(sendSignedDoc);
                Boolean sendReport = getBooleanParam("sendreport", closureProps);
                closure.setSendReport(sendReport);
                Boolean sendPubProt = getBooleanParam("sendpubprotocol", closureProps);
                closure.setSendPubProtocol(sendPubProt);
                Boolean sendComplProt = getBooleanParam("sendcompltprotocol", closureProps);
                closure.setSendCompltProtocol(sendComplProt);

                try {
                    clos.insert(closure, con);
                } catch (QueryException qe) {
                    throw wrapError("Cannot insert workflow closure", qe);
                }
            }
        }
    }

    /**
     * Creates/updates the portfolio observer settings. Portfolio observers are users/groups.
     *
     * @param portId        the portfolio id
     * @param observerList  list of additional observers (users or groups)
     * @param deleteObs     if true, already saved observers will deleted prior to saving the given observer list
     * @param reqCtx        the currently valid request context
     * @param conn          the database connection to use
     * @throws ConfigException if the configuration leads to an error
     * @throws SQLException if database access fails
     * @throws PortalException if resolving of users or groups fails
     */
    protected void savePortfolioObservers(@NotNull Long portId,
                                       @NotNull List<Map<String, String>> observerList,
                                       boolean deleteObs,
                                       RequestContext reqCtx,
                                       Connection conn)
            throws ConfigException, SQLException, PortalException {

        // Both ids are checked before anything is deleted, so a bad call never leaves a portfolio
        // stripped of its observers.
        Objects.requireNonNull(portId, "Cannot insert or update portfolio observer. Given portfolioID must not be null.");
        Objects.requireNonNull(observerList, "Cannot insert or update portfolio observer. Given observerList must not be null.");
        Log.info("Insert or update portfolio observer for Portfolio ID '" + portId + "': " + observerList);

        // Deletion comes first even when observerList is empty. A call with deleteObs true and an
        // empty list therefore clears all observers of the portfolio.
        if (deleteObs) {
            deletePortfolioObservers(portId, reqCtx, conn);
        }

        if (observerList.isEmpty()) {
            return; // nothing to do
        }

        // Observers are resolved only after the delete, so a name that fails to resolve throws
        // after the old rows are gone. Only the caller's rollback restores them.
        final ObserverRepo wflPfObsRepo = new ObserverRepo(reqCtx, getDbContext());
        // The supplier hands createObservers a fresh observer that already carries the portfolio
        // id. distinct() then drops duplicates using WorkflPfObserver's equals, so a user listed
        // twice is saved once.
        final List<WorkflPfObserver> uniqueObserverList = createObservers(observerList, ()->{
            WorkflPfObserver wflPfOserver = new WorkflPfObserver();
            wflPfOserver.setPortfolioId(portId);
            return wflPfOserver;
        }, reqCtx, conn).stream().distinct().collect(Collectors.toList());

        for (WorkflPfObserver observer : uniqueObserverList) {
            try {
                // The first save that fails aborts the loop. Observers saved before it stay on the
                // connection until the caller commits or rolls back.
                wflPfObsRepo.save(observer, conn);
            } catch (QueryException e) {
                throw wrapError("Cannot save workflowPortfolioObserver", e);
            }
        }
    }

    /**
     * Creates/updates observers of a workflow.
     *
     * @param workflId     the workflowid of the workflow
     * @param observerList list of additional observers (users or groups) of the workflow
     * @param deleteObs    if true, already saved observers will deleted prior to saving the given observer list
     * @param reqCtx       the currently valid request context
     * @param conn         the database connection to use
     * @throws ConfigException if the configuration leads to an error
     * @throws SQLException if database access fails
     * @throws PortalException if resolving of users or groups fails
     */
    protected void saveWorkflowObservers(Long workflId, List<Map<String, String>> observerList,
                                         boolean deleteObs,
                                         RequestContext reqCtx, Connection conn)
            throws ConfigException, SQLException, PortalException {

        // Unlike the portfolio variant, this method does not reject null arguments. A null or
        // empty observerList just means nothing is inserted after the optional delete.
        final WorkflowObserverDao wflObsDao = new WorkflowObserverDao(reqCtx, getDbContext());

        if (deleteObs) {
            Log.info("Observer information for workflow with ID '" + workflId + "' will be deleted.");
            wflObsDao.deleteByParentId(workflId, conn);
        }
        if (CollectionUtils.isNotEmpty(observerList)) {
            Log.info("Database table WorkflowObserver for workflow with ID '" + workflId + "' will be filled with: " + observerList);
            // Duplicates are not removed here; every entry in the list becomes its own row.
            for (Map observer : observerList) {
                final String obsName = (String)observer.get("name");
                final String obsUsertype = (String)observer.get("user_type");
                // contactdirgroupid is optional and is only consulted when the name does not match
                // a local group.
                String contactDirGroupId = (String)observer.getOrDefault("contactdirgroupid", null);
                WorkflowObserver wObs = createObserver(obsName, obsUsertype, contactDirGroupId, reqCtx, conn);
                wObs.setWorkflowId(workflId);
                wflObsDao.save(wObs, conn);
            }
        }
    }

    /**
     * Resolves one observer entry. A user name sets the user id. A group name is tried in order as
     * a local group, then a contact directory group by id, then a remote directory group. Exactly
     * one of the ids ends up set.
     */
    protected WorkflowObserver createObserver(String obsName,
                                              String obsUsertype,
                                              @Nullable String contactDirGroupId,
                                              RequestContext reqCtx,
                                              Connection conn)
            throws PortalException, SQLException, ConfigException {
        WorkflowObserver wflObserver = new WorkflowObserver();

        // obsUsertype must not be null, because equals is called on it directly. A missing
        // user_type entry fails here instead of producing the 400 error further down.
        if (obsUsertype.equals("user")) {
            wflObserver.setUserIdId(findUser(obsName, true, reqCtx, conn).getUserIdId());
        } else if (obsUsertype.equals("group")) {
            Long groupId = findGroupId(obsName, true, reqCtx, conn);
            if (groupId != null) {
                wflObserver.setUserGroupId(groupId);
            }
            else {
                // if no groupid was found, check if a contactdirgroup is meant
                boolean assignContactDirGroup = false;
                if (contactDirGroupId != null) {
                    ServiceLocator serviceLocator = ServiceLocator.getInstance();
                    // A contactdirgroupid that is not numeric makes Long.valueOf throw
                    // NumberFormatException rather than a PortalException.
                    final ContactDirGroup contactDirGroup = serviceLocator.getContactDirGroupService().getContactDirGroup(Long.valueOf(contactDirGroupId));
                    if (contactDirGroup != null) {
                        assignContactDirGroup = true;
                        wflObserver.setContactDirGroupId(contactDirGroup.getRecordId());
                    }
                }
                // Reached both when no contactdirgroupid was sent and when the id matched no
                // contact directory group. Either way the name falls through to the remote group
                // lookup.
                if (!assignContactDirGroup) {
                    // otherwise the name has to denote a remote usergroup
                    DirectoryGroup remoteUserGroup = findRemoteGroup(obsName, reqCtx, conn);
                    if (remoteUserGroup != null) {
                        wflObserver.setGenericUserGroupId(remoteUserGroup.getRemoteGroupId(conn));
                    } else {
                        // Returns 404 with the group name as its argument, so the caller can
                        // report which group is unknown.
                        throw new PortalException("Couldn't find remote usergroup for usergroup name '" + obsName + "'", 404, obsName);
                    }
                }
            }
        } else {
            // Any user_type other than "user" or "group" is a client error and returns 400.
            throw new PortalException("Generating entry for WorkflowObserver failed due to unknown user_type '" + obsUsertype, 400);
        }

        return wflObserver;
    }

    /**
     * Creates a list of objects. The given supplier will instantiate an object of type UserAssignment (e.g. a manager or an observer)
     * @param assignmentList List of UserAssignments to store. Each entry consists of the user/group name and a flag for
     *                       user/group
     * @param supplier supplier returning an object of Type UserAssignment. It is not assigned to a workflow/portfolio,
     *                 these assignment stuff will be done by this method.
     * @param reqCtx the request context
     * @param conn the database connection
     * @param <T> Class implementing {@link UserAssignment}
     * @return the created assignments
     */
    protected <T extends UserAssignment> List<T> createObservers(List<Map<String, String>> assignmentList, Supplier<T> supplier,
                                                               RequestContext reqCtx, Connection conn)
            throws PortalException, SQLException, ConfigException {
        // Follows the same resolution order as createObserver, but for any UserAssignment made by
        // the supplier. The caller fills in the workflow or portfolio reference through the
        // supplier.
        List<T> userAssignments = new ArrayList<>();
        // A null or empty list yields an empty list that the caller can modify, never null.
        if (CollectionUtils.isEmpty(assignmentList)) {
            return userAssignments;
        }

        // resolve each user or group entry
        for (Map assignment : assignmentList) {
            // A new instance is taken for every entry, so no two returned assignments share one
            // object.
            final T userAssignment = supplier.get();
            final String assignmentName = (String)assignment.get("name");
            final String assignmentType = (String)assignment.get("user_type");

            // The comparison is written constant-first, so a missing user_type falls through to
            // the unknown-type 400 instead of throwing NullPointerException.
            if ("user".equals(assignmentType)) {
                Long id = findUser(assignmentName, true, reqCtx, conn).getUserIdId();
                userAssignment.setUserIdId(id);
                userAssignments.add(userAssignment);
            }
            else if ("group".equals(assignmentType)) {
                Long id = findGroupId(assignmentName, true, reqCtx, conn);
                if (id != null) {
                    userAssignment.setUserGroupId(id);
                    userAssignments.add(userAssignment);
                }
                else {
                    // if no groupid was found, check if a contactdirgroup is meant
                    boolean assignContactDirGroup = false;
                    String contactDirGroupIdAsString = (String)assignment.getOrDefault("contactdirgroupid", null);
                    if (contactDirGroupIdAsString != null) {
                        ServiceLocator ctx = ServiceLocator.getInstance();
                        // Long.valueOf throws NumberFormatException if contactdirgroupid is not
                        // numeric.
                        final ContactDirGroup contactDirGroup = ctx.getContactDirGroupService().getContactDirGroup(Long.valueOf(contactDirGroupIdAsString));
                        if (contactDirGroup != null) {
                            assignContactDirGroup = true;
                            userAssignment.setContactDirGroupId(contactDirGroup.getRecordId());
                            userAssignments.add(userAssignment);
                        }
                    }
                    if (!assignContactDirGroup) {
                        // otherwise the name has to denote a remote usergroup
                        DirectoryGroup remoteGroup = findRemoteGroup(assignmentName, reqCtx, conn);
                        if (remoteGroup != null) {
                            userAssignment.setGenericUserGroupId(remoteGroup.getRemoteGroupId(conn));
                            userAssignments.add(userAssignment);
                        }
                        else {
                            // Processing stops at the first name that cannot be resolved. Nothing
                            // is saved by this method, so no partial state is left behind.
                            throw new PortalException("Did not find a remote usergroup for usergroup name '" + assignmentName + "'", 404, assignmentName);
                        }
                    }
                }
            }
            else {
                // The message names workflow/portfolio managers because the same method also
                // builds manager assignments.
                throw new PortalException("Cannot insert or update workflow/portfolio manager with unknown user_type '" + assignmentType + "'.", 400);
            }
        }
        return userAssignments;
    }

    /**
     * Creates annotations of documents which need to be signed.
     * The signature positions are stored in a list under "sigpos" key and each entry can have a
     * various set of properties (e.g. sigtype, page, top, left etc.).
     *
     * @param workflStep new workflow step element
     * @param map        contains the signature position list
     * @param reqCtx     the request context
     * @param conn       The database connection
     * @return the created signature annotations
     */
    protected List<WflDocSigAnnot> createDocSigAnnots(WorkflowStep workflStep, Map<String, Object> map,
                                                            RequestContext reqCtx, Connection conn)
            throws ConfigException, PortalException, SQLException {
        // m becomes 1 once any position is a stack signature and never goes back to 0. The value
        // is not read after the loop.
        int m = 0; // set once a stack signature occurs

        final List<WflDocSigAnnot> sigAnnots = new ArrayList<>();
        // A step without a sigpos list gets no annotations, and the empty list is returned before
        // any lookups are made.
        final List<Map> sigPositionList = ParamUtils.getList(map, "sigpos");
        if (CollectionUtils.isEmpty(sigPositionList)) {
            return sigAnnots;
        }

        final Long workflowStepId = getLongEntry("workflowstepid", map);
        // A mismatching workflowstepid is only logged. Annotations are always attached to
        // workflStep.getId(), whatever the caller sent.
        if (workflowStepId != null && !workflowStepId.equals(workflStep.getId())) {
            Log.warn("Caller send workflow step id '" + workflowStepId
                    + "' which does not match id of given workflow step (id: " + workflStep.getId() + ")");
        }

        // null is passed as the reference id, so buildSignaturePosition skips its
        // portfolio-membership check for workflow steps.
        final SigAnnotEdit annotForm = buildAnnotationEdit(map, null, reqCtx, conn);

        final WflDocSigAnnotDao wflDocSigAnnotDao = new WflDocSigAnnotDao(reqCtx, getDbContext());
        for (Map signPos : sigPositionList) {
            // Empty position maps are skipped silently, so placeholder entries in the list do no
            // harm.
            if (CollectionUtils.isEmpty(signPos)) {
                continue;
            }
            // skipRestrictions is true here, so tmpltdocid (or docid as a fallback) is read as a
            // template document id and never as a workflow document id.
            SigPosItem sigPos = buildSignaturePosition(annotForm, signPos, null, null, true, reqCtx, conn);

            final boolean stack = BeanMapper.isTrue(sigPos.getSignStack());
            final boolean isEnds = BeanMapper.isTrue(sigPos.getEndorsement());
            final boolean isInits = BeanMapper.isTrue(sigPos.getInitials());
            final boolean isQrCode = BeanMapper.isTrue(sigPos.getQrCode());

            // A position without encoded annotation data is logged and skipped, not treated as an
            // error. It is neither returned nor saved.
            if (sigPos.getDataItem() == null) {
                Log.info("Could not get a signature pdf annotation data item for signature position map: " + signPos);
                continue;
            }

            final WflDocSigAnnot sigAnnot = new WflDocSigAnnot();
            sigAnnot.setEndorsement(isEnds);
            sigAnnot.setInitials(isInits);
            sigAnnot.setQrCode(isQrCode);
            sigAnnot.setSignStack(stack);
            sigAnnot.setStepId(workflStep.getId());

            // Because of the skipRestrictions path, only the template id is set on the annotation;
            // a documentId is never stored on workflow-step annotations.
            if (sigPos.getTemplateDocId() != null) {
                sigAnnot.setDocumentId(sigPos.getTemplateDocId());
            } else {
                Log.info("Given template docid " + sigPos.getTemplateDocId()
                                + " cannot be used to insert signature annotation position for workflowstep "
                                + workflStep.getId());
            }

            // annotations within the stack are not tied to a document. If no doc ID is set, that is ok.
            if (!stack && sigPos.getTemplateDocId() == null && sigPos.getDocumentId() == null) {
                throw new PortalException("Signature annotation needs to have a document reference.",
                        400);
            }
            // Sticky flag: 0 stays 0 until the first stack position, after which it is 1.
            m = (m != 0 || stack) ? 1 : 0;

            sigAnnot.setAnnotation(sigPos.getDataItem());
            sigAnnot.setEditFlag(annotForm.getEditFlag());

            // The annotation is added to the result before the save. If the save fails, the method
            // throws and the list is never returned.
            sigAnnots.add(sigAnnot);
            try {
                wflDocSigAnnotDao.save(sigAnnot, conn);
                Log.info("Inserted workflow doc sig annots for workflow step ID " + workflStep.getId()
                                + " and template document with ID " + sigPos.getTemplateDocId());
            } catch (QueryException e) {
                throw wrapError("Cannot save workflow document signature annotation", e);
            }
        }
        return sigAnnots;
    }

    /**
     * Create signature annotations for portfolio. Signature positions which carry a sigannotid update the
     * existing annotation, all others are inserted.
     *
     * @param portfoliowflStep the workflow portfolio step
     * @param portfolioId the portfolio id; if null, the portfolio id of the step is used
     * @param map contains the signature position list
     * @param documentNameToDocId map: document name to document id which is used to identify documents properly!
     *                            This map can be null if the signature positions contain the document IDs
     * @param templateToDocumentMap map: templateDocId to documentId mapping
     * @param skipRestrictions if set to true, no restrictions will be inserted. Non-allowed docs has to be handled
     *                         separately by the caller
     * @param reqCtx the request context
     * @param conn the database connection
     * @return List of created signature annotations
     */
    protected List<WflPfDocSigAnnot> createPortfolioDocSigAnnots(WorkflPfStep portfoliowflStep,
                                                                 Long portfolioId,
                                                                 Map<String, Object> map,
                                                                 Map<String, Long> documentNameToDocId,
                                                                 Map<Long, Long> templateToDocumentMap,
                                                                 boolean skipRestrictions, RequestContext reqCtx, Connection conn)
            throws ConfigException, PortalException, SQLException {

        // portfolioId is optional. When it is null the step's own portfolio is used, and that
        // value feeds both the ownership check and the restriction pass.
        if (portfolioId == null) {
            portfolioId = portfoliowflStep.getPortfolioId();
        }

        List<WflPfDocSigAnnot> sigAnnots = new ArrayList<>();
        final List<Map> sigPositionList = ParamUtils.getList(map, "sigpos");

        if (CollectionUtils.isEmpty(sigPositionList)) {
            return sigAnnots;
        }

        // Passing portfolioId makes buildSignaturePosition reject documents from another
        // portfolio, unless skipRestrictions is set.
        final SigAnnotEdit annotForm = buildAnnotationEdit(map, portfolioId, reqCtx, conn);
        boolean hasStackSignature = false;
        // isPdfMapped is never changed, so only skipRestrictions and hasStackSignature decide
        // whether restrictions are written.
        boolean isPdfMapped = true;
        // Collects every document that received a signature position. Portfolio documents missing
        // from this set get an access restriction at the end.
        Set<Long> docIds = new HashSet<>(); // for restriction setting
        final Long wflPfStepId = portfoliowflStep.getId();

        final DocSigAnnotBo docSigAnnotBo = new DocSigAnnotBo(reqCtx, getDbContext());
        for (Map signPos : sigPositionList) {
            if (CollectionUtils.isEmpty(signPos)) {
                continue;
            }
            // A sigPos is built for every non-empty entry, including entries that are later
            // skipped for missing data.
            SigPosItem sigPos = buildSignaturePosition(annotForm, signPos, documentNameToDocId, templateToDocumentMap, skipRestrictions, reqCtx, conn);

            // Check if an existing sig annot id set
            Long sigAnnotId = ParamUtils.getLong(signPos, "sigannotid", "id");

            final boolean stack = BeanMapper.isTrue(sigPos.getSignStack());
            final boolean isEnds = BeanMapper.isTrue(sigPos.getEndorsement());
            final boolean isInits = BeanMapper.isTrue(sigPos.getInitials());
            final boolean isQrCode = BeanMapper.isTrue(sigPos.getQrCode());

            if (sigPos.getDataItem() == null) {
                Log.info("Could not get a signature pdf annotation data item for signature position map: " + signPos);
                continue;
            }

            final WflPfDocSigAnnot sigAnnot = new WflPfDocSigAnnot();
            sigAnnot.setEndorsement(isEnds);
            sigAnnot.setInitials(isInits);
            sigAnnot.setQrCode(isQrCode);
            sigAnnot.setSignStack(stack);
            sigAnnot.setStepId(wflPfStepId);
            sigAnnot.setPortfolioId(portfolioId);

            if (sigPos.getDocumentId() != null) {
                docIds.add(sigPos.getDocumentId()); // store for restriction purposes
                sigAnnot.setDocumentId(sigPos.getDocumentId());
            } else if (sigPos.getTemplateDocId() != null) {
                // templateToDocumentMap is dereferenced without a null check. When the position
                // carries only a template id, the caller must pass a non-null map.
                Long docId = templateToDocumentMap.get(sigPos.getTemplateDocId());
                // If the template has no mapped document, the annotation keeps a null documentId
                // and the document is left out of docIds. It may then be restricted later.
                if (docId != null) {
                    docIds.add(docId); // store for restriction purposes
                    sigAnnot.setDocumentId(docId);
                }
            } else {
                Log.info("Given docid " + sigPos.getDocumentId()
                        + " cannot be used to insert signature annotation position for workflow portfolio step "
                        + wflPfStepId);
            }


            // annotations within the stack are not tied to a document. If no doc ID is set, that is ok.
            if (!stack && sigPos.getTemplateDocId() == null && sigPos.getDocumentId() == null) {
                throw new PortalException("Signature annotation needs to have a document reference.",
                        400);
            }
            // One stack signature anywhere in the list turns off the whole restriction pass.
            hasStackSignature = hasStackSignature || stack;

            sigAnnot.setAnnotation(sigPos.getDataItem());
            sigAnnot.setEditFlag(annotForm.getEditFlag());

            if (sigAnnotId != null) {
                // An existing sig annot is updated
                final WflPfDocSigAnnot updateCriteria = new WflPfDocSigAnnot();
                // Only the annotation id is used as the update criterion. The new step and
                // portfolio values overwrite whatever the row held before.
                updateCriteria.setSigAnnotId(sigAnnotId);

                try {
                    // A count of 0 is only logged. An unknown sigannotid updates nothing and does
                    // not fail.
                    long count = docSigAnnotBo.update(sigAnnot, updateCriteria, conn);
                    Log.info("Updated " + count + " portfolio doc sig annots for workflow portfolio step ID " + wflPfStepId
                        + " and portfolio with ID " + portfolioId + " and document with ID "
                                + sigPos.getDocumentId() + " and template document with ID " + sigPos.getTemplateDocId());
                } catch (QueryException e) {
                    throw wrapError("Cannot save workflow document signature annotation", e);
                }
            } else {
                // A new sig annot is created
                sigAnnots.add(sigAnnot);
                try {
                    docSigAnnotBo.save(sigAnnot, conn);
                    Log.info("Inserted portfolio doc sig annots for workflow portfolio step ID " + wflPfStepId
                            + " and portfolio with ID " + portfolioId + " and document with ID "
                                    + sigPos.getDocumentId());
                } catch (QueryException e) {
                    throw wrapError("Cannot save workflow document signature annotation", e);
                }
            }
        }

        /*
         * create a restriction for those docs which don't need a signature;
         * this is skipped as soon as a stack signature is present because it does not belong to a document
         * */
        if (!skipRestrictions && isPdfMapped && !hasStackSignature) {
            final WorkflDocumentDao2 docDao = new WorkflDocumentDao2(reqCtx, getDbContext());
            final DocAccessBo docAccessBo = new DocAccessBo(reqCtx, getDbContext());
            // Every portfolio document without a signature position in this request gets an access
            // row for this step. For example, with documents 1, 2 and 3 and positions only on 2,
            // documents 1 and 3 are restricted.
            List<WorkflDocument> docs = docDao.findByPortfolio(portfolioId, false, conn);
            if (!CollectionUtils.isEmpty(docs)) {
                for (WorkflDocument workDoc : docs) {
                    if (!docIds.contains(workDoc.getId())) {
                        docAccessBo.saveAccess(portfolioId, wflPfStepId, workDoc.getId(),
                                Boolean.TRUE, Boolean.FALSE, false, conn);

                    }
                }
            }
        }
        return sigAnnots;
    }

    /**
     * Builds the shared annotation form from the request. idForReference is stored as the
     * portfolio id and turns on the ownership check in buildSignaturePosition. Pass null for
     * workflow steps.
     */
    protected SigAnnotEdit buildAnnotationEdit(Map<String, Object> map, Long idForReference, RequestContext reqCtx, Connection conn) throws ConfigException, SQLException, PortalException {
        final SigAnnotEdit annotForm = new SigAnnotEdit();
        annotForm.setEditFlag(getBooleanParam("sigannotationedit", map));
        Long action;
        // If the key is absent, parseAction receives whatever getValue returns for a missing key.
        // A null action afterwards makes intValue throw NullPointerException.
        if (ParamUtils.containsKey(map, "action")) {
            action = ParamUtils.getLong(map, "action");
        } else {
            action = AnnotationTypeUtil.parseAction(ParamUtils.getValue(map, "action"));
        }
        annotForm.setSigAnnotation(createAnnotation(AnnotationTypeUtil.toSettingsType(action.intValue()), reqCtx, conn));
        annotForm.setPortfolioId(idForReference);
        return annotForm;
    }

    /*
     * Builds the signature position item from the given signature position map.
     */
    protected SigPosItem buildSignaturePosition(@Nullable SigAnnotEdit annotForm, Map<String, Object> signPos,
                                                @Nullable Map<String, Long> documentNameToDocId,
                                                @Nullable Map<Long, Long> templateToDocumentMap,
                                                boolean skipRestrictions,
                                                RequestContext reqCtx, Connection conn)
            throws PortalException, SQLException, ConfigException {
        final TemplateDocumentService tdService = ServiceLocator.getInstance().getTemplateDocumentService();

        final SigPosItem sigPos = new SigPosItem();
        sigPos.setSignStack(BeanMapper.isTrue(getBooleanParam("signstack", signPos)));
        sigPos.setEndorsement(BeanMapper.isTrue(ParamUtils.getBoolean( signPos, "endorsement", "isEndorsement" )));
        sigPos.setInitials(BeanMapper.isTrue(ParamUtils.getBoolean(signPos, "initials", "isInitials")));
        final Long left = ParamUtils.getLong(signPos, "left");
        final Long top = ParamUtils.getLong(signPos, "top");
        final Long widthSingleSig = ParamUtils.getLong(signPos, "width");
        final Long heightSingleSig = ParamUtils.getLong(signPos, "height");
        sigPos.setLeft(left);
        sigPos.setTop(top);
        sigPos.setWidth(widthSingleSig);
        sigPos.setHeight(heightSingleSig);
        sigPos.setPage(ParamUtils.getLong(signPos, "page"));

        final String sigTypeName = ParamUtils.getValue( signPos, "sigtype");
        sigPos.setSigType(sigTypeName);
        sigPos.setQrCode(BeanMapper.isTrue(ParamUtils.getBoolean(signPos, "qrcode", "isQrcode")));

        DocumentRecord doc = null;
        Long templateDocId = null;
        Long documentId = null;
        boolean isTemplateElementToSign = false;
        try {
            // skipRestrictions decides how ids are read. When true, tmpltdocid or docid is always
            // a template id. When false, tmpltdocid is used only if docid is absent or equal to
            // it; otherwise the id is a workflow document id.
            if (skipRestrictions) {
                // In this context, tmpldocid and docid are the document id. Precedence is tmpldocid before docid.
                templateDocId = ParamUtils.getLong(signPos, "tmpltdocid", "docid");
                if (templateDocId != null) {
                    if (annotForm != null) {
                        doc = tdService.getTemplate(templateDocId, true);
                    }
                    isTemplateElementToSign = true;
                }
            } else {
                // first, check if a document id is containted in the signpos object, else check in the document mapping map
                Long tempTemplDocId = ParamUtils.getLong(signPos, "tmpltdocid");
                Long tempDocId = ParamUtils.getLong(signPos, "docid");
                // If tmpltdocid and docid differ, docid wins and is treated as a workflow document
                // id.
                if (tempTemplDocId != null && (tempDocId == null || tempTemplDocId.equals(tempDocId))) {
                    templateDocId = ParamUtils.getLong(signPos, "tmpltdocid");
                    if (templateDocId != null) {
                        if (annotForm != null) {
                            doc = tdService.getTemplate(templateDocId, true);
                        }
                        isTemplateElementToSign = true;
                    }
                } else {
                    // In this context, wrkfldocid and docid are the document id. Precedence is wrkfldocid before docid.
                    documentId = ParamUtils.getLong(signPos, "wrkfldocid", "docid");
                    // The name lookup runs only when no explicit id was sent. A blank docname
                    // leaves the id null and only produces the warning.
                    if (documentId == null && documentNameToDocId != null) {
                        String docName = ParamUtils.getValue(signPos, "docname");
                        if (!StringUtils.isBlank(docName)) {
                            documentId = documentNameToDocId.get(docName);
                        }
                        if (documentId == null) {
                            Log.warn("Did not find a document mapped to the filename '" + docName
                                    + "' in files which have been sent:" + documentNameToDocId);
                        }
                    }
                    // if a documentid has been found and if a mapping table from template id to document id
                    // is given, a new document id has to be mapped
                    if (documentId != null) {
                        // A documentId that is really a template id is swapped for the document
                        // created from that template, when a mapping exists.
                        if (templateToDocumentMap != null && templateToDocumentMap.get(documentId) != null) {
                            documentId = templateToDocumentMap.get(documentId);
                        }
                        if (annotForm != null) {
                            doc = findWorkflowDocument(documentId, true, true, reqCtx, conn);
                        }
                    }
                }
            }
        } catch (CrudException ex) {
            throw new PortalException("Error while getting template document from repository", ex);
        }
        // The ownership check applies only to loaded workflow documents. Template ids and calls
        // without a portfolio reference skip it.
        if (!skipRestrictions && !isTemplateElementToSign && annotForm != null
                && annotForm.getPortfolioId() != null && doc != null) {
            if (!BeanMapper.isEqual(doc.getWorkflPortfolioId(), annotForm.getPortfolioId())) {
                throw new PortalException("Try to set a signature annotation position for a document '"
                        + doc.getName() + "' from portfolio '" + doc.getWorkflPortfolioId()
                        + "' which does not belong to the portfolio with ID '" + annotForm.getPortfolioId() + "'.",
                        400);
            }
        }

        // With neither id set, the position is treated as a stack signature. Callers reject this
        // unless signstack is true.
        if (documentId == null && templateDocId == null) {
            Log.info("No document ID found in signature position map. Assume stack signature.");
        } else {
            sigPos.setDocumentId(documentId);
            sigPos.setTemplateDocId(templateDocId);
        }

        if (annotForm != null) {
            // doc may be null here, either for stack signatures or when annotForm is null
            // upstream.
            PDFAnnotationDataItem annot = createSignatureAnnotation(signPos, annotForm.getSigAnnotation(), reqCtx, conn, doc);
            sigPos.setDataItem(PdfAnnotationDataCodec.encode(annot, true));
            sigPos.setEditFlag(annotForm.getEditFlag());
        }
        return sigPos;
    }

    protected final void deleteWorkflowAccess(Long wflId, RequestContext reqCtx, Connection conn)
            throws ConfigException, SQLException {
        WorkflAccessDao workflAccessDao = new WorkflAccessDao(reqCtx, getDbContext());
        workflAccessDao.deleteByParentId(wflId, conn);
    }

    protected final void deletePortfolioAccess(Long pfId, RequestContext reqCtx, Connection conn)
            throws ConfigException, SQLException {
        WorkflAdminDao pfAdminDao = new WorkflAdminDao(reqCtx, getDbContext());
        pfAdminDao.deleteByParentId(pfId, conn);
    }

    protected final void deleteWorkflowSignerAccess(Long wflId, RequestContext reqCtx, Connection conn)
            throws ConfigException, SQLException {
        WorkflowManagerDao workflSignerAccessDao = new WorkflowManagerDao(reqCtx, getDbContext());
        workflSignerAccessDao.deleteByParentId(wflId, conn);
    }

    protected final void clearWorkflowNotifications(Long workflId, RequestContext reqCtx, Connection conn)
            throws ConfigException {
        // delete managers
        ManagerRepo baseManDao = new ManagerRepo(reqCtx, getDbContext());
        // Despite the name, this deletes all manager rows for the workflow id.
        baseManDao.deleteAll(workflId, conn);
    }

    private final void deletePortfolioObservers(Long portId, RequestContext reqCtx, Connection conn)
            throws ConfigException {
        // delete portfolio observers
        ObserverRepo baseObsDao = new ObserverRepo(reqCtx, getDbContext());
        baseObsDao.deleteAll(portId, conn);
    }

    /*
     * Create a workflow step.
     */
    protected WorkflowStep createWorkflowStep(Long workflowId, Map<String, Object> step, // step attributes
                                     int stepNumber,
                                     boolean processDocs, boolean processDocRestrictions,
                                     RequestContext reqCtx, Connection conn)
            throws PortalException, ConfigException, SQLException {

        // A null or empty step map yields null rather than an exception, so callers must handle a
        // missing step.
        if (step == null || step.isEmpty()) {
            return null;
        }

        // A present but non-numeric action is resolved by name through parseAction below. Only a
        // missing value gets the 400 here.
        if (step.get("action") == null) {
            throw new PortalException("No 'action' is specified for workflow step " + step + ".", 400);
        }

        Long actionId;
        if (ParamUtils.containsKey(step, "action")) {
            actionId = ParamUtils.getLong(step, "action");
        } else {
            actionId = AnnotationTypeUtil.parseAction(ParamUtils.getValue(step, "action"));
        }

        Workflow workflow = loadWorkflow(workflowId, reqCtx, conn);
        WorkflowConf actionConfig = loadWorkflowConf(getOrgId(), reqCtx, conn);
        // Status 493 marks an action that the workflow configuration forbids, which is distinct
        // from malformed input.
        if (!actionConfig.isActionAllowed(actionId.intValue())) {
            throw new PortalException(
                    "Cannot create workflow step. Workflow step action '"
                            + AnnotationTypeUtil.getActionName(actionId.intValue())
                            + "' is not allowed by workflow config.", 493);
        }

        final Long actionIdResult;
        final Long methodAccessId = getAccessMethodId( step );
        final Long methodConfirmId = getConfirmMethodId( step );

        // if there are no alternatives, the action is resolved from the single values
        List<String> methodconfirmAlternatives = null;
        Map authMap = ParamUtils.getValue( step, "auth");
        if (authMap != null && authMap.containsKey("methodconfirmalternatives")) {
            methodconfirmAlternatives = (List<String>) authMap.get("methodconfirmalternatives");
        }
        String actionAlternatives = null;
        if (step.containsKey("actionalternatives")) {
            actionAlternatives = ParamUtils.getValue(step, "actionalternatives");
        }
        List<String> methodaccessAlternatives = null;
        if (authMap != null && authMap.containsKey("methodaccessalternatives")) {
            methodaccessAlternatives = (List<String>) authMap.get("methodaccessalternatives");
        }
        // Without any alternatives, the single access, action and confirm values resolve to one
        // stored action id.
        if (methodconfirmAlternatives == null && actionAlternatives == null &&
                methodaccessAlternatives == null) {

            try {
                StepIdResolver stepIdResolver = new StepIdResolver(reqCtx, getDbContext());
                actionIdResult = stepIdResolver.resolveActionId(methodAccessId, actionId, methodConfirmId, true, conn);
            } catch (QueryException e) {
                throw new SQLException("Can't insert WorkflowAction: "+e.getMessage(), e);
            }

        } else {
            List<Long> actions;
            if (actionAlternatives != null) {
                // actionalternatives is a comma-separated list of numeric action ids, for example
                // "1, 4" gives [1, 4]. A non-numeric part throws NumberFormatException. These
                // alternatives are not checked against actionConfig.
                actions = Arrays.stream(actionAlternatives.split(",")).map(part -> Long.valueOf(part.trim())).collect(Collectors.toList());
            } else {
                // Each dimension with no alternatives falls back to its single value, so the
                // resolver always receives three non-empty lists.
                actions = Collections.singletonList(actionId);
            }
            List<Long> methodsconfirm;
            if (methodconfirmAlternatives != null) {
                methodsconfirm = methodconfirmAlternatives.stream().map(
                        m -> (long) ApprovalTextUtil.getMethodId(m)
                ).collect(Collectors.toList());
            } else {
                methodsconfirm = Collections.singletonList(methodConfirmId);
            }
            List<Long> methodsaccess;
            if (methodaccessAlternatives != null) {
                methodsaccess = methodaccessAlternatives.stream().map(
                        m -> (long) ApprovalTextUtil.getMethodId(m)
                ).collect(Collectors.toList());
            } else {
                methodsaccess = Collections.singletonList(methodAccessId);
            }

            try {
                StepIdResolver stepIdResolver = new StepIdResolver(reqCtx, getDbContext());
                actionIdResult = stepIdResolver.resolveActionId(methodsaccess, actions, methodsconfirm, conn);
            } catch (QueryException e) {
                throw new SQLException("Can't insert WorkflowAction: "+e.getMessage(), e);
            }
        }

        final TemplateRepo templateRepo = new TemplateRepo(reqCtx, getDbContext());

        final WorkflowStep workflowStep = new WorkflowStep();
        workflowStep.setWorkflowId(workflow.getId());
        workflowStep.setStepOrder((long) stepNumber);
        final Date creationDate = new Date();
        final Long creatorId = getCurrentUserId();
        workflowStep.setDateCreated(creationDate);
        workflowStep.setCreatedBy(creatorId);
        workflowStep.setModifiedBy(creatorId);
        workflowStep.setDateChanged(creationDate);
        workflowStep.setRequirementId(actionIdResult);
        workflowStep.setDescription(ParamUtils.getValue(step, "description"));
        workflowStep.setWelcomeNote(ParamUtils.getValue(step, "welcomenote"));
        workflowStep.setNote(ParamUtils.getValue(step, "note"));
        workflowStep.setNoteEditable(getBooleanParam("noteedit", step));
        workflowStep.setUploadNote(ParamUtils.getValue(step, "uploadnote"));

        try {
            // The step is saved before annotations and signers are created, because both need the
            // generated step id.
            templateRepo.save(workflowStep, conn);
        } catch (QueryException ex) {
            throw wrapError("Cannot save the workflow step", ex);
        }
        if (processDocs) {
            createDocSigAnnots(workflowStep, step, reqCtx, conn);
        }
        List<Map> signers = ParamUtils.getList(step, "signers");
        if (signers != null) {
            // Direct-sign workflows allow at most one signer per step. This is checked before any
            // signer is written.
            if (signers.size() > 1 && BeanMapper.isTrue(workflow.isDirectSign())) {
                throw new PortalException("Direct sign requests cannot contain more than one signer", 400);
            }
            final String mailSender = ParamUtils.getValue( step, "mailsender");
            final String mailSubject = ParamUtils.getValue( step, "mailsubject");
            final String mailText = ParamUtils.getValue( step, "mailtext");
            for (Map signer : signers) {
                // The step-level mail settings overwrite any per-signer mail values and modify the
                // caller's maps in place.
                signer.put("mailsender", mailSender);
                signer.put("mailsubject", mailSubject);
                signer.put("mailtext", mailText);
                addStepSigner(workflowStep, null, signer, null, reqCtx, conn);
            }
        }
        if (processDocRestrictions) {
            // Restrictions are built last, after the signers and annotations exist.
            buildDocRestrictions(workflowStep, step, reqCtx, conn);
        }

        return workflowStep;
    }

    /**
     * Creates a workflow step for a portfolio.
     *
     * @param portfolio              the portfolio to create the step for.
     * @param step                   The submitted step params.
     * @param stepPosition           The position of the step.
     * @param tmpDoctmplpagemap      the map of document names to workflow document IDs.
     * @param defaultStepParams      the default step parameters.
     * @param cfd                    The custom field data.
     * @param defaultDataExtractions the default data extractions.
     * @param endorsement            passed on to the form update.
     * @param reqContext             The request context for caller.
     * @param con                    the database connection.
     * @return The workflow step, or <code>null</code> if no step params were given.
     * @throws PortalException
     * @throws ConfigException
     * @throws SQLException
     */
    protected WorkflPfStep createWorkflowStep(WorkflPortfolio portfolio, Map<String, Object> step, int stepPosition, Map<String, Long> tmpDoctmplpagemap, Map<String, Object> defaultStepParams, List<Map<String, Object>> cfd, Map<String, Object> defaultDataExtractions, boolean endorsement, RequestContext reqContext, Connection con) throws PortalException, ConfigException, SQLException {
        WorkflPfStep workflowStep = null;
        if (null != step && !step.isEmpty()) {
            if (step.get("action") == null) {
                throw new PortalException("No 'action' is specified for workflow step " + step + ".", 400);
            }
            Long actionInt;
            if (ParamUtils.isNumeric(step, (Object) "action")) {
                actionInt = ParamUtils.getLong(step, "action");
            } else {
                actionInt = AnnotationTypeUtil.parseAction(ParamUtils.getValue(step, "action"));
            }

            // The action is checked against the tenant's workflow config before anything is
            // written.
            WorkflowConf wflConf = loadWorkflowConf(getTenantId(), reqContext, con);
            // check if action is allowed
            if (!wflConf.isActionAllowed(actionInt.intValue())) {
                throw new PortalException("Cannot create workflow step. Workflow step action '" + AnnotationTypeUtil.getActionName(actionInt.intValue()) + "' is not allowed by workflow config.", 493);
            }

            Long accessAlternatives = getAccessMethodId(step);
            Long approvalAlternatives = getConfirmMethodId(step);

            List<String> confirmationAlternativesList = null;
            Map<String, Object> authParams = ParamUtils.getValue(step, "auth");
            if (authParams != null && authParams.containsKey("methodconfirmalternatives")) {
                confirmationAlternativesList = (List<String>) authParams.get("methodconfirmalternatives");
            }
            String actionAlternativesList = null;
            if (step.containsKey("actionalternatives")) {
                Object actionAlternativesParm = step.get("actionalternatives");
                if (actionAlternativesParm != null) {
                    actionAlternativesList = actionAlternativesParm.toString();
                }
            }

            List<String> accessAlternativesList = null;
            if (authParams != null && authParams.containsKey("methodaccessalternatives")) {
                accessAlternativesList = (List<String>) authParams.get("methodaccessalternatives");
            }

            Long workflActionId;
            // A single action row is inserted when no alternatives of any kind were sent.
            // Otherwise every list is filled, and a missing list falls back to a one-element list
            // containing the single value resolved above.
            if (actionAlternativesList == null && confirmationAlternativesList == null && accessAlternativesList == null) {
                StepIdResolver stepIdResolver = new StepIdResolver(reqContext, getDbContext());
                try {
                    workflActionId = stepIdResolver.resolveActionId(accessAlternatives, actionInt, approvalAlternatives, true, con);
                } catch (QueryException e) {
                    throw new SQLException("Can't insert WorkflowAction: " + e.getMessage(), e);
                }
            } else {
                List actionList;
                if (actionAlternativesList != null) {
                    // Action alternatives are a comma-separated string of numeric ids. A
                    // non-numeric entry throws NumberFormatException.
                    actionList = Arrays.stream(actionAlternativesList.split(","))
                            .map((String s) -> Long.valueOf(s.trim()))
                            .collect(Collectors.toList());
                } else {
                    actionList = Collections.singletonList(actionInt);
                }
                List approvalConfirmList;
                if (confirmationAlternativesList != null) {
                    approvalConfirmList = (List) confirmationAlternativesList.stream()
                            .map((String s) -> Long.valueOf(ApprovalTextUtil.getMethodId(s)))
                            .collect(Collectors.toList());
                } else {
                    approvalConfirmList = Collections.singletonList(approvalAlternatives);
                }
                List accessAlternativeList;
                if (accessAlternativesList != null) {
                    accessAlternativeList = (List) accessAlternativesList.stream()
                            .map((String s) -> Long.valueOf(ApprovalTextUtil.getMethodId(s)))
                            .collect(Collectors.toList());
                } else {
                    accessAlternativeList = Collections.singletonList(accessAlternatives);
                }

                StepIdResolver stepIdResolver = new StepIdResolver(reqContext, getDbContext());
                try {
                    workflActionId = stepIdResolver.resolveActionId(accessAlternativeList, actionList, approvalConfirmList, con);
                } catch (QueryException e) {
                    throw new SQLException("Can't insert WorkflowAction: " + e.getMessage(), e);
                }
            }

            Date now = new Date();
            Long userId = getCurrentUserId();
            PortfolioStepBo portfolioStepBo = new PortfolioStepBo(reqContext, getDbContext());
            workflowStep = PortfolioStepBo.newStep();
            workflowStep.setStepOrder(Long.valueOf(stepPosition));
            workflowStep.setDateCreated(now);
            workflowStep.setCreatedBy(userId);
            workflowStep.setModifiedBy(userId);
            workflowStep.setDateChanged(now);
            workflowStep.setRequirementId(workflActionId);
            String title = ParamUtils.getValue(step, "description");
            workflowStep.setDescription(title);
            String welcomeText = ParamUtils.getValue(step, "welcomenote");
            workflowStep.setWelcomeNote(welcomeText);
            String awwselfnote = ParamUtils.getValue(step, "note");
            workflowStep.setNote(awwselfnote);
            workflowStep.setNoteEditable(getBooleanParam("noteedit", step));
            String uploadnote = ParamUtils.getValue(step, "uploadnote");
            workflowStep.setUploadNote(uploadnote);

            try {
                workflowStep.setPortfolioId(portfolio.getId());
                workflowStep.setDeleted(Boolean.FALSE);
                // The step must be saved before the uploads, documents and signers below, because
                // they reference its generated id.
                portfolioStepBo.save(workflowStep, con);
            } catch (QueryException e) {
                throw wrapError("Cannot save the workflow step", e);
            }

            // save required upload documents for step
            List<Map<String, Object>> upldDocs;
            try {
                upldDocs = ParamUtils.getList(step, "uploaddocuments");
                if (CollectionUtils.isNotEmpty((Collection) upldDocs)) {
                    // Upload documents get positions 0, 1, 2 and so on, in the order they were
                    // submitted. A missing "required" value becomes false.
                    int idx = 0;
                    for (Map<String, Object> map : upldDocs) {
                        UploadedDocBo uploadedDocBo = new UploadedDocBo(reqContext, getDbContext());
                        WorkflPfUpldDoc workflPfUpldDoc = new WorkflPfUpldDoc();
                        String upldName = String.valueOf(map.get("name"));
                        Boolean upldRequired = Boolean.valueOf(String.valueOf(map.get("required")));
                        workflPfUpldDoc.setPortfolioId(workflowStep.getPortfolioId());
                        workflPfUpldDoc.setStepId(workflowStep.getId());
                        workflPfUpldDoc.setName(upldName);
                        workflPfUpldDoc.setPosition(Long.valueOf(idx++));
                        workflPfUpldDoc.setRequired(upldRequired);
                        uploadedDocBo.save(workflPfUpldDoc, con);
                    }
                } else if (ServiceLocator.getInstance().getActionResolver().getActionTypes(workflowStep.getRequirementId()).contains(22L)) {
                    throw new PortalException(this.getText("82042000"), 400);
                }
            } catch (QueryException e) {
                throw wrapError("Cannot save the workflow step", e);
            }

            createPortfolioDocSigAnnots(workflowStep, portfolio.getId(), step, tmpDoctmplpagemap, null, false, reqContext, con);
            List signerList = ParamUtils.getList(step, "signers");
            if (signerList != null) {
                // A direct sign request supports only one signer.
                if (signerList.size() > 1 && BeanMapper.isTrue(portfolio.getDirectSignature())) {
                    throw new PortalException("Direct sign requests cannot contain more than one signer", 400);
                }
                String mailsender = ParamUtils.getValue(step, "mailsender");
                String mailsubject = ParamUtils.getValue(step, "mailsubject");
                String mailtext = ParamUtils.getValue(step, "mailtext");
                String maillanguage = ParamUtils.getValue(step, "maillanguage");
                Long procurationId = ParamUtils.getLong(step, "procurationid");
                if (procurationId != null) {
                    ProcurationDao procurationDao = new ProcurationDao(reqContext, getDbContext());
                    procurationDao.checkExists(procurationId, getTenantId(), con);
                } else if (step.get("procuration") != null) {
                    ProcurationDao procurationDao = new ProcurationDao(reqContext, getDbContext());
                    procurationId = procurationDao.findByPrincipal(ParamUtils.getValue(step, "procuration"), getTenantId(), con).getId();
                }

                boolean onlyExternalAssignees = true;
                // The step-level mail settings and procuration are copied into each signer map,
                // which modifies the caller's maps.
                for (Object curAssignee : signerList) {
                    Map<String, Object> curAssigneeMap = (Map<String, Object>) curAssignee;
                    curAssigneeMap.put("mailsender", mailsender);
                    curAssigneeMap.put("mailsubject", mailsubject);
                    curAssigneeMap.put("mailtext", mailtext);
                    curAssigneeMap.put("maillanguage", maillanguage);
                    curAssigneeMap.put("procurationid", procurationId);
                    if (!addStepSigner((WorkflowStep) workflowStep, portfolio.getId(), curAssigneeMap, (WorkflStepSigner) null, reqContext, con).isExternal()) {
                        onlyExternalAssignees = false;
                    }
                }
                // Upload requests are allowed only when every signer added is external. The check
                // runs after all signers are saved. Without a "signers" list, there is no such
                // restriction.
                if (CollectionUtils.isNotEmpty((Collection) upldDocs) && !onlyExternalAssignees) {
                    throw new PortalException("Upload requests are currently only available for external workflow participants", 400);
                }
            }

            // The restriction map built here is discarded. Only its database side effect matters.
            buildPfDocRestrictions(workflowStep, portfolio.getId(), step, tmpDoctmplpagemap, reqContext, con);
            // These constants are passed unchanged to the form update for steps created through
            // this path.
            boolean createdFromManualSignatureField = false;
            boolean isCheckSigning = false;
            DocumentTemplateFiller tf = ServiceLocator.getInstance().getTemplateFiller();
            try {
                tf.updateForms(workflowStep, portfolio, step, tmpDoctmplpagemap, cfd, defaultDataExtractions, createdFromManualSignatureField, isCheckSigning, endorsement, getLanguage(), getLocale(), getClientInfo());
            } catch (SQLException | ConfigException | PortalException | CrudException e) {
                throw new PortalException("Error while updating forms for portfolio " + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
            }

        }
        return workflowStep;
    }

    /**
     * Builds a map between template documents and document restrictions.
     *
     * @param wfStep  the workflow step.
     * @param step    map between template documents and document restrictions submitted via REST API.
     * @param context The request context.
     * @param con     The connection to db.
     * @return Map of {@link WorkflDocAccess} identified by the document id.
     */
    protected Map<Long, WorkflDocAccess> buildDocRestrictions(WorkflowStep wfStep, Map<String, Object> step, RequestContext context, Connection con) throws SQLException, ConfigException {
        // Entries without a template document id are skipped with a warning. A later entry for the
        // same id overwrites the earlier one in the returned map.
        Map<Long, WorkflDocAccess> docRestrictions = new HashMap<>();
        List<Map<String, Object>> restrictionMaps = ParamUtils.getList(step, "docrestrictions");
        if (CollectionUtils.isNotEmpty((Collection) restrictionMaps)) {
            WorkflDocAccessQuery query = new WorkflDocAccessQuery(context, getDbContext());
            for (Map<String, Object> restrictionMap : restrictionMaps) {
                Long workflDocId = ParamUtils.getLong(restrictionMap, new String[]{"workfldoctmpltid", "docid"});
                if (null == workflDocId) {
                    Log.warn("Cannot set document restriction as no template document id was provided: " + restrictionMap);
                    continue;
                }

                Boolean visible = getBooleanParam("visible", restrictionMap);
                Boolean signable = getBooleanParam("signable", restrictionMap);
                WorkflDocAccess docAccess = query.saveAccess(wfStep.getId(), workflDocId, visible, signable, con);
                docRestrictions.put(workflDocId, docAccess);
            }
        }
        return docRestrictions;
    }

    /**
     * Builds a map between portfolio documents and document restrictions.
     *
     * @param wfPfStep                   the portfolio workflow step.
     * @param pfId                       the portfolio id.
     * @param step                       map between documents and document restrictions submitted via REST API.
     * @param documentNameToWorkflDocMap map of document names to document ids. May be <code>null</code>.
     * @param context                    The request context.
     * @param con                        The connection to db.
     * @return Map of {@link WorkflPfDocAccess} identified by the document id.
     */
    protected Map<Long, WorkflPfDocAccess> buildPfDocRestrictions(WorkflPfStep wfPfStep, Long pfId, Map<String, Object> step, Map<String, Long> documentNameToWorkflDocMap, RequestContext context, Connection con) throws PortalException, SQLException, ConfigException {
        Map<Long, WorkflPfDocAccess> docRestrictions = new HashMap<>();
        List<Map<String, Object>> restrictionMaps = ParamUtils.getList(step, "docrestrictions");
        if (CollectionUtils.isNotEmpty((Collection) restrictionMaps)) {
            DocAccessBo docAccessBo = new DocAccessBo(context, getDbContext());
            Set<Long> knownRestrictions = new HashSet<>();
            for (Map<String, Object> restrictionMap : restrictionMaps) {

                Long workflDocId = ParamUtils.getLong(restrictionMap, new String[]{"workfldocumentid", "docid"});
                // A document name is resolved only when no id was given and a name map exists. An
                // unknown name fails the request, while a missing name only skips the entry.
                if (null == workflDocId && null != documentNameToWorkflDocMap) {
                    String documentName = ParamUtils.getValue(restrictionMap, "docname");
                    if (!StringUtils.isEmpty(documentName)) {
                        workflDocId = documentNameToWorkflDocMap.get(documentName);
                        if (null == workflDocId)
                            throw new PortalException("Document name '" + documentName + "' in doc restriction could not be resolved to document id.", 400);

                    }
                }

                if (null == workflDocId) {
                    Log.warn("Canot set document restriction as neither a document id nor a document name was provided: " + restrictionMap);
                    continue;
                }

                // Only the first restriction per document is applied, and later duplicates are
                // skipped with a warning.
                if (knownRestrictions.contains(workflDocId)) {
                    Log.warn("Found another restriction map for document with ID '" + workflDocId + "' in document restriction list: " + restrictionMaps);
                    continue;
                }

                knownRestrictions.add(workflDocId);

                Boolean visible = getBooleanParam("visible", restrictionMap);
                Boolean signable = getBooleanParam("signable", restrictionMap);
                // An existing access row for this step and document is overwritten.
                boolean overwriteIfPresent = true;
                WorkflPfDocAccess docAccess = docAccessBo.saveAccess(pfId, wfPfStep.getId(), workflDocId, visible, signable, overwriteIfPresent, con);
                docRestrictions.put(workflDocId, docAccess);
            }
        }
        return docRestrictions;
    }

    /**
     * Validate if the optional phone mobilephonenr or mail address given for the signer is correct for the
     * configuration. The validation compares the configured access methods against the delivery methods given for the signer.
     * <p>
     * 2FA/2FS with SmsOTP require a delivery method via phone number. 2FA with the mailOTP requires a delivery method via email.
     * For seal actions the configured signature approval method may also be enforced.
     *
     * @param wfStep The workflow step to consider.
     * @param signerParam The signer param for check.
     * @param reqContext The request context.
     * @param con The DB connection.
     * @throws PortalException Signals that error occurred.
     * @throws SQLException    Signals that SQL error occurred.
     * @throws ConfigException Signals that a configuration error occurred.
     */
    protected void validateSignerContacts(WorkflowStep wfStep, Map<String, Object> signerParam, RequestContext reqContext, Connection con) throws PortalException, SQLException, ConfigException {
        // A null or empty signer map is accepted without any checks.
        if (CollectionUtils.isEmpty(signerParam)) {
            return;
        }

        String signerName = ParamUtils.getValue(signerParam, "name");
        WorkflowConf wflConf = loadWorkflowConf(getTenantId(), reqContext, con);

        SignerRoles signerRoles = new SignerRoles(ParamUtils.getValue(signerParam, "signer_type"));
        StepRequirementDao stepRequirementDao = new StepRequirementDao(reqContext, null);
        Long stepAccessRequirements = stepRequirementDao.getAccessMethod(wfStep.getRequirementId(), con);
        Long sigApprovalRequirements = stepRequirementDao.getSigApprovalMethod(wfStep.getRequirementId(), con);
        String mail = getEmailAddress(signerParam);
        String mobilephonenr = getPhoneNumber(signerParam);


        // An email address is required only for external signers, and only when the config demands
        // mail OTP.
        if (StringUtils.isEmpty(mail) && signerRoles.isExternal() && wflConf.isMailOtpRequired()) {
            throw new PortalException("Cannot update step access or sig approval for '" + signerName + "' as email OTP is required for access by workflow config but no email address is provided for external signer.", 400);
        }
        if (StringUtils.isEmpty(mobilephonenr)) {
            // Method 3 is the method that requires a phone number here, whether for step access or
            // for signature approval.
            if (null != stepAccessRequirements && stepAccessRequirements.intValue() == 3) {
                throw new PortalException("Cannot update step access for '" + signerName + "' as SMS OTP is required for access but no telephone number is provided.", 400);
            }
            if (null != sigApprovalRequirements && sigApprovalRequirements.intValue() == 3) {
                throw new PortalException("Cannot update sig approval for '" + signerName + "' as SMS OTP is required for signature approval but no telephone number is provided.", 400);
            }
            if (signerRoles.isExternal() && wflConf.isSmsOtpRequired()) {
                throw new PortalException("Cannot update step access or sig approval for '" + signerName + "' as SMS OTP is required for access by workflow config but no telephone number is provided.", 400);
            }
        }
        Long actionType = ServiceLocator.getInstance().getActionResolver().getActionType(wfStep.getRequirementId());
        // This dereferences sigApprovalRequirements unguarded, so seal steps under a restricted
        // config must have an approval method stored.
        if (wflConf.isSealApprovalRestricted() && AnnotationTypeUtil.isSealAction(actionType.intValue()) && sigApprovalRequirements.intValue() != wflConf.getIntValue("sig_approval_for_seal")) {
            throw new PortalException("Workflow signer must approve seal action with " + ApprovalTextUtil.getMethodName(wflConf.getIntValue("sig_approval_for_seal")) + " but " + ApprovalTextUtil.getMethodName(sigApprovalRequirements.intValue()) + " is configured.", 412);
        }
    }

    protected static Long getAccessMethodId(Map<String, Object> signerParam){
        return resolveAuthMethodId(signerParam, false);
    }

    protected static Long getConfirmMethodId(Map<String, Object> signerParam){
        return resolveAuthMethodId(signerParam, true);
    }

    private static Long resolveAuthMethodId(Map<String, Object> signerParam, boolean isConfirmation){
        Map<String, Object> signerAuthParams = ParamUtils.getValue(signerParam, "auth");
        List signerList = ParamUtils.getList(signerParam, "signers");
        // This reads the first signer of the step without checks, so it requires a non-empty
        // "signers" list. Callers pass the step map here, not a single signer.
        Map<String, Object> firstSignerMap = (Map<String, Object>)signerList.get(0);
        SignerRoles signerRoles = new SignerRoles(ParamUtils.getValue(firstSignerMap, "signer_type"));
        // Method id 1 is the result whenever no "auth" block is present, or when neither access
        // nor confirmation is requested.
        Long authMethodId = 1L;
        Boolean doAuth = Boolean.FALSE;
        Boolean doApproval = Boolean.FALSE;

        String method = null;
        String mail = null;
        PhoneNumber phone = null;
        String firstname = null;
        String lastname = null;

        if (null != signerAuthParams) {
            // For confirmation, a separate "sigapproval" block takes precedence over the confirm
            // settings inside "auth".
            if (isConfirmation){
                Map<String, Object> sigApprovalParams = ParamUtils.getValue(signerParam, "sigapproval");
                if (null != sigApprovalParams) {
                    doApproval = getBooleanParam("confirm", sigApprovalParams);
                    method = ParamUtils.getValue(sigApprovalParams, "method");
                } else {
                    doApproval = getBooleanParam("confirm", signerAuthParams);
                    method = ParamUtils.getValue(signerAuthParams, "methodconfirm", "method");
                }
                if (!doApproval && method == null){
                    authMethodId = 1L;
                }
            } else {
                doAuth = getBooleanParam("access", signerAuthParams);
                method = ParamUtils.getValue(signerAuthParams, "methodaccess", "method");
            }

            mail = ParamUtils.getValue(signerAuthParams, "mail");
            phone = getPhoneParam("phonenumber", signerAuthParams);
            firstname = ParamUtils.getValue(signerAuthParams, "userprofilefirstname");
            lastname = ParamUtils.getValue(signerAuthParams, "userprofilelastname");
        }
        String methodText = (isConfirmation)?"sig approval":"step access";
        // The method text is resolved only when the respective flag is true. Otherwise a given
        // method name is ignored and 1 is kept.
        if (doAuth || doApproval) {
            authMethodId = (long) ApprovalTextUtil.getMethodId(method);
            // only log missing contact data, the method is still used
            if (authMethodId.intValue() == 2 && StringUtils.isEmpty(mail) && !signerRoles.isPlaceholder()) {
                Log.debug("Workflow " + methodText + " method was set to '" + method + "' but no email address given.");
            } else if (authMethodId.intValue() == 3 && phone == null && !signerRoles.isPlaceholder()) {
                Log.debug("Workflow " + methodText + " method was set to '" + method + "' but no phone number was given.");
            } else if ((authMethodId.intValue() == 6 || authMethodId.intValue() == 7) && !signerRoles.isPlaceholder()) {
                if (firstname == null) {
                    Log.debug("Workflow " + methodText + " method was set to '" + method + "' but no firstname was given.");
                }
                if (lastname == null) {
                    Log.debug("Workflow " + methodText + " method was set to '" + method + "' but no lastname was given.");
                }
            }
        }
        return authMethodId;
    }

    /**
     * Create signature annotation from the given data.
     *
     * @param sigParams           the signature parameters from API.
     * @param sigAnn              the annotation of the signature.
     * @param context             the context of the request.
     * @param con                 the database connection.
     * @param templateDocumentRec the portfolio or workflow template document this signature is placed on.
     * @return the signature annotation
     * @throws PortalException if the signature annotation cannot be created.
     * @throws ConfigException if the signature annotation cannot be created.
     * @throws SQLException    if the signature annotation cannot be created.
     */
    protected PDFAnnotationDataItem createSignatureAnnotation(Map<String, Object> sigParams, SigAnnotation sigAnn,
                                                              RequestContext context, Connection con, DocumentRecord templateDocumentRec) throws PortalException, ConfigException, SQLException {
        // Null or empty signature parameters yield no annotation at all, rather than an empty
        // item.
        if (CollectionUtils.isEmpty(sigParams)) {
            return null;
        }

        String sigType = ParamUtils.getValue(sigParams, "sigtype");
        Log.debug("Create signature annotation for type '" + sigType + "' on document " + templateDocumentRec);

        PDFAnnotationDataItem pdfAnn = new PDFAnnotationDataItem();
        boolean isEndorsement = BeanMapper.isTrue(ParamUtils.getFirst(sigParams, "endorsement", "isEndorsement"));
        pdfAnn.setIsEndorsement(isEndorsement);
        boolean isInitials = BeanMapper.isTrue(ParamUtils.getFirst(sigParams, "initials", "isInitials"));
        pdfAnn.setIsInitials(isInitials);

        boolean isQrcode = BeanMapper.isTrue(ParamUtils.getFirst(sigParams, "qrcode", "isQrcode"));
        if (isQrcode) {
            pdfAnn.setType(PDFAnnotationDataItemType.QR_CODE.getValue());
        }

        boolean isvirtual = BeanMapper.isTrue(ParamUtils.getFirst(sigParams, "virtual", "isvirtual", "isVirtual"));
        pdfAnn.setIsVirtualFormField(isvirtual);

        String predefinedpage = ParamUtils.getValue(sigParams, "predefinedpage");
        String predefinedhorizontal = ParamUtils.getValue(sigParams, "predefinedhorizontal");
        String predefinedvertical = ParamUtils.getValue(sigParams, "predefinedvertical");

        int width = -1;
        String widthStr = ParamUtils.getValue(sigParams, "width");
        if (null != widthStr) {
            width = AbstractRestHandler.parseInteger(widthStr);
        }
        int height = -1;
        String heightStr = ParamUtils.getValue(sigParams, "height");
        if (null != heightStr) {
            height = AbstractRestHandler.parseInteger(heightStr);
        }

        // A non-adjustable annotation type always overrides any width and height from the request
        // with its configured size.
        if (null != sigAnn && !sigAnn.isSizeAdjustable()) {
            SigPosSize sigPosSize = AnnotationService.getSize(sigAnn);
            width = (int) sigPosSize.width;
            height = (int) sigPosSize.height;
            Log.warn("The width and height cannot be changed for signature annotation for signature annotation type " + sigAnn.getType() + ". Will use configured value (" + width + "x" + height + "px).");
        }

        // The configured size is used only when the request gave neither width nor height. If just
        // one was sent, the other stays at -1 and is later left unset.
        if (width < 0 && height < 0 && null != sigAnn) { // Got width and height from config instead of request
            SigPosSize sigPosSize = AnnotationService.getSize(sigAnn);
            width = (int) sigPosSize.width;
            height = (int) sigPosSize.height;
            Log.warn("The width and height for signature annotation for signature annotation type " + sigAnn.getType()
                    + " was not sent. Will use configured value (" + width + "x" + height + "px).");
        }

        Integer pageInt = getIntegerParam("page", sigParams);
        int page = 0;
        if (null != pageInt)
            page = pageInt;

        Integer offsetInt = getIntegerParam("pageidxoffset", sigParams);
        // A positive page index offset is subtracted from the page number.
        if (null != offsetInt && offsetInt > 0)
            page = Math.max(0, page - offsetInt);

        if ("predefined".equals(sigType)) {
            int sigPosition = 0;

            // Without a predefined page, the base is 19 and the resolved page number is passed on
            // explicitly. With a predefined page, the page comes from the code alone, and
            // setPdfSignaturePositionOnPage is not called.
            if (StringUtils.isEmpty(predefinedpage)) {
                // no predefined page given: place on the requested page
                sigPosition += 19;
                pdfAnn.setPdfSignaturePositionOnPage(page);
            } else {
                // The predefined position code is the sum of a page base and offsets: page base 1
                // for firstpage, 7 for lastpage, 13 for newpage, or 19 for the requested page.
                // Horizontal adds 0 for left, 1 for center and 2 for right, and bottom adds 3. For
                // example, lastpage, right and bottom give 7 + 2 + 3 = 12.
                switch (predefinedpage) {
                    case "newpage":
                        sigPosition += 13;
                        break;
                    case "firstpage":
                        sigPosition += 1;
                        break;
                    case "lastpage":
                        sigPosition += 7;
                        break;
                    default:
                        throw newException("predefinedpage");
                }
            }

            if (!StringUtils.isEmpty(predefinedhorizontal)) {
                switch (predefinedhorizontal) {
                    case "left":
                        break;
                    case "center":
                        sigPosition += 1;
                        break;
                    case "right":
                        sigPosition += 2;
                        break;
                    default:
                        throw newException("predefinedhorizontal");
                }
            }
            // A vertical value of top, or none at all, adds nothing. Only bottom adds 3, and any
            // other text is rejected.
            if (!StringUtils.isEmpty(predefinedvertical) && !predefinedvertical.equals("top")) {
                if (!predefinedvertical.equals("bottom")) {
                    throw newException("predefinedvertical");
                }
                sigPosition += 3;
            }

            pdfAnn.setPdfSigPosition(sigPosition);
            if (width > -1)
                pdfAnn.setPdfSigWidth(width);
            if (height > -1)
                pdfAnn.setPdfSigHeight(height);
        } else {
            boolean invisible = "invisible".equals(sigType) || getBooleanParam("invisible", sigParams);

            String formName = ParamUtils.getValue(sigParams, "formfieldname");
            boolean virtualName = ParamUtils.getBoolean(sigParams, "virtual");


            SigPosCoords sigPosCoords = SigPosCoords.parse(ParamUtils.getValue(sigParams, "left"), ParamUtils.getValue(sigParams, "top"));
            AutoSigResult autoSigResult = null;

            // keyword and auto signature positions only apply to visible signatures without a real form field
            if (!invisible && (null == formName || virtualName)) {

                // Keyword types return early with only the keyword data set. The endorsement,
                // initials, QR and virtual flags were already set on pdfAnn above, so they are
                // kept. A template id takes precedence over the keyword text.
                if (sigType != null && (sigType.equals("predefinedAdvancedKeyword") || sigType.equals("predefinedKeyword"))) {
                    Long sigPosTemplateId = ParamUtils.getLong(sigParams, "sigPosTemplateId");
                    String sigpostemplateIdKeyword = ParamUtils.getValue(sigParams, "sigPosKeyword");
                    String sigPosHorizontalAlignment = ParamUtils.getValue(sigParams, "sigPosHorizontalAlignment");
                    String sigPosVerticalAlignment = ParamUtils.getValue(sigParams, "sigPosVerticalAlignment");
                    HorizontalAlignment hoz = HorizontalAlignment.parse(sigPosHorizontalAlignment);
                    VerticalAlignment vertical = VerticalAlignment.parse(sigPosVerticalAlignment);
                    if (sigPosTemplateId != null) {
                        pdfAnn.setSigPosTemplateId(sigPosTemplateId);
                    } else {
                        pdfAnn.setSigPosKeyword(sigpostemplateIdKeyword);
                    }
                    if (width > -1)
                        pdfAnn.setPdfSigWidth(width);
                    if (height > -1)
                        pdfAnn.setPdfSigHeight(height);
                    pdfAnn.setSigPosAlignment(hoz.getFlag() | vertical.getFlag());

                    return pdfAnn;
                }

                Map<String, String> sigParamsMap = ParamUtils.getValue(sigParams, "autosignature");
                // auto sign
                if (null != sigParamsMap) {
                    if (null == templateDocumentRec) {
                        throw internalError("No workflow document provided while using auto signature.");
                    }
                    // Auto signature needs the document content, either as bytes or as stored
                    // data, to search for a position.
                    if (templateDocumentRec.getBytes() == null && templateDocumentRec.getStoredData() == null) {
                        throw internalError("Workflow document bytes not retrieved from database while using auto signature.");
                    }
                    SigPosSizeParams sigPosSizeFromRequest = new SigPosSizeParams();
                    sigPosSizeFromRequest.setWidth(width);
                    sigPosSizeFromRequest.setHeight(height);
                    // sigAnn is dereferenced here, so auto signature requires a signature
                    // annotation in addition to the document.
                    autoSigResult = AutoSignatureUtil.findSignaturePosition(templateDocumentRec, sigParamsMap, sigPosSizeFromRequest, sigAnn.getId(), context, con);

                    // Override the positions from request if auto-signature found a position
                    if (null != autoSigResult) {
                        page = autoSigResult.getPage();
                        sigPosCoords = new SigPosCoords(autoSigResult.getPosition());
                    }
                }
            }

            // createAnnotationItem builds a new item, so the flags set on the earlier pdfAnn are
            // lost. That is why they are applied again below.
            pdfAnn = createAnnotationItem(formName, page, sigPosCoords.x, sigPosCoords.y, sigPosCoords.unit, width, height, invisible, false, null, virtualName);

            if (autoSigResult != null) {
                pdfAnn.setSigPosAlignment(autoSigResult.getHorizontalAlignment().getFlag() | autoSigResult.getVerticalAlignment().getFlag());
                if (autoSigResult instanceof ActionItem) {
                    pdfAnn.setSigPosKeyword(((ActionItem) autoSigResult).getKeyword());
                }
            }

            pdfAnn.setIsEndorsement(isEndorsement);
            pdfAnn.setIsInitials(isInitials);
            if (isQrcode) {
                pdfAnn.setType(PDFAnnotationDataItemType.QR_CODE.getValue());
            }
            pdfAnn.setIsVirtualFormField(isvirtual);
        }
        return pdfAnn;
    }

  /**
   * Processes the uploaded documents, pairs documents with their detached signatures and creates the WorkflDocument entries.
   */
  protected Map<String, Object> createPortfolioDocuments(final Long workflowid, final Long optionalPortfolioId, final Long templateContextId, final Long templateContextId2, Long templateContextId3, final List<DocumentContent> docList,
    final Map<String, String> filenamesForPortfolio, final RequestContext requestContext, final Connection con)
    throws PortalException, ConfigException, SQLException {

    final Map<String, Object> documentIds = new HashMap<>();
    if (CollectionUtils.isEmpty(docList)) {
      Log.info("Cannot create workflow documents and add to portfolio. File list is null.");
      return documentIds;
    }

    final WorkflowConf config = loadWorkflowConf(getOrgId(), requestContext, con);
    // Decryption runs before pairing and conversion, because both read the document data.
    if (config.isEnabled("decrypt_purview_pdfs")) {
      decryptDocuments(docList, requestContext);
    }

    final WorkflDocumentDao2 docDao = new WorkflDocumentDao2(requestContext, getDbContext());

    Long portfolioId = optionalPortfolioId;
    final List<Long> wfdocids = new ArrayList<>(docList.size());
    final List<Object> documentInfoList = new LinkedList<>();
    final Map<String, String> portfolioMap;
    if (filenamesForPortfolio != null) {
      // This check runs before any portfolio or document is created, so invalid mappings fail
      // without side effects.
      checkFilenamesForPortfolio(filenamesForPortfolio, docList, requestContext, con);
      portfolioMap = filenamesForPortfolio;
    }
    else {
      portfolioMap = Collections.emptyMap();
    }

    // create workflow portfolio if optionalPortfolioId == null
    WorkflPortfolio wfportfolio;
    if (portfolioId == null) {
      final String portfolioName = generateWorkflowName(null, requestContext, con);
      wfportfolio = createPortfolio(portfolioName, templateContextId, templateContextId2, getCurrentUserId(), getOrgId(), requestContext, con);
      portfolioId = wfportfolio.getId();
    }
    else {
      // load the existing portfolio
      wfportfolio = loadPortfolio(portfolioId, requestContext, con);
    }
    // This event is recorded before the count limit is checked, so it is logged even when the
    // upload is later rejected.
    checkPortfolioAccess(wfportfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument", false, true, requestContext, con);

    // check workflow document count
    if (workflowid != null) {
      final Workflow workflow = loadWorkflow(workflowid, requestContext, con);
      final long documentCount = docDao.countDocuments(portfolioId, con);
      // The name is misleading: this is the total the portfolio would hold after the upload, which
      // is existing plus new.
      final long minDocumentCount = docList.size() + documentCount;

      if (workflow.getMinDocuments() != null) {
        final long minReqDocCount = workflow.getMinDocuments().intValue();
      }

      if (workflow.getMaxDocuments() != null) {
        final long maxReqDocCount = workflow.getMaxDocuments().intValue();

        // A maximum of zero or less means no limit. For example, with a max of 5, 3 stored and 3
        // uploaded documents, 6 > 5 is rejected before anything is created.
        if (maxReqDocCount > 0 && maxReqDocCount < minDocumentCount) {
          throw new PortalException(
            "Cannot process uploaded documents. To many documents uploaded or already in the portfolio. Max " + maxReqDocCount + " documents allowed.", 400);
        }
      }
    }

    final List<DocumentContent> dcorWithoutSignature = new ArrayList<>();
    final Map<String, LinkedList<Pair<DocumentContent, DocumentContent>>> nameDocumentContentMap = new LinkedHashMap<>();
    // Entries with a blank name or no data are set aside and later treated as signatures to be
    // matched. Entries with both a name and data are grouped by name in upload order, each
    // starting without a signature.
    for (final DocumentContent dc : docList) {
      if (StringUtils.isBlank(dc.getName()) || StringUtils.isEmpty(dc.getContent())) {
        dcorWithoutSignature.add(dc);
      }
      else {
        nameDocumentContentMap.computeIfAbsent(dc.getName(), s -> new LinkedList<>()).add(Pair.of(dc, null));
      }
    }

    // assign the remaining entries as signatures to the documents of the same name
    if (!dcorWithoutSignature.isEmpty()) {
      for (DocumentContent signature : dcorWithoutSignature) {

        // The lookup key is the normalized name, but unmatched signatures are stored under the raw
        // name, so a name that differs only by normalization is kept as its own entry.
        final LinkedList<Pair<DocumentContent, DocumentContent>> nameExists = nameDocumentContentMap.get(StringUtils.normalize(signature.getName()));
        if (nameExists == null || nameExists.isEmpty()) {
          nameDocumentContentMap.computeIfAbsent(signature.getName(), s -> new LinkedList<>()).add(Pair.of(null, signature));
        }
        else {
          // With exactly one same-named document, the signature is attached without any
          // cryptographic check. Only when several documents share the name is each one verified
          // against the signature.
          if (1 == nameExists.size()) {
            nameExists.getFirst().setValue(signature);
          }
          else {
            // A signature that cannot be parsed or checked is still kept, as a signature-only
            // entry in the same name group, so no upload is silently dropped.
            try {
              boolean foundDoc = false;
              final SignedDataWrapper siwr = SignedDataParser.parse(signature.getContent());
              for (Pair<DocumentContent, DocumentContent> pair : nameExists) {
                // Pairs created for unmatched signatures have a null key, so they are skipped
                // here. The first document that verifies takes the signature and later candidates
                // are ignored.
                if (pair.getKey() != null && SignatureChecker.verify(pair.getKey().getContent(), null, siwr)) {
                  pair.setValue(signature);
                  foundDoc = true;
                  break;
                }
              }

              if (!foundDoc) {
                nameDocumentContentMap.computeIfAbsent(signature.getName(), s -> new LinkedList<>()).add(Pair.of(null, signature));
              }
            }
            catch (Exception e) {
              Log.error(e);
              nameExists.add(Pair.of(null, signature));
            }
          }
        }
      }
    }

    // The LinkedHashMap keeps the order in which names were first seen, so sort numbers follow
    // upload order per name group, not strict upload order.
    final List<Pair<DocumentContent, DocumentContent>> tuples = nameDocumentContentMap.values().stream().flatMap(List::stream).collect(Collectors.toList());

    // iterate over tuple with (docname and (document and signature))
    int sortNumber = 0;
    for (Pair<DocumentContent, DocumentContent> dcPair : tuples) {
      final DocumentContent document = dcPair.getKey();
      final DocumentContent signature = dcPair.getValue();

      if (document == null && signature == null) {
        Log.info("Found a tupel in uploaded document where neither the document is set nor the signature.");
        continue;
      }

      // CASE: signatur without document
      WorkflDocument wfDocument;
      if (document == null && signature != null) {
        Log.info(describeDocumentBytes(null, signature.getContent(), false, requestContext, con).toString());

        // create the workflow document with the next sort number
        wfDocument = createTemplateDocument(portfolioId, templateContextId3, document, signature, sortNumber, requestContext, con);
        documentInfoList.add(toDocInfo(wfDocument));
        wfdocids.add(wfDocument.getId());
        sortNumber++;
      }
      else {
        // CASE: document with or without signature
        // convert document without signature if allowed
        if (signature == null) {
          final String docName = document.getName();
          // A name without a dot yields the whole name as the extension, because lastIndexOf
          // returns -1.
          final String docNameEnding = docName.substring(docName.lastIndexOf('.') + 1);
          final String[] allowdConvTypes = requestContext.getConfig().getConvertibleFileTypes();

          boolean isExtAllowed = false;
          for (String allowedType : allowdConvTypes) {
            if (allowedType.equalsIgnoreCase(docNameEnding)) {
              isExtAllowed = true;
              break;
            }
          }

          final boolean isActivated = requestContext.getConfig().isDocumentConversionEnabled();
          final boolean isEnabledBySP = config.isEnabled("convert_documents");
          if (isActivated && isEnabledBySP && isExtAllowed) {

            // convert to pdf if activated and allowed
            final DocumentConverter docConverter = new DefaultDocumentConverter(requestContext);
            // This substring is only reached when the extension matched a convertible type. If the
            // name had no dot, lastIndexOf would be -1 and substring would throw here.
            final String docNameToConvert = docName.substring(0, docName.lastIndexOf('.'));
            byte[] convDataBytes = docConverter.convert(document.getContent(), docNameEnding, "pdf");
            document.setContent(convDataBytes);
            document.setName(docNameToConvert + ".pdf");
          }
        }

        // The PDF-only rule is checked after conversion, so a converted document passes while an
        // unconverted non-PDF is rejected.
        if (config.isEnabled("enforcepdfonly") && !document.isPdf()) {
          throw new PortalException("Cannot process uploaded documents. Only pdf documents are allowed.", 400,
            Collections.singletonMap(document.getName(), document.getName()), null, null);
        }

        // a mapped name replaces the context id for this and all following documents
        final String mappedName = portfolioMap.get(document.getName());
        // templateContextId3 is reassigned, so the mapped context also applies to every later
        // tuple, including signature-only ones.
        if (mappedName != null) {
          final PortfolioFinder finder = new PortfolioFinder(requestContext, getDbContext());
          templateContextId3 = finder.find(mappedName, getOrgId(), con).getId();
        }

        // create the workflow document with the next sort number
        wfDocument = createTemplateDocument(portfolioId, templateContextId3, document, signature, sortNumber, requestContext, con);
        documentInfoList.add(toDocInfo(wfDocument));
        wfdocids.add(wfDocument.getId());
        sortNumber++;
      }

      if (PortfolioNameBo.needsName(wfportfolio)) {
        final WorkflPfStep step = getPortfolioStep(wfportfolio.getCurrentStepId(), requestContext, con);

        // For a signature-only tuple, document is null here, so this step assumes a document is
        // present whenever the portfolio needs a name.
        final String docName = document.getName();
        final Digest digest = ServiceLocator.getInstance().getDigestService().digest(wfDocument);
        final String hash = FingerprintFormatter.format(digest.getHash());
        final String algo = digest.getAlgorithm();

        final HistoryDetails details = new HistoryDetails(docName, hash, algo);
        createHistoryWithDetails(wfportfolio, step, details, PortfolioStatus.fromCode(35), null);
      }
    }

    // The caller reads these three keys. docids and docinfo line up with creation order.
    documentIds.put("portfolioid", portfolioId);
    documentIds.put("docids", wfdocids);
    documentIds.put("docinfo", documentInfoList);

    return documentIds;
  }

  /**
   * Sign workflow documents and protocols internally or, if a remote signature provider is given, externally.
   * 
   * @param signingContextList
   *          the signing contexts, each holding a workflow document and the pdf annotation data for it
   * @param remoteSigProvId
   *          the remote signature provider id
   * @param sigCertId
   *          the certificate id to sign
   * @param useSeal
   *          switch for a sealing process
   * @param timestampProtocol
   *          switch for a timestamp in protocol
   * @param signatureFormat
   *          the signature type which the created signature(s) should have
   * @param isPdfHashSeal
   *          whether the document data is the hash to be sealed
   */
  protected SigningSessionHolder signDocuments(final List<SigningContext> signingContextList, final Long remoteSigProvId, final Long sigCertId, final boolean useSeal, final boolean timestampProtocol, final SignatureFormat signatureFormat,
    final boolean isPdfHashSeal, final RequestContext requestContext, final Connection con)
    throws ConfigException, PortalException, SQLException {

    // sign the workflow and protocol PDFs

    if (remoteSigProvId != null) {
      return signDocumentsExternally(signingContextList, remoteSigProvId, signatureFormat, isPdfHashSeal, requestContext, con);
    }
    else {
      return signDocumentsInternally(signingContextList, sigCertId, useSeal, timestampProtocol, signatureFormat, isPdfHashSeal, requestContext, con);
    }
  }

  /**
   * The order matters: sign, verify copies of the created signatures, swap in augmented versions,
   * then build the result from the same arrays.
   */
  private SigningSessionHolder signDocumentsInternally(final List<SigningContext> signingContextList, final Long sigCertId, final boolean useSeal,
    final boolean timestampProtocol, final SignatureFormat signatureFormat, final boolean isPdfHashSeal, final RequestContext requestContext, final Connection con)
    throws ConfigException, PortalException, SQLException {

    if (CollectionUtils.isEmpty(signingContextList)) {
      Log.info("Cannot sign documents internally. No workflow documents available.");
      return SigningSessionHolder.getInstance();
    }

    final List<WorkflDocument> wfDocuments = getWorkflowDocuments(signingContextList, getOrgId());

    Log.debug("Create internal signatures with digital seal for " + signingContextList.size() + " documents and total size of " + formatDocumentSize(wfDocuments) + ".");
    Log.trace("Given sigCertUserIdId: " + sigCertId);
    final List<DocumentSig> documentSigs = buildDocumentSigs(signingContextList, signatureFormat, isPdfHashSeal);
    final ReqSign reqSign = buildSignRequest(sigCertId, useSeal, timestampProtocol, documentSigs);

    final SignatureService signatureService = new SignatureService(requestContext, getDbContext());

    final SignResponse result = signatureService.signDocuments(reqSign, getOrgId(), con);
    Log.info("Workflow protocol and documents signature creation result: SecPKIStatus=" + result.getStatusCode());

    checkSignResult(result);

    final DocumentSig[] createdSignatures = result.getDocumentSigs();
    // Only the signature bytes are copied into fresh objects for verification, so the verify
    // request carries no document data.
    final DocumentSig[] toBeValidated = new DocumentSig[createdSignatures.length];
    for (int i = 0; i < createdSignatures.length; i++) {
      final DocumentSig signature = new DocumentSig();
      signature.setSignature(createdSignatures[i].getSignature());
      toBeValidated[i] = signature;
    }

    final DocumentSigCheckResult[] sigChekResults = verifyCreatedSignatures(toBeValidated, signatureService, con);
    // This assumes the check results are index-aligned with wfDocuments and at least as long. A
    // shorter result array would cause an out-of-bounds error.
    replaceWithAugmentedSignatures(wfDocuments, createdSignatures, sigChekResults);

    final SigningSessionHolder signingResult = buildSignatureResult(wfDocuments, documentSigs, createdSignatures, signatureFormat, requestContext, con);

    return signingResult;
  }

  private static List<WorkflDocument> getWorkflowDocuments(final List<SigningContext> signingContextList, final Long orgId) throws PortalException {

    final List<WorkflDocument> wfDocuments = new ArrayList<>();
    for (final SigningContext context : signingContextList) {
      // A context without a portfolio skips the org check.
      if (context.getPortfolio() != null && !BeanMapper.isEqual(orgId, context.getPortfolio().getOrgId())) {
        throw new PortalException("Cannot sign workflow documents of portfolio. The portfolio belongs to a different org.");
      }

      wfDocuments.add(context.getDocument());
    }

    return wfDocuments;
  }

  private SigningSessionHolder signDocumentsExternally(final List<SigningContext> signingContextList, final Long remoteSigProvId, final SignatureFormat signatureFormat, final boolean isPdfHashSeal, final RequestContext requestContext,
    final Connection con) throws ConfigException, PortalException, SQLException {

    if (CollectionUtils.isEmpty(signingContextList)) {
      Log.info("Cannot sign documents externally. No workflow documents available.");
      return SigningSessionHolder.getInstance();
    }

    Log.trace("Given remoteSigProvId: " + remoteSigProvId);
    // This is only reachable from callers other than signDocuments, which routes a null id to
    // internal signing.
    if (null == remoteSigProvId) {
      throw new PortalException("A remote signature provider has not been configured to sign workflow documents and protocols.", 500);
    }

    final List<WorkflDocument> wfDocuments = getWorkflowDocuments(signingContextList, getOrgId());

    Log.debug("Create external signatures with digital seal for " + wfDocuments.size() + " documents and total size of " + formatDocumentSize(wfDocuments) + ".");

    // Manipulate PDF(s)

    final Pair<List<SignableDocument>, List<PdfContext>> pair = requestRemoteSignatures(signingContextList, remoteSigProvId, requestContext, signatureFormat, isPdfHashSeal, con);
    final List<SignableDocument> signatureItems = pair.getKey();
    final List<PdfContext> pdfContexts = pair.getValue();
    List<byte[]> signatures;

    final Boolean suppressConfig = Boolean.TRUE;
    final RemoteSealClient remoteClient = new RemoteSealClient();
    signatures = remoteClient.sealDocuments(signatureItems, remoteSigProvId, getOrgId(), suppressConfig, con);

    // Index alignment between documents, signatures, pdfContexts and signing contexts depends on
    // this check. Contexts skipped in requestRemoteSignatures would shrink the signature count and
    // trip it.
    if (wfDocuments.size() != signatures.size()) {
      throw new ConfigException("The sealing processs has returned " + signatures.size() + " signatures whereas the documents list has " + wfDocuments.size() + " entries.");
    }

    // Embed and validate the seal signatures

    final ChainContext chainValidator = createSealChainValidator(requestContext, con);
    final List<DocumentSig> docSigs = buildDocumentSigs(signingContextList, signatureFormat, isPdfHashSeal);

    for (int index = 0; index < wfDocuments.size(); index++) {
      // For formats other than PADES the raw signature is used as is. validateSealSignature still
      // receives pdfContexts.get(index), which is null for those entries.
      final PdfContext pdfContext = signatureFormat == SignatureFormat.PADES ? pdfContexts.get(index) : null;
      final byte[] digitalSig = applySignatureToPdf(pdfContext, signatures.get(index), docSigs.get(index));

      validateSealSignature(pdfContexts.get(index), digitalSig, signatures.get(index), chainValidator, signingContextList.get(index).getDocument(), isPdfHashSeal);
    }

    // Store the remote signature history of the seals
    final List<RemoteSigHstry> hstryList = new ArrayList<>();
    for (SigningContext rvi : signingContextList) {
      hstryList.add(createRemoteSigHistory(rvi.getPortfolio(), rvi.getStepId(), remoteClient, rvi.getDocument().getContent(), rvi.getDocument().getName(), signatureFormat, requestContext, con));
    }
    storeSignatureHistory(hstryList, requestContext, con);

    // The docSigs list was filled in place by applySignatureToPdf, so it serves as both the inputs
    // and the created signatures.
    return buildSignatureResult(wfDocuments, docSigs, docSigs.toArray(new DocumentSig[0]), signatureFormat, requestContext, con);
  }

  private SigningSessionHolder buildSignatureResult(final List<WorkflDocument> wfDocuments, final List<DocumentSig> docSigs, final DocumentSig[] signatures,
    final SignatureFormat signatureFormat, final RequestContext requestContext, final Connection con) throws PortalException, SQLException {

    String filenameSuffix = null;
    try {
      final SigningSessionHolder signingResult = new SigningSessionHolder();

      // Map the signatures to their revision docs
      final List<WorkflRevsnDoc> revisionDocs = createRevisionDocs(wfDocuments, docSigs, requestContext, con);
      signingResult.setRevisionDocs(revisionDocs);

      final List<PdfContext> pdfSignatures = new ArrayList<>();
      final List<DocumentContent> cadesSignatures = new ArrayList<>();
      final List<byte[]> pdfImages = new ArrayList<>();

      int i = 0;
      for (DocumentSig signatureItem : signatures) {

        if (signatureFormat == SignatureFormat.PADES) {
          final PdfContext pdfContext = new PdfContext(signatureItem.getSignature());
          pdfSignatures.add(pdfContext);
          pdfContext.setDescription(signatureItem.getDescription());
        }

        // The detached signature file name is the document name plus the first configured suffix.
        // The index i assumes signatures align with wfDocuments.
        if (signatureFormat == SignatureFormat.CADES_DETACHED) {
          filenameSuffix = wfDocuments.get(i).getName();
          final String resultFilename = filenameSuffix + requestContext.getConfig().getSignatureFileSuffix(0);

          cadesSignatures.add(new DocumentContent(signatureItem.getSignature(), resultFilename));
        }
        pdfImages.add(signatureItem.getSignature());
        i++;
      }

      signingResult.setTasks(cadesSignatures); // CAdES detached signatures
      signingResult.setSignerList(pdfSignatures); // PAdES signed PDFs
      signingResult.setPdfImages(pdfImages); // Signature bytes
      List<byte[]> signerImages = new ArrayList<>();
      for (DocumentSig documentSigs : docSigs) {
        signerImages.add(documentSigs.getDocument());
      }
      signingResult.setSignerImages(signerImages); // Documents given for signing

      return signingResult;
    }
    catch (ParseException | PdfException e) {
      throw new PortalException("Error while creating pdf list from document sig list", e);
    }
  }

  private static DocumentSig[] replaceWithAugmentedSignatures(final List<WorkflDocument> wfDocuments, final DocumentSig[] createdSignatures,
    final DocumentSigCheckResult[] signatureVerifyResults) {
    for (int index = 0; index < wfDocuments.size(); index++) {
      // A missing augmented signature only produces a warning, and the original signature is kept.
      byte[] augmentedSignatureBytes = signatureVerifyResults[index].getAugmentedSignature();
      if (augmentedSignatureBytes == null) {
        Log.warn("No augmented signature for the just created signature available. Hence the signature may not be in long term validation format.");
      }
      else {
        Log.trace("Replacing the just created signature of " + createdSignatures[index].getSignature().length + " bytes with the augmented signature of " + augmentedSignatureBytes.length + " bytes.");
        createdSignatures[index].setSignature(augmentedSignatureBytes);
      }
    }
    return createdSignatures;
  }

  private static byte[] applySignatureToPdf(final PdfContext pdfContext, final byte[] signature, final DocumentSig docToSign) throws PortalException {

    byte[] digitalSig;
    if (signature == null) {
      throw internalError("Signature is null. Did not sign the document '" + docToSign.getDescription());
    }

    // When there is no prepared PDF, the raw signature is used with format type 0. Otherwise the
    // signature is embedded into the prepared gap with type 3.
    if (pdfContext == null) {
      docToSign.setSignature(signature);
      docToSign.setSignatureFormatType(0);
      digitalSig = signature;
    }
    else {
      try {
        pdfContext.setSignatureBytes(signature);
        // restore first description
        pdfContext.setDescription(docToSign.getDescription());
        digitalSig = pdfContext.getSignedBytes();
        docToSign.setSignature(digitalSig);
        docToSign.setSignatureFormatType(3);
      }
      catch (Exception e) {
        throw new PortalException("Could not set the signature into prepared gap: " + e.getMessage(), 500, e);
      }
    }

    return digitalSig;
  }

  private static void validateSealSignature(final PdfContext pdfContext, final byte[] digitalSig, final byte[] tst, final ChainContext chainValidator,
    final WorkflDocument wfDocument, final boolean isPdfHashSeal) throws ConfigException {
    final boolean verifyResult;
    try {
      if (pdfContext != null) {
        final PdfSignature sigVerifier = new PdfSignature(digitalSig);

        verifyResult = sigVerifier.verify(0, null, chainValidator, false, false, null);
      }
      else {
        // For a hash seal, the document data is the hash and is passed as the hash argument
        // instead of as content.
        verifyResult = SignatureChecker.verify(isPdfHashSeal ? null : wfDocument.getContent(), isPdfHashSeal ? wfDocument.getContent() : null, tst);
      }
    }
    catch (Exception e) {
      throw new ConfigException("Sealing validation failed: " + e.getMessage(), e);
    }

    if (!verifyResult) {
      throw new ConfigException("Signature check failed for the seal of the document '" + wfDocument.getName() + "'.");
    }
  }

  private DocumentSigCheckResult[] verifyCreatedSignatures(final DocumentSig[] toBeValidated, final SignatureService signatureService, final Connection con)
    throws PortalException {

    final ReqVerifySignature signatureValidationRequest = new ReqVerifySignature();
    signatureValidationRequest.setDocumentSig(toBeValidated);
    // Algorithm suitability and the non-repudiation flag are relaxed, since these signatures were
    // just created by this system.
    signatureValidationRequest.setEnforceAlgSuitability(false);
    signatureValidationRequest.setRequireNonRepudiationFlag(false);
    signatureValidationRequest.setVerifyAll(true);

    final ResVerifySignature signatureValidationResult;
    try {
      signatureValidationResult = signatureService.verifySignatures(signatureValidationRequest, getOrgId(), false, con);
    }
    catch (Exception e) {
      throw new PortalException("Could not verify the created signature: " + e.getMessage(), 500, e);
    }

    Log.info("Verification result of the created signatures: SecPKIStatus=" + signatureValidationResult.getStatusCode());

    final DocumentSigCheckResult[] sigCheckResult = signatureValidationResult.getDocumentSigCheckResult();
    if (ArrayUtils.isEmpty(sigCheckResult)) {
      throw new PortalException("Verifying the created signatures doesn't return any results for signature verification.", 500);
    }

    return sigCheckResult;
  }

  private static ReqSign buildSignRequest(final Long sigCertId, final boolean useSeal, final boolean timestampProtocol, final List<DocumentSig> toBeSignedDocuments) {
    final ReqSign reqSign = new ReqSign();
    reqSign.setWaitForCardAndPin(false);

    // The id is narrowed to int, so values outside the int range would wrap around.
    if (sigCertId != null) {
      reqSign.setUserId(sigCertId.intValue());
    }

    if (useSeal) {
      reqSign.setUseSeal(Boolean.TRUE);
    }

    reqSign.setDocumentSig(toBeSignedDocuments.toArray(new DocumentSig[] {}));

    reqSign.setGenerateTimestamp(timestampProtocol);
    return reqSign;
  }

  /**
   * Prepares the items to be sealed by the remote signature provider, together with the prepared PDFs.
   */
  private Pair<List<SignableDocument>, List<PdfContext>> requestRemoteSignatures(final List<SigningContext> revisionInfoList, final Long remoteSigProvId, final RequestContext requestContext, final SignatureFormat signatureFormat,
    final boolean isPdfHashSeal, final Connection con) throws ConfigException, SQLException, PortalException {

    Log.debug("Use remote signature provider with ID '" + remoteSigProvId + "' for external signing of documents and protocols.");
    final DocumentTemplateFiller templateFiller = ServiceLocator.getInstance().getTemplateFiller();

    final PDFAnnotationDataItem defaultAnnDataItem = new PDFAnnotationDataItem();
    defaultAnnDataItem.setPdfDisplayAnnotation(false);

    final WorkflowConf config = loadWorkflowConf(getOrgId(), requestContext, con);
    final int saHsmType = config.getSaHsmType();
    // One revision date is shared by all documents in this batch.
    final Date revisionDate = new Date();

    final List<SignableDocument> signatureItems = new ArrayList<>(revisionInfoList.size());
    final List<PdfContext> pdfContexts = new ArrayList<>(revisionInfoList.size());
    for (final SigningContext rvi : revisionInfoList) {
      final WorkflDocument wfDocument = rvi.getDocument();

      // Skipped documents add no pdfContext and no item, which breaks index alignment for the
      // caller. The caller rejects that through its count check.
      if (wfDocument.getUserSignedData() == null && wfDocument.getContent() == null) {
        Log.error("The workflow document in revision info does not contain a signature nor a document. Will skip this document " + wfDocument.getId());
        continue;
      }

      // Data the user already signed takes precedence over the raw document.
      final byte[] toBeSigned = StringUtils.hasContent(wfDocument.getUserSignedData()) ? wfDocument.getUserSignedData() : wfDocument.getContent();
      byte[] sealableContent = null;

      final boolean setFormsReadOnly = isFormsReadOnlyRequired(rvi, config, con, requestContext);

      if (signatureFormat == SignatureFormat.PADES && StringUtils.hasContent(toBeSigned)) {
        final PdfContext pdfContext;
        try {
          pdfContext = new PdfContext(toBeSigned);
          final AnnotationBlock[] annotationBlocks = templateFiller.getAnnotationBlocks(wfDocument);
          final PDFAnnotationDataItem[] annotations;
          if (!CollectionUtils.isEmpty(rvi.getAnnotations())) {
            annotations = rvi.getAnnotations().toArray(new PDFAnnotationDataItem[0]);
          }
          else {
            annotations = new PDFAnnotationDataItem[] { defaultAnnDataItem };
          }

          sealableContent = pdfContext.prepareSignatureBytes(saHsmType, revisionDate, annotations, annotationBlocks, setFormsReadOnly);

          pdfContexts.add(pdfContext);
        }
        catch (Exception e) {
          throw new ConfigException("Could not get the parts to be signed with a seal from the PDF: " + e.getMessage(), e);
        }
      }
      else {
        sealableContent = toBeSigned;
        pdfContexts.add(null);
      }

      // Seal the content as is if it is already a hash, else seal its hash
      byte[] document;
      // In hash-seal mode the data is already a digest and is sealed as is.
      if (isPdfHashSeal) {
        document = sealableContent;
      }
      else {
        final Digest digest = new Digest();
        digest.update(sealableContent);
        document = digest.getHash();
      }

      final SignableDocument item = new SignableDocumentImpl(document, con);
      item.setName(wfDocument.getName());
      item.setAttributes(SignatureAttributeBuilder.build(toBeSigned, signatureFormat, true, true, false));
      signatureItems.add(item);
    }

    return Pair.of(signatureItems, pdfContexts);
  }

  private boolean isFormsReadOnlyRequired(@NotNull final SigningContext rvi, @NotNull final WorkflowConf config, final Connection con, final RequestContext requestContext)
    throws SQLException, PortalException, ConfigException {
    Objects.requireNonNull(rvi, "RevisionInfo must not be null.");
    Objects.requireNonNull(config, "Workflow Config must noch be null.");
    boolean setFormsReadOnly = false;

    if (requestContext.getConfig().isFormsReadOnlyEnabled() && BeanMapper.isTrue(config.getFormsReadOnly())) {
      final boolean isPortfolioSet = rvi.getPortfolio() != null;
      final boolean isStepSet = rvi.getStepId() != null;

      if (isPortfolioSet && isStepSet) {
        // Use steps from portfolio (relation)
        final WorkflPfStep step = getPortfolioStep(rvi.getStepId(), requestContext, con);
        final WorkflPortfolio portfolio = rvi.getPortfolio();
        final boolean isNextStepSignable = hasNoSignableNextStep(portfolio, step, requestContext, con);

        // The name says the opposite of the method: forms become read-only when the next step is
        // not signable.
        if (isNextStepSignable) {
          setFormsReadOnly = true;
        }
      }
      else {
        Log.warn("WorkflowConf formsreadonly is set, Portfolio was" + (isPortfolioSet ? "" : " not") + " set and StepID was" + (isStepSet ? "" : " not") + " set, but both need to be set. Form(s) will not be set to read-only!");
      }
    }

    return setFormsReadOnly;
  }

  private static List<DocumentSig> buildDocumentSigs(final List<SigningContext> toBeSignedDocuments, final SignatureFormat signatureFormat, final boolean signAsPdfHashSeal) {
    final List<DocumentSig> docSigs = new ArrayList<>();

    final PDFAnnotationDataItem defaultAnnDataItem = new PDFAnnotationDataItem();
    defaultAnnDataItem.setPdfDisplayAnnotation(false);

    for (SigningContext rvi : toBeSignedDocuments) {
      final WorkflDocument wfDocument = rvi.getDocument();

      byte[] document;
      byte[] documentHash;
      String documentHashAlgorithm;
      int signatureFormatType;
      String description;

      final byte[] userSigs = wfDocument.getUserSignedData();
      if (!StringUtils.hasContent(userSigs)) {

        // In hash-seal mode the stored data is treated as a SHA-256 hash, with no document
        // content.
        if (signAsPdfHashSeal) {
          document = null;
          documentHash = wfDocument.getContent();
          documentHashAlgorithm = "SHA-256";
        }
        else {
          document = wfDocument.getContent();
          documentHash = null;
          documentHashAlgorithm = null;
        }

        description = wfDocument.getName();
        // An empty document or hash-only entry gets type 0. Content gets type 3 unless the format
        // is detached, which forces type 0 below.
        signatureFormatType = StringUtils.hasContent(document) ? 3 : 0;
      }
      else {
        document = userSigs;
        documentHash = null;
        documentHashAlgorithm = null;
        description = wfDocument.getUserSignedDataName();
        signatureFormatType = 3;
      }

      if (signatureFormat == SignatureFormat.CADES_DETACHED) {
        signatureFormatType = 0;
      }

      final DocumentSig docSig = new DocumentSig();
      docSig.setDocument(document);
      docSig.setDocumentHash(documentHash);
      docSig.setDocHashAlgName(documentHashAlgorithm);
      docSig.setSignatureFormatType(signatureFormatType);
      docSig.setDescription(description);

      // if there is at least one annotation-datasets added. Set the array.
      if (CollectionUtils.isEmpty(rvi.getAnnotations())) {
        docSig.setPDFAnnotations(new PDFAnnotationDataItem[] { defaultAnnDataItem });
      }
      else {
        PDFAnnotationDataItem[] pdfAnnotations = rvi.getAnnotations().toArray(new PDFAnnotationDataItem[0]);
        docSig.setPDFAnnotations(pdfAnnotations);
      }

      // Detached signatures carry no PDF annotations, overriding the defaults set above.
      if (signatureFormat == SignatureFormat.CADES_DETACHED) {
        docSig.setPDFAnnotations(null);
      }

      docSigs.add(docSig);
    }
    return docSigs;
  }

  private ChainContext createSealChainValidator(final RequestContext requestContext, final Connection con) throws ConfigException {
    try {
      return requestContext.getChainValidator(con).getChainContext(getOrgId(), con);
    }
    catch (Exception e) {
      throw new ConfigException("Cannot get a certificate chain validator to validate the workflow seal signer's certificate: " + e.getMessage(), e);
    }
  }

  private void storeSignatureHistory(final List<RemoteSigHstry> hstryList, final RequestContext requestContext, final Connection con)
    throws PortalException, SQLException {
    final RemoteSigHistoryDao remoteSigHistoryDao = new RemoteSigHistoryDao(requestContext, getDbContext());
    try {
      remoteSigHistoryDao.store(hstryList, getOrgId(), con);
    }
    catch (QueryException | ConfigException e) {
      throw new PortalException("Cannot store remote signature history entries from sealing in database: " + e.getMessage(), 500, e);
    }
  }

  /**
   * Builds an unsaved remote-signature history entry for one remote signing request, tagged with
   * action 17. The caller decides whether and when to persist it.
   */
  private final RemoteSigHstry createRemoteSigHistory(WorkflPortfolio portfolio, Long revisionDocId, RemoteSigRequest request, byte[] signedHash,
                                 String certSerialNr, SignatureFormat signOptions,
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
    
    RemoteSigHistoryDao histDao = new RemoteSigHistoryDao(requestContext, getDbContext());
    RemoteSigHstry hstry = histDao.createHistory(getCurrentUserId(), connection);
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
    hstry.setServerId(requestContext.getConfig().getServerId());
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
    RemoteSigProv remoteSigProv = ServiceLocator.getInstance().getRemoteSigProviderService().find(remSigProviderId, true, getOrgId());
    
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
      WorkflPortfolio portfolio = loadPortfolio(workflDoc.getPortfolioId(), requestContext, connection);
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
    Set<String> documentNames = binaryDocuments.stream().map(doc -> doc.getName())
        .collect(Collectors.toSet());

    // An empty pattern map always passes this check.
    boolean allValidPatterns = documentNames.containsAll(documentPatterns.keySet());

    if (!allValidPatterns) {
      throw new ConfigException("The parameter 'documentPatterns' references a filename that does not exist in this request.");
    }
    
    DocumentTypeChecker docTypeCheck = new DocumentTypeChecker(requestContext, getDbContext());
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
    
    FormPdfRenderer formPdfRenderer = ServiceLocator.getInstance().getFormPdfRenderer();
    Map scripts = getRequestBody();
      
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
    
    String documentFileName = binaryDocument == null ? null : binaryDocument.getName();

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
    
    String templateDocumentFileName = templateDocument == null ? null : templateDocument.getName();
    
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
    if (requestContext.getLicence().isFormsLicensed()) {

      if (binaryDocument != null && binaryDocument.isPdf()) {
        try {
          long t1 = System.currentTimeMillis();
          // getContent() is read again here. What it returns for file-based content is determined
          // by FileContent, not by this method.
          PdfDocument pdfDoc = new PdfDocument(binaryDocument.getContent());
          pdfDoc.setFileName(binaryDocument.getName());
          if (pdfDoc.hasFormFields()) {
            Form form = formPdfRenderer.createForm(pdfDoc, scripts);
            if (form != null) {
              doc.setFormId(formPdfRenderer.saveForm(form).getId());
              doc.setDocumentType(Integer.valueOf(2));
            }
          }
          long dt = System.currentTimeMillis() - t1;
          Log.debug("Creating a form for document '" + binaryDocument.getName() + " took " + dt + "ms.");
        } catch (PdfException | ParseException | QueryException | 
            SQLException | ConfigException | CrudException ex) {
          throw wrapError("Cannot insert workflow template document", ex);
        }
      }    
    }

    // Refreshes a wrapped connection before the insert, because form saving may have been done on
    // other connections.
    if (connection instanceof ConnectionWrapper) {
      ((ConnectionWrapper) connection).refresh();
    }
    WorkflDocumentDao2 workflDocDao = new WorkflDocumentDao2(requestContext, getDbContext());
    
    try {
      workflDocDao.insert(doc, connection);
    } catch (QueryException | SQLException | ConfigException ex) {
      throw wrapError("Cannot insert workflow template document", ex);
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
    doc.setCreatedBy(getCurrentUserId());
    
    // read the values from the HTTP parameters
    ArrayList<String> errParams = new ArrayList<>();
    String revDocNote = getParam(new String[] {"note"});
    if (revDocNote != null) {
      doc.setNote(revDocNote);
    }
    else {
      errParams.add("note");
    }
    String revDocDesc = getParam(new String[] {"description"});
    if (revDocDesc != null) {
      doc.setDescription(revDocDesc);
    }
    else {
      errParams.add("description");
    }
    
    if (isTemplateDoc && !errParams.isEmpty()) {
      doc.setNullFields( (String[]) errParams.toArray( new String[]{} ) );
    }
 
    String documentTypeId = getParam(new String[] {"workflowDocumentTypeId"});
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
    
    PortfolioNameBo portfolioBo = new PortfolioNameBo(requestContext, getDbContext());
   
    // create a new portfolio
    WorkflPortfolio portfolio = PortfolioNameBo.newPortfolio(portfolioName, userId, orgId);
    
    // if preset is selected look up all step data
    if (presetStepId != null) {
      // get the step
      WorkflowPreset step = loadPreset(presetStepId, requestContext, connection);
      
      // The preset and context IDs are copied from the loaded objects, not from the parameters.
      portfolio.setPresetId(step.getId());
      portfolio.setWorkflowShortName(step.getShortName());
      portfolio.setPresetOptions(step.getOptions());
    }
    
    if (contextId != null) {
      WorkflowContext context = loadContext(contextId, requestContext, connection);
      portfolio.setContextId(context.getId());
      portfolio.setContextName(context.getName());
    }
    
    try {
      portfolioBo.insert(portfolio, connection);
    } 
    catch (QueryException ex) {
      throw wrapError("Cannot create new portfolio", ex);
    }
    
    Log.debug("Created a new portfolio with ID " + portfolio.getId() + " and with transaction id '" + portfolio.getTransactionId() + "'.");
    
    // Later requests in the same SecSigner session refer to this portfolio.
    if (session instanceof SecSignerSession) {
      ((SecSignerSession) session).setPortfolioId(portfolio.getId());
    }
    
    PortfolioStatus portfolioStatus = PortfolioStatus.fromCode(1);
    createHistoryWithDetails(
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
    
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, requestContext, connection);
    if (portfolio.getWorkflowId() != null) {
      Workflow workflow = loadWorkflow(portfolio.getWorkflowId(), requestContext, connection);
      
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
    if (BeanMapper.isTrue(portfolio.getCreatedViaApi())) {
      validateMappingPaths("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow", mappingPaths, requestContext, connection);
    }
    
    PortfolioStepBo portfolioStepBo = new PortfolioStepBo(requestContext, getDbContext());
    if (requestContext.getLicence().isWorkflowOptionLicensed()) {
      
      StepRequirementDao stepReqDao = DaoFactory.getDao(StepRequirementDao.class);
      StepSignerLoader rolesLoader = DaoFactory.getDao(StepSignerLoader.class);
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
                + "' is not allowed to perform the chosen action '" + getText(actionName) + "'", 400);
            }
          }
          else if (SignerRoles.isGroup(roles)) {

            if (!ServiceLocator.getInstance().getActionPermissions().isGroupAllowed(Integer.valueOf(actionId.intValue()), 
                roles.getUserGroupId(), portfolio.getOrgId())) {
              throw new PortalException("Cannot start a portfolio, because group '" + roles.getUsername() 
                + "' is not allowed to perform the chosen action '" + getText(actionName) + "'", 400);
            }
          }
        }
      }
    }
    
    WorkflowConf orgConfig = loadWorkflowConf(getOrgId(), requestContext, connection);
    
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
    PortfolioStatus portfolioStatus = PortfolioStatus.fromPortfolio(portfolio, newStatus);
    // The status is written before the document check, so a missing file is reported after the
    // status change unless the caller's transaction rolls it back.
    updatePortfolioStatus(portfolio, requestedStep.getId(), portfolioStatus, requestContext, connection);

    // Check that the documents of the portfolio exist in the document directory
    WorkflDocumentDao2 wfloDoc = new WorkflDocumentDao2(requestContext, getDbContext());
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
      String errorMessage = getText("80000799");
      // Error 492 carries the missing documents keyed by document ID, so the caller can tell which
      // files are absent.
      throw new PortalException(errorMessage, 492, nonExistentFilesName, null, null);
    }
    }

    // Reloads the portfolio so that notifications and the continue step see the status and step
    // just written.
    WorkflPortfolio updatedPortfolio = loadPortfolio(portfolioId, requestContext, connection);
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
      Thread thread = new Thread(new VirusScanWaitThread(updatedPortfolio, requestedStep, binaryDocuments, virusScanTimeoutMins * 60 * 1000));
      thread.setName("VirScanWait-" + ThreadNameUtils.objectId(thread) 
          + ">" + ThreadNameUtils.instanceName());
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
    int state = PortfolioTypeUtils.toPortfolioState(status);
    String msg = portfolioStatus.getMessage();
    
    Log.debug("Update portfolio with ID '" + portfolio.getId() + "' status to " 
            + PortfolioTypeUtils.toName(status) + " and to portfolio state " + PortfolioTypeUtils.toName(state) + ".");
    
    final Long userId = getCurrentUserId();
    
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
      upd.setModifiedBy(((SecSignerSession) session).getUserId());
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
    
    PortfolioNameBo portfolioDao = DaoFactory.getDao(PortfolioNameBo.class);
    try {
      long rowCount = portfolioDao.update(upd, qry, connection);
      // Any row count other than one, including zero when the version is stale, is reported as an
      // internal error.
      if (rowCount != 1L)
        throw internalError("Updated " + rowCount + " entries in table WorkflPortfolio for portfolio with ID '" 
            + portfolio.getId() + "'. Must be exactly one!");
    } catch (QueryException ex) {
      throw wrapError("Cannot update portfolio with ID '" + portfolio.getId() + "'", ex);
    }
    
    // Returns a fresh read, not the partial update object.
    return loadPortfolio(portfolio.getId(), false, requestContext, connection);
    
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
  
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, false, requestContext, connection);
    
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
    
    String workflowStepURL = SignatureEditorUrls.forStep(portfolio, workflowStepId, null);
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
    ServiceLocator.getInstance().getPortfolioService().recordHistory(portfolio, currentStep, portfolioCancel,
            this::runTask);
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
    
    WorkflDocumentDao2 workflDocDao = new WorkflDocumentDao2(requestContext, getDbContext());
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
            throw notFoundException("workflow document", portfolioId);
          default:
            throw ex;
        }  
      }
      else {
        Log.logException(ex);
      }
    }
    
    if (doc == null && throwIfNotFound) {
      throw notFoundException("workflow document", (Object) portfolioId);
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

    List<WorkflPfStep> steps = new PortfolioStepBo(requestContext, getDbContext()).getSteps(portfolio.getId(), connection);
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
          Long actionId = ServiceLocator.getInstance().getActionResolver().getActionType(step.getRequirementId());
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
      
      WorkflowHistoryQuery histDao = new WorkflowHistoryQuery(requestContext, getDbContext());
      
      List<Long> historySteps = histDao.getCompletedStepIds(portfolio, PortfolioTypeUtils.FINISHED_STATES, connection);
      for (Long historyStep : historySteps) {
        pendingSteps.remove(historyStep); // subtract history steps
      }

      // if any of the remaining steps has a blocking action, they have not been completed yet,
      // so this is not the end yet
      for (Map.Entry<Long, WorkflPfStep> entry : pendingSteps.entrySet()) {
        WorkflPfStep step = entry.getValue();
        Long actionId = ServiceLocator.getInstance().getActionResolver().getActionType(step.getRequirementId());
        if (Arrays.stream(AnnotationTypeUtil.BLOCKING_ACTIONS).anyMatch(x -> actionId.longValue() == x)) {
          notOrLastBlockingOrSelfBlockingStep = false;
          break;
        }
      }
    }

    return notOrLastBlockingOrSelfBlockingStep;
  }



    /**
     * Calls all defined closures and informs possible participants (like
     * workflow starter) about the final status of the workflow.
     * 
     * @param finishedPortfolios list of finished portfolios
     * @param context
     * @param connection
     * @throws SQLException
     * @throws ConfigException
     * @throws PortalException
     */
    protected void callClosures(@NotNull List<FinishedPortfolio> finishedPortfolios, RequestContext context, Connection connection)
            throws SQLException, ConfigException, PortalException {

        Objects.requireNonNull(finishedPortfolios, "Cannot call closures. List of finished portfolios must not be null.");

        // The configuration is loaded once for the whole list, so every portfolio in the loop is
        // handled with the same settings.
        WorkflowConf wflConf = loadWorkflowConf(getOrgId(), context, connection);
        ClosureCaller closureCaller = new ClosureCaller(context, getDbContext());

        for (FinishedPortfolio finishedPortfolio : finishedPortfolios) {

            WorkflPortfolio portfolio = finishedPortfolio.getPortfolio();
            WorkflPfStep step = finishedPortfolio.getStep();
            PortfolioStatus pfStatus = finishedPortfolio.getStatus();
            int status = pfStatus.getStatus();
            List closures = null;
            
            // Closures are only called when the workflow configuration enables them. Otherwise the
            // closures list stays null, which also suppresses the closure mail below.
            if (BeanMapper.isTrue(wflConf.getClosuresAllowed()))
            {
                Boolean success = Boolean.FALSE;
                Boolean failed = Boolean.FALSE;
                // Only these status codes set the success or failed flag. Any other code passes
                // both as false to the closure caller.
                switch(status) {
                case 5:
                case 8:
                case 9:
                case 25:
                case 41:
                    success = Boolean.TRUE;
                    break;
                case 4:
                case 33:
                case 19:
                    failed = Boolean.TRUE;
                    break;
                default:
                    break;
                }
    
                Log.info("Call closures for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '" + PortfolioTypeUtils.toName(status)
                        + "'.");
    
                closures = closureCaller.findClosures(portfolio.getId(), success, failed, connection);
                if (closures.isEmpty()) {
                    Log.debug("No closures defined for for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '"
                            + PortfolioTypeUtils.toName(status) + "'.");
                }
            }
            else
            {
                Log.info("Closures have been disable in the workflow configuration. No closures will be called for workflow portfolio status '"
                        + PortfolioTypeUtils.toName(status) + "'.");
            }

            // A new mailer is created for each portfolio, but all of them share the workflow
            // configuration loaded once before the loop.
            WorkflowMailer mailer = new WorkflowMailer(wflConf, this.session);
            // A closure mail is only sent when closures were enabled and at least one closure was
            // returned; a null or empty list sends nothing.
            if (CollectionUtils.isNotEmpty(closures)) {
                // call closures:
                Callable<Void> mst = mailer.closureTask(closures, pfStatus, portfolio, step);
                runTask(mst);
            }
            // no notification in case of direct signature:
            if (!BeanMapper.isTrue(portfolio.getDirectSignature())) {
                Callable<Void> mst = mailer.portfolioStatusTask(portfolio, step, pfStatus);
                runTask(mst);
            } else {
                Log.debug("Will not inform signer and workflow starter of finished/canceled workflow as it is a direct signature");
            }
        }
    }

    /**
     * Informs the step signers of the current step. The signers will not
     * be informed if the portfolio is a direct signature.
     * 
     * @param portfolio {@link WorkflPortfolio}
     * @param step current {@link WorkflPfStep}
     * @param isFirstStep true if it is the first step.
     * @param request
     * @param connection
     * @throws ConfigException
     * @throws PortalException
     * @throws SQLException
     */
    protected void informStepSigners(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, boolean isFirstStep, RequestContext request, Connection connection)
            throws ConfigException, PortalException, SQLException {

        Objects.requireNonNull(portfolio, "Cannot inform WflPfStepSigner about current step. Given WorkflPortfolio must not be null.");
        Objects.requireNonNull(step, "Cannot inform WflPfStepSigner about current step. Given WorkflPfStep must not be null.");

        // Direct signatures never trigger step notifications; this check comes before any signer
        // loading.
        if (BeanMapper.isTrue(portfolio.getDirectSignature())) {
            Log.debug("Will not inform StepSigner, since it's a direct signature.");
            return;
        }

        List<? extends WorkflStepSigner> signers;

        // in case steps are switched off:
        if (BeanMapper.isFalse(portfolio.getOrdered())) {
            if (!isFirstStep) {
                Log.debug("Steps are unordered. Will not inform StepSigners, as they were already informed at workflow start.");
                return;
            }
            // load all signers in workflow:
            signers = new StepSignerLoader(request, getDbContext()).findByPortfolio(portfolio.getId(), connection);
            // An empty signer list is treated as a server error (500) and not as "nothing to
            // notify".
            if (signers.isEmpty()) {
                throw new PortalException("Cannot inform WflPfStepSigner about current step. Portfolio with ID '" + portfolio.getId() + "' does not have any signers.",
                        500);
            }
        }
        // default:
        else {
            signers = getStepSigners(step, portfolio.getId(), request, connection);
            if (signers.isEmpty()) {
                throw new PortalException("Cannot inform WflPfStepSigner about current step. WorkflPfStep with ID '" + step.getId() + "' does not have any associated signers.",
                        500);
            }
        }

        // Signers flagged as step signers take precedence. Only when none are flagged are all
        // loaded signers used.
        List<WorkflStepSigner> stepSigners = signers.stream().filter((sgnr) -> sgnr.isStepSigner()).collect(Collectors.toList());

        List<? extends WorkflStepSigner> signersToNotifyOf = !stepSigners.isEmpty() ? stepSigners : signers;

        // Signers with notifications disabled are dropped here. If all of them are disabled, an
        // empty list is still passed on to sendNotifications.
        List<SignerMailBase> stepSignerNots = signersToNotifyOf.stream().filter((signer) -> signer.isNotificationEnabled())
                .map((signer) -> new SignerPlainNotifier(signer, portfolio)).collect(Collectors.toList());

        sendNotifications(stepSignerNots, request, connection);
    }

    /**
     * Informs the signers of the given step.
     * 
     * @param step
     * @param context
     * @param connection
     * @throws ConfigException
     */
    protected void informSigners(WorkflPfStep step, RequestContext context, Connection connection) throws ConfigException {
        try {
            WorkflPortfolio workflPortfolio = loadPortfolio(step.getPortfolioId(), context, connection);

            List<WflPfStepSigner> signers = getStepSigners(step, workflPortfolio.getId(), context, connection);

            // Unlike informStepSigners, this path reports a step without signers as a
            // ConfigException.
            if (signers.isEmpty()) {
                throw new ConfigException("Error while informing signers of workflow portfolio step " + step.getId() + " no signers in step");
            }

            List<SignerMailBase> stepSignerNots = new ArrayList<>();

            for (WflPfStepSigner signerItem : signers) {
                if (signerItem.isToBeInformed())
                    stepSignerNots.add(new SignerLoginNotifier(signerItem, workflPortfolio));
            }

            sendNotifications(stepSignerNots, context, connection);

            // The status is only set after the notifications were handed to the mailer task
            // without an exception.
            statusMap.put("status", "informed");

        } catch (SQLException | PortalException e) {
            throw new ConfigException("Error while informing participants of WorkflPortfolio for workflowPortfolioId " + step.getPortfolioId() + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Loads the workflow configuration on every call and hands all notifications to a single mail
     * sender task.
     */
    protected void sendNotifications(List<SignerMailBase> notifications, RequestContext context, Connection connection) throws ConfigException, SQLException, PortalException {
        WorkflowConf wflConf = loadWorkflowConf(getOrgId(), context, connection);

        WorkflowMailer mailer = new WorkflowMailer(wflConf, this.session);

        Callable<Void> mst = mailer.signerNotificationTask(notifications);

        runTask(mst);
    }

    /**
     * Builds the annotation items for one document, in this order of precedence: the document's
     * own annotation data, then signature positions given for this document, then the default
     * positions from the workflow configuration. An empty result means no visible annotation is
     * configured.
     */
    protected List<PDFAnnotationDataItem> createAnnotationItems(WorkflDocument document, List<Map<String, Object>> signaturePositions, Boolean displayAnnotation,
            String contactInfo,
            boolean loadGlobalKeywords, SigAnnotation sigAnno, SigAnnotation sigAnnoPressToSign, Map<String, Object> dynSigInfoPropsApi, Long wflPortfolioId,
            RequestContext context, Connection connection) throws SQLException, ConfigException, PortalException {
        if (!StringUtils.isNullOrEmpty(document.getAnnotationData())) {
            // This path returns exactly one item and ignores any signature positions.
            PDFAnnotationDataItem pdfad = parseAnnotationItem(document.getAnnotationData(), dynSigInfoPropsApi);
            pdfad = completeAnnotationItem(pdfad, sigAnno, sigAnnoPressToSign, null, false, dynSigInfoPropsApi, wflPortfolioId, context, connection);
            if (contactInfo != null) {
                pdfad.setPdfSigContactInfo(contactInfo);
            }
            return CollectionUtils.asList(new PDFAnnotationDataItem[]{pdfad});
        }
       
        List<PDFAnnotationDataItem> res = new ArrayList<>();

        // annotation data is given in signature position:
        if (CollectionUtils.isNotEmpty(signaturePositions)) {
            for (Map<String, Object> sp : signaturePositions) {
                // position for another document - ignore it unless flagged "signinstack"
                String docName = ParamUtils.getParam(sp, new String[]{"docname"});
                // A position whose document name differs is only used when it is flagged
                // "signinstack"; all other positions are skipped with an error log.
                if (!document.getName().equals(docName) && !ParamUtils.isFlagSet(sp, "signinstack")) {
                    Log.error("Ignoring document " + document.getName() + " when processing signature position for document " + docName);
                    continue;
                }
                PDFAnnotationDataItem pdfad = createSignatureAnnotation(sp, sigAnno, context, connection, document);
                if (pdfad != null) {
                    // override displayAnnot setting?
                    if (displayAnnotation != null) {
                        pdfad.setPdfDisplayAnnotation(displayAnnotation);
                    }
                    // fill with values from db if not present:
                    pdfad = completeAnnotationItem(pdfad, sigAnno, sigAnnoPressToSign, null, false, dynSigInfoPropsApi, wflPortfolioId, context, connection);
                    if (contactInfo != null) {
                        pdfad.setPdfSigContactInfo(contactInfo);
                    }
                    res.add(pdfad);
                } else {
                    Log.error("No signature annotation position was given for the document " + document.getName());
                }
            }
        }

        // Explicit positions that yielded at least one item win, and the configured defaults are
        // not consulted.
        if (CollectionUtils.isNotEmpty(res)) {
            return res;
        }

        WorkflowConf wflConf = loadWorkflowConf(this.getOrgId(), context, connection);

        // For sealed documents, the configuration can suppress annotations entirely. The empty
        // list is returned before the default positions are loaded.
        if (DocumentChecks.isSealedDocument(document) && BeanMapper.isTrue(wflConf.getSkipAnnotationForSealedDocs())) {
            return new ArrayList<>();
        }


        // position from settings?
        // set default position?
        List<Map<String, Object>> positions = null;

        // Each default auto signature is wrapped in a map shaped like a signature position, bound
        // to this document's name and marked as a global keyword, so createSignatureAnnotation can
        // handle both kinds alike.
        if (wflConf.isDefaultSigPositionEnabled()) {
            List defaultPositions;
            defaultPositions = new AutoSignatureLoader(context, getDbContext()).loadAutoSignatures(loadGlobalKeywords, this.getOrgId(), connection);

            if (CollectionUtils.isNotEmpty(defaultPositions)) {
                positions = new ArrayList<>(defaultPositions.size());
                List<Map<String, Object>> aspList =  AutoSignatureLoader.entries(defaultPositions);
               for (Map<String, Object> asp : aspList) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("autosignature", asp);
                    map.put("docname", document.getName());
                    map.put("globalkeyword", Boolean.TRUE);
                    positions.add(map);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(positions)) {
            for (Map<String, Object> sp : positions) {
                PDFAnnotationDataItem pdfad = createSignatureAnnotation(sp, sigAnno, context, connection, document);

                if (pdfad != null) {
                    // fill with values from db if not present:
                    PDFAnnotationDataItem completed = completeAnnotationItem(pdfad, sigAnno, sigAnnoPressToSign, null, false, dynSigInfoPropsApi, wflPortfolioId, context, connection);

                    // override displayAnnot setting?
                    if (null != displayAnnotation) {
                        completed.setPdfDisplayAnnotation(displayAnnotation);
                    } else {
                        String kw = pdfad.getSigPosKeyword();

                        // A default position without a keyword ends the loop at once. Only this
                        // single, always visible item is returned, and any items already collected
                        // are discarded.
                        if (StringUtils.isNullOrEmpty(kw)) {
                            // always set annotation visible
                            completed.setPdfDisplayAnnotation(true);
                            return CollectionUtils.asList(new PDFAnnotationDataItem[]{completed});
                        } else {
                            // Keyword-based defaults are shown only when the configuration enables
                            // the display of keyword annotations.
                            completed.setPdfDisplayAnnotation(BeanMapper.isTrue(wflConf.getDisplayKeywordAnnotation()));
                        }
                    }
                    if (contactInfo != null) {
                        completed.setPdfSigContactInfo(contactInfo);
                    }
                    res.add(completed);
                } else {
                    Log.error("No signature annotation position was given for the document " + document.getName());
                }
            }
        }

        return res;
    }

    /**
     * Creates the webrun file for SecSigner.
     * 
     * @param documentUrls URLs of the documents to be signed
     * @param annotations optional annotation configurations or null
     * @param postUrl URL the signed data is posted to
     * @param createTsp value of the createtsp post parameter
     * @return created file
     */
    protected DocumentContent createWebrunFile(Set<String> documentUrls, List<PDFAnnotationDataItem> annotations, String postUrl, boolean createTsp) {
        // An empty or null set is rejected here with a NullPointerException, the same exception
        // type that the requireNonNull check below uses for a null post URL.
        if (CollectionUtils.isEmpty(documentUrls)) {
            throw new NullPointerException("documentUrls is empty when creating the webrun file for SecSigner start.");
        }
        Objects.requireNonNull(postUrl, "postUrl is null when creating the webrun file for SecSigner start.");

        StringBuilder sb = new StringBuilder();
        int documentCount = 0;
        for (String documentUrl : documentUrls) {
            // Every entry is one "-Key value" line ending in CRLF, and each per-document key
            // carries the running index as a suffix. For example, the third URL yields
            // "-DocumentURL.2 <url>".
            sb.append("-DocumentURL." + documentCount + " " + documentUrl + "\r\n");
            // An annotation is paired with a document only by iteration position, so the order of
            // the set's iterator decides which annotation goes with which URL. Documents beyond
            // the end of the annotation list get only a DocumentURL line, and a null list gives no
            // annotation lines at all.
            if (null != annotations && annotations.size() > documentCount) {
                PDFAnnotationDataItem annotation = annotations.get(documentCount);
                sb.append("-PDFAnnotation.displayAnnotation." + documentCount + " " + (annotation.getPdfDisplayAnnotation() ? "on" : "off") + "\r\n");
                sb.append(
                        "-PDFAnnotation.transparentBackground." + documentCount + " " + (annotation.getPdfTransparentBackground() ? "on" : "off") + "\r\n");
                String reason = annotation.getPdfSigReason();
                if (null != reason && !reason.isEmpty()) {
                    sb.append("-PDFAnnotation.reasonBase64." + documentCount + " " + Base64Codec.encode(reason) + "\r\n");
                }
                String contactInfo = annotation.getPdfSigContactInfo();
                if (null != contactInfo && !contactInfo.isEmpty()) {
                    sb.append("-PDFAnnotation.contactInfoBase64." + documentCount + " " + Base64Codec.encode(contactInfo) + "\r\n");
                }                
                String userInitial = annotation.getPdfSigUserInitial();
                if (null != userInitial && !userInitial.isEmpty()) {
                    sb.append("-PDFAnnotation.userInitialBase64." + documentCount + " " + Base64Codec.encode(userInitial) + "\r\n");
                }
                String nameAddition = annotation.getProcurationSignerNameAddition();
                if (null != nameAddition && !nameAddition.isEmpty()) {
                  sb.append("-PDFAnnotation.procurationNameAdditionBase64." + documentCount + " " + Base64Codec.encode(nameAddition) + "\r\n");
                }                
                sb.append("-PDFAnnotation.showdate." + documentCount + " " + (annotation.getPdfSigShowDate() ? "on" : "off") + "\r\n");
                sb.append("-PDFAnnotation.showtime." + documentCount + " " + (annotation.getPdfSigShowTime() ? "on" : "off") + "\r\n");
                sb.append("-PDFAnnotation.showContactInfo." + documentCount + " " + (annotation.getPdfSigShowContactInfo() ? "on" : "off") + "\r\n");
                sb.append("-PDFAnnotation.contactInfoType." + documentCount + " " + annotation.getPdfSigAnnotContactInfoTypeId() + "\r\n");
                String description = annotation.getPdfSigDescription();
                if (null != description && !description.isEmpty()) {
                    sb.append("-PDFAnnotation.sigDescriptionBase64." + documentCount + " " + Base64Codec.encode(description) + "\r\n");
                }
                String location = annotation.getPdfSigLocation();
                if (null != location && !location.isEmpty()) {
                    sb.append("-PDFAnnotation.locationBase64." + documentCount + " " + Base64Codec.encode(location) + "\r\n");
                }
                sb.append("-PDFAnnotation.position." + documentCount + " " + annotation.getPdfSigPosition() + "\r\n");
                int[] signaturePositionArray = annotation.getPdfSigPositionArray();
                if (null != signaturePositionArray) {
                    // Only arrays of exactly three values, read as page, x and y, are written. Any
                    // other length is logged and skipped, so the file is still produced, just
                    // without an explicit position for this document.
                    if (signaturePositionArray.length != 3) {
                        Log.warn("Cannot put the PDF signature position array into the SecSigner webrun file since it has the illegal length "
                                + signaturePositionArray.length);
                    } else {
                        sb.append("-PDFAnnotation.sigPositionArray." + documentCount + ".page " + signaturePositionArray[0] + "\r\n");
                        sb.append("-PDFAnnotation.sigPositionArray." + documentCount + ".x " + signaturePositionArray[1] + "\r\n");
                        sb.append("-PDFAnnotation.sigPositionArray." + documentCount + ".y " + signaturePositionArray[2] + "\r\n");                        
                    }
                }
                sb.append("-PDFAnnotation.width." + documentCount + " " + annotation.getPdfSigWidth() + "\r\n");
                sb.append("-PDFAnnotation.height." + documentCount + " " + annotation.getPdfSigHeight() + "\r\n");
                sb.append("-PDFAnnotation.sigPadding." + documentCount + " " + annotation.getPdfSigPadding() + "\r\n");
                sb.append("-PDFAnnotation.sigPaddingLeft." + documentCount + " " + annotation.getPaddingLeft() + "\r\n");
                sb.append("-PDFAnnotation.sigPaddingTop." + documentCount + " " + annotation.getPaddingTop() + "\r\n");
                sb.append("-PDFAnnotation.sigPaddingRight." + documentCount + " " + annotation.getPaddingRight() + "\r\n");
                sb.append("-PDFAnnotation.sigPaddingBottom." + documentCount + " " + annotation.getPaddingBottom() + "\r\n");
                sb.append(
                        "-PDFAnnotation.scaleSigAnnotationElements." + documentCount + " " + (annotation.isPdfSigScaleAnnotElements() ? "on" : "off") + "\r\n");
                String sigPositionInFormFieldName = annotation.getPdfSigPositionInFormField();
                // Unlike the other text fields, this one is written even when it is an empty
                // string; only null suppresses the line.
                if (null != sigPositionInFormFieldName) {
                    sb.append("-PDFAnnotation.sigPositionInFormFieldNameBase64." + documentCount + " " + Base64Codec.encode(sigPositionInFormFieldName) + "\r\n");
                }
                String sigPositionInOutlineName = annotation.getPdfSigPositionInOutlineName();
                // As with the form field name, an empty outline name is still written, and only
                // null is skipped.
                if (null != sigPositionInOutlineName) {
                    sb.append("-PDFAnnotation.sigPositionInOutlineNameBase64." + documentCount + " " + Base64Codec.encode(sigPositionInOutlineName) + "\r\n");
                }
                sb.append("-PDFAnnotation.fontSize." + documentCount + " " + annotation.getPdfSigFontSize() + "\r\n");
                sb.append("-PDFAnnotation.initialFontSize." + documentCount + " " + annotation.getPdfSigInitialFontSize() + "\r\n");
                sb.append(
                        "-PDFAnnotation.initialHandwritingFontface." + documentCount + " "
                                + (annotation.isPdfSigInitialHandwritingFontFace() ? "on" : "off") + "\r\n");
                sb.append("-PDFAnnotation.sigAnnotationLabels." + documentCount + " " + (annotation.isPdfSigAnnotLabels() ? "on" : "off") + "\r\n");
                byte[] signerIcon = annotation.getPdfSignatureSignerIcon();
                if (null != signerIcon && signerIcon.length > 0) {
                    sb.append("-PDFAnnotation.signerIconBase64." + documentCount + " " + Base64Codec.encode(signerIcon) + "\r\n");
                }
                sb.append("-PDFAnnotation.showSignerIcon." + documentCount + " " + (annotation.isPdfShowSignerIcon() ? "on" : "off") + "\r\n");
                sb.append(
                        "-PDFAnnotation.showSignerIconAsHighAsAnnotation." + documentCount + " " + (annotation.isPdfShowSignerIconAsHighAsAnnotation() ? "on" : "off")
                                + "\r\n");
                byte[] image = annotation.getPdfSigBackgroundImage();
                if (null != image && image.length > 0) {
                    sb.append("-PDFAnnotation.imageBase64." + documentCount + " " + Base64Codec.encode(image) + "\r\n");
                }
                byte[] userSignature = annotation.getPdfSigUserSignatureImage();
                if (null != userSignature && userSignature.length > 0) {
                    sb.append("-PDFAnnotation.userSigImageBase64." + documentCount + " " + Base64Codec.encode(userSignature) + "\r\n");
                }
                sb.append(
                        "-PDFAnnotation.userSigImageAsBackgroundImage." + documentCount + " " + (annotation.isPdfSigUserSignatureImageAsBackgroundImage() ? "on"
                                : "off") + "\r\n");
                sb.append("-PDFAnnotation.sigBackgroundImageTextOverlay." + documentCount + " "
                        + (annotation.isPdfSigBackgroundImageTextOverlay() ? "on" : "off") + "\r\n");
                float[] fontColor = annotation.getPdfSigFontColor();
                if (null != fontColor) {
                    // Colors must have exactly three components, read as r, g and b. A wrong
                    // length is logged and that color is omitted, rather than failing the whole
                    // file.
                    if (fontColor.length != 3) {
                        Log.warn("Cannot put the PDF signature font color array into the SecSigner webrun file since it has the illegal length "
                                + fontColor.length);
                    } else {
                        sb.append("-PDFAnnotation.sigFontColor." + documentCount + ".r " + fontColor[0] + "\r\n");
                        sb.append("-PDFAnnotation.sigFontColor." + documentCount + ".g " + fontColor[1] + "\r\n");
                        sb.append("-PDFAnnotation.sigFontColor." + documentCount + ".b " + fontColor[2] + "\r\n");                        
                    }
                }
                float[] backgroundColor = annotation.getPdfSigBackgroundColor();
                if (null != backgroundColor) {
                    if (backgroundColor.length != 3) {
                        Log.warn("Cannot put the PDF signature background color array into the SecSigner webrun file since it has the illegal length "
                                + backgroundColor.length);
                    } else {
                        sb.append("-PDFAnnotation.sigBackgroundColor." + documentCount + ".r " + backgroundColor[0] + "\r\n");
                        sb.append("-PDFAnnotation.sigBackgroundColor." + documentCount + ".g " + backgroundColor[1] + "\r\n");
                        sb.append("-PDFAnnotation.sigBackgroundColor." + documentCount + ".b " + backgroundColor[2] + "\r\n");                        
                    }
                }
                sb.append("-PDFAnnotation.sigPositionOnPage." + documentCount + " " + annotation.getPdfSignaturePositionOnPage() + "\r\n");
                sb.append(
                        "-PDFAnnotation.sigPositionUsesPercent." + documentCount + " " + (annotation.isPdfSignaturePositionUsesPercent() ? "on" : "off") + "\r\n");
                String signaturePositionKeyword = annotation.getSigPosKeyword();
                if (null != signaturePositionKeyword && !signaturePositionKeyword.isEmpty()) {
                    sb.append("-PDFAnnotation.sigPositionKeywordBase64." + documentCount + " " + Base64Codec.encode(signaturePositionKeyword) + "\r\n");
                }
                sb.append("-PDFAnnotation.sigPositionAlignment." + documentCount + " " + annotation.getSigPosAlignment() + "\r\n");
                sb.append("-PDFAnnotation.estimatedAnnotationSize." + documentCount + " " + annotation.getEstimatedAnnotSize() + "\r\n");
            }
            // The index is incremented for every document, including those without an annotation,
            // so the suffixes stay aligned with the DocumentURL lines.
            ++documentCount;
        }
        sb.append("-welroren.secsigner.allowpdfannotationdataediting off\r\n");
        // The remaining lines are fixed SecSigner options: annotation editing is disabled, signed
        // data is not posted but the file name is, and signing is committed automatically.
        sb.append("-SignatureFormatType 3\r\n");
        sb.append("-PostURL " + postUrl + "\r\n");
        sb.append("-PostSignedData off\r\n");
        sb.append("-PostFileName on\r\n");
        // This names the post parameters that SecSigner sends back. Both names must match the
        // "-X-CSRF-token" and "-createtsp" lines that follow.
        sb.append("-PostParams X-CSRF-token,createtsp\r\n");
        // The CSRF token of the current access checker is embedded, so the file is only usable
        // within the session that produced it.
        sb.append("-X-CSRF-token " + this.accessChecker.getCsrfToken() + "\r\n");
        sb.append("-createtsp " + createTsp + "\r\n");
        sb.append("-welroren.secsigner.autocommit on\r\n");

        // The whole file is encoded as UTF-8 bytes, so any non-ASCII text written in plain form,
        // such as document URLs or the post URL, reaches SecSigner in UTF-8, while free-text
        // annotation fields are already Base64 encoded above.
        return new DocumentContent(sb.toString().getBytes(StandardCharsets.UTF_8), "sig-portal.secsignerwr");
    }

  protected void checkPortfolioState(WorkflPortfolio pf, int allowedState) throws PortalException {
    checkPortfolioState(pf, allowedState, -1);
  }

  
  /**
   * Verifies that a portfolio is in a certain state.
   */
  protected void checkPortfolioState(WorkflPortfolio pf, int allowedState, int userAllowedState)
    throws PortalException {
    int pfId = pf.getId().intValue();
    int pfStatus = pf.getStatus();
    int pfState = pf.getPortfolioState();
  
    final String loginfo = "Check status of portfolio with ID '" + pfId + "' "
                         + "with state '" + PortfolioTypeUtils.toName(pfState) + "' "
                         + "and status '" + PortfolioTypeUtils.toName(pfStatus) + "' "
                         + "for allowed " + allowedState + " and user allowed "
                         + userAllowedState + " states.";
    Log.debug(loginfo);
    
    // The allowed state is valid for every user.
    if (allowedState > 0 && allowedState == pfState) {
      return;
    }
    
    // The user state applies only to the portfolio owner. With a SecSignerSession the owner is
    // compared against the session user, and otherwise against the current registered user. A null
    // owner never matches.
    if (userAllowedState > 0) {
      // Only the owner is allowed to run the action in the user allowed state.
      Long ownerId = pf.getCreatedBy();
      Boolean allowed = false;
      
      if (this.session instanceof SecSignerSession) {
        SecSignerSession v3Session = (SecSignerSession) this.session;
        if (ownerId != null && ownerId.equals(v3Session.getUserId()) && pfState == userAllowedState) {
          // The session user is the owner of the portfolio
          // and the state of the portfolio is the userAllowedState, so the action is allowed.
          allowed = true;
        }
      } else {
        Long registeredUserId = this.getCurrentUserId();
        if (ownerId != null && ownerId.equals(registeredUserId) && pfState == userAllowedState) {
          // If the registered user is the owner of the portfolio
          // and the state of the portfolio the same like the userAllowedState then the action is allowed.
          allowed = true;
        }
      }      
      
      if (allowed) {
        return;
      }
    }
    
    // Reaching this line means no rule allowed the state. The thrown message depends on the
    // portfolio state.
    throwPortfolioStateError(pfId, pfState, pfStatus);
  }

  
  /**
   * Verifies that a portfolio is in one of the allowed states.
   */
  protected void checkPortfolioStateAllowed(WorkflPortfolio pf,
                                            int[] allowedStates,
                                            int [] allowedUserStates)
    throws PortalException {
    int pfId     = pf.getId().intValue();
    int pfStatus = pf.getStatus();
    int pfState  = pf.getPortfolioState();
  
    final String loginfo = "Check status of portfolio with ID '" + pfId + "' "
                         + "with state '" + PortfolioTypeUtils.toName(pfState) + "' "
                         + "and status '" + PortfolioTypeUtils.toName(pfStatus) + "' "
                         + "for allowed " + Arrays.toString(allowedStates) + " "
                         + "and user allowed " + Arrays.toString(allowedUserStates) + " states.";
    Log.debug(loginfo);
    
    // A null array skips that group of checks. If both arrays are null, the method always throws.
    if (allowedStates != null) {
      for (int allowedState : allowedStates) {
        if (pfState == allowedState) {
          return;
        }
      } // for
    }
    
    // No allowed state matched, so check the user allowed states.
    if (allowedUserStates != null) {
      // Now we only check if the owner is allowed to run action.
      Long ownerId = pf.getCreatedBy();
      
      if (this.session instanceof SecSignerSession) {
        SecSignerSession v3session = (SecSignerSession) this.session;
        if (ownerId != null && ownerId.equals(v3session.getUserId())) {
          // The session user is the owner of the portfolio.
          for (int allowedState : allowedUserStates) {
            if (pfState == allowedState) {
              return;
            }
          } // for
        }
      } else {
        Long registeredUserId = this.getCurrentUserId();
        if (ownerId != null && ownerId.equals(registeredUserId)) {
          // If the registered user is the owner of the portfolio.
          for (int allowedState : allowedUserStates) {
            if (pfState == allowedState) {
              return;
            }
          } // for
        }
      }
    }
  
    // Handle the error because as fallback we do not find a suitable state.
    throwPortfolioStateError(pfId, pfState, pfStatus);
  }

  
  /**
   * Throws a {@link PortalException} with the matching cause
   * for the entity passed.
   */
  private static void throwPortfolioStateError(int pfId, int pfState, int pfStatus)
      throws PortalException {
    // Every path throws. The error code is 500 for all states. Only the message differs.
    switch (pfState) {
      case 1 :
        throw new PortalException(
          "Workflow portfolio with ID '" + pfId + "' was not yet started.",
          500);
        
      case 3 :
        throw new PortalException(
          "Workflow portfolio with ID '" + pfId + "' is already finished or was rejected/denied/canceled.",
          500);
        
      case 7 :
        throw new PortalException(
          "Workflow portfolio with ID '" + pfId + "' is locked.",
          500);
        
      case 6 :
        throw new PortalException(
          "Workflow portfolio with ID '" + pfId + "' is already pending.",
          500);
        
      default:
        throw new PortalException(
        "Workflow portfolio with ID '" + pfId + "' is in state '" + PortfolioTypeUtils.toName(pfState)
        + "' and status '" + PortfolioTypeUtils.toName(pfStatus) + "'",
        500);
    }
  }

  protected boolean verifySignature(byte[] doc, byte[] sig, RequestContext appContext, Connection con) {
    ResVerifySignature resVerSig = verifySignatureResult(doc, sig, false, appContext, con);
    // Only status 0 counts as verified. A failed call returns -1 from verifySignatureResult, so it
    // is reported as false.
    return resVerSig != null && resVerSig.getStatusCode() == 0;
  }

  
  /**
   * Invokes the secPKI service to verify a signature for a document.
   *
   * @return the result
   */
  protected ResVerifySignature verifySignatureResult(byte[] doc, byte[] sig, 
      boolean returnSignersCert, RequestContext appContext, Connection con) {
    final DocumentSig docSig = new DocumentSig();
    docSig.setSignature(sig);
    docSig.setDocument(doc);

    final ReqVerifySignature reqVerSig = new ReqVerifySignature();
    reqVerSig.setDocumentSig(new DocumentSig[] { docSig });
    reqVerSig.setReturnSignersCert(returnSignersCert);
    reqVerSig.setEnableSignatureEvidencePreservation(true);
    reqVerSig.setEnforceAlgSuitability(false);
    reqVerSig.setGenerateVerifyReportsPDF(false);
    reqVerSig.setGenerateOverallVerifyReportPDF(false);
    reqVerSig.setRequireNonRepudiationFlag(false);
    reqVerSig.setVerifyAll(true);

    final SignatureService verifier = new SignatureService(appContext, getDbContext());
    ResVerifySignature resVerSig;

    try {
      // One setting switches both the qualified-certificate requirement and the qualified-device
      // requirement.
      boolean accept = Boolean.parseBoolean(ServiceLocator.getInstance().getOrgSettingsService().getProperty("verifyacceptqualsigonly", this.getTenantId()));
      reqVerSig.setRequireQualifiedCert(accept);
      reqVerSig.setPrivKeyInQualifiedSignatureCreationDeviceRequired(accept);
      resVerSig = verifier.verifySignatures(reqVerSig, getTenantId(), false, con);
      Log.info("Signature verification result: SecPKIStatus=" + resVerSig.getStatusCode());
    } catch (Exception e) {
      Log.error(e, "Could not verify the workflow signature");
      resVerSig = new ResVerifySignature(-1, "Could not verify the workflow signature: "
          + e.getMessage());
    }
    return resVerSig;
  }


  /**
   * Create a list by collecting the metadata of the given documents and adding the
   * document's signature result (if available).
   *
   * @param docListObjects
   *          the list containing the documents with the meta data
   * @param portfolioId
   *          the id of the portfolio to which the documents belong
   * @return
   *          a list with maps containing the meta data and the signature check keyed by 'sigcheck'
   */
  protected List<Map<String, Object>> collectDocumentData(List<? extends DocumentRecord> docListObjects, Long portfolioId,
      RequestContext context, Connection con) throws SQLException, PortalException, ConfigException {
    List<Map<String, Object>> docList = new ArrayList<Map<String, Object>>(docListObjects.size());

    for (DocumentRecord entry : docListObjects) {
      Map<String, Object> entryMap = DocumentRecord.toMap(entry);
      Map<String, Object> details = buildDocumentDetails(entry, portfolioId, context, con);
      Map<String, Object> sigcheck = ParamUtils.get(details, "sigcheck");
      byte[] augmentedSigBytes = null;
      // The augmented signature is removed from the sigcheck map so the raw bytes are not copied
      // into the returned entry map by putAll. They are only persisted through
      // updateAugmentedSignature.
      if (sigcheck != null && sigcheck.containsKey("augmentedSig")) {
        augmentedSigBytes = (byte[]) sigcheck.remove("augmentedSig");
      }
      updateAugmentedSignature(augmentedSigBytes, entry, context, con);
      entryMap.putAll(details);
      docList.add(entryMap);
    }
    return docList;
  }

  /**
   * Updates the signature bytes of the document for post-processing.
   *
   * @param augmentedSigBytes
   *          the augmented bytes to store back in the document
   * @param docRec
   *          the document to update
   * @param context
   *          the application context to lookup the dao
   * @param con
   *          the connection to use
   * @throws SQLException on a sql error
   * @throws PortalException on invalid data
   * @throws ConfigException on a config error
   */
  @SuppressWarnings("resource")
  private final void updateAugmentedSignature(byte[] augmentedSigBytes, DocumentRecord docRec,
      RequestContext context, Connection con) throws ConfigException, SQLException, PortalException {  
    if (augmentedSigBytes == null) {
      // do nothing here as no augmented signature is present
      return;
    } // if augmented signature not present
    // Only WorkflDocument rows are persisted by WorkflDocumentDao2. Any other record type is
    // skipped with a warning rather than failing the whole listing.
    if (!(docRec instanceof WorkflDocument)) {
      Log.warn("Could not update the augmented signature in workflow document "
          + docRec.getId() + " since it is of type " + docRec.getClass().getName());
      return;
    }
    
    try {
      WorkflDocumentDao2 dao = new WorkflDocumentDao2(context, getDbContext());
      // If the document has its own signature, the augmented bytes replace the signature content.
      // Otherwise, if it has content, they replace the document content. If neither holds, only a
      // warning is logged and nothing is stored.
      if ((StringUtils.hasValue(docRec.getSignature()) && StringUtils.hasValue(augmentedSigBytes))
          || (StringUtils.isNonEmpty(docRec.getSignature()) && StringUtils.isNonEmpty(augmentedSigBytes))) {
        // update the augmented signature as the signature content
        dao.updateSignatureContent(docRec.getId(), augmentedSigBytes, con);
      } else if (StringUtils.hasValue(docRec.getBytes()) && StringUtils.hasValue(augmentedSigBytes)) {
        // update the augmented signature as the document content
        dao.updateContent(docRec.getId(), augmentedSigBytes, con);
      } else  {
        Log.warn("Could not update the augmented signature in workflow document " + docRec.getId()
            + " since the augmented signature is another document type as signature or document.");
      }
    } catch (IOException | QueryException ex) {
      throw wrapError("Cannot update signature data for workflow document", ex);
    }
  }

  /**
   * Formats the total document size to given documents.
   *
   * @param docList the list of documents
   * @return a string in MB
   */
  protected static String formatDocumentSize(List<? extends DocumentRecord> docList) {
    long totalSize = WorkflDocumentDao2.getTotalSize(docList);
    NumberFormat nf = NumberFormat.getNumberInstance(Locale.ROOT);
    nf.setMaximumFractionDigits(2);
    nf.setGroupingUsed(false);
    // Integer division would drop the fraction, so the total is cast to float before dividing by
    // 1048576. For example, 3670016 bytes gives "3.5 MB". Locale.ROOT makes the decimal separator
    // always a dot, and grouping is turned off so large sizes have no thousands separators.
    return nf.format((float) totalSize / (1024 * 1024)) + " MB";
  }

  /**
   * Converts the keyword based SigPos annotations of the portfolio steps into positioned annotations.
   */
  protected void convertSigPosAnnotations(WorkflPortfolio portfolio, RequestContext context, Connection con)
      throws ConfigException, SQLException, PortalException {
    final PortfolioStepBo stepDao = new PortfolioStepBo(context, getDbContext());
    final DocSigAnnotBo annotDao = new DocSigAnnotBo(context, getDbContext());
    
    List<WorkflPfStep> steps = stepDao.getSteps(portfolio.getId(), con);

    for (WorkflPfStep step : steps) {
      Map<Long, List<WflPfDocSigAnnot>> map = this.getPortfolioSigAnnots(portfolio, step, context, con);
      // The map is keyed by step id, and only the entry for the current step is processed.
      if (map != null && map.containsKey(step.getId())) {
        List<WflPfDocSigAnnot> listAnnots = map.get(step.getId());
        if (CollectionUtils.isEmpty(listAnnots)) {
          continue;
        }
        
        for (WflPfDocSigAnnot pfAnnot : listAnnots) {
          Map<String,Object> annotMap = DocSigAnnotBo.parseAnnotation(pfAnnot.getAnnotation());
          if (CollectionUtils.isEmptyMap(annotMap)) { 
            continue;
          }

          String sigtype = ParamUtils.get(annotMap, "sigtype");
          // Only keyword-based annotations are converted. All other sigtypes are left unchanged.
          if (sigtype == null || (!sigtype.equals("predefinedKeyword") &&
                                  !sigtype.equals("predefinedAdvancedKeyword"))) {
            continue;
          }
          
          // check for page location, no preset location needed
          int pageIdx = 0;
          Integer annotPageIdx = getIntegerParam("page", annotMap);
          if (annotPageIdx != null) {
            pageIdx = annotPageIdx;
          }

          // check for relative page offset sent from the client
          Integer offset = getIntegerParam("pageidxoffset", annotMap);
          // A positive client offset shifts the page index back, clamped at 0. For example, page 2
          // with offset 5 gives page 0. Zero or negative offsets are ignored.
          if (offset != null && offset.intValue() > 0) {
            pageIdx = Math.max(0, pageIdx - offset);
          }

          // parse the location
          final String X;
          X = annotMap.get("left") != null ? String.valueOf(annotMap
              .get("left")) : null;
          String Y;
          Y = annotMap.get("top") != null ? String.valueOf(annotMap
              .get("top")) : null;
          String width;
          width = annotMap.get("width") != null ? String.valueOf(annotMap
              .get("width")) : null;
          String height;
          height = annotMap.get("height") != null ? String.valueOf(annotMap
              .get("height")) : null;

          SigPosCoords location = SigPosCoords.parse(X, Y);

          // parse the size
          int w = -1;
          if (width != null) {
            w = AbstractRestHandler.parseInteger(width);
          }
          int h = -1;
          if (height != null) {
            h = AbstractRestHandler.parseInteger(height);
          }

          // A SigPos annotation must refer to one document. An annotation without a document id
          // fails the whole conversion.
          if (pfAnnot.getDocumentId() == null) {
            throw internalError("Stack-Signing is not avaiable with SigPos annotations");
          }

          WorkflDocument pfDoc = getWorkflowDocument(pfAnnot.getDocumentId(), true, context, con);

          if (pfDoc == null) {
            throw internalError("No workflow document provided while converting SigPos annotations");
          }
          if (pfDoc.getContent() == null) {
            throw internalError("Workflow document bytes not retrieved from database while converting SigPos annotation");
          }

          SigPosTemplate tpl;
          Long sigPosId = ParamUtils.getLong(annotMap, "sigPosTemplateId");
          String keyword = ParamUtils.get(annotMap, "sigPosKeyword");
          // A missing or zero template id means the position is found by keyword alone. Any other
          // id loads the stored template and its objects from the database.
          if (sigPosId == null || sigPosId.longValue() == 0) {
            tpl = new SigPosKeywordTemplate(keyword);
          } else {
            tpl = buildSigPosTemplate(context, con, sigPosId);
          }
          String keywordX;
          String keywordY;
          keywordX = ParamUtils.get(annotMap, "sigPosHorizontalAlignment");
          keywordY = ParamUtils.get(annotMap, "sigPosVerticalAlignment");
          HorizontalAlignment horizPos = HorizontalAlignment.parse(keywordX);
          VerticalAlignment vertPos = VerticalAlignment.parse(keywordY);
          tpl.configure(w, h, horizPos, vertPos);
          
          byte[] bytes;
          bytes = pfDoc.getContent();
          if (!StringUtils.hasValue(bytes)) {
            throw internalError("Workflow document does not contain a PDF");
          }

          PdfContext pdfContext;
          try {
            pdfContext = new PdfContext(bytes);
          } catch (ParseException | PdfException pe) {
            throw wrapError("Internal parse or PDF exception", pe);
          }
          
          SigPosLayout layout;
          SigPosWriter writer = new SigPosWriter(pdfContext);
          try {
            writer.write(tpl);
            layout = tpl.getLayout();
          } catch (ParseException e1) {
            throw wrapError("Internal parse or PDF exception", e1);
          }
          // finish and close run only after write succeeds. If write throws, the PdfContext is not
          // closed here.
          writer.finish();
          pdfContext.close(true);

          // When the writer found the keyword, the page and location from the layout override the
          // page and left/top from the annotation. Otherwise the values parsed from the annotation
          // are kept.
          if (layout != null) {
            pageIdx = layout.getPage();
            location = new SigPosCoords(layout.getPosition());
          }

          PDFAnnotationDataItem dataItem; 
          dataItem = createAnnotationItem(null, pageIdx, location.x, location.y, location.unit, w, h, false, false, null, false);
          // Both alignment flags are OR-ed into one value, so the horizontal and vertical flags
          // must not share bits.
          dataItem.setSigPosAlignment(horizPos.getFlag() | vertPos.getFlag());

          String jsonString = PdfAnnotationDataCodec.encode(dataItem, true);
          
          try {
            // The first object carries only the new annotation data and the second only the id.
            // The DAO call updates the row with this id to the new data.
            WflPfDocSigAnnot annotForUpdate = new WflPfDocSigAnnot();
            annotForUpdate.setId(pfAnnot.getId());
            WflPfDocSigAnnot annotForSet = new WflPfDocSigAnnot();
            annotForSet.setAnnotation(jsonString);
            annotDao.update(annotForSet, annotForUpdate, con);
          } catch (QueryException pex) {
            throw wrapError("Could not update WorkflPfDocSigAnnot while converting SigPos annotations", pex);
          }
        }
      }
    }
  }


  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected void prepareStepActions(List<HistoryBase> stepHistory, RequestContext context, Connection con)
      throws ConfigException, SQLException, PortalException {
    if (CollectionUtils.isEmpty(stepHistory)) {
      return;
    }

    // This uses a raw list because PendingStepAction and PendingStepNotice share the list passed
    // to sendNotifications.
    List pendingSteps = new ArrayList();
    for (HistoryBase histBase : stepHistory) {
      if (!(histBase instanceof WorkstepInfo)) {
        continue;
      }
      
      WorkstepInfo stepHolder = (WorkstepInfo)histBase;
      WorkflowStep step = stepHolder.getStep();
      
      // a signer pair adds the action and the notice for the same signer
      if (histBase instanceof StepSignerPair) {
        StepSignerPair pair = (StepSignerPair)histBase;
        boolean isAlternate = pair.getSigner().isFlag();
        // A signer flagged as alternate is skipped unless its step id equals the id of this
        // history entry's step. Non-alternate signers are always added.
        if (isAlternate) {
          // an alternate signer is only taken if it belongs to this step
          boolean hasNotAllowedAlternate = !pair.getSigner().getStepId().equals(step.getId());
          if (hasNotAllowedAlternate) {
            continue;
          }
        }
        pendingSteps.add(new PendingStepAction(pair.getFirst(), pair.getSigner(), histBase));
        // A pair produces two entries for the same signer: an action from the first element and a
        // notice from the second.
        pendingSteps.add(new PendingStepNotice(pair.getSecond(), pair.getSigner()));
      } else if (histBase instanceof StepSignerSingle) {
        StepSignerSingle single = (StepSignerSingle)histBase;
        boolean isAlternate = single.getSigner().isFlag();
        if (isAlternate) {
          boolean hasNotAllowedAlternate = !single.getSigner().getStepId().equals(step.getId());
          if (hasNotAllowedAlternate) {
            continue;
          }
        }
        pendingSteps.add(new PendingStepAction(single.getFirst(), single.getSigner(), histBase));
      } else if (histBase instanceof StepSignerAlt) {
        StepSignerAlt alt = (StepSignerAlt)histBase;
        boolean isAlternate = alt.getSigner().isFlag();
        if (isAlternate) {
          boolean hasNotAllowedAlternate = !alt.getSigner().getStepId().equals(step.getId());
          if (hasNotAllowedAlternate) {
            continue;
          }
        }
        // For an alternate entry, the action is built from the second element, not the first.
        pendingSteps.add(new PendingStepAction(alt.getSecond(), alt.getSigner(), histBase));
      }
    }
    sendNotifications(pendingSteps, context, con);
  }

  protected SigPosResult buildSigPosTemplate(RequestContext context, Connection con, Long sigPosId) 
      throws ConfigException, SQLException, PortalException {
    final WflSigPosDao posDao = new WflSigPosDao(context, getDbContext());
    final WflSigPosObjDao posObjDao = new WflSigPosObjDao(context, getDbContext());
    WflSigPos sigPos = posDao.findById(sigPosId, con);
              
    if (sigPos == null) {
      throw notFoundException("WflSigPos", (Object) sigPosId);
    }
    
    List<WflSigPosObj> objs = posObjDao.findObjects(sigPosId, con);
    List<SigPosObject> sigPosObjects = new ArrayList<SigPosObject>();
    for (WflSigPosObj obj : objs) {
      SigPosObject sigPosObject;
      final Rectangle2D rectangle = new Rectangle2D.Double();
      // Each coordinate is unboxed, so a null x, y, width or height causes a NullPointerException.
      rectangle.setRect(obj.getX().doubleValue(), obj.getY().doubleValue(), obj.getWidth().doubleValue(), obj.getHeight().doubleValue());

      if (obj.getType().equals(WflSigPosObjType.LABEL)) {
        sigPosObject = new SigPosLabelObject(obj.getLabel(), rectangle);
      } else {
        // Only LABEL objects keep their text. Every other type becomes a plain rectangle with -1
        // as its second argument.
        sigPosObject = new SigPosObject(rectangle, -1);
      }

      sigPosObjects.add(sigPosObject);
    }
    
    return new SigPosResult(sigPos.getWidth().intValue(), sigPos.getHeight().intValue(), sigPosObjects); 
  }

  /**
   * Generates the workflow name based on the conf.
   *
   * @param portfolioId
   *          the id of the portfolio for the new workflow
   * @param context
   *          the request context
   * @param con
   *          the connection to use
   * @return the resulting name
   */
  protected String generateWorkflowName(Long portfolioId, RequestContext context, Connection con)
          throws ConfigException, SQLException, PortalException {

    WorkflowConf conf = loadWorkflowConf(getTenantId(), context, con);

    final Date date = new Date();

    // get pattern and substitute user name, portfolio id and org name
    String pattern = conf.getString("default_workflow_name_pattern");
    // A blank pattern falls back to user name plus the current date and time in the default
    // locale. Placeholders are only substituted in a configured pattern.
    if (StringUtils.isBlank(pattern)) {
      String nowDisplay = DateFormat.getDateTimeInstance().format(date);
      pattern = session.getLoggedInUserName() + " (" + nowDisplay + ")";
    } else {
      String orgName = context.getOrgName(this.getTenantId(), con);
      // Only the user name is sanitized. The portfolio id becomes an empty string when null.
      pattern = pattern.replace("%workflowstarter%", StringUtils.sanitize(session.getLoggedInUserName()))
                          .replace("%portfolio%", Objects.toString(portfolioId, ""))
                          .replace("%org%", orgName);

      // get the date in en and de locale
      DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale("en"));
      // %date% and %date_en% both use the English long format. %date_de% uses the German one. All
      // three are formatted from the same Date, so they show the same instant.
      pattern = pattern.replace("%date%", format.format(date));
      // use the en format as well here
      pattern = pattern.replace("%date_en%", format.format(date));
      format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale("de"));
      pattern = pattern.replace("%date_de%", format.format(date));
    }
    // name can only have 255 characters
    return StringUtils.truncate(pattern, 255);
  }

  
  /**
   * Collects the contact entries from the input data.
   * Thereby validates that entries have name and type.
   *
   * @param contacts the contacts to collect (maybe empty or null)
   * @return the list of collected contact entries (may be an empty list)
   * @throws PortalException if a contact entry lacks name/type
   */
  protected static List<Map<String, String>> collectContactEntries(List<Map<String, Object>> contacts) throws PortalException {
    List<Map<String, String>> collectedEntries = new ArrayList<Map<String, String>>();
    if (CollectionUtils.isNotEmpty(contacts)) {
      for (Map<String, Object> curContact : contacts) {
        // Both name and user_type are required. A missing value rejects the whole list with 400,
        // and none of the entries is returned.
        if (curContact.get("name") == null || curContact.get("user_type") == null) {
          throw new PortalException("The WorkflowPortfolioHandler " + curContact + " is missing name or type.",
                                    400);
        }
        
        Map<String, String> collectedEntry = new HashMap<String, String>();
        collectedEntry.put("name", ParamUtils.get(curContact, "name"));
        collectedEntry.put("user_type", ParamUtils.get(curContact, "user_type"));
        collectedEntry.put("contactdirgroupid", ParamUtils.get(curContact, "contactdirgroupid"));
        collectedEntries.add(collectedEntry);
      }
    }
    return collectedEntries;
  }

  /**
   * Checks if documents in the given portfolio have been removed.
   * @param portfolioId Id of the workflow portfolio
   * @param appContext The application context
   * @param con The database connection
   * @return True if a document file is missing for any of the text or signature documents
   * @throws SQLException If an database error occurs during checking
   */
  protected static boolean hasRemovedDocuments(final Long portfolioId, final RequestContext appContext, final Connection con) throws SQLException {
    final WorkflDocumentDao2 docDao = new WorkflDocumentDao2(appContext, null);
    boolean removed = false;
    final WorkflDocument dbSearchObj = new WorkflDocument();
    dbSearchObj.setPortfolioId(portfolioId);
    final WorkflDocument dbSearchFilterObj = new WorkflDocument();
    // Empty strings in the filter object select which columns the search loads. The storage path,
    // signature path and name are needed for the file checks below.
    dbSearchFilterObj.setStoragePath("");
    dbSearchFilterObj.setSignaturePath("");
    dbSearchFilterObj.setName("");
    dbSearchObj.setFilter(dbSearchFilterObj);
    final List<WorkflDocument> docList = docDao.find(dbSearchObj, con);
    for(WorkflDocument curDoc : docList) {
      String path = curDoc.getStoragePath();
      if(null != path) {
        // Every document is checked, even after a missing file is found, so each missing path is
        // logged. A null path is not counted as removed.
        if(new File(path).exists()) {
          Log.debug("Document storage file " + path + " of workflow portfolio " + portfolioId + " was not removed by the external virus scanner.");
        } else {
          Log.error("Document storage file " + path + " of workflow portfolio " + portfolioId + " has apparently been removed by the external virus scanner.");
          removed = true;
        }
      }
      path = curDoc.getSignaturePath();
      if(null != path) {
        if(new File(path).exists()) {
          Log.debug("Signature storage file " + path + " of workflow portfolio " + portfolioId + " was not removed by the external virus scanner.");
        } else {
          Log.error("Signature storage file " + path + " of workflow portfolio " + portfolioId + " has apparently been removed by the external virus scanner.");
          removed = true;
        }
      }
    }
    return removed;
  }

  /**
   * Waits the virus scan wait time if needed.
   * @param wait The virus scan wait time in milliseconds
   * @param createdStepCurrentDocuments The documents uploaded at the step phase
   * @throws InterruptedException If an thread error occurs during waiting
   */
  protected static void waitForVirusScan(final long wait, final List<WorkflDocument> createdStepCurrentDocuments) throws InterruptedException {
    //determine the latest uploaded document as a base context for the virus scan wait time calculation
    Optional<WorkflDocument> latestUploadedDocument = createdStepCurrentDocuments.stream()
            .max(Comparator.comparing(WorkflDocument::getDateCreated));
    // An empty list has no maximum, so the method returns without sleeping. A document with a null
    // upload time would make the comparator throw before this point.
    if(!latestUploadedDocument.isPresent()) {
      Log.warn("No waiting for virus scan needed as no workflow document given.");
      return;
    }
    // The wait is measured from the newest upload only. For example, with wait 5000 and the latest
    // upload 1200 ms ago, the thread sleeps 3800 ms. Older documents have had at least that long
    // already.
    long msSinceUpload = System.currentTimeMillis() - latestUploadedDocument.get().getDateCreated().getTime();
    if(wait > msSinceUpload) {
      Log.debug("Waiting " + (wait - msSinceUpload) + "ms for virus scan.");
      Thread.sleep(wait - msSinceUpload);
    } else {
      Log.debug("No waiting for virus scan needed as last document was uploaded " + msSinceUpload + "ms ago and virus scan time is " + wait + "ms.");
    }
  }

  /**
   * Waits the virus scan time if needed
   *
   * @param documents The documents to save temporarily.
   */
  protected void writeAndAwaitVirusScan(final List<DocumentContent> documents, RequestContext requestContext, Connection con) throws PortalException, ConfigException {
    WorkflowConf conf = loadWorkflowConf(getTenantId(), requestContext, con);
    // A null configured wait falls back to the DAO default rather than disabling the wait.
    long wait = conf.getVirusScanWait() == null ? WorkflowConfDao.defaultWaitMillis : conf.getVirusScanWait();
    
    final ContainerFactory containerFactory = (ContainerFactory)ContextHolder.getContainerFactory();
    // Wait 0 or less, or no container to create temp files in, skips the scan step entirely and
    // returns without checking anything.
    if(wait > 0 && null != containerFactory) {
      List<File> tmpFiles = new ArrayList<>();
      try {
        for (DocumentContent docContent: documents) {
          File tmpFile = containerFactory.createTempFile();
          FileUtils.writeFile(tmpFile, docContent.getContent());
          tmpFiles.add(tmpFile);
        }
      } catch (IOException e) {
        throw new PortalException("Error while writing to temporary file. Reason: " + e.getLocalizedMessage(), 500, e);
      }
      // This sleeps the full configured wait with no credit for time already passed, unlike
      // waitForVirusScan. The temp files must exist before the sleep starts so the scanner has the
      // whole interval to act on them.
      try {
        Thread.sleep(wait);
      } catch (InterruptedException e) {
        String userMessage = "The thread to process the uploaded documents '" + documents + "' has been interrupted while waiting for the virus scan.";
        Log.error( userMessage + e.getMessage() );
        throw new PortalException(userMessage, 500, e);
      }
      // A temp file that vanished during the wait counts as rejected, and the first missing file
      // aborts the upload. The loop only checks that the files still exist. It does not delete
      // them.
      for (File file: tmpFiles) {
        if(!file.exists()) {
          Log.error("Error while processing the uploaded document '" + file.getName() + "'. An external process has removed the temporary file " + file.getAbsolutePath() + ", possible because it was deemed malicious.");
          throw new PortalException("Error while processing file " + file.getName() + " please try uploading a different file", 500);
        }
      }
    }
  }


  /**
   * This method deletes one or more/all workflow portfolio document(s) from the given workflow portfolio.
   *
   * If documentIds is null or empty then the deletion is delegated to the delete document operation.
   *
   * A history entry is created for each deleted document if the workflow portfolio needs one.
   *
   * @param documentIds The unique identifiers of the workflow document(s),
   * @param context The application context,
   * @param connection The database connection,
   * @throws PortalException Is thrown if the documents could not be deleted.
   * @throws ConfigException If the configuration of application is invalid.
   * @throws SQLException If any other error occurs during removal of the document.
   */
  protected void deleteWorkflowPortfolioDocuments(List<Long> documentIds, RequestContext context, Connection connection)
      throws PortalException, ConfigException, SQLException {

    if (CollectionUtils.isEmpty(documentIds)) {
      // No ids given, so delegate to the delete document operation.
      String operationId = "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument";
      deleteByOperation(operationId, context, connection);
      return;
    }

    // The portfolio is taken from the first id only. All ids are expected to belong to that same
    // portfolio.
    WorkflDocument workflDoc = getWorkflowDocument(documentIds.get(0), false, context, connection);
    Long portfolioId = workflDoc.getPortfolioId();
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, context, connection);

    String deleteOperationId = "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument";
    List<Long> filteredDocIds = filterDeletableDocuments(portfolio, null, documentIds, deleteOperationId, false, true, context, connection);

    // If ids could be removed proceed:
    if (filteredDocIds != null) {
      WorkflDocumentDao2 docDao = new WorkflDocumentDao2(context, getDbContext());
      DocAccessBo accessDao = new DocAccessBo(context, getDbContext());
      for (Long docId : filteredDocIds) {
        // delete AccessEntries
        deleteDocumentAccess(docId, accessDao, connection, context);

        WorkflDocument doc = getWorkflowDocument(docId, false, context, connection);
        FileRemover.remove(doc);

        // delete the document itself
        WorkflDocument filterdoc = new WorkflDocument();
        filterdoc.setId(docId);
        docDao.delete(filterdoc, connection);

        // Update history if needed and if we have one.
        if (PortfolioNameBo.needsHistory(portfolio)) {
          WorkflPfStep step = getPortfolioStep(portfolio.getCurrentStepId(), context, connection);

          String filename = doc.getName();
          Digest digest = ServiceLocator.getInstance().getDigestService().digest(doc);
          String hash = FingerprintFormatter.format(digest.getHash());
          String algo = digest.getAlgorithm();

          HistoryDetails docHist = new HistoryDetails(filename, hash, algo);

          // Status code 36 is recorded once per deleted document.
          createHistoryWithDetails(portfolio, step, docHist, PortfolioStatus.fromCode(36), null);
        }
      }
    }
  }

  private final void deleteDocumentAccess(Long documentId, DocAccessBo accessDao, Connection connection, RequestContext context) throws ConfigException, SQLException {
    // delete AccessEntries
    WorkflPfDocAccess filterAccess = new WorkflPfDocAccess();
    filterAccess.setDocumentId(documentId);
    accessDao.delete(filterAccess, connection);

    // delete AnnotationEntries
    DocSigAnnotBo annotDao = new DocSigAnnotBo(context, getDbContext());
    WflPfDocSigAnnot filterAnnot = new WflPfDocSigAnnot();
    filterAnnot.setDocumentId(documentId);
    annotDao.delete(filterAnnot, connection);
  }

	/**
	 * Adds a delegate to the workflow step. Therefore a new signer is created.
	 */
	protected void addDelegate(final Long portfolioId, final Long stepId,
			final Map<String, Object> delegate,
			final RequestContext requestContext, final Connection connection)
			throws ConfigException, PortalException, SQLException {

		// Both ids are required; a missing one is rejected as a client error (400) before anything
		// is loaded.
		if (portfolioId == null || stepId == null) {
			throw new PortalException(
					"Either portfolio ID is null or the workflow step ID is null. "
							+ "Both are required to add a delegate. (portfolioId="
							+ portfolioId + ", workflowStepId=" + stepId + ").", 400);
		}

		final WorkflPortfolio portfolio = loadPortfolio(portfolioId, requestContext, connection);
		final WorkflPfStep step = getPortfolioStep(stepId, requestContext, connection);

		// The step's portfolio is updated before the state check below, so this update runs even
		// when the portfolio state then rejects the delegation.
		checkPortfolioAccess(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
				true, true, requestContext, connection);

		// Delegation is only allowed while the portfolio is in one of the states listed in
		// documentStatusIds.
		checkPortfolioStateAllowed(portfolio, documentStatusIds, null);
		validateStepSigners(step, delegate, requestContext, connection);

		final Map<String, Object> signerProperties = new HashMap<String, Object>();
		signerProperties.put("signer_type", delegate.get("signer_type"));
		signerProperties.put("name", delegate.get("name"));
		signerProperties.put("emailaddress", getEmailAddress(delegate));
		signerProperties.put("title", delegate.get("title"));
		signerProperties.put("firstname", delegate.get("firstname"));
		signerProperties.put("lastname", delegate.get("lastname"));
		// The delegate's authentication phone fields are stored as the signer's mobile phone
		// fields.
		signerProperties.put("mobilephonenr", delegate.get("authphonenumber"));
		signerProperties.put("mobilephonenrcountrycode", delegate.get("authphonenumbercountrycode"));
		signerProperties.put("mobilephonenrtrailing", delegate.get("authphonenumbertrailing"));
		signerProperties.put("isdelegate", Boolean.TRUE);

		final Long contactDirGroupId = getLongParam(new String[] { "contactdirgroupid" });
		if (contactDirGroupId != null) {
			signerProperties.put("contactdirgroupid", contactDirGroupId);
		}

		List<WflPfStepSigner> signers = new StepSignerLoader(requestContext, getDbContext())
				.findByStep(step.getId(), portfolio.getId(), connection);

		// A step without signers cannot be delegated; this is treated as a server-side
		// inconsistency (500).
		if (CollectionUtils.isEmpty(signers)) {
			throw new PortalException("Cannot delegate user for workflow step with ID '"
					+ step.getId() + "' in portfolio with ID '" + portfolio.getId()
					+ "'. The workflow step does not have any signer.", 500);
		}

		WorkflStepSigner originalSigner = null;
		// The last non-delegate active signer in list order becomes the original signer; if none
		// matches, the first signer is used.
		for (WorkflStepSigner signer : signers) {
			if (BeanMapper.isFalse(signer.isDelegate()) && BeanMapper.isTrue(signer.isActive())) {
				originalSigner = signer;
			}
		}

		if (originalSigner == null) {
			originalSigner = signers.get(0);
		}

		final WorkflStepSigner addedSigner = addStepSigner(step, portfolioId, signerProperties,
				originalSigner, requestContext, connection);

		// The step cache for this portfolio and step is invalidated right after the new signer is
		// written, so later reads see it.
		ServiceLocator.getInstance().getStepCache().invalidate(portfolioId, step.getId(),
				getOrgId());

		if (addedSigner instanceof WflPfStepSigner) {
			final WorkflowConf conf = loadWorkflowConf(getOrgId(), requestContext, connection);
			// Address signer configuration takes precedence; group signer configuration is applied
			// only when address signers are disabled.
			if (conf.isAddressSignerEnabled()) {
				assignManagerMechanisms((WflPfStepSigner) addedSigner, portfolioId, requestContext, connection);
			} else if (conf.isGroupSignerEnabled()) {
				assignObserverMechanisms((WflPfStepSigner) addedSigner, portfolioId, requestContext, connection);
			}
		}

		final StepSignerPair stepSignerPair = new StepSignerPair();
		// Both signers are cast to the portfolio signer type here, which fails at run time if
		// either is of another signer type.
		stepSignerPair.setOriginalSigner((WflPfStepSigner) originalSigner);
		stepSignerPair.setNewSigner((WflPfStepSigner) addedSigner);

		recordHistory(portfolio, step, stepSignerPair, PortfolioStatus.fromCode(26), null);

		final List notifications = new ArrayList<>();
		// With an enforced step order, notifications go out only when the delegated step is the
		// portfolio's current step; otherwise they are always sent.
		if (BeanMapper.isTrue(portfolio.getOrdered())) {
			// notify only if the delegated step is the current step
			if (portfolio.getCurrentStepId().equals(stepId)) {
				notifications.add(new SignerPlainNotifier(addedSigner, portfolio));
				notifications.add(new SignerEmailNotifier(originalSigner, portfolio,
						stepSignerPair));
			}
		} else {
			notifications.add(new SignerPlainNotifier(addedSigner, portfolio));
			notifications.add(new SignerEmailNotifier(originalSigner, portfolio,
					stepSignerPair));
		}

		sendNotifications(notifications, requestContext, connection);
	}

	/**
	 * Add a new workflow step before currently running step. The created new
	 * step will be an 'viewandcheck' action.
	 * 
	 * @return the step id of the new inserted step
	 */
	protected Long insertCheckStep(final Long portfolioId, final Long stepId,
			final DelegationInfo delegateInfo, final RequestContext requestContext,
			final Connection connection) throws PortalException {

		try {
			final WorkflPortfolio portfolio = loadPortfolio(portfolioId, requestContext, connection);
			final WorkflPfStep step = getPortfolioStep(stepId, requestContext, connection);

			final Map<Long, Long> workflowActionId2stepId = new HashMap<Long, Long>();
			final List<WorkflDocument> addedSteps = null;
			final List<Long> addedSigner = null;

			final Long stepOrder = step.getStepOrder();

			final PortfolioStepBo portfolioStepBo = new PortfolioStepBo(requestContext, getDbContext());
			// Step state is cleared from the current step's order on, because the check step takes
			// the place before the running step.
			portfolioStepBo.clearStepState(portfolioId, stepOrder, connection);

			// The new step is resolved as a view-and-check action derived from the current step's
			// action.
			final Long workflowStepId = new StepIdResolver(requestContext, getDbContext()).resolveStepId(step.getRequirementId(), null, WorkflActionType.Type.VIEW_AND_CHECK.getId(), null, connection);

			workflowActionId2stepId.put(step.getRequirementId(), workflowStepId);

			final WflPfStepSigner wflStepSignerTemplate = new WflPfStepSigner();
			final WflPfStepSigner wflStepSignerNew = new WflPfStepSigner();
			final WorkflPfStep checkWorkflowStep = copyStep(portfolio, portfolio, step, workflowActionId2stepId, addedSteps,
					addedSigner, false, true, null,
					workflStepSigner -> {
						// modify signer for own use
						final Long workflSigStepId = workflStepSigner.getStepId();
						// The copied signer is first replaced by the empty template, keeping only
						// its step id, so no data of the original signer survives into the check
						// step.
						BaseDao.copyProperties(workflStepSigner, wflStepSignerTemplate);
						workflStepSigner.setStepId(workflSigStepId);

						workflStepSigner.setMobilePhoneNr(delegateInfo.getPhone());
						// The email address field is filled with the delegate's phone value,
						// matching the other insert method.
						workflStepSigner.setEmailAddress(delegateInfo.getPhone());
						workflStepSigner.setEmailAddress(delegateInfo.getEmail());
						workflStepSigner.setFirstName(delegateInfo.getFirstName());
						workflStepSigner.setLastName(delegateInfo.getLastName());

						if (StringUtils.hasText(delegateInfo.getPosition())) {
							workflStepSigner.setMobilePhoneNr(delegateInfo.getPosition());
						}

						// A department and company pair overrides any position value written to
						// the mobile phone number just above.
						if (StringUtils.hasText(delegateInfo.getDepartment()) && StringUtils.hasText(delegateInfo.getCompany())) {
							workflStepSigner.setMobilePhoneNr(PhoneNumber.build(delegateInfo.getDepartment(), delegateInfo.getCompany()).getNumber());
						}

						if (SignerRoles.isExternalSigner(workflStepSigner)) {
							workflStepSigner.setSession(SecSignerSession.current());
						}

						// The finished signer is copied out of the lambda so it can be used for
						// history and the notification mail after copyStep returns.
						BaseDao.copyProperties(workflStepSigner, wflStepSignerNew); // needed for notification mail
					}, requestContext, connection);

			final StepSignerHolder stepSignerDelegated = new StepSignerHolder();
			stepSignerDelegated.setStep(checkWorkflowStep);
			stepSignerDelegated.setSigner(wflStepSignerNew);

			recordHistory(portfolio, step, stepSignerDelegated, PortfolioStatus.fromPortfolio(portfolio, 29, "82040322"), null);

			final List notifications = new ArrayList<>();

			notifications.add(new SignerPlainNotifier(wflStepSignerNew, portfolio));
			// The template passed here is the state after the first copy in the lambda; it is
			// never filled with the original signer, so the pair notification carries its content
			// as it stands.
			notifications.add(new SignerEmailNotifier(wflStepSignerTemplate, portfolio, null));

			sendNotifications(notifications, requestContext, connection);

			final PortfolioNameBo nameBo = new PortfolioNameBo(requestContext, getDbContext());
			nameBo.updateStepName(portfolioId, checkWorkflowStep.getId(), connection);

			return checkWorkflowStep.getId();

		} catch (SQLException | PortalException | QueryException | ConfigException e) {
			throw new PortalException("Error while inserting new check step before current step. Reason: "
					+ e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Add a new workflow step after the currently running step by copying the
	 * running workflow step with an replaced signer.
	 */
	protected void insertStepAfterCurrent(final Long portfolioId, final Long stepId, final DelegationInfo delegateInfo, final RequestContext requestContext, final Connection connection) throws PortalException {

		try {
			final WorkflPortfolio portfolio = loadPortfolio(portfolioId, requestContext, connection);
			final WorkflPfStep step = getPortfolioStep(stepId, requestContext, connection);

			final Map<Long, Long> workflowActionId2stepId = mapStepIds(portfolio, requestContext, connection);
			final List<WorkflDocument> addedWorkflowSteps = null;
			final List<Long> addedSigner = null;

			final WflPfStepSigner wflSignerNew = new WflPfStepSigner();
			final Consumer<WflPfStepSigner> stepSignerUpdater = workflStepSigner -> {
				workflStepSigner.setMobilePhoneNr(delegateInfo.getPhone());
				workflStepSigner.setEmailAddress(delegateInfo.getPhone());
				workflStepSigner.setEmailAddress(delegateInfo.getEmail());
				workflStepSigner.setFirstName(delegateInfo.getFirstName());
				workflStepSigner.setLastName(delegateInfo.getLastName());

				if (StringUtils.hasText(delegateInfo.getPosition())) {
					workflStepSigner.setMobilePhoneNr(delegateInfo.getPosition());
				}

				if (StringUtils.hasText(delegateInfo.getDepartment()) && StringUtils.hasText(delegateInfo.getCompany())) {
					workflStepSigner.setMobilePhoneNr(PhoneNumber.build(delegateInfo.getDepartment(), delegateInfo.getCompany()).getNumber());
				}

				if (SignerRoles.isExternalSigner(workflStepSigner)) {
					workflStepSigner.setSession(SecSignerSession.current());
				}

				BaseDao.copyProperties(workflStepSigner, wflSignerNew); // needed for notification mail
			};

			// The new step takes the order directly after the current one; state from that order
			// on is cleared before the copy.
			final Long workflowStepOrder = step.getStepOrder() + 1l;
			final PortfolioStepBo portfolioStepBo = new PortfolioStepBo(requestContext, getDbContext());
			portfolioStepBo.clearStepState(portfolioId, workflowStepOrder, connection);

			final Consumer<WorkflPfStep> stepUpdater = workflPfStep -> workflPfStep.setStepOrder(workflowStepOrder);
			// Whether the delegation also reaches the second signer is passed through from the
			// delegation info.
			final WorkflPfStep workflStepNew = copyStep(portfolio, portfolio, step, workflowActionId2stepId, addedWorkflowSteps,
					addedSigner, false, delegateInfo.isDelegateAlsoToSecondSigner(), stepUpdater, stepSignerUpdater, requestContext, connection);

			final StepSignerHolder stepSignerHolder = new StepSignerHolder();
			stepSignerHolder.setStep(workflStepNew);
			stepSignerHolder.setSigner(wflSignerNew);

			recordHistory(portfolio, step, stepSignerHolder, PortfolioStatus.fromPortfolio(portfolio, 29, "82040325"), null);

			final WorkflowConf conf = loadWorkflowConf(getOrgId(), requestContext, connection);
			// Signers are informed right away unless configuration defers signer notification.
			if (!conf.isNotifySignersDelayed()) {
				informStepSigners(portfolio, step, false, requestContext, connection);
			}

		} catch (SQLException | PortalException | QueryException | ConfigException e) {
			throw new PortalException("Error while inserting new step after current step. Reason: "
					+ e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Prepares the portfolio with the given ID for the given workflow.<br>
	 * 
	 * Copies the workflow steps and their signers, the workflow closures and
	 * the document templates into the portfolio.
	 */
	@SuppressWarnings("unchecked")
	protected void prepareWorkflowAndPortfolio(final Long workflowId,
			@NotNull final Long portfolioId, final Long contextId, final Long presetId,
			List<WorkflowStep> workflowSteps, final List<Map<String, Object>> stepSignaturePositions,
			List<Map<String, Object>> autoPlacements, final Map<String, Object> paramMap,
			final SignerNameState nameState, final RequestContext requestContext,
			final Connection connection) throws ConfigException, SQLException, PortalException {
		// The portfolio id is mandatory; a null id fails immediately with this message.
		Objects.requireNonNull(portfolioId, "Cannot prepare Workflow and Portfolio. Given portfolioID must not be null.");

		final TemplateDocumentService templateDocService = ServiceLocator.getInstance().getTemplateDocumentService();
		final Workflow workflow = loadWorkflow(workflowId, requestContext, connection);
		final WorkflowConf conf = loadWorkflowConf(getOrgId(), requestContext, connection);

		// When no steps are passed in, the workflow's stored steps are used; an empty result
		// aborts the start.
		if (null == workflowSteps || workflowSteps.isEmpty()) {
			workflowSteps = new TemplateRepo(requestContext, getDbContext()).findSteps(workflowId, connection);
		}

		if (CollectionUtils.isEmpty(workflowSteps)) {
			throw new PortalException("Workflow does not have any steps.", 500);
		}

		final WorkflPortfolio newWorkflowPortfolio = loadPortfolio(portfolioId, requestContext, connection);

		// fill portfolio document form
		final boolean regenerateAnnotation = true; // re-generate
		final Map<String, Object> filledForms = ParamUtils.getNestedMap(paramMap, new String[] { "filledForms" });

		final DocumentTemplateFiller filler = ServiceLocator.getInstance().getTemplateFiller();
		// Annotations are regenerated while filling the portfolio forms; the same flag is reused
		// for signature positions later.
		filler.fillPortfolioForms(newWorkflowPortfolio, false, false, false, regenerateAnnotation,
				filler.createFieldSet(filledForms), getLocale(), null);

		applyPortfolioRedirectSettings(portfolioId, requestContext, connection);

		/*
		 * Store the custom email pattern, if given.
		 */
		if (ParamUtils.containsKey(paramMap, (Object) "customemailpattern")) {
			final String emailPattern = ParamUtils.getNestedMap(paramMap, new String[] { "customemailpattern" });
			try {
				new EmailPatternDao(requestContext, getDbContext()).save(emailPattern, portfolioId, connection);
			} catch (QueryException | ConfigException | SQLException e) {
				throw new PortalException("Failed to add the provided custom email pattern into the database!", 500, e);
			}
		}

		final List workflowDocumentTemplates;
		try {
			workflowDocumentTemplates = templateDocService.getTemplatesForWorkflow(workflow);
		} catch (SQLException | PortalException | CrudException e) {
			throw new PortalException("Error while preparing workflow and portfolio", e);
		}

		final WorkflPortfolio cloneWorkflowPortfolio = new WorkflPortfolio();
		cloneWorkflowPortfolio.setWorkflowId(workflow.getId());
		cloneWorkflowPortfolio.setOrganization(workflow.getOrganization());
		cloneWorkflowPortfolio.setTemplateName(workflow.getTemplateName());

		// The workflow's starter mail config is copied only when configuration allows it for the
		// current caller type (portal API or not); otherwise it is cleared to null on the
		// portfolio.
		final boolean useWorkflowDefinedMailSettings;
		if (AccessChecker2.isApiSession()) {
			useWorkflowDefinedMailSettings = conf.isEnabled("signature_portal_api_overrides_wrflstarter_mail_config");
		} else {
			useWorkflowDefinedMailSettings = conf.isEnabled("workflow_starter_overrides_wrflstarter_mail_config");
		}

		if (useWorkflowDefinedMailSettings) {
			cloneWorkflowPortfolio.setStarterMailConfig(workflow.getStarterMailConfig());
		} else {
			cloneWorkflowPortfolio.setStarterMailConfig((Boolean) null);
		}

		final boolean workflowDefinedSealOnly;
		if (AccessChecker2.isApiSession()) {
			workflowDefinedSealOnly = conf.isEnabled("signature_portal_api_overrides_seal_config");
		} else {
			workflowDefinedSealOnly = conf.isEnabled("workflow_starter_overrides_seal_config");
		}

		if (workflowDefinedSealOnly) {
			cloneWorkflowPortfolio.setSealOnly(workflow.getSealOnly());
			cloneWorkflowPortfolio.setAutoSeal(workflow.getAutoSeal());
		} else {
			cloneWorkflowPortfolio.setSealOnly((Boolean) null);
			cloneWorkflowPortfolio.setAutoSeal((Boolean) null);
		}

		cloneWorkflowPortfolio.setSignOrderConfig(workflow.getSignOrderConfig());

		// A non-empty note parameter replaces the workflow description.
		final String portfolioDescription = getParam(new String[] { "note" });
		if (StringUtils.hasText(portfolioDescription)) {
			cloneWorkflowPortfolio.setDescription(portfolioDescription);
		} else {
			cloneWorkflowPortfolio.setDescription(workflow.getDescription());
		}

		// the workflow was started by the system
		if (nameState != null && nameState.isSystemStart()) {
			// set system as portfolio starter
			cloneWorkflowPortfolio.setStarterUserIdId(UserIdRepository.SYSTEM_USER_ID);

			// set additionally the requester
			String name = "";
			final PersonName starter = nameState.getStarter();
			if (starter != null) {
				name = StringUtils.join(" ", new String[] { starter.getFirstName(), starter.getLastName() });
			}
			cloneWorkflowPortfolio.setStarterName(name);
		}

		final String name = getParam("portfoliostartername", "startedbyname");
		if (StringUtils.hasText(name)) {
			cloneWorkflowPortfolio.setStarterName(name);
		}

		// This runs after the explicit starter name parameter, so whenever a name state is given
		// the starter name ends up as "Server", even if a request name or the system requester
		// name was set above.
		if (nameState != null) {
			cloneWorkflowPortfolio.setStarterName("Server");
		}

		final String portfolioName = getParam("portfolioname", "workflowname");
		// A non-empty portfolio name parameter replaces the workflow name.
		if (StringUtils.hasText(portfolioName)) {
			cloneWorkflowPortfolio.setName(portfolioName);
		} else {
			cloneWorkflowPortfolio.setName(workflow.getName());
		}

		// A context id may come from the request or the workflow; if both are set they must be
		// equal, otherwise starting is refused. The found context also overrides the organization
		// copied from the workflow.
		if (contextId != null || workflow.getContextId() != null) {
			if (contextId != null && workflow.getContextId() != null && !contextId.equals(workflow.getContextId())) {
				throw new PortalException("Cannot start signature portal workflow. The given context id does not match the workflow context id.");
			} else {
				final WorkflowContext context = loadContext(contextId != null ? contextId : workflow.getContextId(), requestContext, connection);
				if (context != null) {
					cloneWorkflowPortfolio.setContextId(context.getId());
					cloneWorkflowPortfolio.setOrganization(context.getOrganization());
				}
			}
		}
		// This repeats the context check for workflow-defined contexts; when the workflow has a
		// context id the lookup and assignment run a second time with the same result.
		if (workflow.getContextId() != null) {
			if (contextId != null && !contextId.equals(workflow.getContextId())) {
				throw new PortalException("Cannot start signature portal workflow. The given context id does not match the workflow context id.");
			} else {
				final WorkflowContext context = loadContext(contextId != null ? contextId : workflow.getContextId(), requestContext, connection);
				if (context != null) {
					cloneWorkflowPortfolio.setContextId(context.getId());
					cloneWorkflowPortfolio.setOrganization(context.getOrganization());
				}
			}
		}
		// Presets follow the same rule as contexts: request and workflow preset ids must agree
		// when both are present, and a found preset replaces the template name taken from the
		// workflow.
		if (presetId != null || workflow.getPresetId() != null) {
			if (presetId != null && workflow.getPresetId() != null && !presetId.equals(workflow.getPresetId())) {
				throw new PortalException("Cannot start signature portal workflow. The given context id does not match the workflow context id.");
			} else {
				final WorkflowPreset preset = loadPreset(presetId != null ? presetId : workflow.getPresetId(), requestContext, connection);
				if (preset != null) {
					cloneWorkflowPortfolio.setPresetId(preset.getId());
					cloneWorkflowPortfolio.setPresetOptions(preset.getOptions());
					cloneWorkflowPortfolio.setTemplateName(preset.getName());
				}
			}
		}

		final WorkflPortfolio where = new WorkflPortfolio();
		where.setId(newWorkflowPortfolio.getId());

		final PortfolioNameBo nameBo = new PortfolioNameBo(requestContext, getDbContext());
		final long updated;
		try {
			updated = nameBo.update(cloneWorkflowPortfolio, where, connection);
		} catch (QueryException e) {
			throw wrapError("Could not update the portfolio name for portfolio with ID '" + newWorkflowPortfolio.getId() + "'", e);
		}

		// Exactly one portfolio row must change; zero or several updated rows abort the start with
		// a state error.
		if (updated != 1) {
			throw internalError("Could not update the portfolio name. Updated " + updated +
					 " instances in database with ID '" + newWorkflowPortfolio.getId() + "'.");
		}

		final WorkflPortfolio workflowPortfolio = loadPortfolio(portfolioId, false, requestContext, connection);
		setPortfolioState(workflowPortfolio, 1);

		final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(requestContext, getDbContext());
		final DocumentPatternDao documentPatternDao = new DocumentPatternDao(requestContext, getDbContext());
		final WflDocSigAnnotDao wflDocSigAnnotCaller = new WflDocSigAnnotDao(requestContext, getDbContext());
		final WorkflStepSignerDao stepSignerCaller = new WorkflStepSignerDao(requestContext, getDbContext());

		final List<WorkflDocument> uploadedDocuments = documentDao.findByPortfolio(workflowPortfolio.getId(), false, connection);
		final int uploadedDocumentsCount = uploadedDocuments.size();
		final int workflowAssociatedDocumentsCount = workflowDocumentTemplates.size();
		// Document limits count both workflow templates and documents already uploaded to the
		// portfolio. Example: 2 templates and 3 uploads give 5, which fails a maximum of 4 and
		// passes a minimum of 5.
		final int totalDocumentsCount = workflowAssociatedDocumentsCount + uploadedDocumentsCount;

		// check for min documents count.
		if (workflow.getMinDocuments() != null) {
			final long minDocCount = workflow.getMinDocuments();
			// A minimum of zero or less disables the check.
			if (minDocCount > 0 && minDocCount > totalDocumentsCount) {
				throw new PortalException("Cannot start signature workflow. Not enough documents uploaded in the portfolio with ID '"
						+ workflowPortfolio.getId() + "'. Min " + minDocCount + " documents required.", 400);
			}
		}

		// check for max documents count.
		if (workflow.getMaxDocuments() != null) {
			final long maxDocCount = workflow.getMaxDocuments();
			// A maximum of zero or less disables the check.
			if (maxDocCount > 0 && maxDocCount < totalDocumentsCount) {
				throw new PortalException("Cannot start signature workflow. To many documents in the portfolio with ID '"
						+ workflowPortfolio.getId() + "'. Max " + maxDocCount + " documents allowed.", 400);
			}
		}

		// check if only pdf
		if (conf.isEnabled("enforcepdfonly")) {
			// Only uploaded documents are checked for the pdf ending; workflow templates are not.
			for (final WorkflDocument document : uploadedDocuments) {
				if (!StringUtils.endsWithAny(document.getFileName(), new String[] { ".pdf" })) {
					throw new PortalException("Cannot start signature workflow. Only pdf documents are allowed but portfolio document '"
							+ document.getFileName() + "' is not a pdf document.", 400);
				}
			}
		}

		// write data to database
		if (connection instanceof ConnectionWrapper) {
			((ConnectionWrapper) connection).flushPending();
		}

		Map<String, Object> autoseals = null;
		if (workflowDefinedSealOnly) {
			Log.info("Workflow starter is allowed to override the seal config. Check for auto seal signature positions.");
			autoseals = ParamUtils.getNestedMap(paramMap, new String[] { "autosealpos" });
		} else {
			Log.info("Workflow starter is not allowed to override the seal config. Do not check auto seal signature positions.");
		}

		List<Map<String, Object>> metadata = ParamUtils.getList(paramMap, "metadata");
		ServiceLocator.getInstance().getMetadataService().storeMetaData(metadata, portfolioId);

		// Update portfolio documents that were uploaded and add auto seal signature positions. If available
		SigAnnotation autosealSigAnnot = null;
		// The default signature annotation is loaded only when no auto seal positions were passed;
		// when positions are given it stays null and is handed to the annotation builder as such.
		if (CollectionUtils.isEmpty(autoseals)) {
			autosealSigAnnot = createAnnotation(4, requestContext, connection);
		}

		// index uploaded documents after the workflow document templates
		final List<Long> newDocumentIds = new ArrayList<Long>();
		final Map<String, Long> newDocumentsMap = new HashMap<String, Long>();
		if (CollectionUtils.isNotEmpty(uploadedDocuments)) {
			// Uploaded documents are indexed after the templates, so templates keep indexes 0 to
			// n-1. Example: with 2 templates the first upload gets index 2, the next 3.
			int index = workflowAssociatedDocumentsCount;
			for (final WorkflDocument uploadedDocument : uploadedDocuments) {
				WorkflDocument key = new WorkflDocument();
				key.setId(uploadedDocument.getId());

				WorkflDocument cloneWorkflDocument = new WorkflDocument();
				cloneWorkflDocument.setIndex(index);

				// add autoseal position if provided
				if (autoseals != null && autoseals.containsKey(String.valueOf(uploadedDocument.getId()))) {
					final Map<String, Object> pdfAnnotationData = new HashMap<String, Object>();
					final Map<String, Object> autosealInfo = ParamUtils.getNestedMap(autoseals, new String[] { String.valueOf(uploadedDocument.getId()) });
					pdfAnnotationData.put("top", autosealInfo.get("top"));
					pdfAnnotationData.put("left", autosealInfo.get("left"));
					pdfAnnotationData.put("width", autosealInfo.get("width"));
					pdfAnnotationData.put("height", autosealInfo.get("height"));
					pdfAnnotationData.put("page", autosealInfo.get("page"));
					pdfAnnotationData.put("sigtype", "autoseal");
					PDFAnnotationDataItem annotationItem = createSignatureAnnotation(pdfAnnotationData, autosealSigAnnot,
							requestContext, connection, uploadedDocument);

					String annotationData = PdfAnnotationDataCodec.encode(annotationItem, true);
					cloneWorkflDocument.setAnnotationData(annotationData);
				}

				uploadedDocument.setIndex(index);

				newDocumentIds.add(uploadedDocument.getId());
				// Keyed by file name, so uploads sharing a name keep only the last id in this map,
				// while the id list keeps all of them.
				newDocumentsMap.put(uploadedDocument.getFileName(), uploadedDocument.getId());

				index++;
				try {
					long documentsUpdateCount = documentDao.update(cloneWorkflDocument, key, connection);
					// Each index update must touch exactly one document row, otherwise the start
					// is aborted.
					if (documentsUpdateCount != 1) {
						throw internalError("Updated " + documentsUpdateCount + " documents index. Must be exactly 1!");
					}
				} catch (QueryException | SQLException | ConfigException e) {
					throw wrapError("Cannot udpate index of workflow document", e);
				}
			}
		}

		final Map<Long, WorkflowStep> nameSpaceMap = new HashMap<Long, WorkflowStep>();
		final Map<String, WorkflowStep> authCodeMap = new HashMap<String, WorkflowStep>();
		final Map<Long, WorkflDocPattern> documentPatternMap = new HashMap<Long, WorkflDocPattern>();

		// validate portfolio before starting it
		for (final WorkflowStep step : workflowSteps) {
			// check signer is available
			final List<WorkflStepSigner> signers = stepSignerCaller.getSigners(step, connection);

			if (signers.isEmpty()) {
				throw new PortalException("Found no signer in database for workflow step with ID '"
						+ step.getId() + "'.", 404);
			}

			final WorkflStepSigner firstSgn = signers.get(0);

			// check if each step has documents
			List<StepDocument> downloads = DownloadFactory.visibleDocuments(uploadedDocuments,
					workflowPortfolio, step.getId(), true, false, requestContext, connection);

			// A step fails only when it sees no uploaded document and the workflow has no
			// templates either.
			if (CollectionUtils.isEmpty(downloads) && CollectionUtils.isEmpty(workflowDocumentTemplates)) {
				throw new PortalException("Cannot start workflow. In workflow step with ID '" + step.getId()
						+ "' with signer '" + firstSgn.getUsername() + "' no document is visible or signable.", 409);
			}

			// check that external signer is not restricted by document pattern
			if (signers.stream().anyMatch(signer -> signer.getSignerType().intValue() == 3) && !CollectionUtils.isEmpty(uploadedDocuments)) {
				final WflDocSigAnnot annotFilter = new WflDocSigAnnot();
				annotFilter.setReferenceId(1L);
				for (final WorkflDocument uploadedDocument : uploadedDocuments) {
					if (uploadedDocument.getPatternId() == null) {
						// okay, no pattern, so no restriction!
						continue;
					}

					// Loaded patterns are cached by id across all steps and documents to avoid
					// repeated lookups.
					WorkflDocPattern pattern = documentPatternMap.get(uploadedDocument.getPatternId());
					if (pattern == null) {
						pattern = documentPatternDao.findById(uploadedDocument.getPatternId(), connection);
						documentPatternMap.put(pattern.getId(), pattern);
					}

					final boolean openForExternalSigners = pattern.isExternalSignAllowed()
							&& pattern.isExternalViewAllowed();

					if (openForExternalSigners) { // the document pattern does not restrict external signers
						continue;
					}

					final WflDocSigAnnot restPattern = new WflDocSigAnnot();
					restPattern.setReferenceId(step.getId());
					restPattern.addCondition(annotFilter);
					long count = wflDocSigAnnotCaller.count(restPattern, connection);

					if (count > 0) { // check if user has assigned a signature position to the document
						throw new PortalException("Cannot start workflow. Document '" + uploadedDocument.getFileName() + "' is restricted by document pattern. But a signature position was set for an external signer '" + firstSgn.getUsername() + "'.", 409);
					}
				}
			}

			// check that a signer is not assigned to the same action in several steps, if configured
			final Long actionId = ServiceLocator.getInstance().getActionResolver().getActionType(step.getRequirementId());
			// Whether one signer may appear in several steps is decided per resolved action id by
			// the workflow config.
			if (WorkflowConfigService.isSameSignerForbidden(conf, actionId.intValue())) {

				final List<StepDocument> stepDownloads = DownloadFactory.visibleDocuments(uploadedDocuments, workflowPortfolio, step.getId(), false, true, requestContext, connection);

				for (final WorkflStepSigner signer : signers) {
					final SignerRoles role = new SignerRoles(signer.getSignerType());

					// The first step seen for a user id, or for an external signer's name, is
					// remembered; a later step with the same signer is compared against it.
					// Signers with neither a user id nor the external role are not tracked.
					WorkflowStep otherStep = null;
					if (signer.getSecSignIdId() != null) {
						if (nameSpaceMap.get(signer.getSecSignIdId()) != null) {
							otherStep = nameSpaceMap.get(signer.getSecSignIdId());
						} else {
							nameSpaceMap.put(signer.getSecSignIdId(), step);
						}

					} else if (role.isExternal()) {
						if (authCodeMap.get(signer.getUsername()) != null) {
							otherStep = authCodeMap.get(signer.getUsername());
						} else {
							authCodeMap.put(signer.getUsername(), step);
						}
					}

					if (otherStep != null) {
						final Long otherActionId = ServiceLocator.getInstance().getActionResolver().getActionType(otherStep.getRequirementId());

						// compare action ids, because only the same action will be forbidden!
						if (actionId.equals(otherActionId)) {
							final List<StepDocument> otherDownloads = DownloadFactory.visibleDocuments(uploadedDocuments, workflowPortfolio, otherStep.getId(), false, true, requestContext, connection);

							// lookup if same document for both steps!
							final List<StepDocument> intersection = otherDownloads.stream()
									.filter(other -> stepDownloads.stream()
											.anyMatch(current -> current.getDocumentId()
													.equals(other.getDocumentId())))
									.collect(Collectors.toList());

							if (CollectionUtils.isNotEmpty(intersection)) {
								final String type = role.isExternal() ? "external signer" : "user";
								throw new PortalException("The " + type + " '" + signer.getUsername()
										+ "' for action '" + AnnotationTypeUtil.getActionName(actionId.intValue())
										+ "' was assigned as a signer for '" + AnnotationTypeUtil.getActionName(otherActionId.intValue())
										+ "' in another step. This is not allowed according the workflow config.", 400);
							}
						}
					}
				}
			}
		}

		convertSigPosAnnotations(workflowPortfolio, requestContext, connection);

		/*
		 * Copy workflow closures to portfolio closures.
		 */

		final WorkflClosureDao workflClosureCaller = new WorkflClosureDao(requestContext, getDbContext());
		final ClosureCaller wflPfClosureCaller = new ClosureCaller(requestContext, getDbContext());

		final List<WorkflClosure> closures = workflClosureCaller.findByWorkflowId(workflowId, connection);
		for (final WorkflClosure workflClosure : closures) {
			final WorkflPfClosure pfClosure = new WorkflPfClosure();
			// The workflow id getter is excluded from the copy; the closure is bound to the
			// portfolio instead.
			BaseDao.copyProperties(workflClosure, pfClosure, new String[] { "getWorkflowId" });
			pfClosure.setPortfolioId(portfolioId);

			try {
				wflPfClosureCaller.save(pfClosure, connection);
			} catch (QueryException e) {
				throw wrapError("Cannot copy workflow closure into portfolio closures", e);
			}
		}

		// The returned map links workflow action ids to the new portfolio step ids; its values are
		// the step ids used for signature positions and the start.
		final Map workflowActionId2stepId = copyWorkflowSteps(workflowPortfolio, workflowSteps, newDocumentIds, newDocumentsMap,
				workflowDocumentTemplates, stepSignaturePositions, autoPlacements, nameState, requestContext, connection);

		final ArrayList stepIds = new ArrayList<>(workflowActionId2stepId.values());

		// Templates are copied after the steps because they need the action-to-step mapping to
		// attach to the new steps.
		final Map documentTemplate2document = copyTemplateDocuments(workflowDocumentTemplates,
				workflowActionId2stepId, workflowPortfolio, stepSignaturePositions, filledForms, requestContext, connection);

		insertStepSignaturePositions(portfolioId, stepSignaturePositions, stepIds, documentTemplate2document,
		autoPlacements, regenerateAnnotation, filledForms, requestContext, connection);

		addPortfolioManagersAndObservers(workflowPortfolio, requestContext, connection);

		// The start is prepared last, after closures, steps, templates, signature positions and
		// managers are in place.
		prepareWorkflowStart(portfolioId, stepSignaturePositions, stepIds, requestContext, connection);
	}

  /**
   * Managers and observers are stored first, then registered with the handler service for both the
   * portfolio and workflow IDs.
   */
  private final void addPortfolioManagersAndObservers(@NotNull WorkflPortfolio portfolio, RequestContext context, Connection conn) throws PortalException, SQLException, ConfigException {
    Objects.requireNonNull(portfolio, "Cannot add WorkflowPortfolioHandlers from RequestData. Given portfolio must not be null.");
    var requestData = this.getRequestBody();
    var portfolioId = portfolio.getId();
    var workflowId = portfolio.getId();

    // portfolio managers
    var portfolioManagerParameters = ParamUtils.getList(requestData, "portfoliomanagers");
    var portfolioManagers = this.toStringMaps(portfolioManagerParameters);
    List storedPortfolioManagers = createObservers(portfolioManagers, () -> {
      var portfolioManager = new WorkflPfManager();
      portfolioManager.setPortfolioId(portfolioId);
      return portfolioManager;
    }, context, conn);

    // portfolio observers
    var portfolioObserverParameters = ParamUtils.getList(requestData, "portfolioobservers");
    var portfolioObservers = this.toStringMaps(portfolioObserverParameters);
    List storedPortfolioObservers = createObservers(portfolioObservers, () -> {
      var portfolioObserver = new WorkflPfObserver();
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
      var documentDAO = new WorkflDocumentDao2(context, this.getDbContext());

      var workflowConf = this.loadWorkflowConf(this.getOrgId(), context, conn);
      var enforcePdfOnly = workflowConf.isEnabled("enforcepdfonly");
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

        document.setCreatedBy(this.getCurrentUserId());
        document.setPortfolioId(portfolio.getId());

        // Exactly one of content or storage path is set, depending on whether a container factory
        // exists. The original fields keep the first version.
        document.setContent((byte[]) contentAndPath.getKey());
        document.setStoragePath((String) contentAndPath.getValue());
        document.setOriginalContent((byte[]) contentAndPath.getKey());
        document.setOriginalContentPath((String) contentAndPath.getValue());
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
          throw this.wrapError("Cannot insert workflow template document", e);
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
    var docSigAnnotBO = new DocSigAnnotBo(context, getDbContext());
    var wflDocSigAnnotDAO = new WflDocSigAnnotDao(context, getDbContext());
    List<WflDocSigAnnot> annotations = wflDocSigAnnotDAO.find(annotationQuery, conn);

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
        throw this.wrapError("Cannot update workflow portfolio doc sig annot for document with ID " + document.getId() + " from template document with ID " + workflowDocTmplt.getId(), e);
      }
    }
  }

  private final void copyDocAccess(WorkflDocTmplt workflowDocTmplt, WorkflPortfolio portfolio, WorkflDocument document, Map<Long, WorkflPfStep> wflTmplt2WflPfStep, RequestContext context, Connection conn) throws PortalException {
    DocAccessBo docAccBO = new DocAccessBo(context, this.getDbContext());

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
        throw this.wrapError("Cannot update workflow portfolio doc access for document with ID " + document.getId() + " from template document with ID " + workflowDocTmplt.getId(), e);
      }
    } else {
      for (WorkflPfStep workflPfStep : wflTmplt2WflPfStep.values()) {
        WorkflPfDocAccess access = new WorkflPfDocAccess();
        access.setPfStepId(workflPfStep.getId());
        access.setWorkflowId(portfolio.getId());
        access.setDocumentId(document.getId());

        var signable = BeanMapper.isTrue(workflowDocTmplt.getSignInWorkflow());
        // A signable document is always made viewable too.
        var viewable = BeanMapper.isTrue(workflowDocTmplt.getUseInWorkflow()) || signable;

        access.setSignable(Boolean.valueOf(signable));
        access.setViewable(Boolean.valueOf(viewable));

        try {
          docAccBO.insert(access, conn);
        } catch (QueryException | ConfigException | SQLException e) {
          throw this.wrapError("Cannot update workflow portfolio doc access for document with ID " + document.getId() + " from template document with ID " + workflowDocTmplt.getId(), e);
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
        storageFile = containerFactory.newStorageFile();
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
          FileUtils.writeFile(storageFile, workflDocTmplt.getDocument());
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
      WorkflStepSignerDao stepSignerDao = new WorkflStepSignerDao(context, this.getDbContext());
      StepSignerLoader stepSignerLoader = new StepSignerLoader(context, getDbContext());
      WflDocSigAnnotDao wflDocSigAnnotDAO = new WflDocSigAnnotDao(context, getDbContext());
      DocSigAnnotBo signatureAnnotationsBO = new DocSigAnnotBo(context, this.getDbContext());

      FormWorkflowStepDao2 frmWflStepDao = new FormWorkflowStepDao2(context, this.getDbContext());
      FormWorkflPfStepDao2 frmWfPfStepDao = new FormWorkflPfStepDao2(context, this.getDbContext());

      FormInstanceQuery formInstanceQuery = new FormInstanceQuery(context, getDbContext());
      new FormDao2(context, this.getDbContext());

      new FormInstanceDao2(context, this.getDbContext());
      FormPdfRenderer formPdfRenderer = ServiceLocator.getInstance().getFormPdfRenderer();

      Map<Long, Long> formInstanceMap = new HashMap<>();
      PortfolioStepBo wflPfStepBO = new PortfolioStepBo(context, this.getDbContext());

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
        wflPfStep.setPortfolioId(portfolio.getId());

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
        List<WorkflStepSigner> signerList = stepSignerDao.find(stepSigner, conn);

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
              wflPfSigner.setUsername(SecSignerSession.newSignerName());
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
                  var procurationDAO = new ProcurationDao(context, this.getDbContext());
                  var proc = procurationDAO.findByPrincipal(procuration, this.getOrgId(), conn);
                  wflPfSigner.setProcurationId(proc.getId());
                }
              } else if (stepData.get("procurationid") != null) {
                var procurationId = ParamUtils.getLong(stepData, new String[] {"procurationid"});
                var procurationDAO = new ProcurationDao(context, this.getDbContext());
                procurationDAO.checkExists(procurationId, this.getOrgId(), conn);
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
        signatureAnnotation.unsetFields(new String[] {"documentId"});

        List<WflDocSigAnnot> annotations = wflDocSigAnnotDAO.find(signatureAnnotation, conn);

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

        List<FormWorkflowStep> wflStepList = frmWflStepDao.find(wflStep, conn);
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
                var doc = this.findWorkflowDocument(documentId, false, false, context, conn);
                // check if the doc already has a current form instance which matches the current instance
                if (doc != null && doc.getFormId() != null) {
                  formInstance = formInstanceQuery.findById(doc.getFormId(), conn);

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
            var docDao = new WorkflDocumentDao2(context, this.getDbContext());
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
              var uploadDocWrapper = new UploadedDocBo(context, this.getDbContext());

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
              var docCheckWrapper = new DocCheckBo(context, this.getDbContext());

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

    StepSignerLoader stepSignerLoader = new StepSignerLoader(context, getDbContext());
    WorkflowConf workflowConf = this.loadWorkflowConf(this.getOrgId(), context, connection);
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

    /**
     * Moves the document content to a new store file. Record and content are cleared so only the
     * file path is kept. Without a file store it only logs and returns, and the content stays on
     * the document unchanged.
     */
    protected final void storeDocumentToFile(WorkflDocument document) throws IOException {
        ContainerFactory containerFactory = (ContainerFactory)ContextHolder.getContainerFactory();
        if (containerFactory == null) {
            Log.warn("Document was supposed to be stored on the filesystem, but no filesystem store is available. Storing in DB instead.");
            return;
        }
        File storeFile = containerFactory.newStorageFile();
        String absolutePath = storeFile.getAbsolutePath();
        Log.info("Writing document's clone to the storage file " + absolutePath + ".");
        // The file is written before the content is cleared. If writing fails, the document still
        // holds its bytes.
        FileUtils.writeFile(storeFile,document.getContent());
        document.setDocumentRecord((DocumentRecord)null);
        document.setContent((byte[])null);
        document.setStoragePath(absolutePath);
        document.setStoragePath(absolutePath);
    }

    /**
     * Moves the signers of stepId in the source portfolio to targetStepId. With a clone, they are
     * also moved to the clone's portfolio; with a null clone, they stay in the source portfolio.
     * The consumer sees each signer after these changes and before it is saved.
     */
    protected final void updateSigners(
            @NotNull WorkflPortfolio portfolio, WorkflPortfolio clone,
            @NotNull Long stepId, @NotNull Long targetStepId,
            @Nullable Consumer<WflPfStepSigner> consumer,
            RequestContext requestContext, Connection connection
    ) throws QueryException, ConfigException, SQLException {
        Objects.requireNonNull(portfolio,"Given portfolio must not be null.");
        Objects.requireNonNull(stepId,"Given step ID must not be null.");
        Objects.requireNonNull(targetStepId,"Given step ID must not be null.");
        final StepSignerLoader stepSignerLoader = new StepSignerLoader(requestContext, getDbContext());
        for (WflPfStepSigner signer : stepSignerLoader.findByStep(stepId, portfolio.getId(), connection)) {
            if (clone != null) {
                signer.setPortfolioId(clone.getId());
            }
            signer.setStepId(targetStepId);
            if (consumer != null) consumer.accept(signer);
            stepSignerLoader.save(signer, connection);
        }
    }

    protected final void updateClosures(
            @NotNull WorkflPortfolio portfolio, @NotNull WorkflPortfolio clone,
            RequestContext requestContext,
            Connection connection, DbContext dbContext
    ) throws SQLException, QueryException, ConfigException {
        Objects.requireNonNull(portfolio,"Given portfolio must not be null.");
        Objects.requireNonNull(clone,"Given portfolio clone must not be null.");

        final ClosureCaller closureCaller = new ClosureCaller(requestContext, dbContext);
        // Closures are moved to the clone, so the source portfolio has none left afterwards.
        for (WorkflPfClosure closure : closureCaller.findByPortfolioId(portfolio.getId(), connection)) {
            closure.setPortfolioId(clone.getId());
            closureCaller.save(closure, connection);
        }
    }

    protected final void updateObservers(
            @NotNull WorkflPortfolio portfolio, @NotNull WorkflPortfolio clone, boolean updateProtectedObservers,
            RequestContext requestContext,
            Connection connection, DbContext dbContext
    ) throws SQLException, ConfigException, QueryException {
        Objects.requireNonNull(portfolio,"Given portfolio must not be null.");
        Objects.requireNonNull(clone,"Given portfolio clone must not be null.");

        final ObserverRepo observerRepo = new ObserverRepo(requestContext, dbContext);
        final WorkflPfObserver observer = new WorkflPfObserver();
        observer.setPortfolioId(portfolio.getId());
        // Entries are moved, not copied: the source portfolio loses them. The exception is the
        // current user's own observer entry, which stays on the source unless
        // updateProtectedObservers is true.
        for (WorkflPfObserver observer1 : observerRepo.find(observer, connection)) {
            // Unless requested, the observer entry of the context's user is not moved to the clone.
            if (!updateProtectedObservers && observer1.getUserIdId().equals(getCurrentUserId())) {
                continue;
            }
            observer1.setPortfolioId(clone.getId());
            observerRepo.save(observer1, connection);
        }
    }

    protected final void updateManagers(
            @NotNull WorkflPortfolio portfolio, @NotNull WorkflPortfolio clone,
            RequestContext requestContext,
            Connection connection, DbContext dbContext
    ) throws SQLException, ConfigException, QueryException {
        Objects.requireNonNull(portfolio,"Given portfolio must not be null.");
        Objects.requireNonNull(clone,"Given portfolio clone must not be null.");

        final ManagerRepo managerRepo = new ManagerRepo(requestContext, dbContext);
        final WorkflPfManager manager = new WorkflPfManager();
        manager.setPortfolioId(portfolio.getId());
        // Managers are moved to the clone, so the source portfolio has none left afterwards.
        for (WorkflPfManager manager1 : managerRepo.find(manager, connection)) {
            manager1.setPortfolioId(clone.getId());
            managerRepo.save(manager1, connection);
        }
    }

    protected final void copyPortfolioFields(
            @NotNull WorkflPortfolio portfolio, @NotNull WorkflPortfolio clone,
            @NotNull RequestContext requestContext,
            @NotNull Connection connection
    ) throws SQLException, ConfigException, QueryException {
        Objects.requireNonNull(portfolio,"Given portfolio must not be null.");
        Objects.requireNonNull(clone,"Given portfolio clone must not be null.");

        // The note is carried over only from a portfolio that is not itself a clone. Cloning a
        // clone leaves the clone without a note.
        clone.setNote(portfolio.getClonedFrom()== null ? portfolio.getNote() : null);
        clone.setDescription(portfolio.getDescription());
        clone.setContextId(portfolio.getContextId());
        clone.setContextName(portfolio.getContextName());
        clone.setEmailGroupId(portfolio.getEmailGroupId());
        clone.setOrdered(portfolio.getOrdered());
        clone.setPresetId(portfolio.getPresetId());
        clone.setSigPosBySigner(portfolio.getSigPosBySigner());
        clone.setSealDocsAtEnd(portfolio.getSealDocsAtEnd());
        clone.setSealProtocolAtEnd(portfolio.getSealProtocolAtEnd());
        clone.setInformStarterAtEnd(portfolio.getInformStarterAtEnd());
        // clonedFrom points at the direct source, not at the first portfolio of a chain.
        clone.setClonedFrom(portfolio.getId());
        final PortfolioNameBo portfolioNameBo = new PortfolioNameBo(requestContext, getDbContext());
        final WorkflPortfolio originalName = new WorkflPortfolio();
        originalName.setId(clone.getId());
        // Writes over the row with the clone's own ID, so the clone must already be stored before
        // this call.
        portfolioNameBo.update(clone, originalName, connection);
    }

    /**
     * Resolves the portfolio ID used for adding the given template.
     * If {@code portfolioID_} is given, it is returned. Otherwise the ID is read from the request body
     * or from the result of adding the request's document patterns. If no ID is found that way,
     * a portfolio is created and its ID is returned.
     * @param templateID_ template ID added as step to a potentially existing workflow.
     * @param wfStarterUserID_ The user ID of the workflow starter.
     * @param fileInputStatusID_ The status ID of the file input.
     * @param portfolioID_ If given, this ID is returned.
     * @throws SQLException if a data access object problem occurs.
     * @throws ConfigException if there is a problem with the server config.
     */
    protected Long resolvePortfolioId(
            Long templateID_, Long wfStarterUserID_, Long fileInputStatusID_, Long portfolioID_, Boolean manage_,
            RequestContext requestContext, Connection connection
    ) throws SQLException, PortalException, ConfigException {

        // The request body value "portfolioid" is used only if no explicit portfolio ID is passed.
        final Map<String, Object> portfoName = getRequestBody();
        Long currentPFID = portfolioID_ == null ? ParamUtils.getLong(portfoName, "portfolioid" ) : portfolioID_;
        List<Map<String, Object>> documentPatterns = ParamUtils.getList(portfoName, "documentPatterns");

        // Adding document patterns can itself create a portfolio. Its ID is taken only if none was
        // known before, so an existing portfolio is never replaced.
        if (!CollectionUtils.isEmpty(documentPatterns)) {
            final Map<String, Object> docPattern = addDocumentPatterns(
                templateID_, currentPFID, fileInputStatusID_, wfStarterUserID_,
                ParamUtils.getLong(portfoName, "docpatternid"),
                documentPatterns,
                ParamUtils.getValue(portfoName, "documentPatterns"),
                requestContext, connection
            );
            if (currentPFID== null) currentPFID = ParamUtils.getLong(docPattern, "portfolioid");
        }

        // A new portfolio is created only when neither the caller, the body nor the pattern result
        // gives an ID. It is named after the template's shortname, or gets a generated name.
        if (currentPFID!=null) return currentPFID;
        String wfname;
        if (templateID_ != null) {
            final Workflow workflow = loadWorkflow(templateID_, requestContext,connection);
            wfname = workflow.getShortName();
        } else {
            wfname = generateWorkflowName(null, requestContext, connection);
        }
        final WorkflPortfolio wfPortfolio = createPortfolio(wfname, fileInputStatusID_, wfStarterUserID_, getCurrentUserId(),getOrgId(), requestContext, connection);
        return wfPortfolio.getId();
    }

    /**
     * Creates the portfolio with the given ID from the template with the given ID.
     * @param templateID_ The ID of the workflow from which the portfolio is created.
     * @param portfolioID_ The ID of the portfolio to be created.
     * @throws ConfigException if there is a problem with the server config.
     * @throws SQLException if a database object problem occurs.
     */
    protected void createPortfolioFromTemplate(
            @NotNull Long templateID_, @NotNull Long portfolioID_, Long userID_, Long wfStrategyId, SignerNameState nameState,
            RequestContext requestContext, Connection connection
    ) throws ConfigException, SQLException, PortalException {
        // Step and form definitions come from the request body's "steps" and "forms", not from
        // parameters.
        Objects.requireNonNull(templateID_, "Cannot create WorkflowPortfolio from template. Given templateID must not be null.");
        Objects.requireNonNull(portfolioID_, "Cannot create WorkflowPortfolio from template. Given portfolioID must not be null.");
        final Map<String, Object> portfoName = getRequestBody();
        List<Map<String, Object>> forms = ParamUtils.getList(portfoName,"forms");

        TemplateRepo templateRepo = new TemplateRepo(requestContext, getDbContext());
        Workflow workflow = templateRepo.getTemplate(templateID_, connection);

        copyTemplateToPortfolio(
                templateID_, portfolioID_, userID_, wfStrategyId,workflow, ParamUtils.getList(portfoName,"steps"), 
                forms, portfoName, nameState, 
                requestContext, connection
        );
    }

    /**
     * Merges several userRole mappings.
     * @param mergedUserRoles_ the map of user role maps into which
     * to merge the other map of user roles.
     * @param userRoles_ the userRole map that is merged into 
     * {@code mergedUserRoles_}.
     */
    @SuppressWarnings("unchecked")
    protected void mergeUserRoles(
            Map<String,Object> mergedUserRoles_, Map<String,Object> userRoles_
    ) {
        // Keys of userRoles_ missing in the target are put in by reference, not copied. Later
        // merges therefore change the map that userRoles_ also holds.
        for (Map.Entry<String,Object> userRoleMapping : userRoles_.entrySet()) {
            if (mergedUserRoles_.containsKey(userRoleMapping.getKey())) {
                // Entry for this workflow existed before. Merge.
                final Map<String, Object> mergedUserRoles = ((Map<String, Object>) mergedUserRoles_.get(userRoleMapping.getKey() ));
                final Map<String, Object> userRoles = ((Map<String, Object>) userRoleMapping.getValue());
                // Each role flag becomes the OR of both maps, so a role granted by any source is
                // kept. Other keys in the target map stay as they were.
                mergedUserRoles.put("iseditor",
                    BeanMapper.or(
                        ParamUtils.getBoolean(mergedUserRoles, "iseditor"),
                        ParamUtils.getBoolean(userRoles,"iseditor")
                    )
                );
                mergedUserRoles.put("iscreator", 
                    BeanMapper.or(
                        ParamUtils.getBoolean(mergedUserRoles,"iscreator"),
                        ParamUtils.getBoolean(userRoles,"iscreator")
                    )
                );
                mergedUserRoles.put("isuser", 
                    BeanMapper.or(
                        ParamUtils.getBoolean(mergedUserRoles,"isuser"), 
                        ParamUtils.getBoolean(userRoles,"isuser")
                    )
                );
            } else {
                // No data existed yet. Set the map as is.
                mergedUserRoles_.put(userRoleMapping.getKey(), userRoleMapping.getValue());
            }
        }
    }

    /**
     * Creates a map of the workflows the given user has created,
     * containing the roles the user has in these workflows.
     * @param creatorID_ the user ID whose roles in the workflows shall be returned. Must not be null.
     * @return {@code Map} containing the role maps keyed by workflow ID.
     * @throws SQLException if there is a problem with the underlying db.
     * @throws ConfigException if there is a problem with the server config.
     * @throws PortalException if the {@code creatorID_} is null.
     */
    protected Map<String,Object> getCreatorWorkflows(
                Long creatorID_, RequestContext requestContext, Connection connection
    ) throws SQLException, ConfigException, PortalException {
        // Callers asking about their own user skip the template-list permission. Anyone else,
        // including unauthenticated callers (null bearer), must hold it.
        final Long bearerId = getCurrentUserId();
        if (bearerId == null || !bearerId.equals(creatorID_)) {
            checkPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",  requestContext, connection);
        }
        // Checked after the permission check, so a null ID still requires the permission before
        // the 400 error.
        if (creatorID_ == null) throw new PortalException("Cannot get list of all templates/workflows the user has created. Creator user id is null.", 400);
        Map<String, Object> creatorWorkflows = new HashMap<String,Object>();
        for (Workflow workflow : findCreatedWorkflows(creatorID_, requestContext, connection)) {
            final String workflowID = String.valueOf(workflow.getId());
            // Each workflow gets its role map from toWorkflowMap once. A repeated workflow ID from
            // the finder reuses the existing map instead of building a new one.
            Map<String, Object> userRoles = ParamUtils.getMap(creatorWorkflows, workflowID);
            if (userRoles == null) userRoles = toWorkflowMap(workflow,true, requestContext, connection);
            userRoles.put("iscreator", WorkflowDao.isCreator(creatorID_,workflow));
            creatorWorkflows.put(workflowID,userRoles);  
        }
        return creatorWorkflows;
    }

    /**
     * Creates a map of the workflows in which the given user is editor,
     * containing the roles the user has in these workflows.
     * @param editorID_ the user ID whose roles in the workflows shall be returned. Must not be null.
     * @return {@link Map} containing the role maps keyed by workflow ID.
     * @throws SQLException if there is a problem with the underlying db.
     * @throws ConfigException if there is a problem with the server config.
     * @throws PortalException if the {@code editorID_} is null.
     */
    protected Map<String,Object> getEditorWorkflows(
                Long editorID_, RequestContext requestContext, Connection connection
    ) throws SQLException, ConfigException, PortalException {
        final Long bearerId = getCurrentUserId();
        // Same own-user permission shortcut as in getCreatorWorkflows.
        if (bearerId == null || !bearerId.equals(editorID_)) {
            checkPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",  requestContext, connection);
        }
        if (editorID_ == null) throw new PortalException("Cannot get list of all templates/workflows the user is editor. Editor user id is null.", 400);
        Map<String, Object> editorWorkflows = new HashMap<String,Object>();
        final List<Workflow> editorTemplates = findEditableWorkflows(editorID_,requestContext, connection);
        for (Workflow workflow : editorTemplates) {
            final String workflowID = String.valueOf(workflow.getId());
            Map<String, Object> userRoles = ParamUtils.getMap(editorWorkflows, workflowID);
            if (userRoles == null) userRoles = toWorkflowMap(workflow,true, requestContext, connection);
            userRoles.put("iseditor", Boolean.TRUE);
            userRoles.put("iscreator", WorkflowDao.isCreator(editorID_,workflow));
            editorWorkflows.put(workflowID,userRoles);  
        }
        return editorWorkflows;
    }

    /**
     * Creates a map of the workflows in which the given user is user,
     * containing the roles the user has in these workflows.
     * @param userID_ the user ID whose roles in the workflows shall be returned. Must not be null.
     * @return {@code Map} containing the role maps keyed by workflow ID.
     * @throws SQLException if there is a problem with the underlying db.
     * @throws ConfigException if there is a problem with the server config.
     * @throws PortalException if the {@code userID_} is null.
     */
    protected Map<String,Object> getAccessorWorkflows(
                Long userID_, RequestContext requestContext, Connection connection
    ) throws SQLException, ConfigException, PortalException {
        final Long bearerId = getCurrentUserId();
        // Same own-user permission shortcut as in getCreatorWorkflows.
        if (bearerId == null || !bearerId.equals(userID_)) {
            checkPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",  requestContext, connection);
        }
        if (userID_ == null) throw new PortalException("Cannot get list of all templates/workflows the user is accessor/user. Accessor user id is null.",
            400
        );
        Map<String, Object> userWorkflows = new HashMap<String,Object>();
        final List<Workflow> userTemplates = findUsableWorkflows(userID_,requestContext, connection);
        for (Workflow workflow : userTemplates) {
            final String workflowID = String.valueOf(workflow.getId());
            Map<String, Object> userRoles = ParamUtils.getMap(userWorkflows, workflowID);
            if (userRoles == null) userRoles = toWorkflowMap(workflow,true, requestContext, connection);
            userRoles.put("isuser", Boolean.TRUE);
            userRoles.put("iscreator", WorkflowDao.isCreator(userID_,workflow));
            userWorkflows.put(workflowID,userRoles);  
        }
        return userWorkflows;
    }

    /**
     * Creates a {@link PdfContext} object from the given bytes.
     * @param bookWflDocument_ The bytes of the PDF.
     * @throws PortalException if the bytes are no PDF or in case of any parsing problem.
     * @return The PdfContext object
     */
    public static PdfContext parseWorkflowPdf(byte[] bookWflDocument_) throws PortalException {
        // The byte check runs first, so non-PDF input is reported as a server error before any
        // parsing is attempted.
        if (!StringUtils.isPdf(bookWflDocument_)) throw 
            internalError("Workflow document does not contain a PDF");
        PdfContext context;
        try {
            context = new PdfContext(bookWflDocument_);
        } catch (ParseException | PdfException e) {
            throw wrapError("Internal parse or PDF exception",e);
        }
        return context;
    }

    /**
     * Finds the workflow whose ID or shortname is given as first path parameter.
     * Returns null if no workflow is found or if the parameter is null or 'Start'.
     * @return The workflow.
     * @throws PortalException if a problem occurs when loading the workflow.
     * @throws SQLException if there is a problem with the underlying db.
     */
    protected Workflow findWorkflowByShortname(
            RequestContext requestContext, Connection connection
    ) throws SQLException, PortalException {
        // A numeric parameter is always treated as an ID, even if a workflow has a digits-only
        // shortname. A shortname match returns the first hit only.
        final String wfShortname = getParam(0);
        if (wfShortname == null) return null;
        if ("Start".equalsIgnoreCase(wfShortname)) return null;
        if (StringUtils.isNumeric(wfShortname)) {
            Workflow workflow = loadWorkflow(Long.valueOf(wfShortname),requestContext, connection);
            Log.info("Found workflow with shortname '" + 
                workflow.getShortName() + "' and ID '" + 
                workflow.getId() + "'."
            );
            return workflow;
        } else {
            final WorkflowDao workflowDao = new WorkflowDao(requestContext, getDbContext());
            List<Workflow> workflows = workflowDao.findByShortname(wfShortname, Boolean.TRUE,getOrgId(), connection);
            if (!workflows.isEmpty()) {
                final Workflow workflow = workflows.get(0);
                Log.info("Found workflow with shortname '" +
                    workflow.getShortName() + "' and ID '" +
                    workflow.getId() + "'."
                );
                return workflow;
            } else return null;
        }
    }

    /**
     * Completes an adhoc portfolio row that already exists under portfolioID_. The row is filled
     * from the request: name, members, steps, forms, documents, metadata and seal positions. The
     * order of these steps matters; see below.
     */
    protected void startAdhocWorkflow(
            final Long portfolioID_,
            Long contextID_, final Long wfPresetId_, boolean appendNumberIfNameExists,
            RequestContext requestContext, Connection connection
    ) throws ConfigException, PortalException, SQLException {
        Objects.requireNonNull(portfolioID_, "Cannot create adhoc workflow portfolio. Portfolio ID is null");
        final WorkflPortfolio newPortfolio = buildAdhocPortfolio(contextID_, wfPresetId_, requestContext, connection);

        // Only portfolios not started from a template need the create-workflow permission. A
        // template start is covered by the template itself.
        if (BeanMapper.isFalse(newPortfolio.isStartedFromTemplate())) {
            checkPermission(
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow", 
                requestContext, connection
            );
        }

        final WorkflowConf conf = loadWorkflowConf(getOrgId(), requestContext, connection);

        final PortfolioNameBo portfolioNameBo = DaoFactory.getDao(PortfolioNameBo.class);
        // A missing name is always generated, and the uniqueness check is skipped. A given name is
        // rejected with 400 only if the config demands unique names, the caller did not allow
        // numbering, and the name already exists for this client.
        if (StringUtils.isEmpty(newPortfolio.getName())) {
            // The portfolio name is missing. Generate one.
            final String name = generateWorkflowName(portfolioID_, requestContext, connection);
            Log.info("Created workflow name for temporary workflow '" + name + "'.");
            newPortfolio.setName(name);
        } else if (BeanMapper.isTrue(conf.getUniqueNames())
            && !appendNumberIfNameExists
            && portfolioNameBo.countByName(newPortfolio.getName(),getOrgId(), connection) > 0
        ) {
            throw new PortalException(
                getLocalizedMessage("80000878", Collections.singletonMap("%name%",newPortfolio.getName())), 
                400
            );
        }
        long newPortfolioId;
        final WorkflPortfolio prevEntity = new WorkflPortfolio();
        prevEntity.setId(portfolioID_);
        try {
            // update() returns the number of rows written. Exactly one row must match the given
            // portfolio ID; 0 means no such portfolio and >1 means a duplicate ID, and both are
            // server errors.
            newPortfolioId = portfolioNameBo.update(newPortfolio, prevEntity, connection);
        }
        catch(QueryException e) {
            throw wrapError("Cannot update adhoc workflow portfolio", e);
        }
        if (newPortfolioId != 1) {
            throw internalError("Could not update the portfolio. Updated " + newPortfolioId + " instances in database with ID '" + portfolioID_ + "'.");
        }
        final Map<String, Object> portfoName = getRequestBody();

        // Managers, observers and closures are saved before the steps, and each call is given
        // false for its boolean flag.
        List<Map<String, String>> managers = toStringMaps(ParamUtils.getList(portfoName, "portfoliomanagers"));
        savePortfolioManagers(portfolioID_, managers,false, requestContext, connection);

        List<Map<String, String>> observers = toStringMaps(ParamUtils.getList(portfoName, "portfolioobservers"));
        savePortfolioObservers(portfolioID_,observers,false, requestContext, connection);

        List<Map<String, Object>> closures = ParamUtils.getList(portfoName, "closures");
        insertWorkflowClosures(portfolioID_,closures,false, requestContext, connection);

        List<Map<String, Object>> steps = ParamUtils.getList(portfoName,"steps");
        List<Map<String, Object>> forms = ParamUtils.getList(portfoName,"forms");
        // Write the workflow steps.
        createPortfolioSteps(portfolioID_,steps,forms, portfoName, requestContext, connection);
        Map<String, Object> formWithFilledForm = ParamUtils.getMap(portfoName,"filledForms");
        processFilledForms(
            portfolioID_, steps, forms, portfoName, 
            formWithFilledForm,appendNumberIfNameExists,true, 
            requestContext, connection
        );
        final List portfolioSteps = new PortfolioStepBo(requestContext, getDbContext()).getSteps(portfolioID_, connection);
        final DocumentTemplateFiller formEditorTemplateFiller = ServiceLocator.getInstance().getTemplateFiller();

        // We want to fill the form fields ...
        final FormFieldSet entitledFormFieldSet = formEditorTemplateFiller.createFieldSet(formWithFilledForm);
        // Form fields are filled on the freshly loaded portfolio, so documents include the steps
        // and forms written above before checkDocuments runs.
        formEditorTemplateFiller.fillPortfolioForms(
            loadPortfolio(portfolioID_, false, requestContext, connection), true, false,false,
            false, entitledFormFieldSet, getLocale(),null
        );
        checkDocuments(portfolioID_, requestContext, connection);

        // Store the portfolio metadata.
        List<Map<String, Object>> metadata = ParamUtils.getList(portfoName, "metadata");
        ServiceLocator.getInstance().getMetadataService().storeMetaData(metadata,portfolioID_);

        // Whether the starter may supply auto seal positions depends on the session type, with the
        // same switches as buildAdhocPortfolio. Without permission, null is passed and the
        // request's "autosealpos" is ignored.
        boolean overrideSealConfig = false;
        if (AccessChecker2.isApiSession()) {
            overrideSealConfig = conf.isEnabled("signature_portal_api_overrides_seal_config");
        } else {
            overrideSealConfig = conf.isEnabled("workflow_starter_overrides_seal_config");
        }
        Map<String, Object> autoSealInputMap = null;
        if (overrideSealConfig) {
            Log.info("Workflow portfolio starter is allowed to override the seal config. Check for auto seal signature positions.");
            autoSealInputMap = ParamUtils.getMap(portfoName, "autosealpos");
        } else {
            Log.info("Workflow portfolio starter is not allowed to override the seal config. Do not check auto seal signature positions.");
        }
        createAutoSealPositions(portfolioID_, portfolioSteps, steps, autoSealInputMap, portfoName, requestContext, connection);
    }

    /**
     * Creates a new adhoc {@link WorkflPortfolio} from the request parameters.
     * @param contextID_ The {@link WorkflowContext} ID from which the portfolio is created.
     * @param wfPresetId_ The {@link WorkflowPreset} ID from which the portfolio is created.
     * @return The created {@link WorkflPortfolio}.
     * @throws PortalException if there is a problem with the used input data (e.g. invalid
     * {@code contextID_}, {@code wfPresetId_} or email group, or a value that must not be overridden).
     * @throws ConfigException if there is a problem with the server config.
     * @throws SQLException if there is a problem with the underlying db.
     */
    protected WorkflPortfolio buildAdhocPortfolio(
            Long contextID_,
            Long wfPresetId_,
            RequestContext requestContext, Connection connection

    ) throws PortalException, ConfigException, SQLException {
        final WorkflPortfolio newPortfolio = new WorkflPortfolio();
        final WorkflowConf conf = loadWorkflowConf(getOrgId(), requestContext, connection);

        // Read portfolio input:
        newPortfolio.setName(getParam("portfolioname", "workflowname", "shortname"));
        String newPortfolioStarterName = getParam("portfoliostartername", "startedbyname");
        if (StringUtils.isNotEmpty(newPortfolioStarterName)) {
            newPortfolio.setStarterName(newPortfolioStarterName);
        }
        // A given context ID takes precedence. In that case email group parameters are not read at
        // all.
        if (contextID_ != null) {
            // The context ID was given in the request. Check if it is valid.
            WorkflowContext context  = loadContext(contextID_, requestContext, connection);
            if (context == null) throw new PortalException(
                "Could not find a context with ID '" + contextID_ + "'.", 
                400
            );
            newPortfolio.setContextId(contextID_);
            newPortfolio.setContextName(context.getName());
        } else {
            // The context was not given in the request. We try to get an email group ID from the request.
            // If that exists and is valid, we use that for the portfolio.
            // If that does not exist but the email group name is given, we use that to get the email group ID.
            String emailGroupId = getParam("emailgroup","emailgroupid");
            String emailGroupName = getParam("emailgroupname");
            Long emailGroupIdLong = null;
            // An explicit email group ID wins over a name. It must exist for the current client,
            // otherwise the request fails with 400.
            if (emailGroupId != null) {
                emailGroupIdLong = parseId(emailGroupId);
                EMailGroupDao emailGroupDao = new EMailGroupDao(requestContext, getDbContext());
                EMailGroup emailGroup = emailGroupDao.getById(emailGroupIdLong, getOrgId(), connection);
                if (emailGroup == null) {
                    throw new PortalException("Could not find an email group with ID '" + emailGroupIdLong + "'.",
                            400
                    );
                }
            } else {
                // The name lookup runs only if no ID was given. An empty name leaves the portfolio
                // without an email group.
                if (StringUtils.isNotEmpty(emailGroupName)) {
                    EMailGroupDao emailGroupDao = new EMailGroupDao(requestContext, getDbContext());
                    EMailGroup emailGroup = emailGroupDao.getByShortName(emailGroupName, getOrgId(), connection);
                    if (emailGroup == null) throw new PortalException(
                        "Could not find an email group with name '" + emailGroupName + "'.", 
                        400
                    );
                    emailGroupIdLong = emailGroup.getId();
                }
            }
            if (emailGroupIdLong != null) {
                newPortfolio.setEmailGroupId(emailGroupIdLong);
            }
        }
        // The preset's ID, config and name are copied together, so the portfolio keeps the preset
        // as it was at creation time.
        if (wfPresetId_ != null ) {
            WorkflowPreset wfPreset = loadPreset(wfPresetId_, requestContext, connection);
            if (wfPreset == null) {
                throw new PortalException("Could not find a preset with ID '" + wfPresetId_ + "'.", 400);
            }
            newPortfolio.setPresetId(wfPreset.getId());
            newPortfolio.setPresetOptions(wfPreset.getOptions());
            newPortfolio.setTemplateName(wfPreset.getName());
        }

        // Without the parameter, the client's workflow config decides the signer order. Any given
        // value other than "true" (case-insensitive) means unordered.
        String isordered = getParam("isordered","signerareordered");
        if (isordered == null) {
            newPortfolio.setOrdered(conf.getSignersOrdered());
        } else newPortfolio.setOrdered(Boolean.valueOf(isordered));

        // Same fallback rule as for ordering: the config value applies only when the parameter is
        // absent.
        String pdfOnly = getParam("pdfonly");
        if (pdfOnly == null) newPortfolio.setPdfOnly(conf.getPdfOnly());
        else newPortfolio.setPdfOnly(Boolean.valueOf(pdfOnly));

        String description = getParam("description");
        if (StringUtils.isNotEmpty(description)) {
            newPortfolio.setDescription(description);
        }
        String note = getParam("note","portfolionote");
        if (StringUtils.isNotEmpty(note)) {
            newPortfolio.setNote(note);
        }
        // Missing or non-"true" values make the note non-editable, since Boolean.valueOf(null) is
        // false.
        newPortfolio.setNoteEditable(Boolean.valueOf(getParam("noteedit")));
        String department = getParam("department");
        if (StringUtils.isNotEmpty(department)) {
            newPortfolio.setDepartment(department);
        }
        newPortfolio.setDepartmentEditable(Boolean.valueOf(getParam("departmentedit")));

        WorkflowConf workflowConfig = loadWorkflowConf(getOrgId(), requestContext, connection);

        Boolean useWflSetting = getBooleanParam("useworkflowsetting__seal");
        Boolean sealDocsAtEnd = getBooleanParam("sealdocsatend");

        // An explicit false for "useworkflowsetting__seal" discards any "sealdocsatend" value, so
        // the portfolio keeps the workflow setting and no override permission is checked.
        if (Boolean.FALSE.equals(useWflSetting)) {
            sealDocsAtEnd = null;
        }

        // handle 'sealdocatend'
        if (hasParam("sealdocsatend")) {
            if (sealDocsAtEnd != null) {
                // API sessions and workflow starters are checked against different config
                // switches. Enabling one switch never allows the other kind of caller.
                if (AccessChecker2.isApiSession()) {
                    // API session
                    if (workflowConfig.isEnabled("signature_portal_api_overrides_seal_config")) {
                        newPortfolio.setSealDocsAtEnd(sealDocsAtEnd);
                    } else {
                        throw new PortalException("Cannot set value 'sealdocsatend' in API session. This must be allowed in the workflow config.", 489);
                    }
                } else {
                    // WFL starter
                    if (workflowConfig.isEnabled("workflow_starter_overrides_seal_config")) {
                        newPortfolio.setSealDocsAtEnd(sealDocsAtEnd);
                    } else {
                        throw new PortalException("Cannot set value 'sealdocsatend' by workflow starter. This must be allowed in the workflow config.", 489);
                    }
                }
            }
        }

        // handle 'sealprotclatend'
        Boolean sealProtClaAtEnd = getBooleanParam("sealprotclatend");
        // Same rule for the protocol seal: an explicit false for "useworkflowsetting__seal" drops
        // the value before the permission check, so no 489 error can occur.
        if (Boolean.FALSE.equals(useWflSetting)) sealProtClaAtEnd = null;
        // Same presence and non-null rule as for "sealdocsatend", with the same two config
        // switches.
        if (hasParam("sealprotclatend") && sealProtClaAtEnd != null) {
            if (AccessChecker2.isApiSession()) {
                // API session
                if (workflowConfig.isEnabled("signature_portal_api_overrides_seal_config")) {
                    newPortfolio.setSealProtocolAtEnd(sealProtClaAtEnd);
                } else {
                    throw new PortalException("Cannot set value 'sealprotclatend' in API session. This must be allowed in the workflow config.", 489);
                }
            } else {
                // WFL starter
                if (workflowConfig.isEnabled("workflow_starter_overrides_seal_config")) {
                    newPortfolio.setSealProtocolAtEnd(sealProtClaAtEnd);
                } else {
                    throw new PortalException("Cannot set value 'sealprotclatend' by workflow starter. This must be allowed in the workflow config.", 489);
                }
            }
        }

        Boolean useWflSettingWflStarter = getBooleanParam("useworkflowsetting__wflstarter");
        Boolean informWflStarter = getBooleanParam("informwlfstrtatend");

        // An explicit false for "useworkflowsetting__wflstarter" drops the inform-starter value. A
        // missing flag (null) keeps it.
        if (Boolean.FALSE.equals(useWflSettingWflStarter)) informWflStarter = null;

        // inform_wflstrt_at_end
        if (hasParam("informwlfstrtatend") ) {
            if (informWflStarter != null) {
                // The inform-starter override uses its own "wrflstarter_mail_config" switches, not
                // the seal switches.
                if (AccessChecker2.isApiSession()) {
                    // API session
                    if (workflowConfig.isEnabled("signature_portal_api_overrides_wrflstarter_mail_config")) {
                        newPortfolio.setInformStarterAtEnd(informWflStarter);
                    } else {
                        throw new PortalException("Cannot set value 'informwlfstrtatend' in API session. This must be allowed in the workflow config.", 489);
                    }
                } else {
                    // WFL starter
                    if (workflowConfig.isEnabled("workflow_starter_overrides_wrflstarter_mail_config")) {
                        newPortfolio.setInformStarterAtEnd(informWflStarter);
                    } else {
                        throw new PortalException("Cannot set value 'informwlfstrtatend' by workflow starter. This must be allowed in the workflow config.", 489);
                    }
                }
            }
        }

        // Unlike the seal flags, this is never null. A missing or unparsable value becomes false,
        // so the portfolio always gets an explicit value.
        Boolean sigPosBySigner = Boolean.parseBoolean(getParam("sigposbysigner"));
        newPortfolio.setSigPosBySigner(sigPosBySigner);

        // 'minnumofdocs' and 'maxnumofdocs'
        String minNumOfDocs = getParam("minnumofdocs");
        // An empty value leaves the limit unset. Any non-integer value, e.g. "3x", is reported as
        // an invalid "minnumofdocs" parameter. Min and max are not checked against each other
        // here.
        if (!StringUtils.isEmpty(minNumOfDocs)) {
            try {
                newPortfolio.setMinDocuments(Integer.valueOf(minNumOfDocs));
            } catch(Exception e) {
                throw requestError("minnumofdocs",e);
            }
        }
        String maxNumOfDocs = getParam("maxnumofdocs");
        if (!StringUtils.isEmpty(maxNumOfDocs)) {
            try {
                newPortfolio.setMaxDocuments(Integer.valueOf(maxNumOfDocs));
            } catch(Exception e) {
                throw requestError("maxnumofdocs",e);
            }
        }

        return newPortfolio;
    }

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

    Long wflId = getOrgId();

    WorkflPortfolio workflPortfolio = loadPortfolio(portfolioId, reqCtx, dbConn);

    loadWorkflowConf(wflId, reqCtx, dbConn);

    if (ParamUtils.hasKey(filter, "customemailpattern"))
    {
      String formattedCustomEmailPattern = ParamUtils.getValue(filter, new String[] { "customemailpattern" });
      try
      {
        EmailPatternDao emailPatternDao = new EmailPatternDao(reqCtx, getSessionContext());

        emailPatternDao.save(formattedCustomEmailPattern, portfolioId, dbConn);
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
        if (!StringUtils.endsWithAny(document.getFileName(), new String[] { ".pdf" })) {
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
            throw internalError(new StringBuilder().append("Updated ").append(rows).append(" documents index. Must be exactly 1!").toString());
          }
          continue;
        }
        catch (QueryException | SQLException | ConfigException e)
        {
          throw wrapError("Cannot udpate index of workflow document", e); }
      }  } WorkflowPortfolioDao dao = ServiceLocator.getInstance().getPortfolioService();
    dao.savePortfolioSteps(portfolioId, wflFlowStepList, workflDocList);
    dao.savePortfolioStepsWithId(portfolioId, wflFlowStepList, workflDocList, wflId);
    convertSigPosAnnotations(workflPortfolio, reqCtx, dbConn);
    prepareWorkflowStart(portfolioId, stepRequirementParams, wflFlowStepList, reqCtx, dbConn);
  }

  protected Map<String, Object> prepareDownloads(WorkflPortfolio portfolio, Long stepId, RequestContext reqCtx, Connection dbConn, Boolean forPortal)
    throws PortalException, SQLException, ConfigException
  {
    Map result = new LinkedHashMap(getPortfolioFields(portfolio));

    WorkflowConf workflowConf = loadWorkflowConf(getOrgId(), reqCtx, dbConn);
    WorkflProtConf protConf = loadProtConf(getOrgId(), reqCtx, dbConn);

    boolean isStarter = portfolio.isStarter(getCurrentUserId());
    boolean isManager = (isStarter) || (isManagerOf(portfolio, getCurrentUserId(), reqCtx, dbConn));
    boolean isObserver = (isStarter) || (isManager) || (ServiceLocator.getInstance().getPortfolioHandlerService().isObserver(portfolio, getCurrentUserId()));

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
      step = getPortfolioStep(stepId, reqCtx, dbConn);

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
      replaceUnsafeChars = Boolean.parseBoolean(getParam(new String[] { "ReplaceUnsafeFilenameChars" }));
    }

    DownloadFactory.Audience roleType = DownloadFactory.Audience.of(isSecSigner, isObserver, isManager, isStarter);

    boolean encryptDownload = ServiceLocator.getInstance().getDownloadEncryptionPolicy().isEncryptionRequired(roleType);

    boolean downloadPortfolio = (hasParam(new String[] { "Download" })) || (hasAction("download-portfolio", "download-portfolio-consise", "download", "download-sig", "download-doc-or-sig"));

    boolean downloadProtocol = (hasParam(new String[] { "DownloadProtocol" })) || (hasAction("download-protocol"));
    boolean downloadReport = (hasParam(new String[] { "DownloadSigReport" })) || (hasAction("download-report"));

    boolean downloadPortalWorkflow = false;
    boolean downloadPortalProtocol = false;

    boolean downloadPortalReport = false;
    Set downloadKeys = new HashSet();

    if ((isExternalSignSession()) || (downloadPortfolio) || (downloadProtocol) || (downloadReport))
    {
      // users without a role in the workflow need the permission for the portal operation
      if ((!isStarter) && (!isManager) && (!isObserver) && (!isSigner) && (!isSecSigSession))
      {
        if ((downloadPortfolio) || (hasAction("download", "download-sig", "download-doc-or-sig")))
        {
          checkPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio", reqCtx, dbConn);

          downloadPortalWorkflow = true;
        }
        else if (downloadProtocol)
        {
          checkPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol", reqCtx, dbConn);

          downloadPortalProtocol = true;
        }
        else
        {
          if (!downloadReport) {
            throw new PortalException(new StringBuilder().append("Cannot download portfolio with ID '").append(portfolio.getId()).append("'. The user is neither the starter nor a the signer of workflow.").toString(), 403);
          }

          checkPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadSignatureVerificationReport", reqCtx, dbConn);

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
              processDownloadRequest(DownloadRequestBuilder.build(portfolio, step, WorkflDocumentDao2.toDocumentList(PortfolioDownloadFactory.createSignerProtocol(portfolio, signer, workflowConf, protConf, false, reqCtx, dbConn))), reqCtx, dbConn);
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
        options.setDocuments(addWflDocs);
        options.setSignatures(addWflSigs);
        options.setReport(addWflVerifyReport);
        options.setProtocol(addWflProtocols);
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

          Triple key = new Triple(null, wflProtocol.getName(), DownloadType.WORKFLOW_PROTOCOL);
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
          options.setReport(true);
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
        options.setDocuments(workflowConf.isEnabled("adddocumentsinzip_starter"));
        options.setSignatures(workflowConf.isEnabled("addsignaturesinzip_starter"));
        options.setReport(workflowConf.isEnabled("addvrfyreportinzip_starter"));
        options.setProtocol(workflowConf.isEnabled("addprotocolinzip_starter"));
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
          externSecret = ((SecSignerSession)this.session).getSecret();
        }
        String sessionId = this.session.getSessionId();
        String baseUrl = getBaseUrl();

        SigAnnotation savedSignatureAnnot = createAnnotation(AnnotationTypeUtil.toSettingsType(actionId), reqCtx, dbConn);

        SigAnnotation savedSealAnnot = createAnnotation(6, reqCtx, dbConn);

        List workflDocs = new WorkflDocumentDao2(reqCtx, getSessionContext()).findByPortfolio(portfolioId, false, dbConn);

        List workflWebrunDocs = workflDocs;

        if (!isDirectSig)
        {
          workflWebrunDocs = DownloadFactory.visibleDocuments(workflDocs, portfolio, stepId, true, true, reqCtx, dbConn);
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
              wfeAnnotoationList.add(completeAnnotationItem(item, savedSignatureAnnot, savedSealAnnot, profile, useProfile, profileParams, portfolio.getId(), reqCtx, dbConn));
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
        String createTspValue = getParam(new String[] { "createtsp" });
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
        options.setSignatures(true);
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

	protected void prepareDocumentsForSealing(final List<SigningContext> signingContexts, final RequestContext requestContext, final Connection connection) throws ConfigException, PortalException, SQLException {
		if (CollectionUtils.isEmpty(signingContexts)) {
			return;
		}

		final Map stampItems = getStampItems();
		// The seal and signature annotations and the stamp items are loaded once and shared by
		// every document in the loop.
		final SigAnnotation sealAnnotation = this.createAnnotation(4, requestContext, connection);
		final SigAnnotation signatureAnnotation = this.createAnnotation(6, requestContext, connection);
		final PDFAnnotationDataItem noAnnotationItem = new PDFAnnotationDataItem();
		noAnnotationItem.setPdfDisplayAnnotation(false);

		for (final SigningContext signingContext : signingContexts) {
			// Documents without annotation data still get a single non-displayed annotation item,
			// so every context carries an annotation list before signing.
			if (!StringUtils.isNotEmpty(signingContext.getDocument().getAnnotationData())) {
				signingContext.setAnnotations(Collections.singletonList(noAnnotationItem));
				continue;
			}
			final WorkflPortfolio portfolio = signingContext.getPortfolio();
			final Long confId = BaseDao.getConfId(portfolio);
			
			final List<PDFAnnotationDataItem> annotationItems = this.createAnnotationItems(signingContext.getDocument(), null,
					null, null, true, sealAnnotation, signatureAnnotation, stampItems, confId, requestContext, connection);
			signingContext.setAnnotations(annotationItems);
		}

		// The sealing certificate and the pws id come from this handler's own configuration, not
		// from each portfolio's confId used for the annotations.
		final WorkflowConf conf = this.loadWorkflowConf(this.getOrgId(), requestContext, connection);
		
		// All contexts are sealed in one signing session, and the resulting holder lists are
		// matched back to the contexts by position.
		final SigningSessionHolder sessionHolder = this.signDocuments(signingContexts, conf.getCertId(), conf.getPwsId(), true, false, SignatureFormat.PADES, false, requestContext, connection);
		this.storeSealedDocuments(sessionHolder, signingContexts, requestContext, connection);
	}

	
	protected void recordDocumentHistory(final List<DownloadRequestBuilder> downloadBuilders,
			final RequestContext requestContext, final Connection connection) throws ConfigException, PortalException, SQLException {
		
		if (CollectionUtils.isEmpty(downloadBuilders)) {
			return;
		}

		final WorkflowConf conf = this.loadWorkflowConf(this.getOrgId(), requestContext, connection);
		// All builders' documents are sealed together, so every history entry created below
		// receives the full revision list, not only its own portfolio's documents.
		final List<WorkflRevsnDoc> revisionDocuments = this.buildRevisionDocuments(downloadBuilders, conf.getCertId(),
				conf.getPwsId(), requestContext, connection);

		for (final DownloadRequestBuilder builder : downloadBuilders) {
			final RevisionDocumentsStatus revisionDocumentHolder = new RevisionDocumentsStatus(builder.getPortfolio(),
					revisionDocuments);
			
			this.createHistoryWithDetails(builder.getPortfolio(), builder.getStep(), null,
					revisionDocumentHolder, null);
		}
	}

	protected List<WorkflRevsnDoc> buildRevisionDocuments(final List<DownloadRequestBuilder> builders,
			final Long certId, final Long pwsId, final RequestContext requestContext,
			final Connection connection) throws ConfigException, PortalException, SQLException {

		if (CollectionUtils.isEmpty(builders)) {
			return Collections.emptyList();
		}
		
		final SigAnnotation sealAnnotation = this.createAnnotation(4, requestContext, connection);
		final SigAnnotation signatureAnnotation = this.createAnnotation(6, requestContext, connection);
		final PDFAnnotationDataItem noAnnotationItem = new PDFAnnotationDataItem();
		noAnnotationItem.setPdfDisplayAnnotation(false);
		
		final Map stampItems = getStampItems();
		
		final List<SigningContext> signingContexts = new ArrayList<SigningContext>();
		
		for (final DownloadRequestBuilder builder : builders) {
			final List<WorkflDocument> documents = builder.getDocuments();
			
			// Builders without documents add no contexts; if none add any, storeSealedDocuments
			// throws because nothing was signed.
			if (CollectionUtils.isEmpty(documents)) {
				continue;
			}
			
			for (final WorkflDocument document : documents) {
				// Each document gets its own context, so the context order follows builder order,
				// then document order, matching the holder lists.
				final SigningContext signingContext = new SigningContext(builder.getPortfolio(),
						builder.getPortfolioId(), document);
				
				if (!StringUtils.isNotEmpty(document.getAnnotationData())) {
					signingContext.setAnnotations(Collections.singletonList(noAnnotationItem));
				} else {
					final List<PDFAnnotationDataItem> annotationItems = this.createAnnotationItems(document, null, null,
							null, true, sealAnnotation, signatureAnnotation, stampItems,
							builder.getConfId(), requestContext, connection);
					signingContext.setAnnotations(annotationItems);
				}
				
				signingContexts.add(signingContext);
			}
		}

		final SigningSessionHolder sessionHolder = this.signDocuments(signingContexts, certId, pwsId,
				true, false, SignatureFormat.PADES, false, requestContext, connection);
		return this.storeSealedDocuments(sessionHolder, signingContexts, requestContext, connection);
	}

	protected List<WorkflRevsnDoc> storeSealedDocuments(final SigningSessionHolder holder, final List<SigningContext> signingContexts,
			final RequestContext requestContext, final Connection connection) throws PortalException {
		
		// An empty result from signing is treated as a failure rather than an empty success, so
		// callers never get an empty list back from here.
		if (holder == null || CollectionUtils.isEmpty(holder.getRevisionDocs())) {
			throw new PortalException("Cannot store sealed documents. No documents were found.");
		}
		
		final RevsnDocDao revisionDocDao = new RevsnDocDao(requestContext, this.getDbContext());

		// The holder's revision, signer-image and PDF-image lists are read by the same index, and
		// signingContexts is read by it too, so all four lists must be in the same order and at
		// least as long as getRevisionDocs().
		for (int index = 0; index < holder.getRevisionDocs().size(); index++) {
			final byte[] revisionContentData = (byte[]) holder.getSignerImages().get(index);
			final byte[] pdfData = (byte[]) holder.getPdfImages().get(index);
			final WorkflRevsnDoc revisionDocument = (WorkflRevsnDoc) holder.getRevisionDocs().get(index);
			
			final ContainerFactory containerFactory = (ContainerFactory) ContextHolder.getContainerFactory();
			File revisionContentFile = null;
			File pdfDataFile = null;
			try {
				// Without a storage factory, both files stay null and the data is kept in memory
				// on the revision document.
				if (containerFactory != null) {
					revisionContentFile = containerFactory.newStorageFile();
					FileUtils.writeFile(revisionContentFile, revisionContentData);

					pdfDataFile = containerFactory.newStorageFile();
					FileUtils.writeFile(pdfDataFile, pdfData);
				}
			} catch (final Exception e) {
				throw new PortalException("Could not write the workflow end seal to a storage file: " + e.getMessage(), e);
			}
			
			// Exactly one of content and path is set. When a storage file was written, the bytes
			// are dropped from the record and only the absolute path is kept; otherwise the bytes
			// are stored inline.
			revisionDocument.setRevisionContent(revisionContentFile == null ? revisionContentData : null);
			revisionDocument.setRevisionContentPath(revisionContentFile == null ? null : revisionContentFile.getAbsolutePath());
			// The size is always taken from the byte array, so it is recorded even when the
			// content itself lives in a file.
			revisionDocument.setRevisionContentSize(Long.valueOf(revisionContentData.length));
			// document type 1 is replaced by 10 for the sealed revision
			revisionDocument.setDocumentType((signingContexts.get(index).getDocument().getDocumentType() != null
					&& signingContexts.get(index).getDocument().getDocumentType() != 1
					? signingContexts.get(index).getDocument().getDocumentType()
					: 10));

			// The PDF data follows the same rule as the revision content: inline bytes without a
			// storage factory, file path with one.
			revisionDocument.setPdfData(pdfDataFile == null ? pdfData : null);
			revisionDocument.setPdfDataPath(pdfDataFile == null ? null : pdfDataFile.getAbsolutePath());
			revisionDocument.setPdfDataSize(Long.valueOf(pdfData.length));

			final WorkflPortfolio portfolio = signingContexts.get(index).getPortfolio();
			revisionDocument.setConfId(BaseDao.getConfId(portfolio));
			revisionDocument.setCreatedBy(portfolio.getCreatedBy());
			revisionDocument.setPortfolioId(signingContexts.get(index).getPortfolioId());

			try {
				revisionDocDao.insert(revisionDocument, connection);
			} catch (final Exception e) {
				throw this.wrapError(
						"Cannot store document with name '" + revisionDocument.getName() + "' in revision table.", e);
			}
		}
		return holder.getRevisionDocs();
	}

	protected int getWorkflowAction(final WorkflPortfolio portfolio, final WorkflowConf conf)
			throws PortalException {

		// The action is read from the request parameter first and falls back to the URL parameter;
		// a missing value gives status 400.
		String actionAsString = this.getParam("action", "workflowaction");

		if (StringUtils.isEmpty(actionAsString)) {
			actionAsString = this.getParam("WorkflowAction");

			if (StringUtils.isEmpty(actionAsString)) {
				throw new PortalException("Did not send the workflow action type neither as parameter nor in url to set the signature type for portfolio with ID '" + portfolio.getId() + "'.", 400);
			}
		}
	
		// A non-numeric action makes parseInt throw NumberFormatException, which is not turned
		// into a PortalException here.
		final int action = Integer.parseInt(actionAsString);
	
		// A disallowed action is rejected with status 493.
		if (!conf.isActionAllowed(action)) {
			throw new PortalException("Cannot sign documents. The action '" + AnnotationTypeUtil.getActionName(action) + "' is not allowed by workflow config.", 493);
		}
	
		return action;
	}

	
	protected WorkflowHistory createHistory(final WorkflPortfolio portfolio, final WorkflPfStep step,
			final PortfolioStatus portfolioStatus) throws ConfigException, SQLException, PortalException {

		return ServiceLocator.getInstance().getHistoryService().addHistory(portfolio, step, portfolioStatus, this.getSession().getUserIdId(), this.getClientInfo());
	}

	
	protected WorkflowHistory createHistoryWithId(final WorkflPortfolio portfolio, final WorkflPfStep step,
			final PortfolioStatus portfolioStatus, final Integer action) throws ConfigException, SQLException, PortalException {
		
		return ServiceLocator.getInstance().getHistoryService().addHistoryWithAction(portfolio, step, portfolioStatus, action, this.getSession().getUserIdId(), this.getClientInfo());
	}

	
	protected WorkflowHistory createHistoryWithDetails(final WorkflPortfolio portfolio, final WorkflPfStep step, final HistoryDetails details,
			final PortfolioStatus portfolioStatus, final Integer action) throws ConfigException, SQLException, PortalException {
		
		return ServiceLocator.getInstance().getHistoryService().addHistoryWithDetails(portfolio, step, details, portfolioStatus, action, this.getSession().getUserIdId(), this.getClientInfo());
	}

	

	/**
	 * Waits for the virus scan, then either deletes the portfolio or starts it, all in its own
	 * request context and transaction.
	 */
	class VirusScanWaitThread implements Runnable {

		private WorkflPortfolio portfolio;
		private WorkflPfStep step;
		private List<WorkflDocument> documents;
		private long waitMillis;

		VirusScanWaitThread(final WorkflPortfolio portfolio, final WorkflPfStep step, final List<WorkflDocument> docs,
				final long waitMillis) {

			this.portfolio = portfolio;
			this.step = step;
			this.documents = docs;
			this.waitMillis = waitMillis;
		}

		@Override
		public void run() {
			// An interrupt does not stop the thread; the document check and the start still run.
			try {
				waitForVirusScan(waitMillis, documents);
			} catch (final InterruptedException e) {
				Log.warn("The thread to start the workflow portfolio "
						+ portfolio.getId() + " has been interrupted while waiting for the virus scan. Hence, the workflow will be started too early. " + e.getMessage());
			}

			final RequestContext requestContext = RequestContext.current();
			java.sql.Connection connection = null;

			try {
				connection = requestContext.openConnection();
				ServiceLocator.getInstance().initThread();
				ServiceLocator.getInstance().register(RequestContext.class, requestContext);
				ServiceLocator.getInstance().register(Connection.class, connection);
				ServiceLocator.getInstance().register(ApplicationSession.class, session);
				Log.debug("The wait time for the virus scanner on the workflow portfolio "
						+ portfolio.getId() + " is up. Will check if the virus scanner has deleted any uploaded documents.");
				// The next step is loaded from the portfolio's current step id in both branches,
				// so deletion and start use the same step.
				final boolean hasChangedDocs = hasRemovedDocuments(portfolio.getId(), requestContext, connection);
				final WorkflPfStep nextStep = getPortfolioStep(portfolio.getCurrentStepId(), requestContext, connection);

				if (hasChangedDocs) {
					Log.info("The workflow portfolio "
							+ portfolio.getId() + " will be deleted since at least one of its documents has apparently been removed by the virus scanner.");
					// Status 25 and the reason text mark the deletion as caused by the virus
					// scanner.
					final PortfolioDeletion deleteManager = new PortfolioDeletion(portfolio, 25, "The external virus scan has deleted documents of the portfolio.");

					final ServiceLocator locator = ServiceLocator.getInstance();
					locator.getPortfolioService().recordHistory(portfolio, nextStep, deleteManager,
							AbstractPortfolioWorkflowBuilder.this::runTask);
				} else {
					Log.info("The workflow portfolio " + portfolio.getId()
							+ " will be started since the configured " + (this.waitMillis / 1000) + " seconds waiting time for the virus scanner are up and no file has been removed by the virus scanner.");

					// A failed form update is only logged, and the workflow is still started with
					// the old documents.
					try {
						ServiceLocator.getInstance().getTemplateFiller().fillFormFields(portfolio);
					} catch (final PdfException | ParseException | IOException | QueryException e) {
						Log.error(e, "Cannot update workflow documents to current form for portfolio '"
								+ portfolio.getName()
								+ "' before starting workflow.");
					}

					final PortfolioStatus startedStatus = PortfolioStatus.fromPortfolio(portfolio,
							2, "Started since the configured " + (this.waitMillis / 1000)
							+ " seconds waiting time for the virus scanner are up and no file has been removed by the virus scanner.");

					updatePortfolioStatus(portfolio, nextStep.getId(), startedStatus,
							requestContext, connection);
					createHistory(portfolio, nextStep, startedStatus);
					// Signers are informed for the step given to the constructor, while the status
					// and history use the freshly loaded step.
					informStepSigners(portfolio, this.step, true,
							requestContext, connection);
					
					final ServiceLocator locator = ServiceLocator.getInstance();
					// The notification queue is woken before the commit below, so it may run
					// before the new status is visible.
					locator.getNotificationQueue().wakeUp();
				}
				
				// The commit covers either the deletion or the start, including status, history
				// and signer notification.
				requestContext.commit(connection);
			} catch (final Exception e) {
				// Any failure rolls back the whole transaction, and the portfolio is neither
				// deleted nor started.
				requestContext.rollback(connection,
						"Error in thread to inform workflow step signers after the virus scan", e);
				return;
			} finally {
				// The connection is released on every path, including after a rollback.
				requestContext.close(connection);
			}
		}

	}

  // ---- uploads, document checks, step moves and mails, delegate checks, template lists and answers of the builder

  /**
   * Checks the mapping of uploaded file names to workflow contexts: each name must be one of the
   * uploaded documents'.
   *
   * @throws PortalException (400) for a name of no uploaded document
   */
  protected void checkFilenamesForPortfolio(Map<String, String> filenamesForPortfolio, List<DocumentContent> documents,
      RequestContext requestContext, Connection connection) throws PortalException {
    Set<String> names = documents.stream().map(DocumentContent::getName).collect(Collectors.toSet());
    for (String fileName : filenamesForPortfolio.keySet()) {
      if (!names.contains(fileName)) {
        throw new PortalException("The file '" + fileName + "' mapped to a workflow context is not among the uploaded documents.", 400, fileName);
      }
    }
  }

  /**
   * Stores an uploaded document in the portfolio (with its workflow context, if one is given) at
   * the sort position: its content, or, for a detached signature without its document, the
   * signature alone; a document's detached signature is kept with it.
   */
  protected WorkflDocument createTemplateDocument(Long portfolioId, Long contextId, DocumentContent document, DocumentContent signature,
      int sortNumber, RequestContext requestContext, Connection connection) throws PortalException, ConfigException, SQLException {
    WorkflDocument wfDocument = new WorkflDocument();
    wfDocument.setPortfolioId(portfolioId);
    wfDocument.setContextId(contextId);
    DocumentContent named = document != null ? document : signature;
    wfDocument.setName(named.getName());
    wfDocument.setFileName(named.getName());
    wfDocument.setOriginalFileName(named.getName());
    if (document != null) {
      wfDocument.setContent(document.getContent());
      wfDocument.setContentSize((long) document.getContent().length);
    }
    if (signature != null) {
      wfDocument.setUserSignedData(signature.getContent());
      wfDocument.setUserSignedDataName(signature.getName());
    }
    wfDocument.setIsTemplate(Boolean.FALSE);
    wfDocument.setDocumentType(Integer.valueOf(1));
    wfDocument.setSignable(Boolean.valueOf(document != null));
    wfDocument.setIndex(Integer.valueOf(sortNumber));
    wfDocument.setVersion(Integer.valueOf(1));
    wfDocument.setDateCreated(new Date());
    wfDocument.setCreatedBy(getCurrentUserId());
    try {
      new WorkflDocumentDao2(requestContext, getDbContext()).insert(wfDocument, connection);
    }
    catch (QueryException e) {
      throw wrapError("Cannot store the document '" + named.getName() + "'", e);
    }
    return wfDocument;
  }

  /**
   * What the caller is told of a stored document: its id, name and size.
   */
  protected Map<String, Object> toDocInfo(WorkflDocument document) {
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("docid", document.getId());
    info.put("name", document.getName());
    info.put("size", document.getContentSize());
    return info;
  }

  /**
   * Deletes the documents the request's path names ("SPWorkflowDocument/5,7"), as the REST
   * method does, once the user may call it.
   */
  protected void deleteByOperation(String operationId, RequestContext context, Connection connection) throws PortalException, ConfigException, SQLException {
    checkPermission(operationId, context, connection);
    String named = getParam("SPWorkflowDocument");
    Long[] ids = named == null ? new Long[0] : IdParser.parseIds(StringUtils.split(named, ','));
    if (ids.length > 0) {
      deleteWorkflowPortfolioDocuments(Arrays.asList(ids), context, connection);
    }
  }

  /**
   * The documents among the ids that may be deleted from the portfolio: those of the portfolio, once
   * the user may work on it (and its step) by the operation; null if none is left.
   */
  protected List<Long> filterDeletableDocuments(WorkflPortfolio portfolio, Long stepId, List<Long> documentIds, String operationId,
      boolean signerOnly, boolean checkRight, RequestContext context, Connection connection) throws PortalException, ConfigException, SQLException {
    checkPortfolioAccess(portfolio, stepId, operationId, signerOnly, checkRight, context, connection);
    List<Long> deletable = new ArrayList<>();
    for (Long documentId : documentIds) {
      WorkflDocument document = findWorkflowDocument(documentId, false, false, context, connection);
      if (document != null && portfolio.getId().equals(document.getPortfolioId())) {
        deletable.add(documentId);
      }
    }
    return deletable.isEmpty() ? null : deletable;
  }

  /**
   * Refuses a failed signature creation (a status other than 0).
   *
   * @throws PortalException (500) with the signing service's message
   */
  protected static void checkSignResult(SignResponse result) throws PortalException {
    if (result == null || result.getStatusCode() != 0) {
      throw new PortalException("Cannot sign the workflow documents: " + (result == null ? "no result" : result.getStatusMsg()
          + " (status " + result.getStatusCode() + ")"), 500);
    }
  }

  /**
   * A description of an uploaded document or signature for the log: its name, size, kind and
   * SHA-256 hash.
   */
  protected String describeDocumentBytes(String name, byte[] bytes, boolean isDocument, RequestContext requestContext, Connection connection) {
    Digest digest = new Digest();
    digest.update(bytes);
    return (isDocument ? "Document" : "Signature") + " '" + (name == null ? "" : name) + "' of " + bytes.length + " bytes ("
        + (StringUtils.isPdf(bytes) ? "PDF" : "binary") + ", SHA-256 " + java.util.HexFormat.of().formatHex(digest.getHash()) + ")";
  }

  /**
   * Whether no step after the given one still has a signing action, so that the documents need
   * not stay fillable (see {@link #isLastBlockingStep}).
   */
  protected boolean hasNoSignableNextStep(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext requestContext, Connection connection)
      throws ConfigException, SQLException, PortalException {
    return isLastBlockingStep(portfolio, step, requestContext, connection);
  }

  /**
   * The file name of a revision: the document's name for a signature embedded in it (format type
   * 3), else the name of its detached signature file.
   */
  protected String getRevisionDocName(String name, int signatureFormatType) {
    return signatureFormatType == 3 || name == null ? name : name + RequestContext.current().getConfig().getSignatureFileSuffix(0);
  }

  /**
   * Checks the fields of the portfolio an API caller maps (dotted paths such as
   * "portfolio.status"): the caller must be allowed the operation and each path well formed.
   *
   * @throws PortalException (400) for a malformed path
   */
  protected void validateMappingPaths(String operationId, List<String> mappingPaths, RequestContext requestContext, Connection connection)
      throws PortalException {
    if (CollectionUtils.isEmpty(mappingPaths)) {
      return;
    }
    checkPermission(operationId, requestContext, connection);
    for (String path : mappingPaths) {
      if (path == null || !path.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*")) {
        throw new PortalException("The mapping path '" + path + "' is not valid.", 400);
      }
    }
  }

  /**
   * Sends the status mails of the portfolio's new status (to signers, starter, managers and
   * observers as the workflow config says) on the mail thread.
   */
  protected void notifyPortfolioStatus(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioStatus status)
      throws ConfigException, SQLException, PortalException {
    WorkflowConf conf = loadWorkflowConf(getOrgId(), RequestContext.current(), ServiceLocator.getService(Connection.class));
    runTask(new WorkflowMailer(conf, this.session).portfolioStatusTask(portfolio, step, status));
  }

  /**
   * Moves the running portfolio on from the step. For the first step: records the start and
   * invites the step's signers (all signers of an unordered portfolio), and sends the notifications
   * held back until the start. For a step that ended: finishes the portfolio if no step with a
   * blocking action is left (status 3: closures and status mails); else, in an ordered portfolio,
   * makes the next step not yet finished the current one and invites its signers.
   */
  protected void continuePortfolio(WorkflPortfolio portfolio, WorkflPfStep step, boolean isFirstStep, RequestContext requestContext,
      Connection connection) throws ConfigException, SQLException, PortalException {
    if (isFirstStep) {
      createHistory(portfolio, step, PortfolioStatus.fromPortfolio(portfolio, portfolio.getStatus() == null ? 2 : portfolio.getStatus()));
      informStepSigners(portfolio, step, true, requestContext, connection);
      ServiceLocator.getInstance().getNotificationQueue().wakeUp();
      return;
    }
    if (isLastBlockingStep(portfolio, step, requestContext, connection)) {
      Log.info("Portfolio " + portfolio.getId() + " is finished with step " + step.getId() + ".");
      ServiceLocator.getInstance().getPortfolioService().recordHistory(portfolio, step, PortfolioStatus.fromPortfolio(portfolio, 3), this::runTask);
      return;
    }
    if (BeanMapper.isFalse(portfolio.getOrdered())) {
      return;
    }
    WorkflPfStep next = null;
    for (WorkflPfStep candidate : new PortfolioStepBo(requestContext, getDbContext()).getSteps(portfolio.getId(), connection)) {
      if (next == null && !BeanMapper.isTrue(candidate.getFinished()) && !BeanMapper.isTrue(candidate.getDeleted())
          && candidate.getStepOrder() != null && step.getStepOrder() != null && candidate.getStepOrder() > step.getStepOrder()) {
        next = candidate;
      }
    }
    if (next == null) {
      return;
    }
    WorkflPortfolio updated = updatePortfolioStatus(portfolio, next.getId(), PortfolioStatus.fromPortfolio(portfolio, 6), requestContext, connection);
    ServiceLocator.getInstance().getStepCache().invalidate(portfolio.getId(), next.getId(), portfolio.getOrgId());
    informStepSigners(updated, next, false, requestContext, connection);
  }

  /**
   * Fills the annotation item with the org's annotation settings and the signer's data where it
   * lacks them (see {@link SignatureAnnotationBuilder#buildAnnotationItem}).
   */
  protected PDFAnnotationDataItem completeAnnotationItem(PDFAnnotationDataItem item, SigAnnotation annotation, SigAnnotation initialsAnnotation,
      IdProfile profile, boolean userNotLoggedIn, Map<String, Object> params, Long portfolioId, RequestContext requestContext, Connection connection)
      throws PortalException {
    return SignatureAnnotationBuilder.buildAnnotationItem(item, annotation, initialsAnnotation, profile, userNotLoggedIn, params, portfolioId,
        requestContext, connection, null, null, false);
  }

  /**
   * The details of a document for the REST side: its size and, for a document with a detached
   * signature, the check of that signature ("sigcheck": valid, status code and message, and the
   * augmented signature the check gave as "augmentedSig").
   */
  protected Map<String, Object> buildDocumentDetails(DocumentRecord document, Long portfolioId, RequestContext requestContext, Connection connection)
      throws ConfigException {
    Map<String, Object> details = new LinkedHashMap<>();
    details.put("portfolioid", portfolioId);
    byte[] content = document.getBytes() != null ? document.getBytes() : document.getStoredData() != null ? WorkflDocumentDao2.loadContent(document) : null;
    details.put("size", content == null ? 0 : content.length);
    if (document.getSignature() != null && content != null) {
      ResVerifySignature result = verifySignatureResult(content, document.getSignature(), false, requestContext, connection);
      Map<String, Object> sigcheck = new LinkedHashMap<>();
      sigcheck.put("valid", result.getStatusCode() == 0);
      sigcheck.put("statuscode", result.getStatusCode());
      sigcheck.put("statusmsg", result.getStatusMsg());
      DocumentSigCheckResult[] checks = result.getDocumentSigCheckResult();
      if (checks != null && checks.length > 0 && checks[0].getAugmentedSignature() != null) {
        sigcheck.put("augmentedSig", checks[0].getAugmentedSignature());
      }
      details.put("sigcheck", sigcheck);
    }
    return details;
  }

  /**
   * Checks the delegate of a step: delegates must be allowed by the workflow config, the delegate
   * named (by name or e-mail address), and an external delegate allowed too; his contact data as
   * for any signer.
   *
   * @throws PortalException (403) if delegating is not allowed, (400) for a delegate without name
   */
  protected void validateStepSigners(WorkflPfStep step, Map<String, Object> delegate, RequestContext requestContext, Connection connection)
      throws PortalException, SQLException, ConfigException {
    WorkflowConf conf = loadWorkflowConf(getOrgId(), requestContext, connection);
    if (Boolean.FALSE.equals(conf.getAllowDelegates())) {
      throw new PortalException("Delegating a workflow step is not allowed by the workflow config.", 403);
    }
    if (delegate == null || StringUtils.isBlank(ParamUtils.getString(delegate, "name")) && StringUtils.isBlank(getEmailAddress(delegate))) {
      throw new PortalException("The delegate of workflow step " + step.getId() + " has neither name nor e-mail address.", 400);
    }
    if (new SignerRoles(ParamUtils.getString(delegate, new String[] { "signer_type" })).isExternal() && Boolean.FALSE.equals(conf.getAllowExternalSigners())) {
      throw new PortalException("External signers are not allowed by the workflow config.", 403);
    }
    validateSignerContacts(step, delegate, requestContext, connection);
  }

  /**
   * Records a history entry about a step's signers (a delegation, a step added): the event's
   * message followed by who it concerns.
   */
  protected WorkflowHistory recordHistory(WorkflPortfolio portfolio, WorkflPfStep step, HistoryBase details, PortfolioStatus status, Integer action)
      throws ConfigException, SQLException, PortalException {
    if (details.getPortfolio() == null) {
      details.setPortfolio(portfolio);
    }
    String message = status.getMessage() == null ? details.toString() : status.getMessage() + ": " + details;
    return createHistoryWithId(portfolio, step, PortfolioStatus.fromPortfolio(portfolio, status.getStatus(), message), action);
  }

  /**
   * Sets the state of the portfolio (see {@link PortfolioTypeUtils}), also on the object.
   */
  protected void setPortfolioState(WorkflPortfolio portfolio, int state) throws PortalException, ConfigException, SQLException {
    WorkflPortfolio values = new WorkflPortfolio();
    values.setPortfolioState(state);
    values.setDateChanged(new Date());
    WorkflPortfolio where = new WorkflPortfolio();
    where.setId(portfolio.getId());
    try {
      if (new PortfolioNameBo(RequestContext.current(), getDbContext()).update(values, where, ServiceLocator.getService(Connection.class)) != 1) {
        throw internalError("Could not set the state of portfolio " + portfolio.getId() + ".");
      }
    }
    catch (QueryException e) {
      throw wrapError("Cannot set the state of portfolio " + portfolio.getId(), e);
    }
    portfolio.setPortfolioState(state);
  }

  /**
   * The entries of a request's list as maps of texts (a text alone is the entry's "name").
   */
  protected List<Map<String, String>> toStringMaps(List<Object> entries) {
    List<Map<String, String>> maps = new ArrayList<>();
    if (entries == null) {
      return maps;
    }
    for (Object entry : entries) {
      Map<String, String> map = new LinkedHashMap<>();
      if (entry instanceof Map) {
        for (Map.Entry<?, ?> value : ((Map<?, ?>) entry).entrySet()) {
          map.put(String.valueOf(value.getKey()), value.getValue() == null ? null : String.valueOf(value.getValue()));
        }
      }
      else if (entry != null) {
        map.put("name", String.valueOf(entry));
      }
      maps.add(map);
    }
    return maps;
  }

  /**
   * Refuses to change a portfolio that another user has locked (is editing).
   *
   * @throws PortalException (409) if it is locked by someone else
   */
  protected void checkPortfolioLocks(Long portfolioId, RequestContext requestContext, Connection connection) throws PortalException, SQLException {
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, requestContext, connection);
    Long user = session instanceof SecSignerSession ? ((SecSignerSession) session).getUserId() : getCurrentUserId();
    if (PortfolioNameBo.isLocked(portfolio) && (user == null || !user.equals(portfolio.getLockedBy()))) {
      throw new PortalException("The portfolio with ID '" + portfolioId + "' is locked by another user.", 409);
    }
  }

  /**
   * The step position a step's data names ("stepposition"), or null.
   */
  protected Long getStepPositionId(Map<String, Object> stepData) {
    return ParamUtils.getLong(stepData, "stepposition", "steppositionid");
  }

  /**
   * The user the first signer of a step's data names ("secsignidid" or "userid"), or null.
   */
  protected Long getAssignedPersonId(Map<String, Object> stepData) {
    List<Map<String, Object>> signers = ParamUtils.getList(stepData, "signers");
    return CollectionUtils.isEmpty(signers) ? null : ParamUtils.getLong(signers.get(0), "secsignidid", "userid");
  }

  /**
   * Tells the internal signer at once that the portfolio waits for him (a mail to log in).
   */
  protected void notifySigner(WflPfStepSigner signer, Long portfolioId, RequestContext requestContext, Connection connection)
      throws ConfigException, SQLException, PortalException {
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, requestContext, connection);
    sendNotifications(new ArrayList<>(List.of(new SignerLoginNotifier(signer, portfolio))), requestContext, connection);
  }

  /**
   * Holds the notice to the internal signer back until the portfolio runs (see
   * {@link NotificationQueue}).
   */
  protected void notifySignerDelayed(WflPfStepSigner signer, Long portfolioId, RequestContext requestContext, Connection connection)
      throws ConfigException, SQLException, PortalException {
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, requestContext, connection);
    WorkflowMailer mailer = new WorkflowMailer(loadWorkflowConf(getOrgId(), requestContext, connection), this.session);
    ServiceLocator.getInstance().getNotificationQueue().add(mailer.signerNotificationTask(new ArrayList<>(List.of(new SignerLoginNotifier(signer, portfolio)))));
  }

  /**
   * Stores the document patterns (document types: "name", "externalsignallowed",
   * "externalviewallowed") the request gives for the template's uploads; without portfolio one
   * is made for the template first.
   *
   * @return the portfolio's id ("portfolioid") and the patterns' ids ("patternids")
   */
  protected Map<String, Object> addDocumentPatterns(Long templateId, Long portfolioId, Long presetId, Long contextId, Long patternId,
      List<Map<String, Object>> documentPatterns, Object rawPatterns, RequestContext requestContext, Connection connection)
      throws SQLException, PortalException, ConfigException {
    Long id = portfolioId;
    if (id == null) {
      String name = templateId != null ? loadWorkflow(templateId, requestContext, connection).getShortName() : generateWorkflowName(null, requestContext, connection);
      id = createPortfolio(name, presetId, contextId, getCurrentUserId(), getOrgId(), requestContext, connection).getId();
    }
    DocumentPatternDao patterns = new DocumentPatternDao(requestContext, getDbContext());
    List<Long> ids = new ArrayList<>();
    for (Map<String, Object> entry : documentPatterns) {
      WorkflDocPattern pattern = new WorkflDocPattern();
      pattern.setWorkflowId(templateId);
      pattern.setName(ParamUtils.getString(entry, "name"));
      pattern.setExternalSignAllowed(ParamUtils.getBoolean(entry, "externalsignallowed"));
      pattern.setExternalViewAllowed(ParamUtils.getBoolean(entry, "externalviewallowed"));
      try {
        patterns.insert(pattern, connection);
      }
      catch (QueryException e) {
        throw wrapError("Cannot store the document pattern '" + pattern.getName() + "'", e);
      }
      ids.add(pattern.getId());
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("portfolioid", id);
    result.put("patternids", ids);
    return result;
  }

  /**
   * Prepares the portfolio from the template (see {@link #prepareWorkflowAndPortfolio}): its
   * stored steps with the signers the request's steps give, its closures, documents and forms.
   */
  protected void copyTemplateToPortfolio(Long templateId, Long portfolioId, Long contextId, Long presetId, Workflow workflow,
      List<Map<String, Object>> steps, List<Map<String, Object>> forms, Map<String, Object> body, SignerNameState nameState,
      RequestContext requestContext, Connection connection) throws ConfigException, SQLException, PortalException {
    Log.info("Preparing portfolio " + portfolioId + " from template '" + workflow.getShortName() + "' (" + templateId + ").");
    prepareWorkflowAndPortfolio(templateId, portfolioId, contextId, presetId, null, steps, forms, body, nameState, requestContext, connection);
  }

  /**
   * The org's templates the user created.
   */
  protected List<Workflow> findCreatedWorkflows(Long userId, RequestContext requestContext, Connection connection)
      throws SQLException, PortalException, ConfigException {
    List<Workflow> created = new ArrayList<>();
    for (Workflow workflow : TemplateLister.listAllTemplates(getSecSignIdById(userId, requestContext, connection), getOrgId(), requestContext, connection)) {
      if (WorkflowDao.isCreator(userId, workflow)) {
        created.add(workflow);
      }
    }
    return created;
  }

  /**
   * The org's templates the user may edit: those naming him or one of his user groups as editor.
   */
  protected List<Workflow> findEditableWorkflows(Long userId, RequestContext requestContext, Connection connection)
      throws SQLException, PortalException, ConfigException {
    Set<Long> groups = new UserGroupDao2(requestContext, getDbContext()).findGroupIdsOfUser(userId, connection);
    WorkflAdminDao admins = new WorkflAdminDao(requestContext, getDbContext());
    List<Workflow> editable = new ArrayList<>();
    for (Workflow workflow : TemplateLister.listAllTemplates(getSecSignIdById(userId, requestContext, connection), getOrgId(), requestContext, connection)) {
      welroren.workflow.bo.WorkflAdmin pattern = new welroren.workflow.bo.WorkflAdmin();
      pattern.setWorkflowId(workflow.getId());
      for (welroren.workflow.bo.WorkflAdmin editor : admins.find(pattern, connection)) {
        if ((userId.equals(editor.getUserIdId()) || editor.getUserGroupId() != null && groups.contains(editor.getUserGroupId()))
            && !editable.contains(workflow)) {
          editable.add(workflow);
        }
      }
    }
    return editable;
  }

  /**
   * The org's templates the user may start workflows from (see
   * {@link TemplateLister#listVisibleTemplates}).
   */
  protected List<Workflow> findUsableWorkflows(Long userId, RequestContext requestContext, Connection connection)
      throws SQLException, PortalException, ConfigException {
    return TemplateLister.listVisibleTemplates(getSecSignIdById(userId, requestContext, connection), session, getOrgId(), requestContext, connection);
  }

  /**
   * The template's values for the list of templates (id, name, short name, description), with the
   * user's roles in it all false (the callers set them) if asked for.
   */
  protected Map<String, Object> toWorkflowMap(Workflow workflow, boolean withRoles, RequestContext requestContext, Connection connection) {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("id", workflow.getId());
    map.put("name", workflow.getName());
    map.put("shortname", workflow.getShortName());
    map.put("description", workflow.getDescription());
    if (withRoles) {
      map.put("iscreator", Boolean.FALSE);
      map.put("iseditor", Boolean.FALSE);
      map.put("isuser", Boolean.FALSE);
    }
    return map;
  }

  /**
   * The text with the id in the answer's language, its placeholders replaced.
   */
  protected String getLocalizedMessage(String textId, Map<String, String> replacements) {
    String text = getText(textId);
    for (Map.Entry<String, String> replacement : replacements.entrySet()) {
      text = text.replace(replacement.getKey(), replacement.getValue() == null ? "" : replacement.getValue());
    }
    return text;
  }

  /**
   * Writes the steps the request gives into the portfolio (see {@link #savePortfolioSteps}): the
   * forms are the steps' custom field data, the body's "filledForms" fill the documents' forms.
   */
  protected void createPortfolioSteps(Long portfolioId, List<Map<String, Object>> steps, List<Map<String, Object>> forms, Map<String, Object> body,
      RequestContext requestContext, Connection connection) throws ConfigException, SQLException, PortalException {
    savePortfolioSteps(portfolioId, steps, forms, body, ParamUtils.getMap(body, "filledForms"), false, false, requestContext, connection);
  }

  /**
   * Stores the forms the request gives for the portfolio's steps and links the steps to them (see
   * {@link #insertPortfolioForms}).
   */
  protected void processFilledForms(Long portfolioId, List<Map<String, Object>> steps, List<Map<String, Object>> forms, Map<String, Object> body,
      Map<String, Object> filledForms, boolean appendNumberIfNameExists, boolean portfolioForms, RequestContext requestContext, Connection connection)
      throws PortalException, ConfigException {
    insertPortfolioForms(portfolioId, forms != null ? forms : new ArrayList<>(), steps, filledForms != null ? filledForms : body, requestContext, connection);
  }

  /**
   * Checks the portfolio's documents before it starts: at least one, as many as its minimum and
   * maximum allow, and only PDFs where the workflow config demands them.
   *
   * @throws PortalException (400) if not
   */
  protected void checkDocuments(Long portfolioId, RequestContext requestContext, Connection connection) throws SQLException, PortalException, ConfigException {
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, requestContext, connection);
    List<WorkflDocument> documents = new WorkflDocumentDao2(requestContext, getDbContext()).findByPortfolio(portfolioId, false, connection);
    if (documents.isEmpty()) {
      throw new PortalException("Cannot start the workflow. The portfolio with ID '" + portfolioId + "' has no documents.", 400);
    }
    if (portfolio.getMinDocuments() != null && portfolio.getMinDocuments() > 0 && documents.size() < portfolio.getMinDocuments()) {
      throw new PortalException("Cannot start the workflow. Min " + portfolio.getMinDocuments() + " documents required in portfolio " + portfolioId + ".", 400);
    }
    if (portfolio.getMaxDocuments() != null && portfolio.getMaxDocuments() > 0 && documents.size() > portfolio.getMaxDocuments()) {
      throw new PortalException("Cannot start the workflow. Max " + portfolio.getMaxDocuments() + " documents allowed in portfolio " + portfolioId + ".", 400);
    }
    if (loadWorkflowConf(getOrgId(), requestContext, connection).isEnabled("enforcepdfonly")) {
      for (WorkflDocument document : documents) {
        if (!StringUtils.endsWithAny(document.getFileName(), new String[] { ".pdf" })) {
          throw new PortalException("Cannot start the workflow. Only pdf documents are allowed but '" + document.getFileName() + "' is none.", 400);
        }
      }
    }
  }

  /**
   * Gives the portfolio's documents the seal positions the request names by document id ("top",
   * "left", "width", "height", "page"), as their annotation data; nothing without positions.
   */
  protected void createAutoSealPositions(Long portfolioId, List portfolioSteps, List<Map<String, Object>> steps, Map<String, Object> autoSealPositions,
      Map<String, Object> body, RequestContext requestContext, Connection connection) throws ConfigException, SQLException, PortalException {
    if (autoSealPositions == null || autoSealPositions.isEmpty()) {
      return;
    }
    SigAnnotation sealAnnotation = createAnnotation(AnnotationTypeUtil.toSettingsType(5), requestContext, connection);
    WorkflDocumentDao2 documents = new WorkflDocumentDao2(requestContext, getDbContext());
    for (WorkflDocument document : documents.findByPortfolio(portfolioId, false, connection)) {
      Map<String, Object> position = ParamUtils.getNestedMap(autoSealPositions, new String[] { String.valueOf(document.getId()) });
      if (position == null) {
        continue;
      }
      Map<String, Object> annotation = new HashMap<>();
      for (String key : new String[] { "top", "left", "width", "height", "page" }) {
        annotation.put(key, position.get(key));
      }
      annotation.put("sigtype", "autoseal");
      WorkflDocument values = new WorkflDocument();
      values.setAnnotationData(PdfAnnotationDataCodec.encode(createSignatureAnnotation(annotation, sealAnnotation, requestContext, connection, document), true));
      WorkflDocument where = new WorkflDocument();
      where.setId(document.getId());
      try {
        documents.update(values, where, connection);
      }
      catch (QueryException e) {
        throw wrapError("Cannot store the seal position of document " + document.getId(), e);
      }
    }
  }

  /**
   * The portfolio's values for the REST side (see {@link BaseDao#toDetailMap}).
   */
  protected Map<String, Object> getPortfolioFields(WorkflPortfolio portfolio) {
    return BaseDao.toDetailMap(portfolio);
  }

  /**
   * Whether the user manages the portfolio, himself or through a user group.
   */
  protected boolean isManagerOf(WorkflPortfolio portfolio, Long userId, RequestContext requestContext, Connection connection)
      throws ConfigException, SQLException {
    return userId != null && ServiceLocator.getInstance().getPortfolioHandlerService().isManager(portfolio, userId);
  }

  /**
   * The step signer the request's user is in the step: an external signer's own, else the
   * user's (or one of his user groups'); with activeOnly only an active one; null if none.
   */
  protected WflPfStepSigner getStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, boolean activeOnly, RequestContext requestContext,
      Connection connection) throws SQLException {
    if (session instanceof SecSignerSession) {
      WflPfStepSigner signer = ((SecSignerSession) session).getSigner();
      return signer != null && step.getId().equals(signer.getStepId()) ? signer : null;
    }
    Long userId = getCurrentUserId();
    if (userId == null) {
      return null;
    }
    Set<Long> groups = new UserGroupDao2(requestContext, getDbContext()).findGroupIdsOfUser(userId, connection);
    for (WflPfStepSigner signer : getStepSigners(step, portfolio.getId(), requestContext, connection)) {
      if ((userId.equals(signer.getSecSignIdId()) || signer.getUserGroupId() != null && groups.contains(signer.getUserGroupId()))
          && (!activeOnly || !Boolean.FALSE.equals(signer.isActive()))) {
        return signer;
      }
    }
    return null;
  }

  /**
   * Whether the user signs in the step (himself, through a user group, or as the external signer
   * of the request's session).
   */
  protected boolean isStepSigner(WorkflPortfolio portfolio, Long userId, WorkflPfStep step, RequestContext requestContext, Connection connection)
      throws SQLException {
    if (session instanceof SecSignerSession) {
      return getStepSigner(portfolio, step, true, requestContext, connection) != null;
    }
    if (userId == null) {
      return false;
    }
    Set<Long> groups = new UserGroupDao2(requestContext, getDbContext()).findGroupIdsOfUser(userId, connection);
    for (WflPfStepSigner signer : getStepSigners(step, portfolio.getId(), requestContext, connection)) {
      if (SignerRoles.isSigner(signer) && (userId.equals(signer.getSecSignIdId()) || signer.getUserGroupId() != null && groups.contains(signer.getUserGroupId()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Seals the documents made for a download (e.g. the protocol) as revisions of the portfolio and
   * records them in its history (see {@link #recordDocumentHistory}).
   */
  protected void processDownloadRequest(DownloadRequestBuilder builder, RequestContext requestContext, Connection connection)
      throws ConfigException, PortalException, SQLException {
    recordDocumentHistory(Collections.singletonList(builder), requestContext, connection);
  }

  /**
   * The profile of the user (the profile's id is the user's id).
   *
   * @throws PortalException (404) if the user has none and it is required
   */
  protected IdProfile loadProfile(Long profileId, boolean required, RequestContext requestContext, Connection connection)
      throws SQLException, PortalException {
    IdProfile profile = profileId == null ? null : new ProfileFactory(requestContext, getDbContext()).loadProfile(profileId, connection);
    if (profile == null && required) {
      throw notFoundException("profile", profileId);
    }
    return profile;
  }

  /**
   * The request's values that fill the texts of annotation items (a copy of its body).
   */
  protected Map<String, Object> createItemMap() {
    return new LinkedHashMap<>(getRequestBody());
  }

  /**
   * The stamp items the request gives for seals ("stampitems"): values that fill the seal's
   * texts; none if it gives none.
   */
  protected Map<String, Object> getStampItems() {
    Map<String, Object> items = ParamUtils.getMap(getRequestBody(), "stampitems");
    return items == null ? new LinkedHashMap<>() : items;
  }
}
