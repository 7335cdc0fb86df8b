package welroren.secsignersigg;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler {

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
                actionInt = AnnotationTypeUtil.getActionId(ParamUtils.getValue(step, "action"));
            }

            // The action is checked against the tenant's workflow config before anything is
            // written.
            WorkflowConf wflConf = getWorkflowConf(getTenantId(), reqContext, con);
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
                StepIdResolver stepIdResolver = new StepIdResolver(reqContext, getDataSource());
                try {
                    workflActionId = stepIdResolver.insertAction(accessAlternatives, actionInt, approvalAlternatives, true, con);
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

                StepIdResolver stepIdResolver = new StepIdResolver(reqContext, getDataSource());
                try {
                    workflActionId = stepIdResolver.insertActionAlternatives(accessAlternativeList, actionList, approvalConfirmList, con);
                } catch (QueryException e) {
                    throw new SQLException("Can't insert WorkflowAction: " + e.getMessage(), e);
                }
            }

            Date now = new Date();
            Long userId = getCurrentUserId();
            PortfolioStepBo portfolioStepBo = new PortfolioStepBo(reqContext, getDataSource());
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
                throw wrapQueryException("Cannot save the workflow step", e);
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
                        UploadedDocBo uploadedDocBo = new UploadedDocBo(reqContext, getDataSource());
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
                    throw new PortalException(this.localize("82042000"), 400);
                }
            } catch (QueryException e) {
                throw wrapQueryException("Cannot save the workflow step", e);
            }

            applyStepDocuments(workflowStep, portfolio.getId(), step, tmpDoctmplpagemap, null, false, reqContext, con);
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
                    ProcurationDao procurationDao = new ProcurationDao(reqContext, getDataSource());
                    procurationDao.checkAccess(procurationId, getTenantId(), con);
                } else if (step.get("procuration") != null) {
                    ProcurationDao procurationDao = new ProcurationDao(reqContext, getDataSource());
                    procurationId = procurationDao.resolve(ParamUtils.getValue(step, "procuration"), getTenantId(), con).getId();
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
                tf.updateForms(workflowStep, portfolio, step, tmpDoctmplpagemap, cfd, defaultDataExtractions, createdFromManualSignatureField, isCheckSigning, endorsement, getLanguage(), getSession().getLocale(), getClientInfo());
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
            WorkflDocAccessQuery query = new WorkflDocAccessQuery(context, getDataSource());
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
            DocAccessBo docAccessBo = new DocAccessBo(context, getDataSource());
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
        WorkflowConf wflConf = getWorkflowConf(getTenantId(), reqContext, con);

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

    protected static String getPhoneNumber(Map<String, Object> signerParam){
        // The phone keys are tried in order: mobilephonenr, then phonenumber, then
        // authphonenumber.
        PhoneNumber phone1 = getPhoneParam("mobilephonenr", signerParam);
        if(phone1 == null){
            phone1 = getPhoneParam("phonenumber", signerParam);
            if(phone1 == null){
                phone1 = getPhoneParam("authphonenumber", signerParam);
            }
        }
        return phone1 == null ? null : phone1.getNumber();
    }

    protected static String getEmailAddress(Map<String, Object> signerParam){
        // The email keys are tried in order: emailaddress, then authmail, then mail. An empty
        // value counts as missing.
        String mail = ParamUtils.getValue(signerParam, "emailaddress");
        if(StringUtils.isEmpty(mail)) {
            mail = ParamUtils.getValue(signerParam, "authmail");
        }
        if(StringUtils.isEmpty(mail)) {
            mail = ParamUtils.getValue(signerParam, "mail");
        }
        return mail;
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
            width = AbstractRestHandler.parseInt(widthStr);
        }
        int height = -1;
        String heightStr = ParamUtils.getValue(sigParams, "height");
        if (null != heightStr) {
            height = AbstractRestHandler.parseInt(heightStr);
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
                        throw invalidParamException("predefinedpage");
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
                        throw invalidParamException("predefinedhorizontal");
                }
            }
            // A vertical value of top, or none at all, adds nothing. Only bottom adds 3, and any
            // other text is rejected.
            if (!StringUtils.isEmpty(predefinedvertical) && !predefinedvertical.equals("top")) {
                if (!predefinedvertical.equals("bottom")) {
                    throw invalidParamException("predefinedvertical");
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
                        throw processingException("No workflow document provided while using auto signature.");
                    }
                    // Auto signature needs the document content, either as bytes or as stored
                    // data, to search for a position.
                    if (templateDocumentRec.getBytes() == null && templateDocumentRec.getStoredData() == null) {
                        throw processingException("Workflow document bytes not retrieved from database while using auto signature.");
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

}
