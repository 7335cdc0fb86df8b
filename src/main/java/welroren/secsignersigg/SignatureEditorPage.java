/*
 * Prepares and renders the signature editor for one portfolio step. populateData loads the step's
 * action options, fills pageData with portfolio, step, signer, access, approval and directory
 * values, and sets flags that getViewHtml later reads to pick templates, so it must run before
 * rendering. A request that names an alternative action instead records that choice and returns
 * before anything else is set. checkPrimary separately saves or restores editor UI state for
 * sessions that can store it, keyed by module, portfolio and step.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class SignatureEditorPage extends SignaturePortalPage {
  /**
   * Set from the workflow helper in populateData; makes getViewHtml show the OTP templates unless
   * alternative actions take precedence.
   */
  private boolean otpRequired;

  /**
   * Derived from the action type ids of the step's options: qualified per AnnotationTypeUtil,
   * simple when an id is 1, hasAction21 when an id is 21.
   */
  protected boolean hasQualifiedAction, hasSimpleAction, hasAction21, signatureValidatorOnly;

  /**
   * Approval id of the first action option, stored only when some option's approval id differs
   * from 1; it selects the pattern template.
   */
  private Long sigApprovalTypeId;

  /**
   * True when the step offers more than one action option; this overrides every other template
   * choice.
   */
  private boolean hasAlternativeActions;

  /**
   * All the URL builders target the "SignatureEditor" page and differ only in which step and
   * action identifiers they pass; buildEditorUrl delegates to SignatureEditorUrls instead.
   */
  public static String buildEditorUrl(Long portfolioId, String stepId, String actionId) {
    return SignatureEditorUrls.build(portfolioId, stepId, actionId);
  }

  public static String getEditorUrl(WorkflPortfolio portfolio, Long portfolioStepId) {
    return buildPageUrl("SignatureEditor", portfolio, portfolioStepId, null, null);
  }

  public static String getEditorUrlForStep(WorkflPortfolio portfolio, Long stepId, String portfolioStepId) {
    return buildPageUrl("SignatureEditor", portfolio, stepId, portfolioStepId, null);
  }

  public static String getEditorUrlForAction(WorkflPortfolio portfolio, Long portfolioStepId, String actionId) {
    return buildPageUrl("SignatureEditor", portfolio, portfolioStepId, null, actionId);
  }

  @Override
  protected Set<Integer> getAllowedStates() {
    return loadStoreActions;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void populateData(RequestContext requestContext, Connection conn) throws SQLException, ConfigException, PortalException {
    super.populateData(requestContext, conn);

    initPortfolioContext(requestContext, conn);

    // Without both the portfolio and the step there is nothing to show, so no page data beyond the
    // parent's is added.
    if (portfolioStep == null || portfolio == null) {
      return;
    }

    StepRequirementDao actionOptions = new StepRequirementDao(requestContext, null);

    List<WflActionOption> actOptions = actionOptions.getActionOptions(portfolioStep.getRequirementId(), conn);
    // The parameter must hold two comma-separated numbers, task id then action id: "12,34" selects
    // task 12 and action 34. A missing second part or non-numeric text throws.
    if (getParam(new String[] { "selectalternativeactionsig" }) != null) {
      final String actionOptionId[] = getParam(new String[] { "selectalternativeactionsig" }).split(",");
      final Long actionTaskId = Long.valueOf(actionOptionId[0]);
      final Long actionId = Long.valueOf(actionOptionId[1]);
      // The choice is stored only when there is something to choose between; the early return
      // leaves the flags below at their defaults, so the plain signature template is rendered.
      if (actOptions.size() > 1) {
        actionOptions.selectActionOption(portfolioStep.getRequirementId(), actionTaskId, actionId, conn);
        return;
      } else {
        Log.warn("Selected Alternative Action Type ID " + actionTaskId + " but there is only one option");
      }
    }

    otpRequired = getWorkflowHelper().isOtpStepAccessRequired(portfolio, portfolioStep);

    hasQualifiedAction = actOptions.stream().map(WflActionOption::getWflActionTypeId).anyMatch(actionId -> AnnotationTypeUtil.isQualifiedSignature(actionId.intValue()));

    hasSimpleAction = actOptions.stream().map(WflActionOption::getWflActionTypeId).anyMatch(actionOptions2 -> 1 == actionOptions2.intValue());

    hasAction21 = actOptions.stream().map(WflActionOption::getWflActionTypeId).anyMatch(actionId -> 21 == actionId.intValue());

    pageData.put("portfolioid", portfolio.getId());
    pageData.put("workflowstepid", portfolioStep.getId());
    // Assumes at least one action option, and the first one's type stands for the step. The two
    // null entries make the keys present even when the checks below do not fill them.
    pageData.put("wrklfactiontype", actOptions.get(0).getWflActionTypeId());
    pageData.put("accesstype", null); // Action Task AccessType
    pageData.put("sigappovaltype", null);
    pageData.put("signercanchangesigpos", portfolio.getSignerCanChangeSigPos());

    // External signer sessions are checked against the workflow configuration, and a configuration
    // error counts as not allowed. Other sessions need the permission named for each action type,
    // and types without a permission pass. An empty option list passes in both cases because
    // allMatch is true for no elements.
    if (session instanceof SecSignerSession) {
      WorkflowConf workflConf = loadWorkflowConf(getOrgId(), requestContext, conn);

      pageData.put("explicitrightsforaction", actOptions.stream().map(WflActionOption::getWflActionTypeId).allMatch(actionId -> {
        try {
          return AnnotationTypeUtil.isAllowedForExternal(actionId.intValue(), workflConf);
        } catch (ConfigException e) {
          Log.error(e, "Can't check if action is allowed for external");
          return false;
        }
      }));
    } else {
      pageData.put("explicitrightsforaction", actOptions.stream().map(WflActionOption::getWflActionTypeId).allMatch(actionId -> {
        String actionName = AnnotationTypeUtil.getPermission(actionId.intValue());
        if (actionName != null) {
          return session.hasPermission(actionName, requestContext, conn);
        }
        return true;
      }));
    }

    // check that the user may sign this portfolio step
    Long signerId = getCurrentUserId();
    WflPfStepSigner signer;

    // Both a null signer and any failure in the lookup become a 403 that names the user, with the
    // cause's message appended.
    try {
      signer = java.util.Objects.requireNonNull(getStepSigner(portfolio, portfolioStep, false, requestContext, conn), "no signer of the step");

    } catch (Exception e) {
      throw new PortalException("User '" + getUserName(signerId, requestContext, conn) + "' is not allowed to sign this workflow. (" + e.getMessage() + ")", 403, e);
    }
    putSignerFields(signer, pageData);

    List<Long> accesstype = actionOptions.getAccessTypes(portfolioStep.getRequirementId(), conn); // Access Types on Action Tasks

    // Stored only when the step has exactly one access type and it is not 1; otherwise the null
    // set earlier stays.
    if (accesstype.size() == 1 && (accesstype.get(0).intValue() != 1)) {
      pageData.put("accesstype", accesstype.get(0));
    }

    String defaultExtLdapDir = getDefaultExtLdapDir(getOrgId(), conn);

    // If any option needs an approval other than 1, the first option's approval id is used for the
    // whole page, even when that first id is 1. Approval 5 with configured auth directories
    // switches the directory name to the session's default.
    if (actOptions.stream().map(WflActionOption::getSigApprovalId).anyMatch(actionId -> 1 != actionId.intValue())) {
      pageData.put("sigappovaltype", actOptions.get(0).getSigApprovalId());
      sigApprovalTypeId = actOptions.get(0).getSigApprovalId();

      if (actOptions.stream().map(WflActionOption::getSigApprovalId).anyMatch(actionOptions3 -> 5 == actionOptions3.intValue())
          && session.getAuthDirConfs() != null) {
        defaultExtLdapDir = session.getDefaultAuthDirConf().getName();
      }
    }

    pageData.put("extldapdirorservicename", defaultExtLdapDir);

    // With several options, eID approval is treated as done; with exactly one, it is done only
    // when the workflow helper reports that none is required.
    boolean isEid = true;
    if (actOptions.size() == 1) {
      isEid = !getWorkflowHelper().isEidSigApprovalRequired(portfolio, portfolioStep);
    }

    pageData.put("eidforsigapprovaldone", isEid);

    final String buildActionOptionsJson = buildActionOptionsJson(actOptions);
    pageData.put("alternativeactionstochoosefrom", buildActionOptionsJson);

    if (actOptions.size() > 1) {
      hasAlternativeActions = true;
    }
  }

  @Override
  protected void checkPrimary(RequestContext requestContext, Connection conn) throws PortalException {
    // Saving runs before restoring, so a request with both parameters restores the state it just
    // saved. Sessions that are not a UiStateStore ignore both parameters.
    if (hasParam(new String[] { "SaveState" }) && session instanceof UiStateStore) {
      UiStateStore uiStateSession = (UiStateStore) session;

      Map<String, Object> saveState = ParamUtils.getValue(getParams(), new String[] { "state" });
      Map<String, Object> keyMap = ParamUtils.getValue(getParams(), new String[] { "key" });
      try {
        UiState uiState = buildUiState(saveState, requestContext, conn);
        uiStateSession.saveUiState(buildStateKey(keyMap), uiState);
      } catch (PortalException | SQLException | ConfigException e) {
        throw new PortalException("Error while saving ui state for key " + keyMap, e);
      }
    }
    if (hasParam(new String[] { "RestoreState" }) && session instanceof UiStateStore) {
      UiStateStore uiStateSession = (UiStateStore) session;

      Map<String, Object> keyMap = ParamUtils.getValue(getParams(), new String[] { "key" });
      SavedUiState uiState = uiStateSession.loadUiState(buildStateKey(keyMap));
      // The stored state is flattened to a property map without the "class" and "hcode" entries
      // that every getter scan produces.
      pageData.put("state", BeanMapper.toPropertyMap(uiState, true, BeanAccessors.excludedNames));
    }
  }

  /**
   * Reads the module, portfolio id and step id from the map passed as the "key" parameter.
   */
  private final UiStateKey buildStateKey(Map<String, Object> keyMap) {
    String module = ParamUtils.getValue(keyMap, new String[] { "module" });
    Long workflportfolioid = ParamUtils.getLong(keyMap, new String[] { "workflportfolioid" });
    Long workflpfstepid = ParamUtils.getLong(keyMap, new String[] { "workflpfstepid" });
    return new UiStateKey(module, workflportfolioid, workflpfstepid);
  }

  private final UiState buildUiState(Map<String, Object> saveState, RequestContext requestContext, Connection conn) throws PortalException, SQLException, ConfigException {
    List<Map<String, Object>> dbField;
    UiState uiState;
    Map<String, Object> stepConfig;
    dbField = ParamUtils.getList(saveState, "sigpos");
    uiState = new UiState();
    SigMethod sigMethod = TransferObject.fromMap(ParamUtils.getValue(saveState, new String[] { "sigmethod" }), new SigMethod());
    List<SigPosItem> positions = new ArrayList<>();
    stepConfig = ParamUtils.getValue(saveState, new String[] { "step" });
    // Without a step configuration, a minimal one is built from the chosen signing method's action
    // so that the annotation edit can still be created.
    if (stepConfig == null) {
      stepConfig = new HashMap<>();
      stepConfig.put("action", sigMethod.getAction());
    }
    // One annotation edit is shared by every position built from the "sigpos" list.
    SigAnnotEdit step = buildAnnotationEdit(stepConfig, null, requestContext, conn);
    for (Map<String, Object> pos : dbField) {
      SigPosItem postition = buildSignaturePosition(step, pos, null, null, false, requestContext, conn);
      positions.add(postition);
    }
    uiState.setPositions(positions);
    uiState.setSigMethod(sigMethod);
    return uiState;
  }

  @Override
  public StringBuilder getViewHtml() {
    List<String> templateList = new ArrayList<>(5);

    // Priority order: alternative actions, then OTP, then validator-only simple signing, then the
    // standard editor.
    if (hasAlternativeActions) {
      Log.debug("Rendering Alternative Action Options HTML Template");
      templateList.add("signatureportal/signatureportal_signature_alternative_action_options_includes.html");
      templateList.add("signatureportal/signatureportal_signature_alternative_action_options.html");
    }
    else {
      if (otpRequired) {
        templateList.add("signatureportal/signatureportal_signature_otp.html");
        templateList.add("signatureportal/signatureportal_signature_otp_pattern.html");
      } else if (hasSimpleAction && signatureValidatorOnly) {
        templateList.add("signatureportal/signatureportal_signaturevalidator.html");
      } else {
        templateList.add("signatureportal/signatureportal_signature.html");
        // Approval ids 2 and 3 add the OTP pattern and ids 6 and 7 add the eID pattern; any other
        // stored id is logged and rendered without a pattern.
        if (sigApprovalTypeId != null) {
          if (sigApprovalTypeId.intValue() == 2 || sigApprovalTypeId.intValue() == 3) {
            templateList.add("signatureportal/signatureportal_signature_otp_pattern.html");
          } else if (sigApprovalTypeId.intValue() == 6 || sigApprovalTypeId.intValue() == 7) {
            templateList.add("signatureportal/signatureportal_signature_eid_pattern.html");
          } else {
            Log.error("Can't add pattern for sig approval in SignatureEditor because the workflSigApprovalTypeId is " + sigApprovalTypeId);
          }
        }
      }
    }
    return buildPage(templateList.toArray(new String[0]));
  }

}
