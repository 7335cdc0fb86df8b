/*
 * Builds workflow step signers from request parameter maps, checks them against the workflow
 * configuration, and turns workflow templates, steps, signers, signature positions and messages
 * into response maps. setPlaceholderSigner finds a step's placeholder entry and hands a signer map
 * to addStepSigner. addStepSigner calls createStepSigner to build the signer object, checks it
 * against the WorkflowConf loaded for getOrgId(), and stores it through the template or portfolio
 * DAO. getWorkflowDetails and getStepDetails both go through buildStepMap, which gathers signers,
 * document restrictions and signature positions per step. getAnnotationItems picks signature
 * positions from the request, the portfolio step or a default, and leaves building
 * request-supplied positions to the abstract createSignatureAnnotation. Every database call runs
 * on the Connection the caller passes in.
 */
package welroren.secsignersigg;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import welroren.bo.SigAnnotation;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Abstract base for workflow request handlers: subclasses must supply createSignatureAnnotation,
 * and the methods here rely on the inherited session, getOrgId(), getCurrentUserId() and
 * getDbContext() for the current request.
 */
public abstract class AbstractWorkflowHandler extends AbstractWorkflowDataHandler {
    /**
     * Replaces the placeholder entry of a step with a concrete signer and returns the stored
     * signer. The incoming placeholder is validated and converted into the parameter map that
     * addStepSigner expects. The step's first signer of type 4 becomes the entry being replaced.
     * For portfolio signers, manager or observer mechanisms are then assigned according to the
     * workflow config. Failures are PortalExceptions carrying status codes 400 or 491.
     */
    protected WorkflStepSigner setPlaceholderSigner(
        WorkflowStep step,
        Long portfolioId,
        PlaceholderSigner placeholder,
        RequestContext requestContext,
        Connection connection)
        throws SQLException,
        ConfigException,
        PortalException {
        // Both input checks run before any database access, so an incomplete placeholder fails
        // with 400 without loading step data.
        if (StringUtils.isNullOrEmpty(placeholder.getSignerType())) {
            throw new PortalException("Signer type is null or empty. Cannot use for placeholder.", 400);
        }
        if (StringUtils.isNullOrEmpty(placeholder.getSignerName())) {
            throw new PortalException("Signer name or signer group name is null or empty. Cannot use for placeholder.", 400);
        }
        // The roles come from the type string of the replacement, not of the stored placeholder
        // entry; they drive the placeholder, external and pattern checks below.
        SignerRoles roles = new SignerRoles(placeholder.getSignerType());
        if (roles.isPlaceholder()) {
            throw new PortalException("Cannot use a placeholder as signer for a placeholder.", 400);
        }
        if (roles.isExternal()) {
            // Only external replacements need this lookup: the step requirement yields one action
            // type id, and AnnotationTypeUtil decides whether an external signer may perform it,
            // otherwise 491 names the action.
            int actionId = new StepRequirementDao(requestContext, null).getActionTypeId(step.getRequirementId(), connection).intValue();
            if (!AnnotationTypeUtil.isAllowedForExternalSigner(actionId)) {
                throw new PortalException(
                    "The signing action '" + AnnotationTypeUtil.getActionName(actionId) + "' cannot be done by an external signer.",
                    491);
            }
        }

        WorkflStepSignerDao stepSignerDao = new WorkflStepSignerDao(requestContext, null);
        StepSignerLoader stepSignerLoader = new StepSignerLoader(requestContext, null);
        List<WorkflStepSigner> allStepSigner;
        // Template steps read their signers from the template signer table; portfolio steps use
        // the loader filtered by portfolio id, copied into a mutable ArrayList.
        if (step.isTemplateStep()) {
            allStepSigner = stepSignerDao.getSigners(step, connection);
        } else {
            allStepSigner = new ArrayList<>(stepSignerLoader.findByStep(step.getId(), portfolioId, connection));
        }

        // A step with no signers at all cannot hold a placeholder, so this fails early with 400
        // rather than reporting a missing placeholder.
        if (allStepSigner.isEmpty()) {
            throw new PortalException("Cannot set placeholder as the workflow step with ID '" + step.getId()
                    + "' has no signer.",
                400);
        }

        // find the signer entry of the placeholder to be set
        WorkflStepSigner stepSigner = null;
        // The first signer of type 4 in list order is taken and the loop stops, so if a step held
        // several such entries only the first would be replaced by this call.
        for (WorkflStepSigner stepSignerTmp : allStepSigner) {
            if (stepSignerTmp.getSignerType() == 4) {
                stepSigner = stepSignerTmp;
                break;
            }
        }

        if (stepSigner == null) {
            throw new PortalException("Cannot set placeholder as the workflow step with ID '" + step.getId()
                    + "' has no placeholder definied to be set by given signer '" + placeholder.getSignerName() + "'.",
                400);
        }

        // The pattern is only loaded when the placeholder entry references one; a pattern flagged
        // external-only rejects any replacement whose roles are not external, for example a
        // user-type signer gets 400.
        if (stepSigner.getPatternId() != null) {
            WrkflSgnrPattern pattern = new SignerPatternBo(requestContext, getDbContext()).findById(stepSigner.getPatternId(), connection);
            if (Boolean.TRUE.equals(pattern.getExternalOnly()) && roles.isExternal() == false) {
                throw new PortalException(
                    "Cannot set placeholder '" + placeholder.getSignerName()
                            + "' as the placeholder must be of type external signer to be set. Is of type '"
                            + roles.getTypeName() + "'.",
                    400);
            }
        }

        // set placeholder as signer for database entry "workflpfstepsigner" or "workflstepsigner"
        Map<String, Object> signer = new HashMap<>();
        // signer_type goes in first, so a signer_type key in the mapper's map would replace it
        // through putAll; the three mail keys are put after putAll and therefore win over any
        // mapper value.
        signer.put("signer_type", placeholder.getSignerType());
        signer.putAll(ServiceLocator.getInstance().getPlaceholderMapper().toMap(placeholder));
        signer.put("mailsender", placeholder.getMailSender()); //placeholder can have a special email template
        signer.put("mailsubject", placeholder.getMailSubject()); //placeholder can have a special email template
        signer.put("mailtext", placeholder.getMailText()); //placeholder can have a special email template
        // This flag makes createStepSigner mark the new signer as placeholder-derived even when
        // its roles are not placeholder roles.
        signer.put("isplaceholder", true);
        // The contact directory group id is taken from the request parameters, not from the
        // placeholder object; createStepSigner only uses it when a group name cannot be resolved
        // to a user group.
        Long contactDirGroupId = getLongParam(new String[]{ "contactdirgroupid" });
        if (contactDirGroupId != null) {
            signer.put("contactdirgroupid", contactDirGroupId);
        }

        // Passing the found placeholder entry makes addStepSigner record its id on a portfolio
        // signer and deactivate the step's existing signers before inserting the new one.
        WorkflStepSigner newSigner = addStepSigner(step, portfolioId, signer, stepSigner, requestContext, connection);

        //if there are pskm mechanisms set on portfolio level, we have to perform also mechansim assignments for
        //the manager's of the placeholder
        if (newSigner instanceof WflPfStepSigner) {
            // Manager mechanisms take precedence: observer mechanisms are only assigned when
            // manager mechanisms are disabled, and neither is assigned for template-step signers.
            WorkflowConf workflowConf = this.loadWorkflowConf(this.getOrgId(), requestContext, connection);
            if (workflowConf.isManagerMechanismEnabled()) {
                assignManagerMechanisms((WflPfStepSigner)newSigner, portfolioId, requestContext, connection);
            } else if (workflowConf.isObserverMechanismEnabled()) {
                assignObserverMechanisms((WflPfStepSigner)newSigner, portfolioId, requestContext, connection);
            }
        }

        return newSigner;
    }

