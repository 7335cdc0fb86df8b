package welroren.secsignersigg;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.EMailGroup;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Parent class for classes creating or adding workflow steps to workflow templates or workflow portfolios.
 *
 */
public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler {

    protected static final int[] documentStatusIds = new int[] { 6, 7 };

    /**
     * Moves the document content to a new store file. Record and content are cleared so only the
     * file path is kept. Without a file store it only logs and returns, and the content stays on
     * the document unchanged.
     */
    private final void storeDocumentToFile(WorkflDocument document) throws IOException {
        ContainerFactory containerFactory = (ContainerFactory)ContextHolder.getFileStore();
        if (containerFactory == null) {
            Log.warn("Document was supposed to be stored on the filesystem, but no filesystem store is available. Storing in DB instead.");
            return;
        }
        File storeFile = containerFactory.newStoreFile();
        String absolutePath = storeFile.getAbsolutePath();
        Log.info("Writing document's clone to the storage file " + absolutePath + ".");
        // The file is written before the content is cleared. If writing fails, the document still
        // holds its bytes.
        FileUtils.write(storeFile,document.getContent());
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
    private final void updateSigners(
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

    private final void updateClosures(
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

    private final void updateObservers(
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
        for (WorkflPfObserver observer1 : observerRepo.findByExample(observer, connection)) {
            // Unless requested, the observer entry of the context's user is not moved to the clone.
            if (!updateProtectedObservers && observer1.getUserIdId().equals(dbContext.getUserId())) {
                continue;
            }
            observer1.setPortfolioId(clone.getId());
            observerRepo.save(observer1, connection);
        }
    }

    private final void updateManagers(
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
        for (WorkflPfManager manager1 : managerRepo.findByExample(manager, connection)) {
            manager1.setPortfolioId(clone.getId());
            managerRepo.save(manager1, connection);
        }
    }

    private final void copyPortfolioFields(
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
        List<Map<String, Object>> documentPatterns = getRequestData().getDocumentPatterns();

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
            final Workflow workflow = getWorkflow(templateID_, requestContext,connection);
            wfname = workflow.getShortName();
        } else {
            wfname = createWorkflowName(null, requestContext, connection);
        }
        final WorkflPortfolio wfPortfolio = createPortfolio(wfname, fileInputStatusID_, wfStarterUserID_, getCurrentUser(),getClientId(), requestContext, connection);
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
        final Long bearerId = getLoggedInUserId();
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
        final Long bearerId = getLoggedInUserId();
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
        final Long bearerId = getLoggedInUserId();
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
            serverError("Workflow document does not contain a PDF");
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
        final String wfShortname = getPathParam(0);
        if (wfShortname == null) return null;
        if ("Start".equalsIgnoreCase(wfShortname)) return null;
        if (StringUtils.isNumeric(wfShortname)) {
            Workflow workflow = getWorkflow(Long.valueOf(wfShortname),requestContext, connection);
            Log.info("Found workflow with shortname '" + 
                workflow.getShortName() + "' and ID '" + 
                workflow.getId() + "'."
            );
            return workflow;
        } else {
            final WorkflowDao workflowDao = new WorkflowDao(requestContext, getDbContext());
            List<Workflow> workflows = workflowDao.findByShortname(wfShortname, Boolean.TRUE,getClientId(), connection);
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

        final WorkflowConf conf = getWorkflowConf(getClientId(), requestContext, connection);

        final PortfolioNameBo portfolioNameBo = DaoFactory.get(PortfolioNameBo.class);
        // A missing name is always generated, and the uniqueness check is skipped. A given name is
        // rejected with 400 only if the config demands unique names, the caller did not allow
        // numbering, and the name already exists for this client.
        if (StringUtils.isEmpty(newPortfolio.getName())) {
            // The portfolio name is missing. Generate one.
            final String name = createWorkflowName(portfolioID_, requestContext, connection);
            Log.info("Created workflow name for temporary workflow '" + name + "'.");
            newPortfolio.setName(name);
        } else if (BeanMapper.isTrue(conf.getUniqueNames())
            && !appendNumberIfNameExists
            && portfolioNameBo.countByName(newPortfolio.getName(),getClientId(), connection) > 0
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
            throw serverError("Could not update the portfolio. Updated " + newPortfolioId + " instances in database with ID '" + portfolioID_ + "'.");
        }
        final Map<String, Object> portfoName = getRequestBody();

        // Managers, observers and closures are saved before the steps, and each call is given
        // false for its boolean flag.
        List<Map<String, String>> managers = toStringMaps(ParamUtils.getList(portfoName, "portfoliomanagers"));
        savePortfolioManagers(portfolioID_, managers,false, requestContext, connection);

        List<Map<String, String>> observers = toStringMaps(ParamUtils.getList(portfoName, "portfolioobservers"));
        savePortfolioObservers(portfolioID_,observers,false, requestContext, connection);

        List<Map<String, Object>> closures = ParamUtils.getList(portfoName, "closures");
        savePortfolioClosures(portfolioID_,closures,false, requestContext, connection);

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
        formEditorTemplateFiller.fill(
            getPortfolio(portfolioID_, false, requestContext, connection), true, false,false,
            false, entitledFormFieldSet, getLocale(),null
        );
        checkDocuments(portfolioID_, requestContext, connection);

        // Store the portfolio metadata.
        List<Map<String, Object>> metadata = ParamUtils.getList(portfoName, "metadata");
        ServiceLocator.getInstance().getMetadataStore().save(metadata,portfolioID_);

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
        final WorkflowConf conf = getWorkflowConf(getClientId(), requestContext, connection);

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
            WorkflowContext context  = getContext(contextID_, requestContext, connection);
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
                EMailGroup emailGroup = emailGroupDao.findById(emailGroupIdLong, getClientId(), connection);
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
                    EMailGroup emailGroup = emailGroupDao.findByName(emailGroupName, getClientId(), connection);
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
            WorkflowPreset wfPreset = getPreset(wfPresetId_, requestContext, connection);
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

        WorkflowConf workflowConfig = getWorkflowConf(getClientId(), requestContext, connection);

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
                throw invalidParamError("minnumofdocs",e);
            }
        }
        String maxNumOfDocs = getParam("maxnumofdocs");
        if (!StringUtils.isEmpty(maxNumOfDocs)) {
            try {
                newPortfolio.setMaxDocuments(Integer.valueOf(maxNumOfDocs));
            } catch(Exception e) {
                throw invalidParamError("maxnumofdocs",e);
            }
        }

        return newPortfolio;
    }

}
