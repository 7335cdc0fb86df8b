package welroren.secsignersigg;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailSignCon;

/**
 *Implementation for the signature conditions operations
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class EmailSignConServiceImpl implements EmailSignConService {

    @Inject
    private EmailSignConRepo conditionDao;
    @Inject
    private EmailSignConHistoryService historyService;
    @Inject
    private RequestContext configProvider;

    /**
     * Saves a list of signing conditions
     * @param conditions list of signing conditions
     * @param orgId the organization ID
     * @param userId the user ID
     * @return the list of signing conditions
     * @throws CrudException if an error occurs by CRUD operations
     * @throws QueryException if an error occurs by executing query
     * @throws ConfigException if an configuration error occurs
     */
    @Override
    public List<EmailSignCon> saveConditions(@NotNull List<EmailSignTO> conditions, @NotNull Long orgId, @NotNull Long userId)
            throws CrudException, QueryException, ConfigException {
        Objects.requireNonNull(conditions, "Can not update condition list: list is null");
        Objects.requireNonNull(orgId, "Can not update condition list: orgId is null");
        Objects.requireNonNull(userId, "Can not update condition list: userIdId is null");

        // Dropping empty conditions before indexing keeps the stored indexes contiguous starting
        // at 0.
        List<EmailSignTO> filteredValues =
                conditions.stream().filter(cond -> !StringUtils.isEmpty(cond.getCondition())).collect(Collectors.toList());
        // The list position after filtering is stored as the condition index; for [a, "", b] the
        // saved indexes are 0 and 1.
        List<EmailSignCon> condListForDB = IntStream
                .range(0, filteredValues.size())
                .mapToObj(i -> {
                    EmailSignCon tempCondition = filteredValues.get(i).toEmailSignCon();
                    tempCondition.setConditionIndex(i);
                    tempCondition.setOrgId(orgId);
                    tempCondition.setUserIdId(userId);
                    return tempCondition;
                })
                .collect(Collectors.toList());
        EmailSignCon deleteCriterion = new EmailSignCon();
        deleteCriterion.setOrgId(orgId);
        // History must be written from the current rows before they are deleted in the next step.
        historyService.saveHistory(findSortedConditions(orgId));
        // The criterion holds only the org ID, so all signing conditions of the org are deleted.
        conditionDao.delete(deleteCriterion);
        // An empty filtered list leaves the org without signing conditions.
        conditionDao.saveAll(condListForDB);
        return condListForDB;
    }

    /**
     * Find sorted signing conditions by organization ID
     * @param orgId the organization ID
     * @return A list of signing conditions
     * @throws CrudException if an error occurs by CRUD operations
     */
    @Override
    public List<EmailSignCon> findSortedConditions(@NotNull Long orgId) throws CrudException {
        Objects.requireNonNull(orgId, "Can not get sorted list: orgId is null");
        EmailSignCon exampleCriterion = new EmailSignCon();
        exampleCriterion.setOrgId(orgId);
        exampleCriterion.setOrderBy("conditionIndex ASC");
        List<EmailSignCon> result = conditionDao.findByExample(exampleCriterion);
        return result;
    }
    
    /**
     * Builds the default EMail signature condition.
     * 
     * @param orgId ID of organization
     * @return the default EMail signature condition.
     */
    @Nullable
    @Override
    public EmailSignCon buildDefaultCondition(Long orgId) {
        // The default condition is built from configuration, not read from the database, and is
        // not saved here.
        DefaultConfigValues defaultConfig = configProvider.getConfig();
        String defaultCondition = defaultConfig.getDefaultSignCondition();
        boolean checkIsMandatory = defaultConfig.isSignConditionMandatory();
        
        // No default condition is configured, so there is nothing to build and callers must handle
        // null.
        if (StringUtils.isEmpty(defaultCondition)) {
            // If condition is empty, we return
            return null;
        }
        
        EmailSignCon condition = new EmailSignCon();
        condition.setOrgId(orgId);
        condition.setCondition(defaultCondition);
        // The default starts at index 1, unlike saveConditions, which numbers saved entries from
        // 0.
        condition.setConditionIndex(1);
        // The flag value 4 is set only when the configuration marks the condition as mandatory;
        // otherwise no flags are set.
        condition.setFlags(checkIsMandatory ? 4 : 0);
        return condition;
    }
    
    /**
     * Deletes all {@link EmailSignCon} object of the given organization.
     * @param orgId ID of organization
     * @throws ConfigException thrown if any errors occurred while deleting the {@link EmailSignCon} objects
     */
    @Override
    public long deleteConditionsByOrg(@NotNull Long orgId) throws ConfigException {
        Objects.requireNonNull(orgId, "Can not delete all EmailSignCon objects for null orgId");
        EmailSignCon emailSignCon = new EmailSignCon();
        emailSignCon.setOrgId(orgId);
        try {
            // Returns the number of deleted rows for the org.
            return conditionDao.deleteMatching(emailSignCon);
        } catch (CrudException e) {
            throw new ConfigException("Could not delete EmailSignCon objects for orgId " + orgId, e);
        }
    }
}