    /**
     * Builds a signer from signerParam through createStepSigner, checks it against the workflow
     * config, stores it and returns it. The nested checks test, in order: external signers
     * allowed, user-group signers allowed, placeholder signers allowed. Then come substitute and
     * delegate flags, OTP access, seal approval, external contact data and the licence limit. The
     * three trailing else branches belong to the first three checks in reverse order. stepSigner
     * is the placeholder entry being replaced, or null when a signer is simply added.
     */
    protected WorkflStepSigner addStepSigner(
        WorkflowStep step,
        Long portfolioId,
        Map<String, Object> signerParam,
        WorkflStepSigner stepSigner,
        RequestContext requestContext,
        Connection connection)
        throws SQLException,
        ConfigException,
        PortalException {
        Long workflowId = this.getOrgId();
        WorkflStepSignerDao workflStepSignerDao = new WorkflStepSignerDao(requestContext, this.getDbContext());
        StepSignerLoader stepSignerLoader = new StepSignerLoader(requestContext, this.getDbContext());
        // A null placeholder map means createStepSigner has no fallback phone number or email
        // address here; true applies the config rules for the inform flags.
        WorkflStepSigner signer = this.createStepSigner(step, signerParam, null, true, requestContext, connection);

        WorkflowConf workflConf = this.loadWorkflowConf(workflowId, requestContext, connection);

        boolean isExternal = SignerRoles.isExternalSigner(signer);

        // A null config flag counts as disallowed, but this gate only blocks external signers. For
        // example, allowExternalSigners null with an external signer jumps to the exception at the
        // end of the method.
        if ((workflConf.getAllowExternalSigners() != null && workflConf.getAllowExternalSigners()) || !isExternal) {
            // A signer passes when group signers are allowed, or when its type is not 2 and it
            // carries no user group id; a signer of another type with a user group id is still
            // rejected when groups are disallowed.
            if ((workflConf.getAllowUserGroupSigners() != null && workflConf.getAllowUserGroupSigners())
                    || (signer.getSignerType() != 2 && signer.getUserGroupId() == null)) {
                if ((workflConf.getAllowPlaceholderSigners() != null && workflConf.getAllowPlaceholderSigners())
                        || !SignerRoles.isPlaceholderSigner(signer)) {
                    // Substitute and delegate flags are only rejected when the matching config
                    // flag is not true and the signer actually has the flag set.
                    if (BeanMapper.isNotTrue(workflConf.getAllowSubstitutes())
                            && BeanMapper.isTrue(signer.isSubstitute())) {
                        throw new PortalException(
                            "Signer substitutes have been disabled but '" + signer.getName() + "' is set a substitute.",
                            400);
                    }
                    if (BeanMapper.isNotTrue(workflConf.getAllowDelegates())
                            && BeanMapper.isTrue(signer.isDelegate())) {
                        throw new PortalException(
                            "Signer delegates have been disabled but '" + signer.getName() + "' is set a delegate.",
                            400);
                    }

                    StepRequirementDao stepRequirementDao = new StepRequirementDao(requestContext, this.getDbContext());
                    // The requirement's access types are only needed for the OTP checks just
                    // below.
                    List<Long> opAccess = stepRequirementDao.getAccessTypes(step.getRequirementId(), connection);

                    //test if it is allowed to have access == null if config external otp is used for workflow (sms otp or mail otp)
                    if (BeanMapper.isNotTrue(signer.hasOwnAccess())
                            && BeanMapper.isNotTrue(signer.isDelegate())) {
                        if (isExternal) {
                            // SMS OTP is tested first and mail OTP only when SMS OTP is not
                            // required. Any access type other than 3 fails: [3] passes, while [3,
                            // 1] throws. An empty list passes, because anyMatch on an empty stream
                            // is false.
                            if (BeanMapper.isTrue(workflConf.isSmsOtpRequired())) {
                                if (opAccess.stream().anyMatch(x -> x.intValue() != 3)) {
                                    throw new PortalException(
                                        "The SMS OTP workflow step access is null for the external user '" + signer.getEmailAddress() + "'. "
                                                + "But it is required via config, that the external user must authenticate via SMS OTP.",
                                        400);
                                }
                            } else if (BeanMapper.isTrue(workflConf.isMailOtpRequired())) {
                                // Same rule for mail OTP with access type 2: every access type of
                                // the requirement must be 2, or the list must be empty.
                                if (opAccess.stream().anyMatch(x -> x.intValue() != 2)) {
                                    throw new PortalException(
                                        "The Mail OTP workflow step access is null for the external user '"
                                                + signer.getEmailAddress() + "'. "
                                                + "But it is required via config, that the external user must authenticate via Mail OTP.",
                                        400);
                                }
                            }
                        }

                        // Each action option of the requirement is checked. The seal rule only
                        // applies when the config requires seal approval and the option's action
                        // type is a seal action.
                        List<WflActionOption> wflOpActions = stepRequirementDao.getActionOptions(step.getRequirementId(), connection);
                        Long signerApproval = null;
                        Long opType = null;
                        for (WflActionOption workfActOp : wflOpActions) {
                            opType = workfActOp.getWflActionTypeId();
                            signerApproval = workfActOp.getSigApprovalId();
                            if (workflConf.isSealApprovalRequired() && AnnotationTypeUtil.isSealAction(opType.intValue())) {
                                // An approval of null or 1 always fails. Any other value must
                                // equal the configured sig_approval_for_seal: with 3 configured,
                                // an option with 2 gets 412 naming both methods.
                                if (signerApproval == null || signerApproval.equals(1L)) {
                                    throw new PortalException(
                                        "Workflow signer must approve seal action with "
                                                + ApprovalTextUtil.getMethodName(workflConf.getIntValue("sig_approval_for_seal")),
                                        412);
                                } else if (signerApproval.intValue() != workflConf.getIntValue("sig_approval_for_seal")) {
                                    throw new PortalException(
                                        "Workflow signer must approve seal action with "
                                                + ApprovalTextUtil.getMethodName(workflConf.getIntValue("sig_approval_for_seal"))
                                                + " but "
                                                + ApprovalTextUtil.getMethodName(signerApproval.intValue())
                                                + " is configured.",
                                        412);
                                }
                            }
                        }
                    }

                    // Portfolio signers get their step, their portfolio, an active state and, for
                    // external signers, a fresh access token; template signers only need the step
                    // id.
                    if (signer instanceof WflPfStepSigner) {
                        WflPfStepSigner pfStepSigner = (WflPfStepSigner)signer;
                        pfStepSigner.setStepId(step.getId());
                        pfStepSigner.setPortfolioId(portfolioId);
                        pfStepSigner.setActive(true);
                        if (isExternal) {
                            pfStepSigner.setAccessToken(SecSignerSession.createAccessToken());
                        }
                        // When a placeholder is being replaced, the new signer remembers the
                        // placeholder entry's id, and the step's signers are set inactive.
                        // pfStepSignerTmp carries only the step id, and searchSigner carries
                        // active=false. This update runs before the insert further down, so the
                        // new active signer is not touched by it.
                        if (stepSigner != null) {
                            pfStepSigner.setPlaceholderSignerId(stepSigner.getId());

                            WflPfStepSigner pfStepSignerTmp = new WflPfStepSigner();
                            pfStepSignerTmp.setStepId(step.getId());
                            //deactivate the signers of the step
                            WflPfStepSigner searchSigner = new WflPfStepSigner();
                            searchSigner.setActive(false);
                            try {
                                stepSignerLoader.update(searchSigner, pfStepSignerTmp, connection);
                            } catch (QueryException | ConfigException | SQLException q) {
                                // Any failure of the deactivation aborts the whole add with a
                                // wrapped error naming the step, so no new signer is inserted.
                                throw wrapError(
                                    "Cannot set workflow portfolio step signer inactive in step " + step.getId(),
                                    q);
                            }
                        }
                    } else {
                        signer.setStepId(step.getId());
                    }

                    // Both values are read after createStepSigner filled them, including any
                    // fallback from the placeholder map.
                    String mailOtpEmail = signer.getEmailAddress();
                    String smsOtpMobileNr = signer.getMobilePhoneNr();
                    //check for mobile phone nr / email address of external signers when SMS OTP / mail OTP is required
                    if (isExternal) {
                        // For external signers, a required SMS OTP needs a mobile number and a
                        // required mail OTP needs an email address; either missing gives 400.
                        if (workflConf.isSmsOtpRequired()
                                && StringUtils.isNullOrEmpty(smsOtpMobileNr)) {
                            throw new PortalException(
                                "The mobile phone number for the external user "
                                        + "'" + signer.getEmailAddress() + "' "
                                        + "is empty. But it is required via config, that the external user must authenticate via SMS OTP.",
                                400);
                        }
                        if (workflConf.isMailOtpRequired()
                                && StringUtils.isNullOrEmpty(mailOtpEmail)) {
                            throw new PortalException(
                                "The email address for the external user is empty. "
                                        + "But it is required via config, that the external user must authenticate via email OTP.",
                                400);
                        }

                        //check for email address differs from email address of mail otp/delegate
                        if (!StringUtils.isNullOrEmpty(mailOtpEmail)) {
                            if (!signer.isSubstitute()) {
                                if (signer
                                    .getEmailAddress() != null) {
                                    if (!signer
                                        .getEmailAddress()
                                        .equalsIgnoreCase(mailOtpEmail)) {
                                        throw new PortalException(
                                            "The email address for mail OTP differs from the email address of the external user.",
                                            400);
                                    }
                                }
                            }
                        } else if (signer.isDelegate() && signer.getName() != null
                                && !signer.getName().equalsIgnoreCase(
                                    signer.getEmailAddress())) {
                            throw new PortalException(
                                "The email address for mail OTP differs from the email address of the delegated external user.",
                                400);
                        }
                    }

                    if (isExternal) {
                        // The external user's contact data is saved before the licence check, on
                        // the same connection; the count therefore includes this user.
                        boolean greeketcSetting = Boolean.TRUE.equals(workflConf.getGreekEtcSetting());
                        ExternalUserDao externalUserDao = new ExternalUserDao(requestContext, this.getDbContext());
                        externalUserDao.saveExternalUser(
                            signer.getName(),
                            signer.getMobilePhoneNr(),
                            signer.getSalutation(),
                            signer.getFirstName(),
                            signer.getLastName(),
                            signer.getMailLanguage(),
                            greeketcSetting,
                            workflowId,
                            connection);
                        // A licence maximum of 0 or below skips the check. With a maximum of 50, a
                        // count of 51 after saving gives 500.
                        long number = requestContext.getLicence().getMaxExternalUsers();
                        if (number > 0) {
                            long externalUsersCount = externalUserDao.count(connection);
                            if (externalUsersCount > number) {
                                throw new PortalException(
                                    "Cannot create workflow step signer for external user '"
                                            + signer.getName() + "'. Maximum number of allowed external users is exceeded.",
                                    500);
                            }
                        }
                    }

                    try {
                        // Template signers go through the template DAO and portfolio signers
                        // through the loader; the cast holds because createStepSigner builds a
                        // WflPfStepSigner for every non-template step.
                        if (step.isTemplateStep()) {
                            workflStepSignerDao.insert(signer, connection);
                        } else {
                            stepSignerLoader.insert((WflPfStepSigner)signer, connection);
                        }

                        // Only signer types 1 and 3 go on to contact collection, and type 1 only
                        // when it resolved to a SecSign ID; all other signers are returned right
                        // after the insert.
                        if (signer.getSignerType() != 1 && signer.getSignerType() != 3) {
                            return signer;
                        }

                        if (signer.getSignerType() == 1
                                && signer.getSecSignIdId() == null) {
                            return signer;
                        }

                        // Contact collection needs a current user, whose default address book
                        // receives the signer's details. A PortalException there is only logged as
                        // a warning, because the signer is already inserted.
                        if (getCurrentUserId() != null) {
                            SignerDetails detail = new SignerDetails();
                            detail.setName(signer.getName());
                            detail.setEmailAddress(signer.getEmailAddress());
                            detail.setTitle(signer.getTitle());
                            detail.setFirstName(signer.getFirstName());
                            detail.setLastName(signer.getLastName());
                            detail.setMobilePhoneNr(signer.getMobilePhoneNr());

                            try {
                                ServiceLocator
                                    .getInstance()
                                    .getContactDirectoryService()
                                    .ensureContactCollectedInDefaultAddressbook(
                                        detail,
                                        getCurrentUserId(),
                                        getOrgId(),
                                        getLanguage());
                            } catch (PortalException pe) {
                                Log.warn(pe.getMessage());
                            }
                        }

                        return signer;

                    } catch (QueryException q) {
                        // Only QueryException is caught here; SQL and config exceptions from the
                        // insert propagate unchanged to the caller.
                        throw wrapError("Cannot save the signer for workflow step", q);
                    }
                } else {
                    // This message concatenates the signer object itself, not its name.
                    throw new PortalException(
                        "Placeholder users have been disabled as signer but '" + signer + "' is a palceholder.",
                        400);
                }
            } else {
                throw new PortalException(
                    "Usergroups have been disabled as signer but '" + signer.getName() + "' is usergroup with ID '"
                            + signer.getUserGroupId() + "'.",
                    400);
            }

        } else {
            throw new PortalException(
                "External users have been disabled as signer but '" + signer.getName()
                        + "' is an external user with email address'" + signer.getEmailAddress() + "'.",
                400);
        }

    }

