/*
 * Saves workflow templates and portfolios from request maps on a JDBC connection supplied by the
 * caller. It covers closure e-mails, steps and their forms, automatic signature positions, form
 * references, and the users and groups that may access, edit or manage them. The closure,
 * portfolio-step, accessor, editor and manager savers delete existing rows first when their
 * overwrite flag is set. saveWorkflowSteps returns a lookup from each step's signer identifier or
 * workflowstepid to the new step id, and createAutoSigPositions needs that lookup, so steps must
 * be saved first. Subclasses supply step creation, observer building and access deletion through
 * the abstract hooks at the end.
 */
package welroren.secsignersigg;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.jetbrains.annotations.Nullable;
import welroren.forms.bo.Form;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secsignerext.WorkflowAccessRights;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowStep;

/**
 * Abstract base whose seven abstract hooks do the entity-specific work. The concrete methods here
 * only parse request maps, choose keys and order the calls to those hooks and to the loaders and
 * DAOs.
 */
public abstract class AbstractWorkflowDataHandler extends AbstractPortfolioHandler {
    /**
     * Stores one closure row per e-mail address for a portfolio. A null id is rejected with status
     * 400 before any database work.
     */
    protected void insertWorkflowClosures(Long id, List<Map<String, Object>> closures, boolean overwrite, RequestContext context, Connection conn) throws ConfigException, SQLException, PortalException {
        if (id == null) throw new PortalException("Cannot insert or update workflow portfolio closures. Portfolio ID is null.", 400);
        Log.info("Insert or update workflow portfolio closures for portfolio with ID '" + id + "'");

        final ClosureCaller closureCaller = new ClosureCaller(context, getDbContext());
        // The delete runs before the null check below, so calling with overwrite true and a null
        // list removes every closure of the portfolio and inserts nothing.
        if (overwrite) closureCaller.deleteByPortfolioId(id, conn);

        if (closures == null) return;

        // Each closure map can expand into several rows. The subject, sender, text and all seven
        // send flags come from the same map, so every address split from it gets identical
        // settings.
        for (Map<String, Object> closure : closures) {
            // emailaddress may hold several addresses separated by ';'
            final String[] emails = StringUtils.split(ParamUtils.getValue(closure, new String[]{"emailaddress"}), ';');

            // A null split result skips this closure map without inserting anything for it.
            if (emails == null) continue;

            for (String email : emails) {
                // Blank pieces are dropped and the rest are trimmed. For example "first; ;second"
                // gives two rows, addressed to "first" and "second".
                if (StringUtils.isBlank(email)) continue;

                email = email.trim();

                final String mailSubject = StringUtils.normalize(ParamUtils.getValue(closure, new String[]{"mailsubject"}));
                final String mailSender = StringUtils.normalize(ParamUtils.getValue(closure, new String[]{"mailsender"}));
                final String mailText = StringUtils.normalize(ParamUtils.getValue(closure, new String[]{"mailtext"}));

                final WorkflPfClosure workflPfClosure = new WorkflPfClosure();
                workflPfClosure.setPortfolioId(id);
                workflPfClosure.setEmailAddress(email);
                workflPfClosure.setMailSubject(mailSubject);
                workflPfClosure.setMailSender(mailSender);
                workflPfClosure.setMailText(mailText);
                workflPfClosure.setSendWhenRejected(getBooleanParam("sendwhenrejected", closure));
                workflPfClosure.setSendWhenError(getBooleanParam("sendwhenerror", closure));
                workflPfClosure.setSendDoc(getBooleanParam("senddoc", closure));
                workflPfClosure.setSendSignedDoc(getBooleanParam("sendsigneddoc", closure));
                workflPfClosure.setSendReport(getBooleanParam("sendreport", closure));
                workflPfClosure.setSendPubProtocol(getBooleanParam("sendpubprotocol", closure));
                workflPfClosure.setSendCompltProtocol(getBooleanParam("sendcompltprotocol", closure));

                // The first failing insert ends the method with a ConfigException. Rows already
                // inserted in this call stay on the shared connection, under whatever transaction
                // the caller manages.
                try {
                    closureCaller.insert(workflPfClosure, conn);
                } catch (QueryException e) {
                    throw new ConfigException("Cannot insert portfolio closure", e);
                }
            }
        }
    }

