package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The REST resource SPWorkflowStep, of the step .../SPWorkflowStep/&lt;portfolio id&gt;/&lt;step
 * id&gt;, for its signers (an external signer by the secret of his link as a further path
 * segment): POST with a "delegate" adds the delegate (addDelegate); POST
 * without one ends the step, processed by the signer (the step marked processed and its end in the
 * history, status 36), and the portfolio moves on (continuePortfolio); DELETE rejects it with the
 * "reason" given, which ends the portfolio (status 4).
 */
public class SPWorkflowStepHandler extends SignaturePortalPage {

    @Override
    protected Set<Integer> getAllowedStates() {
        return Set.of(POST, DELETE);
    }

    @Override
    protected Set<Integer> getSupportedIds() {
        // Two path ids: getId(0) is the portfolio, getId(1) the step.
        return Set.of(2);
    }

    @Override
    protected void handlePost(RequestContext ctx, Connection connection) throws SQLException, ConfigException, PortalException {
        // Comes first in both methods, as the access check and getCurrentSignerId below work on
        // the signer's session.
        initExternSession(ctx, connection);
        Map<String, Object> delegate = ParamUtils.getMap(getBody(), "delegate");
        // A delegate returns before the step is marked, so adding one leaves the step open and the
        // portfolio where it is.
        if (delegate != null) {
            addDelegate(getId(0), getId(1), delegate, ctx, connection);
            return;
        }
        WorkflPortfolio portfolio = loadSignersPortfolio(ctx, connection);
        WorkflPfStep step = getPortfolioStep(getId(1), ctx, connection);
        // Order matters: the step is marked processed first, then its end goes into the history,
        // and only then does the portfolio move on past it.
        new PortfolioStepBo(ctx, getDbContext()).markProcessed(step.getId(), getCurrentSignerId(), connection);
        createHistory(portfolio, step, PortfolioStatus.fromPortfolio(portfolio, 36));
        continuePortfolio(portfolio, step, false, ctx, connection);
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection connection) throws SQLException, ConfigException, PortalException {
        initExternSession(ctx, connection);
        // Rejecting only records status 4 with the reason and the signer's name; no
        // continuePortfolio follows.
        ServiceLocator.getInstance().getPortfolioService().recordHistory(loadSignersPortfolio(ctx, connection), getPortfolioStep(getId(1), ctx, connection),
                PortfolioStatus.withReason(4, getParam("reason"), getUserName(getCurrentSignerId(), ctx, connection)), this::runTask);
    }

    /**
     * The portfolio of the request, once its user signs in the request's step.
     */
    private WorkflPortfolio loadSignersPortfolio(RequestContext ctx, Connection connection) throws SQLException, ConfigException, PortalException {
        WorkflPortfolio portfolio = loadPortfolio(getId(0), ctx, connection);
        // The access is checked against the step of the path, not only the portfolio.
        checkPortfolioAccess(portfolio, getId(1), "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio", true, true, ctx,
                connection);
        return portfolio;
    }
}