    /**
     * Builds an unsaved WorkflStepSigner or WflPfStepSigner from the parameter map returnv. The
     * name comes from the current user when the workflow or portfolio sets starter-is-signer,
     * otherwise from the map. Roles come from the pattern when one is given, else from
     * signer_type. The identity is resolved by role: SecSign ID, Azure AD or LDAP for users, and
     * the group, contact group or remote group lookups for groups. External names are validated as
     * email addresses. The placeholder map only fills a missing phone number or email address.
     * applyAttributes has the last word on the result.
     */
    protected WorkflStepSigner createStepSigner(
        WorkflowStep step,
        Map<String, Object> returnv,
        Map<String, Object> placeholder,
        boolean placeholderAsUsePattern,
        RequestContext requestContext,
        Connection connection)
        throws PortalException,
        SQLException,
        ConfigException {
        WorkflowConf workflConf = this.loadWorkflowConf(this.getOrgId(), requestContext, connection);
        String name = null;

        // Template steps consult the workflow and other steps consult the portfolio, so a
        // non-template step must be a WorkflPfStep or the cast fails.
        if (step.isTemplateStep()) {
            //take the name of the current user if the workflow is configured so
            if (BeanMapper.isTrue(loadWorkflow(step.getWorkflowId(), requestContext, connection).getStarterIsSigner())) {
                name = getUserName(this.getCurrentUserId(), requestContext, connection);
            }
        } else {
            //take the name of the current user if the portfolio is configured so
            if (BeanMapper.isTrue(loadPortfolio(((WorkflPfStep)step).getPortfolioId(), requestContext, connection).getStarterIsSigner())) {
                name = getUserName(this.getCurrentUserId(), requestContext, connection);
            }
        }

        // The key "name" is looked up before "signername". A starter-is-signer name found above
        // wins over both. The exception only fires when neither source yields a name.
        String signerName = ParamUtils.getString(returnv, new String[]{ "name", "signername" });
        if (signerName == null && name == null) {
            throw new PortalException("No name is specified for signer " + returnv + ".", 400);
        }
        if (name == null) {
            name = signerName;
        }

        // signer_type is required even when a pattern later decides the roles, so a pattern-only
        // request still fails with 400.
        if (returnv.get("signer_type") == null) {
            throw new PortalException("No signer_type is specified for signer " + returnv + ".", 400);
        }

        //the signer pattern takes the priority of type if available
        WrkflSgnrPattern pattern = null;
        // When wrkflsgnrpatternid is present, the pattern is loaded and its roles replace those
        // implied by signer_type.
        Long patternId = getLongEntry("wrkflsgnrpatternid", returnv);
        if (patternId != null) {
            pattern = new SignerPatternBo(requestContext, getDbContext()).findById(patternId, connection);
        }

        SignerRoles roles;
        if (pattern != null) {
            roles = new SignerRoles(pattern);
        } else {
            roles = new SignerRoles(ParamUtils.getString(returnv, new String[]{ "signer_type" }));
        }
        WorkflStepSigner signer = null;
        if (step.isTemplateStep()) {
            signer = new WorkflStepSigner();
        } else {
            signer = new WflPfStepSigner();
            ((WflPfStepSigner)signer).setPortfolioId(((WorkflPfStep)step).getPortfolioId());
        }
        signer.setName(name);
        // An existing id is only set when signerid is given, so a new signer keeps a null id until
        // it is inserted.
        if (returnv.get("signerid") != null) {
            signer.setId(getLongEntry("signerid", returnv));
        }

        // A procuration principal request parameter takes priority here. The later
        // setProcurationId applies the map's procurationid only when no principal is given.
        String procurationPrincipal = getParam(new String[]{ "procuration" });
        if (!StringUtils.isNullOrEmpty(procurationPrincipal)) {
            signer.setProcurationId(new ProcurationDao(requestContext, getDbContext()).findByPrincipal(
                procurationPrincipal,
                this.getOrgId(),
                connection).getId());
        } else {
            // The map's procuration id is only accepted after checkExists confirms it for the
            // current organisation.
            if (returnv.get("procurationid") != null) {
                Long procurationId = ParamUtils.getLong(returnv, new String[]{ "procurationid" });
                ProcurationDao procurationDao = new ProcurationDao(requestContext, getDbContext());
                //check that the procuration exists
                procurationDao.checkExists(procurationId, this.getOrgId(), connection);
                signer.setProcurationId(procurationId);
            }
        }

        signer.setSubstitute(getBooleanParam("issubstitute", returnv));

        signer.setDelegate(getBooleanParam("isdelegate", returnv));

        signer.setExternal(Boolean.valueOf(roles.isExternal()));
        signer.setSignerType(Long.valueOf(roles.getTypeId()));
        signer.setMailSender(ParamUtils.getString(returnv, new String[]{ "mailsender" }));
        signer.setMailSubject(ParamUtils.getString(returnv, new String[]{ "mailsubject" }));
        signer.setMailText(ParamUtils.getString(returnv, new String[]{ "mailtext" }));
        //the procuration could be set via procurationid or procuration string
        if (StringUtils.isNullOrEmpty(procurationPrincipal)) {
            signer.setProcurationId(ParamUtils.getLong(returnv, new String[]{ "procurationid" }));
        }

        String mailLanguage = ParamUtils.getString(
            returnv,
            new String[]{ "maillanguage" });
        // The mail language is only stored when LanguageMapper maps it to a nonzero id; a missing
        // or unknown language leaves the field unset.
        if (LanguageMapper.toLanguageId(mailLanguage) != 0) {
            signer.setMailLanguage(mailLanguage);
        }

        // Either placeholder roles or the isplaceholder parameter marks the signer as placeholder,
        // which is how setPlaceholderSigner flags replacements.
        signer.setPlaceholder(roles.isPlaceholder() || getBooleanParam("isplaceholder", returnv).booleanValue());

        Long useSignerPatternId = getLongEntry("wrkflsgnrpatternid", returnv);
        if (useSignerPatternId != null) {
            signer.setPatternId(useSignerPatternId);
        }

        // The mere presence of the originalState key, whatever its value, marks a signer re-sent
        // in its stored state. Such signers lose disallowed inform flags silently instead of
        // failing.
        boolean isOriginalStateSigner = returnv.containsKey("originalState");
        Boolean informSignerSetting = ParamUtils.getBoolean(returnv, new String[]{ "signerspecificinformsetting" });
        Boolean informSignerToAdd = ParamUtils.getFlag(returnv, new String[]{ "informsignertosign" });
        // An explicit false for signerspecificinformsetting clears the flag, so no config check
        // runs and the signer gets a null inform setting.
        if (Boolean.FALSE.equals(informSignerSetting)) {
            informSignerToAdd = null;
        }
        if (informSignerToAdd != null) {
            // The config checks only run when placeholderAsUsePattern is true. API sessions need
            // one config key, and template editors or starters need the other. For example, an API
            // session with the key disabled and no originalState gets 489.
            if (placeholderAsUsePattern) {
                if (this.session.isApiSession()) {
                    if (workflConf.isEnabled("signature_portal_api_overrides_signer_mail_config") == false) {
                        if (isOriginalStateSigner) {
                            informSignerToAdd = null;
                        } else {
                            throw new PortalException(
                                "Cannot set value 'informsignertosign' in API session. This must be allowed in the workflow config.",
                                489);
                        }
                    }
                } else {
                    if (workflConf.isEnabled("workflow_starter_overrides_signer_mail_config") == false) {
                        if (isOriginalStateSigner) {
                            informSignerToAdd = null;
                        } else {
                            throw new PortalException(
                                "Cannot set value 'informsignertosign' by template editor or workflow starter. This must be allowed in the workflow config.",
                                489);
                        }
                    }
                }
            }
            // The value set is either the flag from the map or null, when an originalState
            // signer's override was dropped.
            signer.setInformSignerToSign(informSignerToAdd);
        } else {
            signer.setInformSignerToSign((Boolean)null);
        }

        // informsigneratend follows exactly the same rules as informsignertosign, including the
        // reset by signerspecificinformsetting false.
        Boolean informSignerAtEnd = ParamUtils.getFlag(
            returnv,
            new String[]{ "informsigneratend" });
        if (Boolean.FALSE.equals(informSignerSetting)) {
            informSignerAtEnd = null;
        }

        if (informSignerAtEnd != null) {
            if (placeholderAsUsePattern) {
                if (this.session.isApiSession()) {
                    if (workflConf.isEnabled("signature_portal_api_overrides_signer_mail_config") == false) {
                        if (isOriginalStateSigner) {
                            informSignerAtEnd = null;
                        } else {
                            throw new PortalException(
                                "Cannot set value 'informsigneratend' in API session. This must be allowed in the workflow config.",
                                489);
                        }
                    }
                } else {
                    if (workflConf.isEnabled("workflow_starter_overrides_signer_mail_config") == false) {
                        if (isOriginalStateSigner) {
                            informSignerAtEnd = null;
                        } else {
                            throw new PortalException(
                                "Cannot set value 'informsigneratend' by template editor or workflow starter. This must be allowed in the workflow config.",
                                489);
                        }
                    }
                }
            }
            signer.setInformSignerAtEnd(informSignerAtEnd);
        } else {
            signer.setInformSignerAtEnd((Boolean)null);
        }

        // SecSign ID and remote user roles share this path. A found SecSign ID stores its id.
        // Otherwise Azure AD and then LDAP are asked whether the name exists. A confirmed name is
        // stored as a lowercase remote user name, and an unconfirmed one ends in 404.
        if (roles.isSecSignIdUser() || roles.isRemoteUser()) {
            SecSignID searchedUser = findSecSignId(name, false, requestContext, connection);
            if (searchedUser == null) {
                Log.info(
                    "No SecSign ID found with username '"
                            + name
                            + "'. Check external systems connected to the SecSign ID Server.");

                boolean signerValid = false;

                // Search for user in azure ad, if user logged in via azure
                // and azure is enabled as authentication method
                if (session instanceof AzureSession) {
                    Log.info("Search for user '" + name + "' in Azure AD since the current user has logged in via Azure.");
                    AzureSession azureSession = (AzureSession)session;
                    if (azureSession.isAzureLookupEnabled()) {
                        AzureGraphClient azureGraphClient = azureSession.getGraphClient();
                        String[] aliases;
                        try {
                            // Azure search failures abort with a wrapped error instead of falling
                            // back to LDAP.
                            aliases = azureGraphClient.searchUser(name);
                        } catch (ConfigException | ParseException e) {
                            throw wrapError("Cannot search for user with name '" + name + "'",
                                e);
                        }

                        if (aliases == null || aliases.length < 1) {
                            Log.info("Found no user for '" + name + "' in Azure AD.");
                        } else {
                            signerValid = true;
                        }
                    }
                } else {
                    Log.info("No identity broker session. Cannot check Azure AD whether username '" + name
                            + "' exists.");
                }

                // LDAP is only tried when Azure did not confirm the name. The session's own
                // directory is preferred. Only when the session has none and LDAP search is
                // enabled are the organisation's searches for use cases 14 and 3 tried in turn,
                // stopping at the first match.
                if (signerValid == false) {
                    // Search for user in ldap/ad, if ldap/ad is enabled as
                    // authentication method
                    LdapConnectorDao ldapConnectorDao = new LdapConnectorDao(requestContext, getDbContext());

                    ExtLdapDir ext_ldap_dir = session.getLdapDir();
                    if (ext_ldap_dir != null) {
                        LdapUserSearch ldapUserSearch = ldapConnectorDao.findConnector(
                            ext_ldap_dir.getId(),
                            getOrgId(),
                            true,
                            connection);
                        // The session's directory connector is only used when its directory has
                        // use case 14 or 3; otherwise the check is only logged and the name stays
                        // unconfirmed.
                        if (hasUseCase(ldapUserSearch.getDirId(), 14, connection)
                                || hasUseCase(ldapUserSearch.getDirId(), 3, connection)) {
                            if (ldapUserSearch.userExists(name)) {
                                signerValid = true;
                            } else {
                                Log.info("Found no user for '" + name + "' in Active Directory/LDAP "
                                        + ldapUserSearch.getName() + ".");
                            }
                        } else {
                            Log.info(
                                "Cannot check username in Active Directory/LDAP "
                                        + ldapUserSearch.getName()
                                        + " as the Active Directory/LDAP is not suitable for the usecases 'dashboard login' or 'signature portal search'.");
                        }
                    } else if (session.isLdapSearchEnabled()) {
                        Set<LdapUserSearch> searches = ldapConnectorDao.getLdapSearches(
                            new int[]{ 14, 3 },
                            this.getOrgId(),
                            connection);
                        if (CollectionUtils.isNotEmpty(searches)) {
                            for (LdapUserSearch l : searches) {
                                if (l.userExists(name)) {
                                    signerValid = true;
                                    break;
                                } else {
                                    Log.info("Found no user for '" + name
                                            + "' in Active Directory/LDAP "
                                            + l.getName() + ".");
                                }
                            }
                        } else {
                            Log.info("No external LDAP directory found. Cannot check LDAP directory whether username '"
                                    + name + "' exists." );
                        }
                    }
                }

                if (signerValid == false) {
                    throw new PortalException(
                        "Did not find a SecSign ID nor a remote user for user name '" + name + "'",
                        404,
                        name);
                }
                else {
                    // store the user name in lower case
                    signer.setRemoteUserName(name.toLowerCase());
                }
            } else {
                signer.setSecSignIdId(searchedUser.getUserIdId());
            }
        } else {
            // Group roles look for a user group by name first. If none is found, a contact
            // directory group given by contactdirgroupid is used; failing that, a remote directory
            // group is required, else 404.
            if (roles.isUserGroup() || roles.isRemoteUserGroup() || roles.isContactGroup()) {
                Long signerId = findGroupId(name, true, requestContext, connection);
                if (signerId == null) {
                    Long contactDirGroupId = ParamUtils.getLong(returnv, new String[]{ "contactdirgroupid" });

                    ContactDirGroup contactDirGroup = null;
                    if (contactDirGroupId != null) {
                        contactDirGroup = ServiceLocator
                            .getInstance()
                            .getContactDirGroupService()
                            .getContactDirGroup(contactDirGroupId);
                    }

                    // A contact directory group signer keeps the group id and an optional contact
                    // email address, but no remote group data.
                    if (contactDirGroup != null) {
                        signer.setContactDirGroupId(contactDirGroup.getId());

                        String contactEmailAddress = ParamUtils.getString(
                            returnv,
                            new String[]{ "contactemailaddress" });
                        if (!StringUtils.isNullOrEmpty(contactEmailAddress)) {
                            signer.setContactEmailAddress(contactEmailAddress);
                        }
                    } else {
                        DirectoryGroup dirGroup = findRemoteGroup(
                            name,
                            requestContext,
                            connection);
                        if (dirGroup == null) {
                            throw new PortalException(
                                "Did not find a remote usergroup for usergroup name '"
                                        + name
                                        + "'",
                                404,
                                name);
                        }

                        // Remote groups keep both the name as given and the id that the directory
                        // group reports.
                        signer.setRemoteUserGroupName(name);
                        signer.setRemoteUserGroupId(dirGroup.getRemoteGroupId(connection));
                    }
                } else {
                    signer.setUserGroupId(signerId);

                    String contactEmailAddress = ParamUtils.getString(
                        returnv,
                        new String[]{ "contactemailaddress" });
                    if (!StringUtils.isNullOrEmpty(contactEmailAddress)) {
                        signer.setContactEmailAddress(contactEmailAddress);
                    }
                }
            } else {
                // Reached only for non-group roles. External signers use their name as email
                // address, checked by EmailValidator with the DNS check taken from the config.
                if (roles.isContactGroup() == false && roles.isExternal()) {
                    signer.setEmailAddress(name);

                    if (EmailValidator.isValid(
                        name,
                        workflConf.isEnabled("dnscheck_email_address"),
                        true)) {
                    } else {
                        throw new PortalException(
                            "The given email address '"
                                    + name
                                    + "' for the external signer is not a valid email address.",
                            400,
                            name);
                    }
                }
            }
        }

        // The phone number comes from the map for every role. The email address is only taken from
        // the map for non-external signers, because an external signer's address is its name.
        signer.setMobilePhoneNr(getPhoneNumber(returnv));

        if (roles.isExternal() == false) {
            String emailAdress = getEmailAddress(returnv);
            signer.setEmailAddress(emailAdress);
        }

        // The placeholder map is a fallback only: it fills the phone number or email address when
        // still empty, and never overrides values from returnv.
        if (placeholder != null) {
            if (StringUtils.isNullOrEmpty(signer.getMobilePhoneNr())) {
                String placeholderMobilePhoneNr = getPhoneNumber(placeholder);
                signer.setMobilePhoneNr(placeholderMobilePhoneNr);
            }

            if (StringUtils.isNullOrEmpty(signer.getEmailAddress())) {
                String placeholderMfailaddress = getEmailAddress(placeholder);
                signer.setEmailAddress(placeholderMfailaddress);
            }
        }

        // applyAttributes runs last, so any field it sets from the map overrides what was set
        // above.
        return WorkflStepSignerDao.applyAttributes(returnv, signer);
    }