    /**
     * Creates the steps in list order and fills their forms. It returns a map from each step's
     * request key to the id of the step created for it. An empty or null step list returns an
     * empty map before anything is deleted. The overwrite flag is not consulted here.
     */
    protected Map<String, Long> saveWorkflowSteps(Long id, List<Map<String, Object>> workflowSteps, List<Map<String, Object>> signers, Map<String, Object> fillerParameters, boolean isWorkflowTemplate, boolean overwrite, RequestContext context, Connection conn) throws ConfigException, SQLException, PortalException, ValidationException2 {
        Log.info("Insert or update workflow steps and workflow signers for workflow with ID '" + id + "'.");
        if (CollectionUtils.isEmpty(workflowSteps)) return new HashMap<>();

        final DocumentTemplateFiller filler = ServiceLocator.getInstance().getTemplateFiller();

        // For templates the template rows of this workflow are removed first, so the steps below
        // replace them rather than adding to them.
        if (isWorkflowTemplate) {
            final TemplateRepo templateRepo = new TemplateRepo(context, getDbContext());
            templateRepo.deleteByWorkflowId(id, conn);
        }

        // These three constants are passed positionally: the first two become processDocs and
        // processDocRestrictions of createWorkflowStep, and the third goes to fillStepForms.
        final boolean validateFormReference = true;
        final boolean isSecureExchange = true;
        final boolean removeMdpOrCertLevelOnOtherSigner = false;

        // The "filledForms" sub-map is used twice: as body parameters for every step's form fill,
        // and as the field set for the portfolio fill after the loop.
        final Map<String, Object> bodyParameters = ParamUtils.getValue(fillerParameters, new String[]{"filledForms"});
        int stepOrderNumber = 0;
        // Keys are strings so that createMissingAutoSigPositions can look up either kind of
        // identifier. For example, one step with signerIdentifier "s1" and one with only
        // workflowstepid 42 give keys "s1" and "42". A duplicate key keeps the later step's id,
        // and a step with neither key is not recorded.
        Map<String, Long> stepInNameLookup = new HashMap<>();
        for (final Map<String, Object> stepParams : workflowSteps) {
            // stepOrderNumber is the zero-based position in the request list: the first step gets
            // 0, the second 1, and so on.
            WorkflowStep workflowStep = createWorkflowStep(id, stepParams, stepOrderNumber, validateFormReference, isSecureExchange, context, conn);
            if (stepParams.get("signerIdentifier") != null) {
                stepInNameLookup.put((String)stepParams.get("signerIdentifier"), workflowStep.getId());
            } else if (stepParams.get("workflowstepid") != null) {
                stepInNameLookup.put(stepParams.get("workflowstepid").toString(), workflowStep.getId());
            }
            try {
                // Any failure while filling this step's forms becomes a PortalException that names
                // the workflow id, and the loop stops there.
                filler.fillStepForms(workflowStep, stepParams, Collections.emptyMap(), signers, bodyParameters, isSecureExchange,
                        isWorkflowTemplate, removeMdpOrCertLevelOnOtherSigner, false, getLocale(), fillerParameters, getLongParam("contextid"));
            } catch (SQLException | ConfigException | PortalException | CrudException e) {
                throw new PortalException("Error while updating forms for template " + id + " Reason: " + e.getLocalizedMessage(), e);
            }
            // Runs after the step exists, because the new step id is what the existing signature
            // positions are moved to.
            assignStepToAutoSigPos(stepParams, workflowStep, context, conn);

            stepOrderNumber++;
        }
        // Fills portfolio-level forms once, after all steps, with no portfolio object and the
        // filled-forms field set.
        filler.fillPortfolioForms(null, false, false, false, true, filler.createFieldSet(bodyParameters), getLocale(), null);

        return stepInNameLookup;
    }

    /**
     * Moves automatic signature positions from a step's previous id to its newly created one. When
     * the step map carries an "id", every position whose signer id equals it is updated. For
     * example, positions on signer 7 end up on the new step 15. A step without "id" changes
     * nothing.
     */
    private void assignStepToAutoSigPos(Map<String, Object> stepParams, WorkflowStep workflowStep, RequestContext context, Connection conn) throws ConfigException, SQLException, ValidationException2 {
        final AutoSignatureLoader asc = new AutoSignatureLoader(context, DbContext.current());
        if (stepParams.get("id") != null) {
            List<AutoSigPos> autoSigPositions = asc.findBySignerId((Long) stepParams.get("id"), conn);
            for (AutoSigPos autoSigPos : autoSigPositions) {
                autoSigPos.setSignerId(workflowStep.getId());
                asc.update(autoSigPos, conn);
            }
        }
    }

    /**
     * Takes the signed annotations from the portfolio to create an autosigposition.
     * @param workflowTemplateId The id of the template
     * @param fillerParameters The data send from request
     * @param signerLookup Lookup to get the right stepId that has the id in the automatic signature position
     * @param context Request context
     * @param conn Connection
     * @throws ConfigException
     * @throws SQLException
     * @throws ValidationException2
     */
    protected void createAutoSigPositions(Long workflowTemplateId, Map<String, Object> fillerParameters, Map<String, Long> signerLookup, RequestContext context, Connection conn) throws ConfigException, SQLException, ValidationException2, PortalException {

        // take the signed annotations from the portfolio to create an autosigposition
        final List<Map<String, Object>> changedSignedAnnotations = ParamUtils.getList(fillerParameters, "createdAutoSigPosForTemplate");
        // Each submitted annotation contributes its "id" in list order. Annotations that are not
        // yet stored contribute null, and createMissingAutoSigPositions later relies on that null.
        final List changedAutoSigPosIds = changedSignedAnnotations.stream().map(autoSigPos -> autoSigPos.get("id")).collect(Collectors.toList());

        //get postions to delete
        final AutoSignatureLoader asc = new AutoSignatureLoader(context, DbContext.current());
        // Every stored position of the template is kept only if its id appears among the submitted
        // ids. Positions not submitted are deleted; submitted ones get their changes applied.
        final List<AutoSigPos> allAutoSigPos = asc.findByWorkflowId(workflowTemplateId, conn);
        for(AutoSigPos autoSigPos: allAutoSigPos ) {
            if(!changedAutoSigPosIds.contains(autoSigPos.getId())){
                asc.delete(autoSigPos.getId(), conn);
            }
            // update changedSigPos
            else{
                // The caller has already checked that this id is in the submitted list, so
                // updateAutoSigPos always finds a matching annotation.
                updateAutoSigPos(autoSigPos, changedSignedAnnotations, asc, conn);
            }
        }
        // add new ones to asp

        // create keywords
        createMissingAutoSigPositions(workflowTemplateId, changedAutoSigPosIds, changedSignedAnnotations, signerLookup, context, conn);
    }

