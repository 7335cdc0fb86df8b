/*
 * Signature portal page whose populateData does nothing, so no base session, configuration,
 * archive or feature-flag data reaches params.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class SilentSignaturePage extends SignaturePortalPage {

    @Override
    protected Set<Integer> getAllowedStates() {
        return allowedStates;
    }


    @Override
    protected void populateData(RequestContext ctx, Connection connection) throws SQLException, ConfigException,
            PortalException {


    }
}
