/*
 * Replaces, reads and deletes one organization's email encryption conditions through the injected
 * repository. saveConditions drops entries with empty condition text and numbers the rest from
 * zero in input order. It then archives the currently stored list through the history service,
 * deletes all of the org's rows and writes the new list. findSortedConditions supplies both that
 * archived snapshot and ordinary reads, ordered by the stored index.
 */
package welroren.secsignersigg;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

/**
 *Implementation for the email encryption conditions operations
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class EmailEncrConServiceImpl implements EmailEncrConService {

    @Inject
    private EmailEncrConRepo conditionDao;
    @Inject
    private EmailEncrConHistoryService conditionService;

    @Override
    public List<EmailEncrCon> saveConditions(@NotNull List<EmailEncrConTO> conditions, @NotNull Long orgId, @NotNull Long userId)
            throws CrudException, QueryException, ConfigException {
        Objects.requireNonNull(conditions, "Can not update condition list: list is null");
        Objects.requireNonNull(orgId, "Can not update condition list: orgId is null");
        Objects.requireNonNull(userId, "Can not update condition list: userIdId is null");

        // Blank entries are dropped before indexing, so indices stay contiguous: inputs "a", "",
        // "b" become indices 0 and 1.
        List<EmailEncrConTO> filteredValues =
                conditions.stream().filter(cond -> !StringUtils.isEmpty(cond.getCondition())).collect(Collectors.toList());
        List<EmailEncrCon> condListForDB = IntStream
                .range(0, filteredValues.size())
                .mapToObj(i -> {
                    EmailEncrCon tempCondition = filteredValues.get(i).toEmailEncrCon();
                    tempCondition.setConditionIndex(i);
                    tempCondition.setOrgId(orgId);
                    tempCondition.setUserIdId(userId);
                    return tempCondition;
                })
                .collect(Collectors.toList());
        EmailEncrCon deleteCriterion = new EmailEncrCon();
        deleteCriterion.setOrgId(orgId);
        // The snapshot must be read before the delete below, because afterwards the query would
        // find nothing to archive.
        conditionService.saveHistory(findSortedConditions(orgId));
        conditionDao.delete(deleteCriterion);
        // An empty filtered list still clears the org, leaving it with no conditions.
        conditionDao.saveAll(condListForDB);
        return condListForDB;
    }
    
    @Override
    public List<EmailEncrCon> findSortedConditions(@NotNull Long orgId) throws CrudException {
        Objects.requireNonNull(orgId, "Can not get sorted list: orgId is null");
        EmailEncrCon exampleCriterion = new EmailEncrCon();
        exampleCriterion.setOrgId(orgId);
        // Sorting on the index assigned in saveConditions returns conditions in their submitted
        // order.
        exampleCriterion.setOrderBy("conditionIndex ASC");
        List<EmailEncrCon> result = conditionDao.findByExample(exampleCriterion);
        return result;
    }
    
    /**
     * Deletes all {@link EmailEncrCon} object of the given organization.
     * @param orgId ID of organization
     * @throws ConfigException thrown if any errors occurred while deleting the {@link EmailEncrCon} objects
     */
    @Override
    public long deleteConditionsByOrg(@NotNull Long orgId) throws ConfigException {
        Objects.requireNonNull(orgId, "Can not delete all EmailEncrCon objects for null orgId");
        EmailEncrCon emailEncrCon = new EmailEncrCon();
        emailEncrCon.setOrgId(orgId);
        try {
            return conditionDao.deleteMatching(emailEncrCon);
        } catch (CrudException e) {
            // Wraps the repository failure so that callers of this method handle only
            // ConfigException.
            throw new ConfigException("Could not delete EmailEncrCon objects for orgId " + orgId, e);
        }
    }
}