    /**
     * Copies the signer name and action type from the submitted annotation with the same id onto
     * the stored position. It writes to the database only when at least one of the two differs.
     */
    private void updateAutoSigPos(AutoSigPos autoSigPos, List<Map<String, Object>> changedSignedAnnotations, AutoSignatureLoader asc, Connection conn) throws ConfigException, SQLException, ValidationException2 {
        boolean changed = false;
        // Takes the first annotation whose id equals the position's id. If there were none, get(0)
        // would throw IndexOutOfBoundsException, which the caller's id check prevents.
        final Map<String, Object> changedAutoSigPos = changedSignedAnnotations.stream().filter(sigAnnot -> sigAnnot.get("id") != null && sigAnnot.get("id").equals(autoSigPos.getId())).collect(Collectors.toList()).get(0);
        if(!autoSigPos.getSignerName().equals(changedAutoSigPos.get("signerName"))){
            autoSigPos.setSignerName((String)changedAutoSigPos.get("signerName"));
            changed = true;
        }

        // The submitted action type is read as a String and parsed with Long.valueOf whenever it
        // is not equal to the stored Long.
        if(!Objects.equals(autoSigPos.getWflActionTypeId(), changedAutoSigPos.get("wflactiontypeid"))){
            autoSigPos.setWflActionTypeId(Long.valueOf((String)changedAutoSigPos.get("wflactiontypeid")));
            changed = true;
        }

        // Only one update is issued, even when both fields changed.
        if(changed){
            asc.update(autoSigPos, conn);
        }
    }

    /***
     * create a new autosigposition for signed annotations that have no id yet
     * @param workflowTemplateId
     * @param changedAutoSigPosIds
     * @param changedSignedAnnotations
     * @param signerLookup
     * @param context
     * @param conn
     * @throws PortalException
     * @throws ConfigException
     * @throws SQLException
     */
    private void createMissingAutoSigPositions(Long workflowTemplateId, List<Long> changedAutoSigPosIds, List<Map<String, Object>> changedSignedAnnotations, Map<String, Long> signerLookup, RequestContext context, Connection conn) throws PortalException, ConfigException, SQLException {
        // If every submitted annotation already has an id, there is nothing to create and the
        // method returns immediately.
        if(!changedAutoSigPosIds.contains(null)) return;

        // Selects exactly the annotations whose id is null. These are the ones that contributed
        // the null checked above.
        List<Map<String, Object>> newSigPostions = changedSignedAnnotations.stream().filter(sigAnnot -> Objects.equals(sigAnnot.get("id"), null)).collect(Collectors.toList());
        for (Map<String, Object> stepParams : newSigPostions) {
            // The step is looked up first by "signerIdentifier", then by "workflowstepid",
            // matching the keys saveWorkflowSteps put into the lookup; a keyword whose step was
            // not saved in this call cannot be assigned and aborts the whole save.
            final Object lookupKey = stepParams.get("signerIdentifier") != null ? stepParams.get("signerIdentifier") : stepParams.get("workflowstepid");
            final Long signerId = lookupKey == null ? null : signerLookup.get(lookupKey.toString());
            if(signerId == null) throw new PortalException("Error creating Automatic Signature Position for Workflow Template: Failed to assign the Keyword to a Signer");
            // The resolved step id becomes the signer id of the new position. The annotation map
            // itself supplies every other attribute.
            createAutoSigPosition(workflowTemplateId, stepParams, signerId, context, conn);
        }
    }

    /**
     * Builds a position from one annotation map and inserts it through saveAutoSigPosition.
     * Numeric fields have fixed types: "wflactiontypeid", "position-page" and a non-empty "id"
     * must be numeric strings, while the other position and page-size values must already be Long.
     */
    protected void createAutoSigPosition(Long workflowTemplateId, Map<String, Object> fillerParameters, Long signerId, RequestContext context, Connection conn) throws PortalException, ConfigException, SQLException {
        final AutoSigPos autoSigPos = new AutoSigPos();

        // Attribute
        autoSigPos.setXAlignment((String)findEnabledKeySuffix("xalignment-", fillerParameters).get());
        autoSigPos.setYAlignment((String)findEnabledKeySuffix("yalignment-", fillerParameters).get());
        autoSigPos.setPageMode((String)findEnabledKeySuffix("pagemode-", fillerParameters).get());
        // Boolean.valueOf yields true only for the suffix "true", ignoring case. Any other suffix
        // gives false.
        autoSigPos.setAutoSeal(Boolean.valueOf((String)findEnabledKeySuffix("isautoseal-", fillerParameters).get()));
        autoSigPos.setTeaserText((String)fillerParameters.get("teasertext"));
        autoSigPos.setActive((Boolean)fillerParameters.get("active"));

        // Annotation Attributes
        autoSigPos.setTeaserText((String)fillerParameters.get("teasertext"));
        autoSigPos.setPageIndices((String)fillerParameters.get("pageindices"));
        // An empty-string id is treated as absent, so only a real id is parsed and set.
        if(fillerParameters.get("id") != null && !fillerParameters.get("id").equals("")) {
            autoSigPos.setId(Long.valueOf((String) fillerParameters.get("id")));
        }
        autoSigPos.setSearchPhrase((String)fillerParameters.get("searchphrase"));
        autoSigPos.setWflActionTypeId(Long.valueOf((String) fillerParameters.get("wflactiontypeid")));
        autoSigPos.setSignerName((String)fillerParameters.get("signerName"));

        // Related Objects
        autoSigPos.setWorkflowId(workflowTemplateId); //WorkflowTemplateId
        autoSigPos.setSignerId(signerId); //WorkflStepSigner id

        // Non Text Signatures
        autoSigPos.setPositionPage(Long.valueOf((String)fillerParameters.get("position-page")));
        autoSigPos.setPositionTop((Long)fillerParameters.get("position-top"));
        autoSigPos.setPositionLeft((Long)fillerParameters.get("position-left"));
        autoSigPos.setPositionWidth((Long)fillerParameters.get("position-width"));
        autoSigPos.setPositionHeight((Long)fillerParameters.get("position-height"));
        autoSigPos.setTemplatePageWidth((Long)fillerParameters.get("template-page-width"));
        autoSigPos.setTemplatePageHeight((Long)fillerParameters.get("template-page-height"));

        // SignatureCompleted
        if(autoSigPos.getPositionPage() != null && autoSigPos.getPositionTop() != null && autoSigPos.getTemplatePageWidth() != null){
            autoSigPos.setSignatureCompleted(true);
        }

        autoSigPos.setDeleted(false);//deleted

        // The insert goes through a copy that also takes the current user and creation date.
        saveAutoSigPosition(autoSigPos, context, conn);
    }

