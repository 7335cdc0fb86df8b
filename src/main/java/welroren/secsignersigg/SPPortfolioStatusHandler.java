package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The REST resource SPPortfolioStatus: GET .../SPPortfolioStatus/&lt;portfolio id&gt; answers the
 * portfolio's status (getPortfolioStatus).
 */
public class SPPortfolioStatusHandler extends SignaturePortalPage {

    @Override
    protected void load(RequestContext ctx, Connection connection) throws SQLException, PortalException {
        // Allowed states are left to the base class; the portfolio id is the first path element.
        result = getPortfolioStatus(getId(0), ctx, connection);
    }
}
