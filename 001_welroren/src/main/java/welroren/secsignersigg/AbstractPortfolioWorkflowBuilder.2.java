package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import welroren.secpki.bo.ContactDirGroup;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowStep;

/**
 * Base for handlers that turn request maps into workflow and portfolio rows: observers, steps and
 * signature annotations. Every method writes through the caller's connection, so commit and
 * rollback belong to the caller.
 */
public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler {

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
        final ObserverRepo wflPfObsRepo = new ObserverRepo(reqCtx, getDbSession());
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
        final WorkflowObserverDao wflObsDao = new WorkflowObserverDao(reqCtx, getDbSession());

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
            wflObserver.setUserIdId(findUser(obsName, true, reqCtx, conn).getUserId());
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
                    final ContactDirGroup contactDirGroup = serviceLocator.getContactDirGroupService().findById(Long.valueOf(contactDirGroupId));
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
                        wflObserver.setRemoteGroupId(remoteUserGroup.getRemoteGroupId(conn));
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
                Long id = findUser(assignmentName, true, reqCtx, conn).getUserId();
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
                        final ContactDirGroup contactDirGroup = ctx.getContactDirGroupService().findById(Long.valueOf(contactDirGroupIdAsString));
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

        final Long workflowStepId = parseLongParam("workflowstepid", map);
        // A mismatching workflowstepid is only logged. Annotations are always attached to
        // workflStep.getId(), whatever the caller sent.
        if (workflowStepId != null && !workflowStepId.equals(workflStep.getId())) {
            Log.warn("Caller send workflow step id '" + workflowStepId
                    + "' which does not match id of given workflow step (id: " + workflStep.getId() + ")");
        }

        // null is passed as the reference id, so buildSignaturePosition skips its
        // portfolio-membership check for workflow steps.
        final SigAnnotEdit annotForm = buildAnnotationEdit(map, null, reqCtx, conn);

        final WflDocSigAnnotDao wflDocSigAnnotDao = new WflDocSigAnnotDao(reqCtx, getDbSession());
        for (Map signPos : sigPositionList) {
            // Empty position maps are skipped silently, so placeholder entries in the list do no
            // harm.
            if (CollectionUtils.isEmpty(signPos)) {
                continue;
            }
            // skipRestrictions is true here, so tmpltdocid (or docid as a fallback) is read as a
            // template document id and never as a workflow document id.
            SigPosItem sigPos = buildSignaturePosition(annotForm, signPos, null, null, true, reqCtx, conn);

            final boolean stack = BeanMapper.toBoolean(sigPos.getSignStack());
            final boolean isEnds = BeanMapper.toBoolean(sigPos.getEndorsement());
            final boolean isInits = BeanMapper.toBoolean(sigPos.getInitials());
            final boolean isQrCode = BeanMapper.toBoolean(sigPos.getQrCode());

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
                sigAnnot.setTemplateDocId(sigPos.getTemplateDocId());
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

            sigAnnot.setAnnotationData(sigPos.getDataItem());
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

        final DocSigAnnotBo docSigAnnotBo = new DocSigAnnotBo(reqCtx, getDbSession());
        for (Map signPos : sigPositionList) {
            if (CollectionUtils.isEmpty(signPos)) {
                continue;
            }
            // A sigPos is built for every non-empty entry, including entries that are later
            // skipped for missing data.
            SigPosItem sigPos = buildSignaturePosition(annotForm, signPos, documentNameToDocId, templateToDocumentMap, skipRestrictions, reqCtx, conn);

            // Check if an existing sig annot id set
            Long sigAnnotId = ParamUtils.getLong(signPos, "sigannotid", "id");

            final boolean stack = BeanMapper.toBoolean(sigPos.getSignStack());
            final boolean isEnds = BeanMapper.toBoolean(sigPos.getEndorsement());
            final boolean isInits = BeanMapper.toBoolean(sigPos.getInitials());
            final boolean isQrCode = BeanMapper.toBoolean(sigPos.getQrCode());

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

            sigAnnot.setAnnotationData(sigPos.getDataItem());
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
            final WorkflDocumentDao2 docDao = new WorkflDocumentDao2(reqCtx, getDbSession());
            final DocAccessBo docAccessBo = new DocAccessBo(reqCtx, getDbSession());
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
        annotForm.setEditFlag(getEditFlag("sigannotationedit", map));
        Long action;
        // If the key is absent, parseAction receives whatever getValue returns for a missing key.
        // A null action afterwards makes intValue throw NullPointerException.
        if (ParamUtils.containsKey(map, "action")) {
            action = ParamUtils.getLong(map, "action");
        } else {
            action = AnnotationTypeUtil.parseAction(ParamUtils.getValue(map, "action"));
        }
        annotForm.setSigAnnotation(getSigAnnotation(AnnotationTypeUtil.toAnnotationType(action.intValue()), reqCtx, conn));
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
        final TemplateDocumentService tdService = ServiceLocator.getInstance().getTemplateService();

        final SigPosItem sigPos = new SigPosItem();
        sigPos.setSignStack(BeanMapper.toBoolean(getEditFlag("signstack", signPos)));
        sigPos.setEndorsement(BeanMapper.toBoolean(ParamUtils.getBoolean( signPos, "endorsement", "isEndorsement" )));
        sigPos.setInitials(BeanMapper.toBoolean(ParamUtils.getBoolean(signPos, "initials", "isInitials")));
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
        sigPos.setQrCode(BeanMapper.toBoolean(ParamUtils.getBoolean(signPos, "qrcode", "isQrcode")));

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
                            doc = loadWorkflDocument(documentId, true, true, reqCtx, conn);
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
            if (!BeanMapper.isEqual(doc.getPortfolioId(), annotForm.getPortfolioId())) {
                throw new PortalException("Try to set a signature annotation position for a document '"
                        + doc.getName() + "' from portfolio '" + doc.getPortfolioId()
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
            SigAnnot annot = createSignatureAnnotation(signPos, annotForm.getSigAnnotation(), reqCtx, conn, doc);
            sigPos.setDataItem(PdfAnnotationDataCodec.encode(annot, true));
            sigPos.setEditFlag(annotForm.getEditFlag());
        }
        return sigPos;
    }

    private final void deleteWorkflowAccess(Long wflId, RequestContext reqCtx, Connection conn)
            throws ConfigException, SQLException {
        WorkflAccessDao workflAccessDao = new WorkflAccessDao(reqCtx, getDbSession());
        workflAccessDao.deleteByParentId(wflId, conn);
    }

    private final void deletePortfolioAccess(Long pfId, RequestContext reqCtx, Connection conn)
            throws ConfigException, SQLException {
        WorkflAdminDao pfAdminDao = new WorkflAdminDao(reqCtx, getDbSession());
        pfAdminDao.deleteByParentId(pfId, conn);
    }

    private final void deleteWorkflowSignerAccess(Long wflId, RequestContext reqCtx, Connection conn)
            throws ConfigException, SQLException {
        WorkflowManagerDao workflSignerAccessDao = new WorkflowManagerDao(reqCtx, getDbSession());
        workflSignerAccessDao.deleteByParentId(wflId, conn);
    }

    private final void clearWorkflowNotifications(Long workflId, RequestContext reqCtx, Connection conn)
            throws ConfigException {
        // delete managers
        ManagerRepo baseManDao = new ManagerRepo(reqCtx, getDbSession());
        // Despite the name, this deletes all manager rows for the workflow id.
        baseManDao.deleteAll(workflId, conn);
    }

    private final void deletePortfolioObservers(Long portId, RequestContext reqCtx, Connection conn)
            throws ConfigException {
        // delete portfolio observers
        ObserverRepo baseObsDao = new ObserverRepo(reqCtx, getDbSession());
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
        ActionConfig actionConfig = getActionConfig(getWorkflowConfig(), reqCtx, conn);
        // Status 493 marks an action that the workflow configuration forbids, which is distinct
        // from malformed input.
        if (!actionConfig.isAllowed(actionId.intValue())) {
            throw new PortalException(
                    "Cannot create workflow step. Workflow step action '"
                            + AnnotationTypeUtil.toActionName(actionId.intValue())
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
                StepIdResolver stepIdResolver = new StepIdResolver(reqCtx, getDbSession());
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
                        m -> (long) ApprovalTextUtil.toMethodId(m)
                ).collect(Collectors.toList());
            } else {
                methodsconfirm = Collections.singletonList(methodConfirmId);
            }
            List<Long> methodsaccess;
            if (methodaccessAlternatives != null) {
                methodsaccess = methodaccessAlternatives.stream().map(
                        m -> (long) ApprovalTextUtil.toMethodId(m)
                ).collect(Collectors.toList());
            } else {
                methodsaccess = Collections.singletonList(methodAccessId);
            }

            try {
                StepIdResolver stepIdResolver = new StepIdResolver(reqCtx, getDbSession());
                actionIdResult = stepIdResolver.resolveActionId(methodsaccess, actions, methodsconfirm, conn);
            } catch (QueryException e) {
                throw new SQLException("Can't insert WorkflowAction: "+e.getMessage(), e);
            }
        }

        final TemplateRepo templateRepo = new TemplateRepo(reqCtx, getDbSession());

        final WorkflowStep workflowStep = new WorkflowStep();
        workflowStep.setWorkflowId(workflow.getId());
        workflowStep.setStepOrder((long) stepNumber);
        final Date creationDate = new Date();
        final Long creatorId = currentUserId();
        workflowStep.setDateCreated(creationDate);
        workflowStep.setCreatedBy(creatorId);
        workflowStep.setModifiedBy(creatorId);
        workflowStep.setDateChanged(creationDate);
        workflowStep.setRequirementId(actionIdResult);
        workflowStep.setDescription(ParamUtils.getValue(step, "description"));
        workflowStep.setWelcomeNote(ParamUtils.getValue(step, "welcomenote"));
        workflowStep.setNote(ParamUtils.getValue(step, "note"));
        workflowStep.setNoteEdit(getEditFlag("noteedit", step));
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
            if (signers.size() > 1 && BeanMapper.toBoolean(workflow.isDirectSign())) {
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
                applySignerSettings(workflowStep, null, signer, null, reqCtx, conn);
            }
        }
        if (processDocRestrictions) {
            // Restrictions are built last, after the signers and annotations exist.
            buildDocRestrictions(workflowStep, step, reqCtx, conn);
        }

        return workflowStep;
    }
}