    /**
     * Returns the text after the prefix of the first key that starts with the prefix and whose
     * value is Boolean true. If several keys of one group are true, the map's iteration order
     * decides. A non-Boolean value under a matching key throws ClassCastException, and a null one
     * throws NullPointerException on unboxing.
     */
    private static Optional<String> findEnabledKeySuffix(String prefix, Map<String, Object> fillerParameters) {
        for(Map.Entry<String, Object> field: fillerParameters.entrySet()) {
            String key = field.getKey();
            if (key.startsWith(prefix) && (Boolean) field.getValue() == true ) {
                return Optional.of(key.substring(prefix.length()));
            }
        }
        return Optional.empty();
    }

    /**
     * Checks the create permission before building and inserting the copy. It returns the inserted
     * copy converted by toMap.
     */
    private Map<String, Object> saveAutoSigPosition(AutoSigPos model, RequestContext context, Connection conn) throws PortalException, ConfigException, SQLException {
        checkPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos", context, conn);

        AutoSigPos autoSigPos = copyAutoSigPos(model);

        final AutoSignatureLoader asc = new AutoSignatureLoader(context, getDbContext());
        try {
            asc.insert(autoSigPos, conn);
        } catch (QueryException e) {
            Log.error(e, "Cannot insert automatic signature position");
            throw new ConfigException("Cannot insert automatic signature position", e);
        }
        return toMap(autoSigPos);
    }
    /**
     * Builds a fresh model with creator, creating user and current date from the session, and
     * copies the position attributes from the original. Fields that are required but empty are
     * recorded by name on the copy instead of stopping the insert.
     */
    private AutoSigPos copyAutoSigPos(AutoSigPos originalAutoSigPos){
        AutoSigPos model = new AutoSigPos();
        final Date currentDate = new Date();
        model.setCreatedBy(getCurrentUserId());
        model.setDateCreated(currentDate);
        model.setCreator(getSessionUser());

        model.setWorkflowId(originalAutoSigPos.getWorkflowId());

        String searchPhrase = originalAutoSigPos.getSearchPhrase();
        String signerName = originalAutoSigPos.getSignerName();
        Long wflActionTypeId = originalAutoSigPos.getWflActionTypeId();
        Long signerId = originalAutoSigPos.getSignerId();

        String xAlignment = originalAutoSigPos.getXAlignment();
        String yAlignment = originalAutoSigPos.getYAlignment();
        String pageMode = originalAutoSigPos.getPageMode();
        String pageIndices = originalAutoSigPos.getPageIndices();

        Boolean isAutoSeal = originalAutoSigPos.getAutoSeal();

        String teaserText = originalAutoSigPos.getTeaserText();
        Boolean active = originalAutoSigPos.getActive();

        // Non Text Signatures
        Long position_page = originalAutoSigPos.getPositionPage();
        Long position_left = originalAutoSigPos.getPositionLeft();
        Long position_width = originalAutoSigPos.getPositionWidth();
        Long position_top = originalAutoSigPos.getPositionTop();
        Long position_height = originalAutoSigPos.getPositionHeight();
        Long template_page_height = originalAutoSigPos.getTemplatePageHeight();
        Long template_page_width = originalAutoSigPos.getTemplatePageWidth();

        // MobileSignatureCompleted
        Boolean signatureCompleted = originalAutoSigPos.getSignatureCompleted();
        Boolean deleted = originalAutoSigPos.getDeleted();

        model.setSearchPhrase(searchPhrase);
        model.setSignerName(signerName);
        model.setXAlignment(xAlignment);
        model.setYAlignment(yAlignment);
        model.setPageMode(pageMode);
        model.setPageIndices(pageIndices);
        model.setAutoSeal(isAutoSeal);
        model.setWflActionTypeId(wflActionTypeId);
        model.setTeaserText(teaserText);
        model.setActive(active);
        model.setSignerId(signerId);

        model.setPositionPage(position_page);
        model.setPositionLeft(position_left);
        model.setPositionTop(position_top);
        model.setPositionWidth(position_width);
        model.setPositionHeight(position_height);
        model.setTemplatePageWidth(template_page_width);
        model.setTemplatePageHeight(template_page_height);

        model.setSignatureCompleted(signatureCompleted);
        model.setDeleted(deleted);

        List<String> missingFields = new ArrayList<>();

        // Only wflActionTypeId, pageIndices and teaserText are checked; the copied positions and
        // page sizes may be null without being recorded.
        if(wflActionTypeId == null) {
            missingFields.add("wflActionTypeId");
        }
        // A null or empty pageIndices or teaserText counts as missing.
        // A missing field is recorded on the model rather than rejecting the insert.
        if(pageIndices == null || pageIndices.equals("")) {
            missingFields.add("pageIndices");
        }
        if(teaserText == null || teaserText.equals("")) {
            missingFields.add("teaserText");
        }

        // nullFields is set only when something is missing. For example, pageIndices "" and a null
        // teaserText give ["pageIndices", "teaserText"].
        if(!missingFields.isEmpty()){
            String[] missingFieldArr = missingFields.toArray(new String[0]);
            model.setNullFields(missingFieldArr);
        }
        return model;
    }

