package welroren.secsignersigg;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailSignCon;

/**
 *Interface for signature conditions operations
 */
public interface EmailSignConService {

    /**
     * Replaces all signing conditions of the org with the non-empty entries of the list, after
     * copying the current ones to history.
     */
    List<EmailSignCon> saveConditions(@NotNull List<EmailSignTO> conditions, @NotNull Long orgId, @NotNull Long userId)
            throws CrudException, QueryException, ConfigException;

    /**
     * Returns the conditions of the org ordered by their condition index, ascending.
     */
    List<EmailSignCon> findSortedConditions(@NotNull Long orgId) throws CrudException;
    
    /**
     * Returns null when no default condition is configured.
     */
    @Nullable
    EmailSignCon buildDefaultCondition(Long orgId);

    /**
     * Deletes all {@link EmailSignCon} object of the given organization.
     * @param orgId ID of organization
     * @throws ConfigException thrown if any errors occurred while deleting the {@link EmailSignCon} objects
     */
    long deleteConditionsByOrg(@NotNull Long orgId) throws ConfigException;
}