    //assigns the mechanisms of the placeholder's managers to the new signer
    protected void assignManagerMechanisms(
        WflPfStepSigner newSgnr,
        Long portfolioId,
        RequestContext requestContext,
        Connection connection)
        throws ConfigException,
        SQLException {

        // External, placeholder and without-manager signers are skipped; for all others the
        // manager repository copies the portfolio's manager mechanisms onto the new signer.
        SignerRoles roles = new SignerRoles(newSgnr);
        if (roles.isExternal() || roles.isPlaceholder() || roles.isWithoutManager()) {
            return; // nothing to assign for these signer types
        }

        ManagerRepo migRepo = new ManagerRepo(requestContext, getDbContext());
        migRepo.assignMechanisms(newSgnr, portfolioId, connection);

    }

    //assigns the observer mechanisms of the placeholder to the new signer
    protected void assignObserverMechanisms(
        WflPfStepSigner newSgnr,
        Long portfolioId,
        RequestContext requestContext,
        Connection connection)
        throws ConfigException,
        SQLException {

        // Same exclusions as for managers; otherwise the observer repository assigns the
        // portfolio's observer mechanisms to the new signer.
        SignerRoles roles = new SignerRoles(newSgnr);
        if (roles.isExternal() || roles.isPlaceholder() || roles.isWithoutManager()) {
            return; // nothing to assign for these signer types
        }

        ObserverRepo obsRepo = new ObserverRepo(requestContext, getDbContext());
        obsRepo.assignMechanisms(newSgnr, portfolioId, connection);

    }