    /**
     * Inserts or updates the steps and signers of a portfolio.
     *
     * @param id      portfolio id
     * @param workflowSteps
     * @param signers
     * @param portfolioParameters
     * @param fillerParameters
     * @param overwrite
     * @param isWorkflowTemplate
     * @param context
     * @param conn
     * @throws ConfigException
     * @throws SQLException
     * @throws PortalException
     */
    protected void savePortfolioSteps(Long id, List<Map<String, Object>> workflowSteps, List<Map<String, Object>> signers, Map<String, Object> portfolioParameters, Map<String, Object> fillerParameters, boolean overwrite, boolean isWorkflowTemplate, RequestContext context, Connection conn) throws ConfigException, SQLException, PortalException {
        // A null id fails with NullPointerException and this message, unlike the status-400
        // PortalException used for closures.
        Objects.requireNonNull(id, "Cannot insert workflow portfolio steps and signer. PortfiolioID is null.");
        Log.info("Insert or update workflow portfolio steps and workflow portfolio signers for portfolio with ID '" + id + "'.");
        // The empty check comes before the delete, so overwrite with an empty step list keeps the
        // existing portfolio steps.
        if (CollectionUtils.isEmpty(workflowSteps)) return;

        if (overwrite) {
            final PortfolioStepBo portfolioStepBo = new PortfolioStepBo(context, getDbContext());
            // Audit entries are still written for the deleted steps.
            final boolean suppressAuditEntries = false;
            portfolioStepBo.deleteByPortfolioId(id, suppressAuditEntries, conn);
        }
        // The portfolio's form map is read once and passed to every createWorkflowStep call as its
        // document-template page map.
        final Map signerAccess = new WorkflDocumentDao2(context, getDbContext()).getFormMap(id, conn);

        int order = 0;
        // The same loaded portfolio is used by each step creation and by the final form fill.
        final WorkflPortfolio workflPortfolio = loadPortfolio(id, context, conn);

        for (final Map<String, Object> stepParams : workflowSteps) {
            // order counts only the steps that were created, so positions stay consecutive from 0.
            if (!isStepIncluded(overwrite, stepParams)) continue;
            createWorkflowStep(workflPortfolio, stepParams, order, signerAccess, portfolioParameters, signers, fillerParameters, isWorkflowTemplate, context, conn);
            order++;
        }
        boolean removeMdpOrCertLevelOnOtherSigner = false;

        final DocumentTemplateFiller filler = ServiceLocator.getInstance().getTemplateFiller();
        final FormFieldSet bodyParams = filler.createFieldSet(fillerParameters);

        final boolean updatePortfolioDocumentRestriction = false;

        // The read-only argument is true only when the portfolio loaded and its readOnly value
        // passes BeanMapper.isTrue.
        filler.fillPortfolioForms(workflPortfolio, isWorkflowTemplate,
                workflPortfolio != null && BeanMapper.isTrue(workflPortfolio.getReadOnly()), removeMdpOrCertLevelOnOtherSigner,
                updatePortfolioDocumentRestriction, bodyParams, getLocale(), null);
    }

    // every step is included, whether overwriting or not
    private boolean isStepIncluded(boolean overwrite, Map<String, Object> stepParams) {
        if(overwrite){
            return true;
        }else {
            return true;
        }
    }

    /**
     * Inserts the forms given in the request and updates the form references of the steps.
     *
     * @param stepParams workflow or portfolio params
     * @param filledForms filled forms
     * @param context request context
     * @param conn        database connection
     * @throws ConfigException
     * @throws PortalException
     */
    protected void insertFormsAndFields(List<Map<String, Object>> stepParams, Map<String, Object> filledForms, RequestContext context, Connection conn) throws PortalException, ConfigException {
        // Nothing happens for an empty or null parameter list.
        if (CollectionUtils.isEmpty(stepParams)) return;
        try {
            // The "steps" list inside the filled forms is passed as the signers argument, and the
            // document list is empty. resolveFormReference therefore rewrites form ids in those
            // step entries and never updates a document.
            List<Map<String, Object>> steps = ParamUtils.getList(filledForms, "steps");
            List<WorkflDocument> stepDocuments = Collections.emptyList();
            for (Map<String, Object> stepParam : stepParams) {
                resolveFormReference(stepParam, steps, stepDocuments, filledForms, context, conn);
            }
        } catch (QueryException | ConfigException | SQLException e) {
            throw new ConfigException("Error while inserting form and fields from request data", e);
        }
    }

