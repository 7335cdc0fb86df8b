package welroren.secsignersigg;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailSignCon;

/**
 *Interface for the operations on signature condition history
 */
public interface EmailSignConHistoryService {

    /**
     * A null list is accepted and ignored; each given condition becomes one history entry.
     */
    void saveHistory(List<EmailSignCon> conditions) throws CrudException;

    /**
     * Deletes all {@link EmailSignConHist} object of the given organization.
     *
     * @param orgId ID of organization
     * @throws ConfigException thrown if any errors occurred while deleting the {@link EmailSignConHist} objects
     */
    long deleteHistoryByOrg(@NotNull Long orgId) throws ConfigException;
}
