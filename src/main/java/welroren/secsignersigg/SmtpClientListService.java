/*
 * Contract for reading, replacing and deleting an organisation's list of allowed client strings.
 */
package welroren.secsignersigg;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface SmtpClientListService {
    @NotNull
    List<String> getAllowedClients(@NotNull Long orgId);

    void deleteAllowedClients(@NotNull Long orgId) throws CrudException;

    void setAllowedClients(@NotNull List<String> clients, @NotNull Long orgId) throws CrudException, ConfigException;
}