    /**
     * Inserts the forms of a portfolio given in the request and updates the form references of the signers.
     *
     * @param id portfolio id
     * @param signers
     * @param steps steps from frontend
     * @param files        request
     * @param context request context
     * @param conn      database connection
     * @throws ConfigException
     * @throws PortalException
     */
    protected void insertPortfolioForms(Long id, List<Map<String, Object>> signers, List<Map<String, Object>> steps, Map<String, Object> files, RequestContext context, Connection conn) throws PortalException, ConfigException {
        // A null id fails before the empty check. An empty or null step list then returns without
        // loading the portfolio.
        Objects.requireNonNull(id, "Cannot insert or update portfolio forms. PortFolio ID is null.");
        if (CollectionUtils.isEmpty(steps)) return;
        try {
            WorkflPortfolio workflPortfolio = loadPortfolio(id, context, conn);
            // The portfolio's documents are loaded once so that each step's "docname" can be
            // matched against them.
            List<WorkflDocument> workflDocuments = new WorkflDocumentDao2(context, getDbContext()).findByPortfolio(workflPortfolio.getId(), false, conn);
            for (Map<String, Object> step : steps) {
                resolveFormReference(step, signers, workflDocuments, files, context, conn);
            }
        } catch (QueryException | ConfigException | SQLException e) {
            throw new ConfigException("Error while inserting form and fields from request data", e);
        }
    }

    /**
     * Inserts a new form to database or updates the form IDs, if an form already exists
     * @param step Current workflow step
     * @param signers Workflow signers
     * @param workflDocuments Workflow documents
     * @param files Filled parameters
     * @param context Request data
     * @param conn Database connection
     * @throws PortalException
     * @throws ConfigException
     * @throws SQLException
     * @throws QueryException
     */
    protected void resolveFormReference(Map<String, Object> step, List<Map<String, Object>> signers, List<WorkflDocument> workflDocuments, Map<String, Object> files, RequestContext context, Connection conn) throws PortalException, ConfigException, SQLException, QueryException {

        // Resolves one step's form reference to a real form id and writes that id into every
        // signer form that refers to it. The reference is either created as a new form or taken as
        // an existing id.
        final FormService formService = new FormService(context, getDbContext());
        final WorkflDocumentDao2 workflDocumentDao = new WorkflDocumentDao2(context, getDbContext());

        final Object formIdRefObj = step.get("formidref");
        String formIdRef = null;
        Long formId = null;

        // Without "formidref" no form is created, and formIdRef and formId stay null. The signer
        // loop below then matches nothing, because equals(null) is false and no value equals
        // "null" unless its string is "null".
        if (formIdRefObj != null) {
            formIdRef = String.valueOf(formIdRefObj);
            // A non-numeric "formidref" throws NumberFormatException here.
            Long formIdref = Long.valueOf(formIdRef);

            // A step marked "added" gets a new form, and its id is written back into the step map
            // as "formid".
            if (ParamUtils.isTrue(step, "added")) {
                final Form form = formService.createForm(step, getSessionUser(), conn);
                step.put("formid", form.getId());

                // update the document the form belongs to
                if (step.get("docname") != null) {
                    // Only the first document whose name equals the step's "docname" is updated.
                    // If no name matches, no document changes.
                    Optional<WorkflDocument> matchedDoc = workflDocuments.stream().filter(workflDocument -> step.get("docname").equals(workflDocument.getName())).findFirst();
                    if (matchedDoc.isPresent()) {
                        WorkflDocument oldWorkflDoc = matchedDoc.get();
                        // from carries only the matched document's id, and to carries only the
                        // action value 2.
                        WorkflDocument from = new WorkflDocument();
                        from.setId(oldWorkflDoc.getId());
                        WorkflDocument to = new WorkflDocument();
                        to.setAction(Integer.valueOf(2));

                        workflDocumentDao.update(to, from, conn);
                    }
                }

                formId = form.getId();
            } else if (formIdref < 100000000L) {
                Log.info("Won't create form, since it already exists: formIdRef was " + formIdRef);
                formId = formIdref;
            }
        }

        // A signer form is rewritten when its formid or formidref equals the original reference or
        // the resolved id. For example, reference "200000001" resolved to new form 88 turns a form
        // with formidref "200000001" into formid 88. If formId stayed null, a matching form gets
        // formid null.
        for (final Map<String, Object> signer : signers) {
            final List<Map<String, Object>> files2 = ParamUtils.getList(signer, "forms");
            // Signers without a "forms" list are skipped.
            if (files2 != null) {
                for (final Map<String, Object> file : files2) {
                    Boolean templateFormIdMatch = file.get("formid") != null && file.get("formid").toString().equals(formIdRef);
                    Boolean templateFormIdRefMatch = file.get("formidref") != null && file.get("formidref").toString().equals(formIdRef);

                    Boolean formIdMatch = file.get("formid") != null && file.get("formid").toString().equals(String.valueOf(formId));
                    Boolean formIdRefMatch = file.get("formidref") != null && file.get("formidref").toString().equals(String.valueOf(formId));

                    if (templateFormIdMatch || templateFormIdRefMatch || formIdMatch || formIdRefMatch) {
                        file.put("formid", formId);
                    }
                }
            }
        }
    }

    /**
     * Returns WorkflStepSigner that has the currentRestId set.
     * @return WorkflStepSigner with set currentRestId
     */
    protected WorkflStepSigner getSessionSigner(RequestContext context, Connection conn) throws ConfigException, PortalException {
        // The first request path parameter is used as the signer's rest id.
        return loadStepSigner(getParam(0), context, conn);
    }

