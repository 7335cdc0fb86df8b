/*
 * Contract for reading and updating an organisation's SMTP settings of three kinds: signing,
 * signature checking and mail admin. Each getter returns the settings as a transfer object, and
 * each update writes one back for the org; the signing update also takes the acting user's id.
 */
package welroren.secsignersigg;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public interface SmtpConfigService {
    SmtpSignConfigTO getSmtpSignConfig(@NotNull Long orgId) throws PortalException, ConfigException, SQLException, CrudException, QueryException;

    void updateSmtpSignConfig(SmtpSignConfigTO smtpConfTO, @NotNull Long orgId, @NotNull Long userId) throws QueryException, ConfigException, SQLException, CrudException;

    SmtpCheckConfigTO getSmtpCheckConfig(@NotNull Long orgId) throws ConfigException, SQLException, QueryException;

    void updateSmtpCheckConfig(SmtpCheckConfigTO smtpConfTO, @NotNull Long orgId) throws QueryException, ConfigException, SQLException;

    SmtpSettings getMailAdminConfig(@NotNull Long orgId) throws ConfigException, SQLException;

    void updateMailAdminConfig(SmtpSettings smtpConfTo, @NotNull Long orgId) throws ConfigException, SQLException, QueryException;

}
