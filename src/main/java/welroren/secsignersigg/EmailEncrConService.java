/*
 * Declares the contract for replacing, reading and deleting an organization's ordered email
 * encryption conditions.
 */
package welroren.secsignersigg;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

/**
 *Interface for email encryption conditions operations
 */
public interface EmailEncrConService {
    /**
     * Replaces the organization's whole condition list with the given entries and returns what was
     * stored.
     */
    List<EmailEncrCon> saveConditions(@NotNull List<EmailEncrConTO> emailEncrConTOS, @NotNull Long orgId, @NotNull Long userId)
            throws CrudException,
            QueryException,
            ConfigException;

    List<EmailEncrCon> findSortedConditions(@NotNull Long orgId) throws CrudException;

    long deleteConditionsByOrg(@NotNull Long orgId) throws ConfigException;
}
