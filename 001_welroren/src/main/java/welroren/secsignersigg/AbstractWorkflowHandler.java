package welroren.secsignersigg;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Base for handlers that add signers to workflow steps. A template step stores its signers through
 * WorkflStepSignerDao, while a portfolio step uses StepSignerLoader and WflPfStepSigner.
 */
public abstract class AbstractWorkflowHandler extends AbstractBaseHandler {
    /**
     * Replaces the step's placeholder entry with a concrete signer. It rejects a missing type or
     * name, a placeholder used as a signer, and an external signer whose step action does not
     * allow one. Returns the newly stored signer.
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
        if (StringUtils.isNullOrEmpty(placeholder.getSignerType())) {
            throw new PortalException("Signer type is null or empty. Cannot use for placeholder.", 400);
        }
        if (StringUtils.isNullOrEmpty(placeholder.getSignerName())) {
            throw new PortalException("Signer name or signer group name is null or empty. Cannot use for placeholder.", 400);
        }
        // The role flags come from the requested signer type. They drive both the placeholder
        // check and the external-signer checks below.
        SignerRoles roles = new SignerRoles(placeholder.getSignerType());
        if (roles.isPlaceholder()) {
            throw new PortalException("Cannot use a placeholder as signer for a placeholder.", 400);
        }
        if (roles.isExternal()) {
            // External signers may only be used when the step requirement's signing action allows
            // them. Otherwise the request fails with status 491.
            int actionId = new StepRequirementDao(requestContext, null).getActionTypeId(step.getRequirementId(), connection).intValue();
            if (!AnnotationTypeUtil.isAllowedForExternalSigner(actionId)) {
                throw new PortalException(
                    "The signing action '" + AnnotationTypeUtil.getName(actionId) + "' cannot be done by an external signer.",
                    491);
            }
        }

        WorkflStepSignerDao stepSignerDao = new WorkflStepSignerDao(requestContext, null);
        StepSignerLoader stepSignerLoader = new StepSignerLoader(requestContext, null);
        List<WorkflStepSigner> allStepSigner;
        // Template steps keep their signers in the template table. Portfolio steps load them by
        // step ID together with the portfolio ID.
        if (step.isTemplateStep()) {
            allStepSigner = stepSignerDao.getSigners(step, connection);
        } else {
            allStepSigner = stepSignerLoader.findByStep(step.getId(), portfolioId, connection);
        }

        if (allStepSigner.isEmpty()) {
            throw new PortalException("Cannot set placeholder as the workflow step with ID '" + step.getId()
                    + "' has no signer.",
                400);
        }

        // find the signer entry of the placeholder to be set
        WorkflStepSigner stepSigner = null;
        // Only the first entry with signer type 4 is used. Any further type-4 entries in the same
        // step are ignored.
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

        // A pattern attached to the placeholder can demand an external signer. A null
        // getExternalOnly counts as not required.
        if (stepSigner.getPatternId() != null) {
            WrkflSgnrPattern pattern = new SignerPatternBo(requestContext, getDaoContext()).findById(stepSigner.getPatternId(), connection);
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
        // signer_type is put first, so a signer_type key coming from the mapper overwrites it. The
        // mail fields and isplaceholder are put afterwards, so they override any mapper values.
        signer.put("signer_type", placeholder.getSignerType());
        signer.putAll(ServiceLocator.getInstance().getPlaceholderMapper().toMap(placeholder));
        signer.put("mailsender", placeholder.getMailSender()); //placeholder can have a special email template
        signer.put("mailsubject", placeholder.getMailSubject()); //placeholder can have a special email template
        signer.put("mailtext", placeholder.getMailText()); //placeholder can have a special email template
        signer.put("isplaceholder", true);
        // The contact directory group comes from the request parameters, not from the placeholder.
        // The key is added only when that parameter is present.
        Long contactDirGroupId = getLongParameter(new String[]{ "contactdirgroupid" });
        if (contactDirGroupId != null) {
            signer.put("contactdirgroupid", contactDirGroupId);
        }

        // Passing the placeholder entry makes addStepSigner link the new signer to it and
        // deactivate the step's portfolio signers before the insert.
        WorkflStepSigner newSigner = addStepSigner(step, portfolioId, signer, stepSigner, requestContext, connection);

        //if there are pskm mechanisms set on portfolio level, we have to perform also mechansim assignments for
        //the manager's of the placeholder
        if (newSigner instanceof WflPfStepSigner) {
            WorkflowConf workflowConf = this.getWorkflowConf(this.getWorkflowId(), requestContext, connection);
            if (workflowConf.isManagerMechanismEnabled()) {
                assignManagerMechanisms((WflPfStepSigner)newSigner, portfolioId, requestContext, connection);
            } else if (workflowConf.isObserverMechanismEnabled()) {
                assignObserverMechanisms((WflPfStepSigner)newSigner, portfolioId, requestContext, connection);
            }
        }

        return newSigner;
    }

    /**
     * Builds a signer from signerParam, checks it against the workflow config, and inserts it. The
     * nested conditions reject, in this order: external signers, then user groups, then
     * placeholders, whenever the config disallows them; each rejection is raised in the matching
     * else branch at the end. A null allow flag counts as disallowed.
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
        Long workflowId = this.getWorkflowId();
        WorkflStepSignerDao workflStepSignerDao = new WorkflStepSignerDao(requestContext, this.getDaoContext());
        StepSignerLoader stepSignerLoader = new StepSignerLoader(requestContext, this.getDaoContext());
        WorkflStepSigner signer = this.createStepSigner(step, signerParam, null, true, requestContext, connection);

        WorkflowConf workflConf = this.getWorkflowConf(workflowId, requestContext, connection);

        boolean isExternal = SignerRoles.isExternalSigner(signer);

        if ((workflConf.getAllowExternalSigners() != null && workflConf.getAllowExternalSigners()) || !isExternal) {
            // A signer with no user-group ID and a signer type other than 2 passes even when
            // user-group signers are disabled.
            if ((workflConf.getAllowUserGroupSigners() != null && workflConf.getAllowUserGroupSigners())
                    || (signer.getSignerType() != 2 && signer.getUserGroupId() == null)) {
                if ((workflConf.getAllowPlaceholderSigners() != null && workflConf.getAllowPlaceholderSigners())
                        || !SignerRoles.isPlaceholderSigner(signer)) {
                    // A null allow flag counts as disabled, so a substitute or delegate is
                    // rejected unless the config explicitly allows it.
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

                    StepRequirementDao stepRequirementDao = new StepRequirementDao(requestContext, this.getDaoContext());
                    List<Long> opAccess = stepRequirementDao.getAccessTypes(step.getRequirementId(), connection);

                    //test if it is allowed to have access == null if config external otp is used for workflow (sms otp or mail otp)
                    if (BeanMapper.isNotTrue(signer.hasOwnAccess())
                            && BeanMapper.isNotTrue(signer.isDelegate())) {
                        if (isExternal) {
                            // SMS OTP takes priority over mail OTP. Every access type of the step
                            // must be 3 for SMS or 2 for mail. An empty access list passes.
                            if (BeanMapper.isTrue(workflConf.isSmsOtpRequired())) {
                                if (opAccess.stream().anyMatch(x -> x.intValue() != 3)) {
                                    throw new PortalException(
                                        "The SMS OTP workflow step access is null for the external user '" + signer.getEmailAddress() + "'. "
                                                + "But it is required via config, that the external user must authenticate via SMS OTP.",
                                        400);
                                }
                            } else if (BeanMapper.isTrue(workflConf.isMailOtpRequired())) {
                                if (opAccess.stream().anyMatch(x -> x.intValue() != 2)) {
                                    throw new PortalException(
                                        "The Mail OTP workflow step access is null for the external user '"
                                                + signer.getEmailAddress() + "'. "
                                                + "But it is required via config, that the external user must authenticate via Mail OTP.",
                                        400);
                                }
                            }
                        }

                        List<WflActionOption> wflOpActions = stepRequirementDao.getActionOptions(step.getRequirementId(), connection);
                        Long signerApproval = null;
                        Long opType = null;
                        for (WflActionOption workfActOp : wflOpActions) {
                            opType = workfActOp.getWflActionTypeId();
                            signerApproval = workfActOp.getSigApprovalId();
                            // For seal actions, a signer approval that is null or 1 is always
                            // rejected. Any other value must equal the configured
                            // sig_approval_for_seal.
                            if (workflConf.isSealApprovalRequired() && AnnotationTypeUtil.isSealAction(opType.intValue())) {
                                if (signerApproval == null || signerApproval.equals(1L)) {
                                    throw new PortalException(
                                        "Workflow signer must approve seal action with "
                                                + ApprovalTextUtil.getText(workflConf.getIntValue("sig_approval_for_seal")),
                                        412);
                                } else if (signerApproval.intValue() != workflConf.getIntValue("sig_approval_for_seal")) {
                                    throw new PortalException(
                                        "Workflow signer must approve seal action with "
                                                + ApprovalTextUtil.getText(workflConf.getIntValue("sig_approval_for_seal"))
                                                + " but "
                                                + ApprovalTextUtil.getText(signerApproval.intValue())
                                                + " is configured.",
                                        412);
                                }
                            }
                        }
                    }

                    // A portfolio signer is created active. External signers also get a fresh
                    // access token.
                    if (signer instanceof WflPfStepSigner) {
                        WflPfStepSigner pfStepSigner = (WflPfStepSigner)signer;
                        pfStepSigner.setStepId(step.getId());
                        pfStepSigner.setPortfolioId(portfolioId);
                        pfStepSigner.setActive(true);
                        if (isExternal) {
                            pfStepSigner.setAccessToken(SecSignerSession.createAccessToken());
                        }
                        // When a placeholder is being replaced, the new signer records the
                        // placeholder's ID. All signers of this portfolio step are then updated to
                        // inactive. This happens before the insert, so the new active signer is
                        // not affected.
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
                                throw createException(
                                    "Cannot set workflow portfolio step signer inactive in step " + step.getId(),
                                    q);
                            }
                        }
                    } else {
                        // A template signer only needs its step ID.
                        signer.setStepId(step.getId());
                    }

                    String mailOtpEmail = signer.getEmailAddress();
                    String smsOtpMobileNr = signer.getMobilePhoneNr();
                    //check for mobile phone nr / email address of external signers when SMS OTP / mail OTP is required
                    if (isExternal) {
                        // External signers must carry a mobile number when SMS OTP is required and
                        // an email address when mail OTP is required. The two checks are
                        // independent, so both can apply.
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
                        boolean greeketcSetting = workflConf.getGreekEtcSetting();
                        ExternalUserDao externalUserDao = new ExternalUserDao(requestContext, this.getDaoContext());
                        // The external user is saved before the license limit is checked. The
                        // count therefore includes this user, which is why the check uses a strict
                        // greater-than; for example, with a limit of 10, the 11th user fails. A
                        // limit of 0 or less means no limit is applied.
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
                        long number = requestContext.getLicense().getMaxExternalUsers();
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
                        // Template steps insert through the template DAO. Anything else must be a
                        // WflPfStepSigner, which createStepSigner guarantees for non-template
                        // steps.
                        if (step.isTemplateStep()) {
                            workflStepSignerDao.insert(signer, connection);
                        } else {
                            stepSignerLoader.insert((WflPfStepSigner)signer, connection);
                        }

                        // Only signer types 1 and 3 are added to the current user's contacts. A
                        // type-1 signer without a SecSign ID is skipped.
                        if (signer.getSignerType() != 1 && signer.getSignerType() != 3) {
                            return signer;
                        }

                        if (signer.getSignerType() == 1
                                && signer.getSecSignIdId() == null) {
                            return signer;
                        }

                        if (getCurrentUser() != null) {
                            SignerDetails detail = new SignerDetails();
                            detail.setName(signer.getName());
                            detail.setEmailAddress(signer.getEmailAddress());
                            detail.setTitle(signer.getTitle());
                            detail.setFirstName(signer.getFirstName());
                            detail.setLastName(signer.getLastName());
                            detail.setMobilePhoneNr(signer.getMobilePhoneNr());

                            // A failure to add the contact is only logged, so the signer insert
                            // still stands.
                            try {
                                ServiceLocator
                                    .getInstance()
                                    .getContactService()
                                    .addContact(
                                        detail,
                                        getCurrentUser(),
                                        getWorkflowId(),
                                        getSessionContext());
                            } catch (PortalException pe) {
                                Log.warn(pe.getMessage());
                            }
                        }

                        return signer;

                    } catch (QueryException q) {
                        throw createException("Cannot save the signer for workflow step", q);
                    }
                } else {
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
     * Builds an unsaved signer from the request map returnv. placeholder supplies fallback mobile
     * and email values. placeholderAsUsePattern enables the permission checks for the inform
     * flags.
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
        WorkflowConf workflConf = this.getWorkflowConf(this.getWorkflowId(), requestContext, connection);
        String name = null;

        // When the workflow or portfolio has starter-is-signer set, the current user's name
        // replaces any name given in returnv.
        if (step.isTemplateStep()) {
            //take the name of the current user if the workflow is configured so
            if (BeanMapper.isTrue(loadWorkflow(step.getWorkflowId(), requestContext, connection).getStarterIsSigner())) {
                name = getUserName(this.getCurrentUser(), requestContext, connection);
            }
        } else {
            //take the name of the current user if the portfolio is configured so
            if (BeanMapper.isTrue(loadPortfolio(((WorkflPfStep)step).getPortfolioId(), requestContext, connection).getStarterIsSigner())) {
                name = getUserName(this.getCurrentUser(), requestContext, connection);
            }
        }

        String signerName = ParamUtils.getString(returnv, new String[]{ "name", "signername" });
        if (signerName == null && name == null) {
            throw new PortalException("No name is specified for signer " + returnv + ".", 400);
        }
        if (name == null) {
            name = signerName;
        }

        if (returnv.get("signer_type") == null) {
            throw new PortalException("No signer_type is specified for signer " + returnv + ".", 400);
        }

        //the signer pattern takes the priority of type if available
        WrkflSgnrPattern pattern = null;
        Long patternId = getLongEntry("wrkflsgnrpatternid", returnv);
        if (patternId != null) {
            pattern = new SignerPatternBo(requestContext, getDaoContext()).findById(patternId, connection);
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
        if (returnv.get("signerid") != null) {
            signer.setSignerId(getLongEntry("signerid", returnv));
        }

        // A procuration principal request parameter takes priority here. The unconditional
        // setProcurationId later overwrites it with the map's procurationid, or with null when the
        // map has none.
        String procurationPrincipal = getStringParameter(new String[]{ "procuration" });
        if (!StringUtils.isNullOrEmpty(procurationPrincipal)) {
            signer.setProcurationId(new ProcurationDao(requestContext, getDaoContext()).findByPrincipal(
                procurationPrincipal,
                this.getWorkflowId(),
                connection).getId());
        } else {
            if (returnv.get("procurationid") != null) {
                Long procurationId = ParamUtils.getLong(returnv, new String[]{ "procurationid" });
                ProcurationDao procurationDao = new ProcurationDao(requestContext, getDaoContext());
                //check that the procuration exists
                procurationDao.checkExists(procurationId, this.getWorkflowId(), connection);
                signer.setProcurationId(procurationId);
            }
        }

        signer.setSubstitute(getBooleanEntry("issubstitute", returnv));

        signer.setDelegate(getBooleanEntry("isdelegate", returnv));

        signer.setExternal(Boolean.valueOf(roles.isExternal()));
        signer.setSignerType(Long.valueOf(roles.getTypeId()));
        signer.setMailSender(ParamUtils.getString(returnv, new String[]{ "mailsender" }));
        signer.setMailSubject(ParamUtils.getString(returnv, new String[]{ "mailsubject" }));
        signer.setMailText(ParamUtils.getString(returnv, new String[]{ "mailtext" }));
        //the procuration could be set via procurationid or procuration string
        signer.setProcurationId(ParamUtils.getLong(returnv, new String[]{ "procurationid" }));

        String mailLanguage = ParamUtils.getString(
            returnv,
            new String[]{ "maillanguage" });
        // The mail language is stored only when LanguageMapper returns a non-zero ID for it, so
        // unrecognised languages are dropped.
        if (LanguageMapper.toLanguageId(mailLanguage) != 0) {
            signer.setMailLanguage(mailLanguage);
        }

        // The signer is marked as a placeholder either when its role is a placeholder or when the
        // isplaceholder entry is true.
        signer.setPlaceholder(roles.isPlaceholder() || getBooleanEntry("isplaceholder", returnv).booleanValue());

        Long useSignerPatternId = getLongEntry("wrkflsgnrpatternid", returnv);
        if (useSignerPatternId != null) {
            signer.setPatternId(useSignerPatternId);
        }

        // A map containing originalState marks a signer that already existed. Disallowed inform
        // overrides are silently cleared for such signers instead of being rejected.
        boolean isOriginalStateSigner = returnv.containsKey("originalState");
        Boolean informSignerSetting = ParamUtils.getBoolean(returnv, new String[]{ "signerspecificinformsetting" });
        Boolean informSignerToAdd = ParamUtils.getFlag(returnv, new String[]{ "informsignertosign" });
        // When signerspecificinformsetting is explicitly false, any inform-to-sign value is
        // discarded. Null leaves it untouched.
        if (Boolean.FALSE.equals(informSignerSetting)) {
            informSignerToAdd = null;
        }
        if (informSignerToAdd != null) {
            // API sessions and editor or starter sessions are governed by separate config keys.
            // Status 489 is returned when an override is not permitted.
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
            signer.setInformSignerToSign(informSignerToAdd);
        } else {
            signer.setInformSignerToSign((Boolean)null);
        }

        Boolean informSignerAtEnd = ParamUtils.getFlag(
            returnv,
            new String[]{ "informsigneratend" });
        // The same rules as for inform-to-sign apply to inform-at-end.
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

        // SecSign ID and remote users are looked up by name first. If no SecSign ID is found, the
        // name must exist in Azure AD, and if not there, in LDAP/AD; otherwise the request fails
        // with 404.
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
                    // Azure is searched only when the current session is an Azure session with
                    // Azure login enabled. An empty or null alias list does not validate the user.
                    if (azureSession.getConfig().isAzureLoginEnabled()) {
                        AzureGraphClient azureGraphClient = azureSession.getGraphClient();
                        String[] aliases;
                        try {
                            aliases = azureGraphClient.searchUser(name);
                        } catch (ConfigException | ParseException e) {
                            throw createException("Cannot search for user with name '" + name + "'",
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

                if (signerValid == false) {
                    // Search for user in ldap/ad, if ldap/ad is enabled as
                    // authentication method
                    LdapConnectorDao ldapConnectorDao = new LdapConnectorDao(requestContext, getDaoContext());

                    ExtLdapDir ext_ldap_dir = session.getExtLdapDir();
                    // The session's own LDAP directory is checked only when it has use case 14 or
                    // 3. If the session has no directory, every directory with those use cases is
                    // searched, but only when LDAP search is enabled.
                    if (ext_ldap_dir != null) {
                        LdapUserSearch ldapUserSearch = ldapConnectorDao.getLdapSearch(
                            ext_ldap_dir.getId(),
                            getWorkflowId(),
                            true,
                            connection);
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
                            this.getWorkflowId(),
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
                signer.setSecSignIdId(searchedUser.getId());
            }
        } else {
            // Group roles prefer a local user group. Otherwise they fall back to a cached contact
            // directory group given by contactdirgroupid, and finally to a remote directory group,
            // which must exist or the request fails with 404.
            if (roles.isUserGroup() || roles.isRemoteUserGroup() || roles.isContactGroup()) {
                Long signerId = findUserGroupId(name, true, requestContext, connection);
                if (signerId == null) {
                    Long contactDirGroupId = ParamUtils.getLong(returnv, new String[]{ "contactdirgroupid" });

                    ContactDirGroup contactDirGroup = null;
                    if (contactDirGroupId != null) {
                        contactDirGroup = ServiceLocator
                            .getInstance()
                            .getContactDirGroupCache()
                            .get(contactDirGroupId);
                    }

                    if (contactDirGroup != null) {
                        signer.setContactDirGroupId(contactDirGroup.getId());

                        String contactEmailAddress = ParamUtils.getString(
                            returnv,
                            new String[]{ "contactemailaddress" });
                        if (!StringUtils.isNullOrEmpty(contactEmailAddress)) {
                            signer.setContactEmailAddress(contactEmailAddress);
                        }
                    } else {
                        DirectoryGroup dirGroup = findRemoteUserGroup(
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

                        signer.setRemoteUserGroupName(name);
                        signer.setRemoteUserGroupId(dirGroup.getGroupId(connection));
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
                // For external signers the name is the email address. It is validated with an
                // optional DNS check taken from the config.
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

        signer.setMobilePhoneNr(getMobilePhoneNr(returnv));

        // Non-external signers take their email from the map. External signers keep the name set
        // above.
        if (roles.isExternal() == false) {
            String emailAdress = getEmailAddress(returnv);
            signer.setEmailAddress(emailAdress);
        }

        // Values from the placeholder fill only fields that are still empty after the map has been
        // read.
        if (placeholder != null) {
            if (StringUtils.isNullOrEmpty(signer.getMobilePhoneNr())) {
                String placeholderMobilePhoneNr = getMobilePhoneNr(placeholder);
                signer.setMobilePhoneNr(placeholderMobilePhoneNr);
            }

            if (StringUtils.isNullOrEmpty(signer.getEmailAddress())) {
                String placeholderMfailaddress = getEmailAddress(placeholder);
                signer.setEmailAddress(placeholderMfailaddress);
            }
        }

        // Remaining attributes from returnv are applied last, so they can override the fields set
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

        SignerRoles roles = new SignerRoles(newSgnr);
        // External, placeholder and without-manager signers receive no mechanisms.
        if (roles.isExternal() || roles.isPlaceholder() || roles.isWithoutManager()) {
            return; // nothing to assign for these signer types
        }

        ManagerRepo migRepo = new ManagerRepo(requestContext, getDaoContext());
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

        SignerRoles roles = new SignerRoles(newSgnr);
        if (roles.isExternal() || roles.isPlaceholder() || roles.isWithoutManager()) {
            return; // nothing to assign for these signer types
        }

        ObserverRepo obsRepo = new ObserverRepo(requestContext, getDaoContext());
        obsRepo.assignMechanisms(newSgnr, portfolioId, connection);

    }
}