    /**
     * Builds the response map of a workflow template. With isCopy, only the workflow fields, the
     * bare steps, the mail inbox address, the workflow config values and the auto signature
     * positions are included. Otherwise documents, closures, editors, template users, portfolio
     * managers and observers are added, and each step also gets signers, form, access data and
     * signature positions.
     */
    protected Map<String, Object> getWorkflowDetails(Workflow workflow, boolean isCopy, RequestContext context, Connection con) throws SQLException, ConfigException, PortalException {
        Map<String, Object> rspMap = toMap(workflow);
        Long templateId = workflow.getId();
        // list docs
        if (!isCopy) {
            WorkflDocTmpltQuery workflDocTmpltQuery = new WorkflDocTmpltQuery(context, getDbContext());
            List<WorkflDocTmplt> workflDocTmpltList = workflDocTmpltQuery.findByWorkflowId(templateId, false, con);
            List<Map<String, Object>> docsList = new LinkedList<>();
            for (WorkflDocTmplt tmplt : workflDocTmpltList) {
                Map<String, Object> docMap = new HashMap<>();
                docMap.put("documentid", tmplt.getId());
                docMap.put("documentname", tmplt.getName());
                docMap.put("documentsize", tmplt.getDocumentSize());
                docsList.add(docMap);
            }
            rspMap.put("docs", docsList);
        }
        // list closures
        if (!isCopy) {
            WorkflClosureDao workflClosureDao = new WorkflClosureDao(context, getDbContext());
            WorkflClosure qbeWorkflClosure = new WorkflClosure();
            qbeWorkflClosure.setWorkflowId(templateId);
            List<WorkflClosure> workflClosureList = workflClosureDao.find(qbeWorkflClosure, con);
            List<Map<String, Object>> closuresList = new LinkedList<>();
            for (WorkflClosure wc : workflClosureList) {
                closuresList.add(toMap(wc));
            }
            rspMap.put("closures", closuresList);
        }
        // list template editors
        if (!isCopy) {
            WorkflAdminDao workflAdminDao = new WorkflAdminDao(context, getDbContext());
            WorkflAdmin qbeWorkflAdmin = new WorkflAdmin();
            qbeWorkflAdmin.setWorkflowId(templateId);
            List<WorkflAdmin> workflTmpltEdList = workflAdminDao.find(qbeWorkflAdmin, con);
            List<Map<String, Object>> workflTmpltEdMapsList = new LinkedList<>();
            List<String> workflTmpltEdUsersList = new LinkedList<>();
            List<String> workflTmpltEdGroupsList = new LinkedList<>();
            for (WorkflAdmin workflTmpltEd : workflTmpltEdList) {
                Map<String, Object> docMap = new HashMap<>();
                // Each editor entry fills one branch, tried in this order: user, user group,
                // contact directory group, generic group. A referenced entity that cannot be found
                // gives 500. Entries matching no branch leave the map empty and are dropped.
                if (workflTmpltEd.getUserIdId() != null) {
                    SecSignID tmpltEditorUser = getSecSignIdById(workflTmpltEd.getUserIdId(), context, con);
                    if (tmpltEditorUser == null) {
                        throw new PortalException("Could not find user editor/admin for useridid '" + workflTmpltEd.getUserIdId() + "' for workflow template '"+templateId+"'", 500);
                    }
                    workflTmpltEdUsersList.add(tmpltEditorUser.getSecSignId());
                    docMap.put("name", tmpltEditorUser.getSecSignId());
                    docMap.put("user_type", "user");
                } else if (workflTmpltEd.getUserGroupId() != null) {
                    UserGroup ug = ServiceLocator.getInstance().getUserGroupService().getGroup(workflTmpltEd.getUserGroupId(), getPortalContext());
                    if (ug == null) {
                        throw new PortalException("Could not find user editor/admin group for group id '" + workflTmpltEd.getUserGroupId() + "' for workflow template '"+templateId+"'", 500);
                    }
                    workflTmpltEdGroupsList.add(ug.getName());
                    docMap.put("name", ug.getName());
                    docMap.put("user_type", "group");
                } else if (workflTmpltEd.getContactDirGroupId() != null) {
                    ContactDirGroup cdg = ServiceLocator.getInstance().getContactDirGroupService().getContactDirGroup(workflTmpltEd.getContactDirGroupId());
                    if (cdg == null) {
                        throw new PortalException("Could not find user editor/admin group for contact directory group id '" + workflTmpltEd.getContactDirGroupId() + "' for workflow template '"+templateId+"'", 500);
                    }
                    workflTmpltEdGroupsList.add(cdg.getName());
                    docMap.put("name", cdg.getName());
                    docMap.put("user_type", "group");
                } else if (workflTmpltEd.getGenericUserGroupId() != null) {
                    GenericUserGroupMapper g = new GenericUserGroupMapper(context, getDbContext());
                    GenericUserGroup ge = g.findById(workflTmpltEd.getGenericUserGroupId(), con);
                    if (ge == null) {
                        throw new PortalException("Could not find user editor/admin generic group for generic group id '" + workflTmpltEd.getGenericUserGroupId() + "' for workflow template '"+templateId+"'", 500);
                    }
                    docMap.put("name", ge.getName());
                    docMap.put("user_type", "group");
                }

                if (!docMap.isEmpty()) {
                    workflTmpltEdMapsList.add(docMap);
                }
            }
            rspMap.put("templateeditors_users", workflTmpltEdUsersList);
            rspMap.put("templateeditors_groups", workflTmpltEdGroupsList);
            rspMap.put("templateeditors", workflTmpltEdMapsList);
        }
        // list template  users
        if (!isCopy) {
            WorkflAccessDao workflTmpltUserDao = new WorkflAccessDao(context, getDbContext());
            WorkflAccess qbeWorkflTmpltUser = new WorkflAccess();
            qbeWorkflTmpltUser.setWorkflowId(templateId);
            List<WorkflAccess> workflTmpltUserList = workflTmpltUserDao.find(qbeWorkflTmpltUser, con);
            List<Map<String, Object>> workflTmpltUserMapsList = new LinkedList<>();
            List<String> workflTmpltUsersList = new LinkedList<>();
            List<String> workflTmpltUserGroupsList = new LinkedList<>();
            List<String> workflTmpltUserExtGroupsList = new LinkedList<>();
            for (WorkflAccess workflTmpltUser : workflTmpltUserList) {
                Map<String, Object> docMap = new HashMap<>();
                // Template users follow the same order as editors, with one extra branch: external
                // group names, which go into their own extgroups list.
                if (workflTmpltUser.getUserIdId() != null) {
                    SecSignID tmpltUser = getSecSignIdById(workflTmpltUser.getUserIdId(), context, con);
                    if (tmpltUser == null) {
                        throw new PortalException("Could not find workflow template user for useridid '" + workflTmpltUser.getUserIdId() + "' for workflow template '"+templateId+"'", 500);
                    }
                    workflTmpltUsersList.add(tmpltUser.getSecSignId());
                    docMap.put("name", tmpltUser.getSecSignId());
                    docMap.put("user_type", "user");
                } else if (workflTmpltUser.getUserGroupId() != null) {
                    UserGroup ug = ServiceLocator.getInstance().getUserGroupService().getGroup(workflTmpltUser.getUserGroupId(), getPortalContext());
                    if (ug == null) {
                        throw new PortalException("Could not find workflow template user group for group id '" + workflTmpltUser.getUserGroupId() + "' for workflow template '"+templateId+"'", 500);
                    }
                    workflTmpltUserGroupsList.add(ug.getName());
                    docMap.put("name", ug.getName());
                    docMap.put("user_type", "group");
                } else if (workflTmpltUser.getContactDirGroupId() != null) {
                    ContactDirGroup cdg = ServiceLocator.getInstance().getContactDirGroupService().getContactDirGroup(workflTmpltUser.getContactDirGroupId());
                    if (cdg == null) {
                        throw new PortalException("Could not find workflow template user group for contact directory group id '" + workflTmpltUser.getContactDirGroupId() + "' for workflow template '"+templateId+"'", 500);
                    }
                    workflTmpltUserGroupsList.add(cdg.getName());
                    docMap.put("name", cdg.getName());
                    docMap.put("user_type", "group");
                } else if (workflTmpltUser.getGenericUserGroupId() != null) {
                    GenericUserGroupMapper g = new GenericUserGroupMapper(context, getDbContext());
                    GenericUserGroup ge = g.findById(workflTmpltUser.getGenericUserGroupId(), con);
                    if (ge == null) {
                        throw new PortalException("Could not find workflow template generic group for generic group id '" + workflTmpltUser.getGenericUserGroupId() + "' for workflow template '"+templateId+"'", 500);
                    }
                    docMap.put("name", ge.getName());
                    docMap.put("user_type", "group");
                } else if (workflTmpltUser.getExtUserGroup() != null) {
                    workflTmpltUserExtGroupsList.add(workflTmpltUser.getExtUserGroup());
                    docMap.put("name", workflTmpltUser.getExtUserGroup());
                    docMap.put("user_type", "group");
                }

                if (!docMap.isEmpty()) {
                    workflTmpltUserMapsList.add(docMap);
                }
            }
            rspMap.put("templateusers_users", workflTmpltUsersList);
            rspMap.put("templateusers_groups", workflTmpltUserGroupsList);
            rspMap.put("templateusers_extgroups", workflTmpltUserExtGroupsList);
            rspMap.put("templateusers", workflTmpltUserMapsList);
        }
        // list portfolio managers and observers
        if (!isCopy) {
            // Managers and observers come from the portfolio service using the template id.
            rspMap.put("portfoliomanagers", ServiceLocator.getInstance().getPortfolioService().getPortfolioManagers(templateId, null));
            rspMap.put("portfolioobservers", ServiceLocator.getInstance().getPortfolioService().getPortfolioObservers(templateId, null));
        }
        // template steps
        TemplateRepo templateRepo = new TemplateRepo(context, getDbContext());
        List<WorkflowStep> steps = templateRepo.findSteps(templateId, con);
        // All four step options follow isCopy: a copy gets only the step's own fields and action
        // data from buildStepMap.
        boolean withStepSigners = !isCopy;
        boolean withTemplateProps = !isCopy;
        boolean withSigPos = !isCopy;
        boolean withForm = !isCopy;
        List<Map<String, Object>> stepsList = new LinkedList<>();
        for (WorkflowStep step : steps) {
            Map<String, Object> stepMap = buildStepMap(step, withStepSigners, withForm, withTemplateProps, withSigPos, context, con);
            stepsList.add(stepMap);
        }
        rspMap.put("steps", stepsList);
        Long mailInboxId = workflow.getMailInboxId();
        if (mailInboxId != null) {
            MailInboxDao mailInboxQuery = new MailInboxDao(context, getDbContext());
            // The inbox is only looked up when the workflow references one, and only its address
            // is returned.
            rspMap.put("mailinboxaddress", mailInboxQuery.findById(mailInboxId, con).getAddress());
        }
        if (workflow.getWorkflowCfgId() != null) {
            // The config's fields are merged last but one into the same map, so a config key equal
            // to an earlier key replaces that value.
            rspMap.putAll(TransferObject.toMapDefault(ServiceLocator.getInstance().getWorkflowCfgService().getWorkflowCfg(workflow.getWorkflowCfgId())));
        }
        // autosigposes
        AutoSignatureLoader autoSigLoader = new AutoSignatureLoader(context, DbContext.current());
        List<AutoSigPos> autoSigPosList = autoSigLoader.findByWorkflowId(templateId, con);
        // autosigkeywords is only added when the workflow has auto signature positions, so clients
        // see no key rather than an empty list.
        if (!CollectionUtils.isEmpty(autoSigPosList)) {
            rspMap.put("autosigkeywords", getAutoSigPosList(autoSigPosList));
        }
        return rspMap;
    }

