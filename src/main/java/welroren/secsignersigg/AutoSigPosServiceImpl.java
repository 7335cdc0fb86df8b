/*
 * Request-scoped service for automatic signature position entries that sends reads and writes to
 * the repository. Before writing, it checks assigned usernames through the user lookup. Its
 * collaborators arrive by field injection. Every priority change in reorder goes through update,
 * so the same username rule applies there. The create method derives the new entry's priority from
 * a count of the requester's existing entries. The listByOrg method reads entries in priority
 * order and then drops those whose template id belongs to a workflow flagged as a template.
 */
package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowStep;

/**
 * <p>
 * Implements logic for the altering of AutoSigPosition entries
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class AutoSigPosServiceImpl implements AutoSigPosService
{
    /**
     * These fields are set by the dependency resolver when it builds this service; an instance
     * made with new keeps them null.
     */
    @Inject
    private AutoSigPosRepository autoSigPosRepository;
    
    @Inject
    private WorkflowService workflowRepository;
    
    @Inject
    private PortfolioStepService workflowStepRepository;
    
    @Inject
    private IdProfileService userProfileService;
    
    @Inject
    private SecSignIdService2 userRepository;
    
    @Override
    @NotNull
    public AutoSigPos getById(@NotNull final Long id) throws CrudException
    {
        return autoSigPosRepository.findById(id);
    }

    @Override
    public void update(
        @NotNull final Long id,
        @NotNull final AutoSigPos newObj,
        final boolean nullPriolok,
        @NotNull final Long identityId) throws CrudException, PortalException
    {
        // Only a non-blank assigned username is checked against the user lookup; otherwise the
        // data goes straight to the repository.
        if (!StringUtils.isBlank(newObj.getAssignedUsername()))
        {
            assertUserExists(newObj.getAssignedUsername(), identityId);
        }
        
        // The nullPriolok flag is passed through unchanged; its effect lies entirely in the
        // repository update.
        autoSigPosRepository.updateAutoSigPos(id, newObj, nullPriolok);
    }

    @Override
    public void reorder(@NotNull final List<Long> ids, @NotNull final Long identityId)
        throws PortalException, CrudException
    {
        if (CollectionUtils.isEmpty(ids))
        {
            throw new PortalException("A valid ID list for the order of the AutoSigPositions needs to be provided", 400);
        }

        // Priorities count down from size minus one to zero, so for ids [7, 3, 9] the entry 7 gets
        // 2, entry 3 gets 1 and entry 9 gets 0.
        Long prioValue = (long) ids.size() - 1;
        for (final Long id : ids)
        {
            final AutoSigPos autoSigPos = new AutoSigPos();
            autoSigPos.setId(id);
            // Only the priority is set on the object handed to update, with no assigned username
            // and nullPriolok false.
            final AutoSigPos prioSetter = new AutoSigPos();
            prioSetter.setPriority(prioValue);
            prioValue--;
            // Each id gets its own update call in list order, and identityId is passed along for
            // the user check.
            this.update(id, prioSetter, false, identityId);
        }
    }

    @Override
    public void create(
        @NotNull final AutoSigPos newEntry,
        @NotNull final Long requestingUserId)
        throws CrudException, PortalException, ConfigException
    {

        // An entry without a search phrase is refused with status 400 before any lookup or write
        // happens.
        if (StringUtils.isBlank(newEntry.getSearchPhrase()))
            throw new PortalException(
                "The Search Text can not be empty! Please specify a valid Keyword for the automatic signature position",
                400);

        // This object only serves as the filter for countExisting, and only createdBy is set on
        // it.
        AutoSigPos autoSigPos = new AutoSigPos();

        if (!StringUtils.isBlank(newEntry.getAssignedUsername()))
        {
            assertUserExists(newEntry.getAssignedUsername(), requestingUserId);
            
            // After the username check succeeds, the profile supplies the first and last name that
            // are copied onto the entry being saved.
            final IdProfile idProfile =
                userProfileService.getProfile(newEntry.getAssignedUsername(), requestingUserId, false);
            newEntry.setFirstName(idProfile.getFirstName());
            newEntry.setLastName(idProfile.getLastName());
        }
        
        autoSigPos.setCreatedBy(requestingUserId);
        newEntry.setCreatedBy(requestingUserId);

        // The new entry is ranked after the matching entries, so with three existing entries
        // created by this requester it gets priority 3.
        newEntry.setPriority(Long.valueOf(autoSigPosRepository.countExisting(autoSigPos)));

        autoSigPosRepository.save(newEntry);

    }

    @Override
    public void deleteByIds(@NotNull final Set<Long> ids) throws PortalException, CrudException
    {

        // An empty id set is refused with status 500 and never reaches the repository.
        if (CollectionUtils.isEmpty(ids))
        {
            throw new PortalException("At least one ID must be provided to delete AutoSigPositions", 500);
        }

        autoSigPosRepository.deleteByIds(ids);
    }

    @Override
    public void validateAndFillReferences(
        @NotNull final AutoSigPos autoSigPosBO,
        @NotNull final Map<String, Object> SQLwhere,
        @NotNull final Long userID) throws SQLException, PortalException
    {

        // Each reference is optional and is checked only when its id is present. A missing
        // template or step raises a 500 error instead of filling the map.
        if (autoSigPosBO.getTemplateId() != null)
        {
            final Workflow template = workflowRepository.getWorkflow(autoSigPosBO.getTemplateId(), userID);

            if (template == null)
            {
                throw new PortalException(
                    "No Template with the specified ID was found: templateId: " + autoSigPosBO.getTemplateId(),
                    500);
            }
            
            // The map receives the id of the loaded template, not the raw input value.
            SQLwhere.put("templateid", template.getId());
        }

        if (autoSigPosBO.getWorkflowStepId() != null)
        {
            final WorkflowStep workflowStep =
                workflowStepRepository.getWorkflowStep(autoSigPosBO.getWorkflowStepId());
            
            if (workflowStep == null)
            {
                throw new PortalException(
                    "No WorkflowStep with the specified ID was found: workflowStepId: "
                        + autoSigPosBO.getWorkflowStepId(),
                    500);
            }
            
            // Only the first step signer in the returned collection is used, and its stepId
            // becomes the map value.
            final Optional<WorkflStepSigner> firstTemplate =
                workflowStepRepository.getStepSignerTemplates(workflowStep).stream().findFirst();
            
            if (!firstTemplate.isPresent())
            {
                throw new PortalException(
                    "No WorkflStepSigner for the specified WorkflowStep was found: workflowStepId: "
                        + autoSigPosBO.getWorkflowStepId(),
                    500);
            }
            
            SQLwhere.put("workflowstepid", firstTemplate.get().getStepId());
        }

    }

    @Override
    @NotNull
    public List<AutoSigPos> listByOrg(@NotNull final Long orgId) throws PortalException
    {
        final List<AutoSigPos> autoSigPosList;
        try
        {
        autoSigPosList = autoSigPosRepository.findOrderedByPriority(orgId);
            
        }
        catch (final CrudException e)
        {
            // A CrudException from the read is rethrown as a PortalException that carries the org
            // id and the cause.
            throw new PortalException("AutoSigPositions for the specified orgID could not be read: orgID "+ orgId + ": " + e.getMessage(), e);
        }
        
        return filterTemplatePositions(autoSigPosList);
    }

    /**
     * Removes AutoSigPos entries that referenced templates from a list
     *
     * @param positions The list to be filtered
     * @return A new list without the filtered-out positions
     * @throws PortalException Raised if there was a problem reading templates from the DB
     */
    @NotNull
    private final List<AutoSigPos> filterTemplatePositions(@NotNull final List<AutoSigPos> positions)
        throws PortalException
    {
        // The distinct non-null template ids across all positions are collected first, so the
        // workflows are fetched in one call.
        final Set<Long> referencedTemplateIds = positions.stream().map(AutoSigPos::getTemplateId).filter(Objects::nonNull).collect(Collectors.toSet());

        // With no template ids referenced, the input list itself is returned unfiltered.
        if (CollectionUtils.isEmpty(referencedTemplateIds))
        {
            return positions;
        }

        final List<Long> actualTemplates;
        // A workflow counts as a template only when isTemplate is TRUE, so a null flag is treated
        // as false.
        actualTemplates = workflowRepository.getWorkflows(referencedTemplateIds).stream()
            .filter(template -> Boolean.TRUE.equals(template.isTemplate()))
            .map(BaseConfig::getId)
            .collect(Collectors.toList());

        // For example, if positions reference templates 5 and 8 and only workflow 5 is a template,
        // the positions pointing to 8 are kept.
        return positions.stream().filter(position -> !actualTemplates.contains(position.getTemplateId())).collect(Collectors.toList());
    }
    
    private final void assertUserExists(
        @NotNull final String username, 
        @NotNull final Long requestingUserId
    ) throws PortalException {
        
        // A null result means the username is unknown, which gives a 400 error; the message speaks
        // of creation even when the check comes from update or reorder.
        if (userRepository.findSecSignIdByUsername(username, requestingUserId, false) == null)
        {
            throw new PortalException(
                "AutoSigPositions could not be created. The assigned SecSignUser could not be found: " + username,
                    400);
        }
    }

}
