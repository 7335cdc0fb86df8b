package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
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
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.AutoSigPos;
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
import welroren.workflow.bo.WorkflowStep;

public abstract class AbstractWorkflowHandler extends AbstractBaseHandler {
    /**
     * Builds the response map for a workflow template. When isCopy is true, documents, closures,
     * editors, users, portfolio roles and the per-step signers, properties, positions and forms
     * are left out; only the base fields, the steps, the mail inbox, the configuration and the
     * auto positions remain.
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
            List<WorkflClosure> workflClosureList = workflClosureDao.findByQbe(qbeWorkflClosure, con);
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
            List<WorkflAdmin> workflTmpltEdList = workflAdminDao.findByQbe(qbeWorkflAdmin, con);
            List<Map<String, Object>> workflTmpltEdMapsList = new LinkedList<>();
            List<String> workflTmpltEdUsersList = new LinkedList<>();
            List<String> workflTmpltEdGroupsList = new LinkedList<>();
            for (WorkflAdmin workflTmpltEd : workflTmpltEdList) {
                Map<String, Object> docMap = new HashMap<>();
                // Each editor row sets exactly one of the id kinds; the first non-null one wins,
                // and a row with none of them adds no map to "templateeditors".
                if (workflTmpltEd.getUserIdId() != null) {
                    SecSignID tmpltEditorUser = getSecSignIdById(workflTmpltEd.getUserIdId(), context, con);
                    if (tmpltEditorUser == null) {
                        // A dangling reference aborts the whole detail request with status 500
                        // instead of silently dropping the editor.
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
                    ContactDirGroup cdg = ServiceLocator.getInstance().getContactDirGroupService().getGroup(workflTmpltEd.getContactDirGroupId());
                    if (cdg == null) {
                        throw new PortalException("Could not find user editor/admin group for contact directory group id '" + workflTmpltEd.getContactDirGroupId() + "' for workflow template '"+templateId+"'", 500);
                    }
                    workflTmpltEdGroupsList.add(cdg.getName());
                    docMap.put("name", cdg.getName());
                    docMap.put("user_type", "group");
                } else if (workflTmpltEd.getGenericUserGroupId() != null) {
                    GenericUserGroupMapper g = new GenericUserGroupMapper(context, getDbContext());
                    GenericUserGroup ge = g.getById(workflTmpltEd.getGenericUserGroupId(), con);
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
            List<WorkflAccess> workflTmpltUserList = workflTmpltUserDao.findByQbe(qbeWorkflTmpltUser, con);
            List<Map<String, Object>> workflTmpltUserMapsList = new LinkedList<>();
            List<String> workflTmpltUsersList = new LinkedList<>();
            List<String> workflTmpltUserGroupsList = new LinkedList<>();
            List<String> workflTmpltUserExtGroupsList = new LinkedList<>();
            for (WorkflAccess workflTmpltUser : workflTmpltUserList) {
                Map<String, Object> docMap = new HashMap<>();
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
                    ContactDirGroup cdg = ServiceLocator.getInstance().getContactDirGroupService().getGroup(workflTmpltUser.getContactDirGroupId());
                    if (cdg == null) {
                        throw new PortalException("Could not find workflow template user group for contact directory group id '" + workflTmpltUser.getContactDirGroupId() + "' for workflow template '"+templateId+"'", 500);
                    }
                    workflTmpltUserGroupsList.add(cdg.getName());
                    docMap.put("name", cdg.getName());
                    docMap.put("user_type", "group");
                } else if (workflTmpltUser.getGenericUserGroupId() != null) {
                    GenericUserGroupMapper g = new GenericUserGroupMapper(context, getDbContext());
                    GenericUserGroup ge = g.getById(workflTmpltUser.getGenericUserGroupId(), con);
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
            rspMap.put("portfoliomanagers", ServiceLocator.getInstance().getPortfolioRoleService().getPortfolioManagers(templateId, null));
            rspMap.put("portfolioobservers", ServiceLocator.getInstance().getPortfolioRoleService().getPortfolioObservers(templateId, null));
        }
        // template steps
        TemplateRepo templateRepo = new TemplateRepo(context, getDbContext());
        List<WorkflowStep> steps = templateRepo.findSteps(templateId, con);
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
            // Assumes the referenced inbox row exists; a missing row makes getById's result null
            // and fails here.
            rspMap.put("mailinboxaddress", mailInboxQuery.getById(mailInboxId, con).getAddress());
        }
        if (workflow.getWorkflowCfgId() != null) {
            // Configuration fields are merged into the top level, so a configuration key with the
            // same name overwrites a key set above.
            rspMap.putAll(TransferObject.toMapDefault(ServiceLocator.getInstance().getWorkflowCfgService().getWorkflowCfg(workflow.getWorkflowCfgId())));
        }
        // autosigposes
        AutoSignatureLoader autoSigLoader = new AutoSignatureLoader(context, DbContext.getDefault());
        List<AutoSigPos> autoSigPosList = autoSigLoader.findByWorkflowId(templateId, con);
        // The key is only added when auto positions exist, so clients must accept its absence.
        if (!CollectionUtils.isEmpty(autoSigPosList)) {
            rspMap.put("autosigkeywords", getAutoSigPosList(autoSigPosList));
        }
        return rspMap;
    }

    /**
     * Returns one map per signer of the step, or null when the step has none. Unresolvable user or
     * group ids throw with status 500; signers with none of these ids fall back to the stored
     * signer name.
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
                // Only user signers get title and name fields; group and named signers have no
                // profile lookup.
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
                ContactDirGroup cdg = ServiceLocator.getInstance().getContactDirGroupService().getGroup(s.getContactDirGroupId());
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
        // A step without an id is rejected too, because the lookup is keyed on the step id; a
        // missing step throws with status 400.
        if (workflowStep == null || workflowStep.getId() == null) {
            throw new PortalException("Cannot get workflow step document access entry. The workflow step is null.", 400);
        }
        WorkflDocAccessQuery workflDocAccessQuery = new WorkflDocAccessQuery(context, getDbContext());
        WorkflDocAccess qbeDocAccess = new WorkflDocAccess();
        qbeDocAccess.setStepId(workflowStep.getId());
        List<WorkflDocAccess> docAccessList = workflDocAccessQuery.findByQbe(qbeDocAccess, con);
        if (docAccessList.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> restrictionList = new ArrayList<>(docAccessList.size());
        for (WorkflDocAccess dac : docAccessList) {
            // The explicit keys are put after toMap, so they override any same-named keys that
            // toMap produced.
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
        if (workflStep == null) {
            throw new NullPointerException("Cannot get signature annotation for worklflow step. Workflow step is null.");
        }
        WflDocSigAnnotDao workflDocSigAnnot = new WflDocSigAnnotDao(context, getDbContext());
        WflDocSigAnnot qbeDocSigAnnot = new WflDocSigAnnot();
        qbeDocSigAnnot.setStepId(workflStep.getId());
        List<WflDocSigAnnot> signatureAnnotations = workflDocSigAnnot.findByQbe(qbeDocSigAnnot, con);
        // A LinkedHashMap keeps the key order in which annotations come back from the query, so
        // output grouping follows the query order.
        Map<Long, List<WflDocSigAnnot>> sigAnnotMap = new LinkedHashMap<>();
        for (WflDocSigAnnot sigAnnot : signatureAnnotations) {
            // Rows without annotation text are skipped entirely; a key whose rows are all empty
            // never appears in the map.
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

    public static Map<String, Object> getMetaDataMap(WorkflPfMetaData meta) throws ConfigException {
        Map<String, Object> metaDataMap = toMap(meta);
        if (meta.getMetaDataType() != null) {
            Map<String, Object> metaDataTypeMap = getMetaDataTypeMap(meta.getMetaDataType());
            metaDataMap.put("label", metaDataTypeMap.get("name"));
        }
        // The three flags are derived from the metadata name only and are added even when the type
        // is absent.
        metaDataMap.put("isredirectdata", MetaDataBo.isRedirectData(meta.getName()));
        metaDataMap.put("iscustomerdata", MetaDataBo.isCustomerData(meta.getName()));
        metaDataMap.put("isappdata", MetaDataBo.isAppData(meta.getName()));
        return metaDataMap;
    }

    protected static Map<String, Object> getMetaDataTypeMap(WflMetaDataType mType) throws ConfigException {
        Map<String, Object> metaDataTypeMap = toMap(mType);
        // Assumes the data type id is set; a null id throws on intValue().
        metaDataTypeMap.put("datatype", UserSettingDataType.toTypeName(mType.getDataType().intValue()));
        return metaDataTypeMap;
    }

    /**
     * Full step details always include signers, form, template properties and positions.
     */
    protected Map<String, Object> getStepDetails(WorkflowStep step, RequestContext context, Connection con) throws PortalException, SQLException, ConfigException {
        return buildStepMap(step, true, true, true, true, context, con);
    }