    /**
     * Lists the signers of a template step as maps, or returns null when the step has none. The
     * display name comes from the SecSign ID, with title and names from its profile. Failing that,
     * it comes from the user group, then the contact directory group, and finally the stored
     * username. A referenced id that cannot be resolved gives 500.
     */
    protected List<Map<String, Object>> getStepSigners(WorkflowStep workflowStep, RequestContext context, Connection con) throws PortalException, SQLException, ConfigException {
        WorkflStepSignerDao workflStepSighburgerDao = new WorkflStepSignerDao(context, getDbContext());
        List<WorkflStepSigner> stepSignerList = workflStepSighburgerDao.getSigners(workflowStep, con);
        if (stepSignerList.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> signerList = new ArrayList<>(stepSignerList.size());
        for (WorkflStepSigner s : stepSignerList) {
            Map<String, Object> signerMap = ServiceLocator.getInstance().getWorkflowService().getSignerMap(s);
            String signerName;
            if (s.getSecSignIdId() != null) {
                SecSignID signer = getSecSignIdById(s.getSecSignIdId(), context, con);
                if (signer == null) {
                    throw new PortalException("Could not find workflow step signer for useridid '" + s.getSecSignIdId() + "' for workflow template '"+workflowStep.getWorkflowId()+"'", 500);
                }
                signerName = signer.getSecSignId();
                IdProfile signerProfile = getIdProfile(signer.getSecSignId(), true, context, con);
                signerMap.put("title", signerProfile.getTitle());
                signerMap.put("firstname", signerProfile.getFirstName());
                signerMap.put("lastname", signerProfile.getLastName());
            } else if (s.getUserGroupId() != null) {
                UserGroup ug = ServiceLocator.getInstance().getUserGroupService().getGroup(s.getUserGroupId(), getPortalContext());
                if (ug == null) {
                    throw new PortalException("Could not find workflow step signer group for group id '" + s.getUserGroupId() + "' for workflow template '"+workflowStep.getWorkflowId()+"'", 500);
                }
                signerName = ug.getName();
            } else if (s.getContactDirGroupId() != null) {
                ContactDirGroup cdg = ServiceLocator.getInstance().getContactDirGroupService().getContactDirGroup(s.getContactDirGroupId());
                if (cdg == null) {
                    throw new PortalException("Could not find workflow step signer contact directory group for group id '" + s.getContactDirGroupId() + "' for workflow template '"+workflowStep.getWorkflowId()+"'", 500);
                }
                signerName = cdg.getName();
            } else {
                signerName = s.getUsername();
            }
            signerMap.put("name", signerName);
            signerList.add(signerMap);
        }
        return signerList;
    }

    /**
     * Creates a list of Maps representing specific restrictions of documents in the workflow step. Each Map contains:
     * <ul>
     *   <li>docid: the document id for this particular document</li>
     *   <li>visible: true, if the document is visible</li>
     *   <li>signable: true, if the document is signable</li>
     * </ul>
     * @param workflowStep the workflow step to check (may not be null).
     * @param context the {@link RequestContext}.
     * @param con the Connection.
     * @return a list of Maps; may be null;
     * @throws PortalException if an error occured.
     * @throws SQLException in case of a DB issue.
     */
    protected List<Map<String, Object>> getStepDocRestrictions ( WorkflowStep workflowStep, RequestContext context, Connection con ) throws PortalException, SQLException {
        // A missing step or step id is rejected with 400 because the query filters on the step id.
        if (workflowStep == null || workflowStep.getId() == null) {
            throw new PortalException("Cannot get workflow step document access entry. The workflow step is null.", 400);
        }
        WorkflDocAccessQuery workflDocAccessQuery = new WorkflDocAccessQuery(context, getDbContext());
        WorkflDocAccess qbeDocAccess = new WorkflDocAccess();
        qbeDocAccess.setStepId(workflowStep.getId());
        List<WorkflDocAccess> docAccessList = workflDocAccessQuery.find(qbeDocAccess, con);
        // Null rather than an empty list signals that the step has no document restrictions.
        if (docAccessList.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> restrictionList = new ArrayList<>(docAccessList.size());
        for (WorkflDocAccess dac : docAccessList) {
            // The explicit docid, visible and signable keys are put after toMap, so they replace
            // any same-named keys from it.
            Map<String, Object> accessMap = toMap(dac);
            accessMap.put("docid", dac.getDocumentId());
            accessMap.put("visible", dac.getVisible());
            accessMap.put("signable", dac.getSignable());
            restrictionList.add(accessMap);
        }
        return restrictionList;
    }

    /**
     * Returns the predefined signature annotation positions specified in the portfolio step.
     * @param workflPortfolio the workflow portfolio.
     * @param workflPfStepId the workflow portfolio step.
     * @param context the {@link RequestContext}.
     * @param con the Connection.
     * @return a Map with workflow step IDs as keys and a list of signature annotation items as values.
     * @throws SQLException in case of a DB issue.
     * @throws PortalException if an error occured.
     */
    protected Map<Long, List<WflPfDocSigAnnot>> getPortfolioSigAnnots(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStepId, RequestContext context, Connection con) throws SQLException, PortalException {
        // Delegates to the workflow service; the context and connection are not passed on.
        return ServiceLocator.getInstance().getWorkflowService().getPfDocSigAnnots(workflPortfolio, workflPfStepId);
    }

    /**
     * Returns the predefined signature annotation positions specified for the workflow step.
     * @param workflStep the workflow step.
     * @param context the {@link RequestContext}.
     * @param con the Connection.
     * @return a Map with lists of signature annotation items, grouped by the annotations' key IDs.
     * @throws SQLException in case of a DB issue.
     */
    protected Map<Long, List<WflDocSigAnnot>> getStepSigAnnots(WorkflowStep workflStep, RequestContext context, Connection con) throws SQLException {
        // A null step is rejected explicitly because its id is needed for the query.
        if (workflStep == null) {
            throw new NullPointerException("Cannot get signature annotation for worklflow step. Workflow step is null.");
        }
        WflDocSigAnnotDao workflDocSigAnnot = new WflDocSigAnnotDao(context, getDbContext());
        WflDocSigAnnot qbeDocSigAnnot = new WflDocSigAnnot();
        qbeDocSigAnnot.setStepId(workflStep.getId());
        List<WflDocSigAnnot> signatureAnnotations = workflDocSigAnnot.find(qbeDocSigAnnot, con);
        Map<Long, List<WflDocSigAnnot>> sigAnnotMap = new LinkedHashMap<>();
        for (WflDocSigAnnot sigAnnot : signatureAnnotations) {
            // Entries without annotation text are skipped. The rest are grouped by key id in a
            // LinkedHashMap, so groups keep the order in which the query returned their first
            // entry.
            if (sigAnnot.getAnnotation() == null) {
                continue;
            }
            final Long keyId = sigAnnot.getKeyId();
            sigAnnotMap.computeIfAbsent(keyId,
                    (Function<Long, List<WflDocSigAnnot>>) longListHashMap -> new ArrayList<>()).add(sigAnnot);
        }
        Log.debug("Found " + sigAnnotMap.size() + " signature annotation positions for workflow step with ID '" + workflStep.getId()+"'.");
        return sigAnnotMap;
    }

    /**
     * Adds a label from the metadata type's name when a type is set. The three flags are derived
     * from the metadata name by MetaDataBo.
     */
    public static Map<String, Object> getMetaDataMap(WorkflPfMetaData meta) throws ConfigException {
        Map<String, Object> metaDataMap = toMap(meta);
        if (meta.getMetaDataType() != null) {
            Map<String, Object> metaDataTypeMap = getMetaDataTypeMap(meta.getMetaDataType());
            metaDataMap.put("label", metaDataTypeMap.get("name"));
        }
        metaDataMap.put("isredirectdata", MetaDataBo.isRedirectData(meta.getName()));
        metaDataMap.put("iscustomerdata", MetaDataBo.isCustomerData(meta.getName()));
        metaDataMap.put("isappdata", MetaDataBo.isAppData(meta.getName()));
        return metaDataMap;
    }

    protected static Map<String, Object> getMetaDataTypeMap(WflMetaDataType mType) throws ConfigException {
        Map<String, Object> metaDataTypeMap = toMap(mType);
        // The numeric data type is replaced by its type name for the response.
        metaDataTypeMap.put("datatype", UserSettingDataType.toTypeName(mType.getDataType().intValue()));
        return metaDataTypeMap;
    }

    protected Map<String, Object> getStepDetails(WorkflowStep step, RequestContext context, Connection con) throws PortalException, SQLException, ConfigException {
        return buildStepMap(step, true, true, true, true, context, con);
    }

    /**
     * Builds a step's response map. The first action type id fills both action and
     * wflactiontypeid, so the requirement must yield at least one, or get(0) throws. Further ids
     * are listed comma-separated in actionalternatives. The boolean options switch the access
     * data, signature positions, signers with document restrictions, and form on or off.
     */
    protected Map<String, Object> buildStepMap(WorkflowStep step, boolean withStepSigners, boolean withForm, boolean withTemplateProps, boolean withSigPos, RequestContext context, Connection con) throws PortalException, SQLException, ConfigException {
        Map<String, Object> stepMap = toMap(step);

        List<Long> wflActionTypeIds = ServiceLocator.getInstance().getWorkflowService().getActionTypeIds(step.getRequirementId());
        stepMap.put("action", wflActionTypeIds.get(0));
        stepMap.put("wflactiontypeid", wflActionTypeIds.get(0));
        stepMap.put("processedbyusername", null);
        if (wflActionTypeIds.size() > 1) {
            String alternatives = wflActionTypeIds.stream().map(Object::toString).collect(Collectors.joining(", "));
            stepMap.put("actionalternatives", alternatives);
        }
        if (withTemplateProps) {
            // Duplicate access types are removed first. For example, [1, 1] becomes [1], and a
            // single type 1 gives auth null.
            List<Long> accessTypeIds = DaoFactory.getDao(StepRequirementDao.class).getAccessTypes(step.getRequirementId(), con).stream().distinct().collect(Collectors.toList());
            // Anything but a lone type 1 gives a map marked deprecated that names the first access
            // type. For example, [2, 3] gives accesstype 2 and lists the method names of both
            // types as alternatives.
            if (accessTypeIds.size() == 1 && accessTypeIds.get(0).intValue() == 1) {
                stepMap.put("auth", null);
            } else {
                Map<String, Object> accessData = new HashMap<>();
                accessData.put("deprecated", Boolean.TRUE);
                accessData.put("accesstype", accessTypeIds.get(0));
                accessData.put("access", Boolean.TRUE);
                accessData.put("method", ApprovalTextUtil.getMethodName(accessTypeIds.get(0).intValue()));
                accessData.put("methodaccess", ApprovalTextUtil.getMethodName(accessTypeIds.get(0).intValue()));
                if (accessTypeIds.size() > 1)
                    accessData.put("methodaccessalternatives", accessTypeIds.stream()
                            .map(accessType -> ApprovalTextUtil.getMethodName(accessType.intValue()))
                            .collect(Collectors.toList()));
                stepMap.put("auth", accessData);
            }
            // Signature approvals follow the same pattern but are not de-duplicated, so [1, 1]
            // produces a sigapproval map.
            List<Long> sigApprovalIds =
                    DaoFactory.getDao(StepRequirementDao.class).getSigApprovalIds(step.getRequirementId(), con);
            if (sigApprovalIds.size() == 1 && sigApprovalIds.get(0).intValue() == 1) {
                stepMap.put("sigapproval", null);
            } else {
                Map<String, Object> accessData = new HashMap<>();
                accessData.put("deprecated", Boolean.TRUE);
                accessData.put("accesstype", sigApprovalIds.get(0));
                accessData.put("method", ApprovalTextUtil.getMethodName(sigApprovalIds.get(0).intValue()));
                accessData.put("methodconfirm", ApprovalTextUtil.getMethodName(sigApprovalIds.get(0).intValue()));
                accessData.put("confirm", Boolean.TRUE);
                if (sigApprovalIds.size() > 1)
                    accessData.put("methodconfirmalternatives", sigApprovalIds.stream()
                            .map(accessType -> ApprovalTextUtil.getMethodName(accessType.intValue()))
                            .collect(Collectors.toList()));
                stepMap.put("sigapproval", accessData);
            }
            // With no auth but a sigapproval, auth reuses the same map object. With both present,
            // auth is marked confirm=true.
            if (stepMap.get("auth") == null && stepMap.get("sigapproval") != null) {
                stepMap.put("auth", stepMap.get("sigapproval"));
            } else if (stepMap.get("auth") != null && stepMap.get("sigapproval") != null) {
                Map<String, Object> authMap = ParamUtils.getMap(stepMap, "auth");
                authMap.put("confirm", Boolean.TRUE);
            }
        }
        if (withSigPos) {
            List<Map<String, Object>> allSigPosList = new ArrayList<>();
            Map<Long, List<WflDocSigAnnot>> sigAnnMap = getStepSigAnnots(step, context, con);
            if (sigAnnMap != null) {
                for (Map.Entry<Long, List<WflDocSigAnnot>> sigAnnEntry : sigAnnMap.entrySet()) {
                    for (WflDocSigAnnot workflDocSigAnn : sigAnnEntry.getValue()) {
                        allSigPosList.add(getSigAnnotMap(workflDocSigAnn));
                    }
                }
            }
            // An empty position list is reported as null rather than an empty list.
            if (CollectionUtils.isEmpty(allSigPosList)) {
                stepMap.put("sigpos", null);
            } else {
                stepMap.put("sigpos", allSigPosList);
            }
        }
        if (withStepSigners) {
            stepMap.put("signers", getStepSigners(step, context, con));
            // Document restrictions are only included together with signers; both values may be
            // null.
            stepMap.put("docrestrictions", getStepDocRestrictions(step, context, con));
        }

        if (withForm) {
            FormWorkflowStepDao2 fwsdao = new FormWorkflowStepDao2(context, getDbContext());
            stepMap.put("form", fwsdao.getForm(step.getId(), con));
        }

        return stepMap;
    }

    /**
     * Converts one auto signature position with the generic toMap conversion.
     */
    protected static Map<String, Object> getAutoSigPosMap(AutoSigPos autoSigPos) throws PortalException, SQLException, ConfigException {
        return toMap(autoSigPos);
    }

    protected static List<Map<String, Object>> getAutoSigPosList(List<AutoSigPos> autoSigPos) throws PortalException, SQLException, ConfigException {
        List<Map<String, Object>> autosigposList = new ArrayList<>();
        // Keeps input order; an empty input yields an empty list.
        for (AutoSigPos autoSigPosition : autoSigPos) {
            autosigposList.add(getAutoSigPosMap(autoSigPosition));
        }
        return autosigposList;
    }

    protected Map<String, Object> getPortfolioStepMap(WorkflPfStep workflPfStep, WorkflPortfolio workflPortfolio, RequestContext context, Connection con) throws PortalException, SQLException, ConfigException {
        // Delegates to the workflow service; the context and connection are not passed on.
        return ServiceLocator.getInstance().getWorkflowService().getPfStepMap(workflPfStep, workflPortfolio);
    }

    /**
     * Builds a message map. A failed full-name lookup for the creator or the last modifier is
     * logged, and that name is sent as null instead of failing the whole message.
     */
    public static Map<String, Object> getPfMessageMap(WorkflPfMessage m, RequestContext context, Connection con) {
        Map<String, Object> rspObj = new HashMap<>();
        rspObj.put("workflpfmessageid", m.getMessageId());
        String commentCreatorFullName = null;
        try {
            commentCreatorFullName = ServiceLocator.getInstance().getUserService().getFullName(m.getCreatedBy());
        } catch (SQLException | PortalException | ConfigException e) {
            Log.error(e, "Error while determining full name for message creator for message " + m);
        }
        rspObj.put("createdbyfullname", commentCreatorFullName);
        rspObj.put("createdby", m.getCreatedBy());
        rspObj.put("datecreated", m.getDateCreated());
        String messageLastAuthorFullName = null;
        try {
            messageLastAuthorFullName = ServiceLocator.getInstance().getUserService().getFullName(m.getModifiedBy());
        } catch (SQLException | PortalException | ConfigException e) {
            Log.error(e, "Error while determining full name for message author for message " + m);
        }
        rspObj.put("modifiedbyfullname", messageLastAuthorFullName);
        rspObj.put("modifiedby", m.getModifiedBy());
        rspObj.put("datechanged", m.getDateChanged());
        rspObj.put("workflportfolioid", m.getPortfolioId());
        rspObj.put("workflpfstepid", m.getStepId());
        rspObj.put("messagebody", m.getMessageBody());
        return rspObj;
    }

    /**
     * Parses the stored annotation text into a map and adds document references. An annotation
     * without a document id gets docid null and signstack true; otherwise signstack stays false.
     */
    protected Map<String, Object> getSigAnnotMap(WflDocSigAnnot workflDocSigAnn) throws ConfigException, PortalException {
        Map<String, Object> sigAnnMap = DocSigAnnotBo.parseAnnotation(workflDocSigAnn.getAnnotation());
        sigAnnMap.put("tmpltdocid", workflDocSigAnn.getDocumentId());
        sigAnnMap.put("signstack", false);
        if (workflDocSigAnn.getId() != null) sigAnnMap.put("wfldocsigannotid", workflDocSigAnn.getId());
        if (workflDocSigAnn.getDocumentId() != null) {
            sigAnnMap.put("docid", workflDocSigAnn.getDocumentId());
        } else {
            sigAnnMap.put("docid", null);
            sigAnnMap.put("signstack", true);
        }
        return sigAnnMap;
    }

    /**
     * Retrieves the annotation items defined for a workflow step.
     * @param wp the {@link WorkflPortfolio}; may be null
     * @param step the {@link WorkflPfStep}, may be null
     * @param documentId the workflow document ID
     * @param withDefaultSigPos if true, adds a default signature annotation position in case
     *                          no details other than sigannotation could be found; otherwise
     *                          only annotation items are returned which are defined for the
     *                          given step.
     * @param sigAnnotMap the request parameters, may contain "action" and "sigpos".
     * @param context the {@link RequestContext}.
     * @param con the Connection.
     * @return a list of {@link PDFAnnotationDataItem}.
     * @throws SQLException in case of a DB issue
     * @throws PortalException if the signature annotation type cannot be determined.
     */
    protected List<PDFAnnotationDataItem> getAnnotationItems(WorkflPortfolio wp, WorkflPfStep step, Long documentId, boolean withDefaultSigPos, Map<String, Object> sigAnnotMap, RequestContext context, Connection con)
            throws SQLException, PortalException, ConfigException {
        // The annotation type comes from the step's action when a step is given, else from the
        // request's action parameter. -1 remains when neither exists and gives 400.
        int annotationTypeId = -1;
        if (step != null) {
            annotationTypeId = AnnotationTypeUtil.toSettingsType(new StepRequirementDao(context, null).getActionTypeId(step.getRequirementId(), con).intValue());
        } else {
            Integer stepActionTypeId = getIntegerParam("action", sigAnnotMap);
            if (stepActionTypeId != null) {
                annotationTypeId = AnnotationTypeUtil.toSettingsType(stepActionTypeId);
            }
        }
        if (annotationTypeId < 0) {
            throw new PortalException("Could not get signature annotation type. Neither sent nor found in workflow step.", 400);
        }

        SigAnnotation sigAnnotation = createAnnotation(annotationTypeId, context, con);
        List<PDFAnnotationDataItem> annotationItems = new ArrayList<>();
        // Positions sent in the request take precedence over stored ones. Positions for another
        // document are skipped, while positions without a document id apply to this one.
        List<Map> sigPosList = ParamUtils.getList(sigAnnotMap, "sigpos");
        if (!CollectionUtils.isEmpty(sigPosList)) {
            WorkflDocument workflDoc = getWorkflowDocument(documentId, true, context, con);
            // If sigpos switches have been sent back as attributes, we use them and
            // build on top of the templates info.
            for (Map sigAnnPos : sigPosList) {
                if (CollectionUtils.isEmptyMap(sigAnnPos)) {
                    continue;
                }
                Long docId = ParamUtils.getLong(sigAnnPos, "wrkfldocid", "docid");
                if (docId != null) {
                    if (!docId.equals(documentId)) {
                        continue;
                    }
                }
                // createSignatureAnnotation may return null, in which case that position is
                // dropped.
                PDFAnnotationDataItem item = createSignatureAnnotation(sigAnnPos, sigAnnotation, context, con, workflDoc);
                if (item != null) {
                    annotationItems.add(item);
                }
            }
        } else if (step != null) {
            // Without request positions, the portfolio step's stored annotations are used, looked
            // up by this step's id in the service's map.
            Map<Long, List<WflPfDocSigAnnot>> rspObj = getPortfolioSigAnnots(wp, step, context, con);
            List<WflPfDocSigAnnot> pfStepSigAnnotations = rspObj.get(step.getId());
            if (CollectionUtils.isNotEmpty(pfStepSigAnnotations)) {
                for (WflPfDocSigAnnot docSigAnnotation : pfStepSigAnnotations) {
                    if (docSigAnnotation.getAnnotation() == null) continue;
                    // Annotations for all documents, or without a document, are added as parsed.
                    // Only annotations tied to this document carry the endorsement, initials and
                    // QR code settings.
                    if ((docSigAnnotation.isForAllDocs() || docSigAnnotation.getDocumentId() == null)) {
                        // Note: if annotation par document is found and this annotation is not for all documents we ignore these annotations
                        PDFAnnotationDataItem item = parseAnnotationItem(docSigAnnotation.getAnnotation(), sigAnnotMap);
                        annotationItems.add(item);
                    } else if (docSigAnnotation.getDocumentId().equals(documentId)) {
                        PDFAnnotationDataItem item = parseAnnotationItem(docSigAnnotation.getAnnotation(), sigAnnotMap);
                        item.setIsEndorsement(docSigAnnotation.getEndorsement());
                        item.setIsInitials(docSigAnnotation.getInitials());
                        if (Boolean.TRUE.equals(docSigAnnotation.getQrCode())) {
                            item.setType(PDFAnnotationDataItemType.QR_CODE.getValue());
                        }
                        annotationItems.add(item);
                    }
                }
            }
        }
        // The default position is only added when nothing was found and the caller asked for it;
        // otherwise the list may be empty.
        if (annotationItems.isEmpty() && withDefaultSigPos) {
            // If there were no sig pos, we use the default/fallback position.
            PDFAnnotationDataItem defaultDataItem = getDefaultAnnotationItem(sigAnnotMap);
            annotationItems.add(defaultDataItem);
        }
        return annotationItems;
    }

    /**
     * Decodes stored annotation text; null text falls back to the default item built from the
     * request parameters.
     */
    protected static PDFAnnotationDataItem parseAnnotationItem ( final String avatarStr, Map<String, Object> sigAnnotMap ) throws ConfigException, PortalException {
        if (avatarStr != null) {
            return PdfAnnotationDataCodec.decodeAny(avatarStr);
        } else {
            return getDefaultAnnotationItem(sigAnnotMap);
        }
    }

    /**
     * Returns the number of entries in the workflow history, but also if a specific set of DocumentRecords is given, the
     * number of history entries for these documents.
     * @param workflPortfolio the {@link WorkflPortfolio}, may not be null.
     * @param workflPfStep not used yet
     * @param docList a List of {@link DocumentRecord} or null.
     * @param sessionStepActionTypeId the action type IDs.
     * @param context the {@link RequestContext}.
     * @param con the Connection
     * @return a long.
     * @throws ConfigException if a query pattern cannot be set.
     * @throws SQLException in case of a DB issue.
     */
    protected long getDocHistoryCount(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep, List<? extends DocumentRecord> docList, int[] sessionStepActionTypeId, RequestContext context, Connection con) throws ConfigException, SQLException {
        // Counts active document history entries of the portfolio. Only history rows for the
        // acting identity and the given action types are counted: the signer's SecSign ID in a
        // signer session, otherwise the current user id.
        WorkflowHistoryQuery workflowHistoryQuery = new WorkflowHistoryQuery(context, getDbContext());
        List wflHistoryList;
        if (session instanceof SecSignerSession) {
            WflPfStepSigner pfSigner = ((SecSignerSession)session).getSigner();
            wflHistoryList = workflowHistoryQuery.findHistory(workflPortfolio.getId(), pfSigner.getSecSignIdId(), sessionStepActionTypeId, PortfolioTypeUtils.HISTORY_FILTER, con);
        } else {
            Long userId = getCurrentUserId();
            wflHistoryList = workflowHistoryQuery.findHistory(workflPortfolio.getId(), userId, sessionStepActionTypeId, PortfolioTypeUtils.HISTORY_FILTER, con);
        }
        // No matching history rows means 0 without a second query.
        if (wflHistoryList.isEmpty()) {
            return 0L;
        }
        WorkflDocHistoryQuery workflDocHistoryQuery = new WorkflDocHistoryQuery(context, getDbContext());
        List<Long> wflHistoryIds = BaseDao.getIds(wflHistoryList);
        WorkflDocHistory workflDocHistoryQbe = new WorkflDocHistory();
        workflDocHistoryQbe.setActive(Boolean.TRUE);
        try {
            workflDocHistoryQbe.addCondition("workflowHistoryId", BaseConfig.IN, wflHistoryIds);
        } catch (QueryException n1) {
            throw new ConfigException("Cannot set QBE pattern for workflowHistoryId in WorkflDocHistory: " + n1.getMessage(), n1);
        }
        // With documents given, only history entries for those document ids are counted; a null or
        // empty list counts across all documents.
        if (!CollectionUtils.isEmpty((Collection) docList)) {
            // In case of a multidocument workflow step, we return the count only for the documents of the step
            Set<Long> docIdSet = docList.stream().map(DocumentRecord::getDocumentId).collect(Collectors.toSet());
            try {
                workflDocHistoryQbe.addCondition("documentId", BaseConfig.IN, docIdSet);
            } catch (QueryException n1) {
                throw new ConfigException("Cannot set QBE pattern for workflDocumentId in WorkflSignedDoc pattern: " + n1.getMessage(), n1);
            }
        }
        long count = workflDocHistoryQuery.count(workflDocHistoryQbe, con);
        return count;
    }

    /**
     * Subclasses turn one request position map into an annotation item for the given document, or
     * return null to skip it.
     */
    protected abstract PDFAnnotationDataItem createSignatureAnnotation(Map<String, Object> sigParams, SigAnnotation sigAnn, RequestContext context, Connection con, DocumentRecord templateDocumentRec) throws PortalException, ConfigException, SQLException;
}
