package welroren.secsignersigg;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.EmailSignConHist;

/**
 *Implementation for the signature condition history operations
 */

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class EmailSignConHistoryServiceImpl implements EmailSignConHistoryService {

    @Inject
    private EmailSignConHistRepo historyDao;
    
    /**
     * Converts an {@link EmailSignCon} object to an {@link EmailSignConHist} object.
     *
     * @param condition the condition to convert
     * @return the history entry for the condition
     */
    public EmailSignConHist toHistory(@NotNull EmailSignCon condition) {
        Objects.requireNonNull(condition);
        EmailSignConHist history = new EmailSignConHist();

        // The history entry keeps the ID of the source condition so it can be traced back after
        // the condition row has been deleted.
        history.setConditionId(condition.getId());
        history.setOrgId(condition.getOrgId());
        history.setCondition(condition.getCondition());
        history.setConditionIndex(condition.getConditionIndex());
        history.setFlags(condition.getFlags());

        return history;
    }

    @Override
    public void saveHistory(@Nullable List<EmailSignCon> conditions) throws CrudException {
        // Null means nothing to record, so no insert is attempted.
        if (conditions == null) return;

        // Every condition maps to exactly one history row; an empty list leads to an empty insert.
        List<EmailSignConHist> condListForDB = conditions.stream()
                .map(this::toHistory)
                .collect(Collectors.toList());

        historyDao.saveAll(condListForDB);
    }

    /**
     * Deletes all {@link EmailSignConHist} object of the given organization.
     *
     * @param orgId ID of organization
     * @throws ConfigException thrown if any errors occurred while deleting the {@link EmailSignConHist} objects
     */
    @Override
    public long deleteHistoryByOrg(@NotNull Long orgId) throws ConfigException {
        // Only the org ID is set on the criterion, so all history rows of the org are removed.
        Objects.requireNonNull(orgId, "Can not delete all EmailSignConHist objects for null orgId");
        EmailSignConHist emailSignConHist = new EmailSignConHist();
        emailSignConHist.setOrgId(orgId);
        try {
            return historyDao.deleteMatching(emailSignConHist);
        } catch (CrudException e) {
            // The CrudException is wrapped so callers only see ConfigException, as declared.
            throw new ConfigException("Could not delete EmailSignConHist objects for orgId " + orgId, e);
        }
    }
}
