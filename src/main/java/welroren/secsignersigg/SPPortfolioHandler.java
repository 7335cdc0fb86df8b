package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The REST resource SPPortfolio: GET .../SPPortfolio/&lt;portfolio id&gt; prepares the portfolio's
 * downloads the request asks for (prepareDownloads: "Download", "DownloadProtocol",
 * "DownloadSigReport" or an "action"); POST .../SPPortfolio/&lt;portfolio id&gt;/Lock locks it,
 * .../Unlock unlocks it.
 */
public class SPPortfolioHandler extends SignaturePortalPage {

    @Override
    protected Set<Integer> getAllowedStates() {
        // Both loading and storing are allowed on this resource.
        return loadStoreActions;
    }

    @Override
    protected void load(RequestContext ctx, Connection connection) throws SQLException, ConfigException, PortalException {
        // The portfolio id is the first path element; "sid" is passed on as a long parameter.
        result = prepareDownloads(loadPortfolio(getId(0), ctx, connection), getLongParam("sid"), ctx, connection, Boolean.TRUE);
    }

    @Override
    protected void handlePost(RequestContext ctx, Connection connection) throws SQLException, ConfigException, PortalException {
        // The portfolio is loaded first, so an unknown id fails before any lock change.
        WorkflPortfolio portfolio = loadPortfolio(getId(0), ctx, connection);
        // Any POST without an Unlock parameter locks the portfolio, not only .../Lock.
        if (hasParam("Unlock")) {
            unlockPortfolio(portfolio, null, true, ctx, connection);
        } else {
            lockPortfolio(portfolio, null, ctx, connection);
        }
    }
}