    protected WorkflStepSigner loadStepSigner(String restId, RequestContext context, Connection conn) throws ConfigException, PortalException {
        // context and conn are not used. The signer service loads the signer from the rest id and
        // the session user into a new WorkflStepSigner.
        final WorkflStepSigner sessionSigner = ServiceLocator.getInstance().getSignerService().loadSigner(restId, getSessionUser(), new WorkflStepSigner());
        return sessionSigner;
    }
    /**
     * Inserts one access row per distinct accessor name. When overwrite is set, the existing rows
     * are removed first through deleteWorkflowAccess.
     */
    protected void saveWorkflAccessors(Long id, List<Map<String, String>> accessors, boolean overwrite, RequestContext context, Connection conn) throws PortalException, ConfigException, SQLException {
        Log.info("Insert or update workflow template accessor/users for workflow with ID '" + id + "': " + accessors);

        if (overwrite) deleteWorkflowAccess(id, context, conn);
        if (CollectionUtils.isNotEmpty(accessors)) {
            final WorkflAccessDao workflAccessDao = new WorkflAccessDao(context, getDbContext());
            final Set<String> addedAccessorNames = new HashSet<String>();
            for (Map<String, String> accessor : accessors) {
                final String type = accessor.get("user_type");
                final String accessorName = accessor.get("name");
                final String contactDirGroupId = accessor.getOrDefault("contactdirgroupid", null);

                // Names are deduplicated by first occurrence, so a later entry with the same name
                // is skipped even if its user_type or group id differs.
                if (addedAccessorNames.contains(accessorName)) continue;


                // Resolution errors from applyAccessor, such as an unknown type or an unmapped
                // external group, stop the whole save.
                final WorkflAccess workflAccess1 = applyAccessor(new WorkflAccess(), id, accessorName, type, contactDirGroupId, context, conn);
                addedAccessorNames.add(accessorName);
                try {
                    workflAccessDao.insert(workflAccess1, conn);
                } catch (QueryException e) {
                    throw new ConfigException("Cannot save workflAccess", e);
                }
            }
        }
    }

    /**
     * Returns a WorkflowAccessRights model with the appropriate set IDs or null.
     * @param model
     * @param id
     * @param accessorName
     * @param type
     * @param contactDirGroupId
     * @param context
     * @param conn
     * @return
     * @param <T>
     * @throws PortalException If type has an unknown value, or if no remote user group can be found for an external user group.
     * @throws ConfigException
     * @throws SQLException
     */
    private <T extends WorkflowAccessRights> T applyAccessor(T model, Long id, String accessorName, String type, @Nullable String contactDirGroupId, RequestContext context, Connection conn) throws PortalException, ConfigException, SQLException {
        // Sets the workflow id, then the user or group id that the accessor name resolves to.
        // Groups are tried in a fixed order, and the first source that resolves is used: local
        // group, contact directory group by id, remote directory group, then external user group.
        // An external group that is not found leaves the model without any group id, and it is
        // still returned.
        if (model == null) return null;
        model.setWorkflowId(id);
        if ("user".equals(type)) {
            // findUserByName must return a user, since getCurrentUserId() is called on its result.
            model.setUserIdId(findUser(accessorName, true, context, conn).getUserIdId());
        } else if ("group".equals(type)) {
            // A local group match returns at once, so the contact directory id and remote lookups
            // are never consulted.
            final Long sigProvCatId = findGroupId(accessorName, true, context, conn);
            if (sigProvCatId != null) {
                model.setUserGroupId(sigProvCatId);
                return model;
            }
            if (contactDirGroupId != null) {
                // contactDirGroupId must be a numeric string. If the service returns null,
                // resolution falls through to the remote directory.
                final ContactDirGroup contactDirGroupModel = ServiceLocator.getInstance().getContactDirGroupService().getContactDirGroup(Long.valueOf(contactDirGroupId));
                if (contactDirGroupModel != null) {
                    model.setContactDirGroupId(contactDirGroupModel.getId());
                    return model;
                }
            }
            final DirectoryGroup dirGrp = findRemoteGroup(accessorName, context, conn);
            if (dirGrp != null) {
                model.setUserGroupId(dirGrp.getRemoteGroupId(conn));
            } else {
                final ExtUserGroupDao extUserGroupDao = new ExtUserGroupDao(context, getDbContext());
                final ExtUserGroup extUserGroup = extUserGroupDao.findByName(accessorName, getOrgId(), conn);
                if (extUserGroup != null) {
                    // This fixed provider type selects which generic group the external group is
                    // mapped to.
                    final Long defaultSigProvType = Long.valueOf(2L);
                    final GenericUserGroupMapper genericUserGroupMapper = new GenericUserGroupMapper(context, getDbContext());
                    final GenericUserGroup genericUserGroup = genericUserGroupMapper.mapToGroup(defaultSigProvType, extUserGroup.getId(), getOrgId(), conn);
                    // An external group that exists but has no mapped generic group ends the save
                    // with status 404.
                    if (genericUserGroup == null) throw new PortalException("Did not find a remote usergroup for usergroup name '" + accessorName + "' to add as template editor or admin", 404, accessorName);
                    model.setUserGroupId(genericUserGroup.getId());
                }
            }
        } else {
            // A null user_type also lands here, because neither equals check matches null.
            throw new PortalException("Cannot insert or update template editor or admin with unknown user_type '" + type + "'.", 400);
        }
        return model;

    }

    /**
     * Works like saveWorkflAccessors, including first-name-wins deduplication, but inserts
     * WorkflAdmin rows. With overwrite set, it clears existing rows through deletePortfolioAccess.
     */
    protected void saveWorkflEditors(Long id, List<Map<String, String>> accessors, boolean overwrite, RequestContext context, Connection conn) throws PortalException, ConfigException, SQLException {
        Log.info("Insert or update workflow template editors for workflow with ID '" + id + "': " + accessors);

        if (overwrite) deletePortfolioAccess(id, context, conn);
        if (CollectionUtils.isNotEmpty(accessors)) {
            final WorkflAdminDao workflAdminDao = new WorkflAdminDao(context, getDbContext());
            final Set<String> addedAccessorNames = new HashSet<String>();
            for (Map<String, String> accessor : accessors) {
                final String type = accessor.get("user_type");
                final String accessorName = accessor.get("name");
                final String contactDirGroupId = accessor.getOrDefault("contactdirgroupid", null);

                if (addedAccessorNames.contains(accessorName)) continue;

                final WorkflAdmin workflAdmin1 = applyAccessor(new WorkflAdmin(), id, accessorName, type, contactDirGroupId, context, conn);
                addedAccessorNames.add(accessorName);
                try {
                    workflAdminDao.insert(workflAdmin1, conn);
                } catch (QueryException e) {
                    throw new ConfigException("Cannot save workflAdmin", e);
                }
            }
        }
    }