    protected Map<String, Object> buildStepMap(WorkflowStep step, boolean withStepSigners, boolean withForm, boolean withTemplateProps, boolean withSigPos, RequestContext context, Connection con) throws PortalException, SQLException, ConfigException {
        Map<String, Object> stepMap = toMap(step);

        List<Long> wflActionTypeIds = ServiceLocator.getInstance().getWorkflowService().getActionTypeIds(step.getRequirementId());
        // Only the first action type is exposed as "action" and "wflactiontypeid"; this throws if
        // the service returns an empty list, so every step ref must resolve to at least one action
        // type.
        stepMap.put("action", wflActionTypeIds.get(0));
        stepMap.put("wflactiontypeid", wflActionTypeIds.get(0));
        stepMap.put("processedbyusername", null);
        // Further action types are kept only as a comma-joined string, e.g. ids 3 and 7 give "3,
        // 7", and the key is left out when there is a single one.
        if (wflActionTypeIds.size() > 1) {
            String alternatives = wflActionTypeIds.stream().map(Object::toString).collect(Collectors.joining(", "));
            stepMap.put("actionalternatives", alternatives);
        }
        if (withTemplateProps) {
            // Duplicates are removed before counting, so a requirement listing access type 1 twice
            // still counts as a single plain entry and yields a null "auth".
            List<Long> accessTypeIds = DaoFactory.get(StepRequirementDao.class).getAccessTypeIds(step.getRequirementId(), con).stream().distinct().collect(Collectors.toList());
            // Access type 1 alone means no extra authentication map is built; any other result,
            // including an empty list, takes the else branch, and an empty list throws on get(0).
            if (accessTypeIds.size() == 1 && accessTypeIds.get(0).intValue() == 1) {
                stepMap.put("auth", null);
            } else {
                Map<String, Object> accessData = new HashMap<>();
                accessData.put("deprecated", Boolean.TRUE);
                // The first distinct access type becomes the primary method; the alternatives list
                // below repeats it, so it holds every type including the first.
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
            List<Long> sigApprovalIds =
                    DaoFactory.get(StepRequirementDao.class).getSigApprovalIds(step.getRequirementId(), con);
            // Unlike the access types, signature approval ids are not de-duplicated, so [1, 1] is
            // not treated as the plain case and produces an approval map.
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
            // When only signature approval is required, its map is reused as "auth", so "auth" and
            // "sigapproval" then refer to the same map object.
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
            // An empty position list is stored as null rather than an empty list, so callers see
            // the key present but null when a step has no positions.
            if (CollectionUtils.isEmpty(allSigPosList)) {
                stepMap.put("sigpos", null);
            } else {
                stepMap.put("sigpos", allSigPosList);
            }
        }
        if (withStepSigners) {
            // Both values may be null, as the helper methods return null rather than an empty list
            // when nothing is configured.
            stepMap.put("signers", getStepSigners(step, context, con));
            stepMap.put("docrestrictions", getStepDocRestrictions(step, context, con));
        }

        if (withForm) {
            FormWorkflowStepDao2 fwsdao = new FormWorkflowStepDao2(context, getDbContext());
            stepMap.put("form", fwsdao.getForm(step.getId(), con));
        }

        return stepMap;
    }

    protected static Map<String, Object> getAutoSigPosMap(AutoSigPos autoSigPos) throws PortalException, SQLException, ConfigException {
        return toMap(autoSigPos);
    }

    protected static List<Map<String, Object>> getAutoSigPosList(List<AutoSigPos> autoSigPos) throws PortalException, SQLException, ConfigException {
        List<Map<String, Object>> autosigposList = new ArrayList<>();
        for (AutoSigPos autoSigPosition : autoSigPos) {
            autosigposList.add(getAutoSigPosMap(autoSigPosition));
        }
        return autosigposList;
    }

    protected Map<String, Object> getPortfolioStepMap(WorkflPfStep workflPfStep, WorkflPortfolio workflPortfolio, RequestContext context, Connection con) throws PortalException, SQLException, ConfigException {
        return ServiceLocator.getInstance().getWorkflowService().getPfStepMap(workflPfStep, workflPortfolio);
    }

    public static Map<String, Object> getPfMessageMap(WorkflPfMessage m, RequestContext context, Connection con) {
        Map<String, Object> rspObj = new HashMap<>();
        rspObj.put("workflpfmessageid", m.getMessageId());
        String commentCreatorFullName = null;
        // Name lookup failures are logged and leave the full name null, so a message map is still
        // returned.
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

    protected Map<String, Object> getSigAnnotMap(WflDocSigAnnot workflDocSigAnn) throws ConfigException, PortalException {
        // An annotation row without a document id applies to the signing stack as a whole;
        // "signstack" is true and "docid" null in that case.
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
        // Minus one marks "unknown"; the type must come from the step, or from the "action"
        // parameter when there is no step, otherwise status 400 is thrown.
        int annotationTypeId = -1;
        if (step != null) {
            annotationTypeId = AnnotationTypeUtil.getAnnotationTypeForAction(new StepRequirementDao(context, null).getActionTypeId(step.getRequirementId(), con).intValue());
        } else {
            Integer stepActionTypeId = getIntParam("action", sigAnnotMap);
            if (stepActionTypeId != null) {
                annotationTypeId = AnnotationTypeUtil.getAnnotationTypeForAction(stepActionTypeId);
            }
        }
        if (annotationTypeId < 0) {
            throw new PortalException("Could not get signature annotation type. Neither sent nor found in workflow step.", 400);
        }

        SigAnnotation sigAnnotation = getSigAnnotation(annotationTypeId, context, con);
        List<PDFAnnotationDataItem> annotationItems = new ArrayList<>();
        // Positions sent with the request take precedence over the ones stored for the portfolio
        // step.
        List<Map> sigPosList = ParamUtils.getList(sigAnnotMap, "sigpos");
        if (!CollectionUtils.isEmpty(sigPosList)) {
            WorkflDocument workflDoc = getWorkflDocument(documentId, true, context, con);
            // If sigpos switches have been sent back as attributes, we use them and
            // build on top of the templates info.
            for (Map sigAnnPos : sigPosList) {
                if (CollectionUtils.isEmptyMap(sigAnnPos)) {
                    continue;
                }
                Long docId = ParamUtils.getLong(sigAnnPos, "wrkfldocid", "docid");
                // A position without a document id applies to every document; one naming another
                // document is skipped.
                if (docId != null) {
                    if (!docId.equals(documentId)) {
                        continue;
                    }
                }
                PDFAnnotationDataItem item = createAnnotationItem(sigAnnPos, sigAnnotation, context, con, workflDoc);
                // Items the helper cannot build are dropped instead of failing the request.
                if (item != null) {
                    annotationItems.add(item);
                }
            }
        } else if (step != null) {
            // Stored positions are grouped by portfolio step id, so only this step's entry is
            // used.
            Map<Long, List<WflPfDocSigAnnot>> rspObj = getPortfolioSigAnnots(wp, step, context, con);
            List<WflPfDocSigAnnot> pfStepSigAnnotations = rspObj.get(step.getId());
            if (CollectionUtils.isNotEmpty(pfStepSigAnnotations)) {
                for (WflPfDocSigAnnot docSigAnnotation : pfStepSigAnnotations) {
                    if (docSigAnnotation.getAnnotation() == null) continue;
                    // Positions for all documents or without a document id are used as decoded;
                    // endorsement, initials and QR flags are only applied to positions tied to
                    // this document.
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
        // The default position is added only when nothing else matched and the caller asked for
        // it, so the result can be empty otherwise.
        if (annotationItems.isEmpty() && withDefaultSigPos) {
            // If there were no sig pos, we use the default/fallback position.
            PDFAnnotationDataItem defaultDataItem = getDefaultAnnotationItem(sigAnnotMap);
            annotationItems.add(defaultDataItem);
        }
        return annotationItems;
    }

    /**
     * A null annotation string falls back to the default position built from the request
     * parameters.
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
        WorkflowHistoryQuery workflowHistoryQuery = new WorkflowHistoryQuery(context, getDbContext());
        List wflHistoryList;
        // Signer sessions look up history by the portfolio step signer's user, all others by the
        // session user.
        if (session instanceof SecSignerSession) {
            WflPfStepSigner pfSigner = ((SecSignerSession)session).getPfStepSigner();
            wflHistoryList = workflowHistoryQuery.findHistory(workflPortfolio.getId(), pfSigner.getSecSignIdId(), sessionStepActionTypeId, PortfolioTypeUtils.HISTORY_FILTER, con);
        } else {
            Long userId = getSessionUserId();
            wflHistoryList = workflowHistoryQuery.findHistory(workflPortfolio.getId(), userId, sessionStepActionTypeId, PortfolioTypeUtils.HISTORY_FILTER, con);
        }
        // No history entries means no document history either, so the count query is skipped.
        if (wflHistoryList.isEmpty()) {
            return 0L;
        }
        WorkflDocHistoryQuery workflDocHistoryQuery = new WorkflDocHistoryQuery(context, getDbContext());
        List<Long> wflHistoryIds = BaseDao.getIds(wflHistoryList);
        WorkflDocHistory workflDocHistoryQbe = new WorkflDocHistory();
        workflDocHistoryQbe.setActive(Boolean.TRUE);
        try {
            // Only active document history rows that belong to the found history entries are
            // counted.
            workflDocHistoryQbe.setQbePattern("workflowHistoryId", 12, wflHistoryIds);
        } catch (QueryException n1) {
            throw new ConfigException("Cannot set QBE pattern for workflowHistoryId in WorkflDocHistory: " + n1.getMessage(), n1);
        }
        // With no document list, the count covers all documents of the found history entries.
        if (!CollectionUtils.isEmpty((Collection) docList)) {
            // In case of a multidocument workflow step, we return the count only for the documents of the step
            Set<Long> docIdSet = docList.stream().map(DocumentRecord::getDocumentId).collect(Collectors.toSet());
            try {
                workflDocHistoryQbe.setQbePattern("documentId", 12, docIdSet);
            } catch (QueryException n1) {
                throw new ConfigException("Cannot set QBE pattern for workflDocumentId in WorkflSignedDoc pattern: " + n1.getMessage(), n1);
            }
        }
        long count = workflDocHistoryQuery.countByQbe(workflDocHistoryQbe, con);
        return count;
    }
}