    /**
     * Inserts WorkflManangers.
     *
     * @param id     workflow id
     * @param open2   managers
     * @param context request context
     * @param conn      database connection
     * @throws ConfigException
     * @throws SQLException
     * @throws PortalException
     */
    protected void saveWorkflManagers(Long id, List<Map<String, String>> open2, boolean overwrite, RequestContext context, Connection conn) throws ConfigException, SQLException, PortalException {
        // With overwrite set, existing rows are cleared through deleteWorkflowSignerAccess.
        // Managers are then built by createObservers and inserted once each.
        Log.info("Insert or update workflow/portfolio manager workflow with ID '" + id + "': " + open2);

        if (overwrite) deleteWorkflowSignerAccess(id, context, conn);
        if (CollectionUtils.isNotEmpty(open2)) {
            final WorkflowManagerDao wmd = new WorkflowManagerDao(context, getDbContext());

            // The supplier gives every manager built from the list the workflow id before the
            // subclass fills it in.
            final List<WorkflowManager> observers = createObservers(open2, () -> {
                final WorkflowManager workflManager = new WorkflowManager();
                workflManager.setWorkflowId(id);
                return workflManager;
            }, context, conn);

            // Duplicates are removed with WorkflowManager.equals, keeping the first occurrence in
            // list order.
            final List<WorkflowManager> managers = observers.stream().distinct().collect(Collectors.toList());

            for (final WorkflowManager workflManager : managers) {
                try {
                    wmd.insert(workflManager, conn);
                } catch (QueryException e) {
                    throw new ConfigException("Cannot save workflowManager", e);
                }
            }
        }
    }

    /**
     * Inserts portfolio managers
     *
     * @param id     portfolio id
     * @param observers2   managers
     * @param context request context
     * @param conn      database connection
     * @throws ConfigException
     * @throws SQLException
     * @throws PortalException
     */
    protected void savePortfolioManagers(Long id, List<Map<String, String>> observers2, boolean overwrite, RequestContext context, Connection conn) throws ConfigException, SQLException, PortalException {
        // Same pattern as saveWorkflManagers for portfolio managers. With overwrite set, the
        // existing state is cleared through clearWorkflowNotifications.
        Log.info("Insert or update portfolio manager for Portfolio ID '" + id + "': " + observers2);

        if (overwrite) {
            clearWorkflowNotifications(id, context, conn);
        }

        if (CollectionUtils.isNotEmpty(observers2)) {
            final ManagerRepo observerRepository = new ManagerRepo(context, getDbContext());
            // Each manager starts from the supplier with the portfolio id already set, and
            // duplicates are removed with WorkflPfManager.equals before inserting.
            final List<WorkflPfManager> distinctObservers = createObservers(observers2, () -> {
                final WorkflPfManager workflPfManager = new WorkflPfManager();
                workflPfManager.setPortfolioId(id);
                return workflPfManager;
            }, context, conn)
                    .stream().distinct().collect(Collectors.toList());

            for (final WorkflPfManager workflPfManager : distinctObservers) {
                try {
                    observerRepository.insert(workflPfManager, conn);
                } catch (QueryException e) {
                    throw new ConfigException("Cannot save workflowPortfolioManager", e);
                }
            }
        }
    }

    protected abstract void clearWorkflowNotifications(Long workflId, RequestContext reqCtx, Connection conn) throws ConfigException;
    /**
     * The callers' suppliers return objects with the owner id already set. The callers remove
     * duplicates from the returned list.
     */
    protected abstract <T extends UserAssignment> List<T> createObservers(List<Map<String, String>> assignmentList, Supplier<T> supplier, RequestContext reqCtx, Connection conn) throws PortalException, SQLException, ConfigException;
    /**
     * saveWorkflowSteps calls this with a zero-based stepNumber and reads the id of the returned
     * step for its lookup.
     */
    protected abstract WorkflowStep createWorkflowStep(Long workflowId, Map<String, Object> step, int stepNumber, boolean processDocs, boolean processDocRestrictions, RequestContext reqCtx, Connection conn) throws PortalException, ConfigException, SQLException;
    /**
     * savePortfolioSteps calls this with the loaded portfolio, a consecutive position and its form
     * map.
     */
    protected abstract WorkflPfStep createWorkflowStep(WorkflPortfolio portfolio, Map<String, Object> step, int stepPosition, Map<String, Long> tmpDoctmplpagemap, Map<String, Object> defaultStepParams, List<Map<String, Object>> cfd, Map<String, Object> defaultDataExtractions, boolean endorsement, RequestContext reqContext, Connection con) throws PortalException, ConfigException, SQLException;
    protected abstract void deletePortfolioAccess(Long pfId, RequestContext reqCtx, Connection conn) throws ConfigException, SQLException;
    protected abstract void deleteWorkflowAccess(Long wflId, RequestContext reqCtx, Connection conn) throws ConfigException, SQLException;
    protected abstract void deleteWorkflowSignerAccess(Long wflId, RequestContext reqCtx, Connection conn) throws ConfigException, SQLException;
}
