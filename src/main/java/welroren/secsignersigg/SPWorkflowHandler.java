package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * The REST resource SPWorkflow: POST .../SPWorkflow makes the portfolio "portfolioid" (or a new one)
 * a workflow, from the template "templateid" (createPortfolioFromTemplate; the body's "steps" give
 * its signers' data) or from the preset "presetid" or "preset" (startAdhocWorkflow; the body's
 * "steps" with their "signers"), and answers its "portfolioid"; POST .../SPWorkflow/&lt;portfolio
 * id&gt; starts it (startPortfolio). The user starts workflows of the portfolio (as on the workflow
 * page).
 */
public class SPWorkflowHandler extends SignaturePortalPage {

    @Override
    protected Set<Integer> getAllowedStates() {
        return Set.of(POST);
    }

    @Override
    protected void handlePost(RequestContext ctx, Connection connection) throws SQLException, ConfigException, PortalException {
        Long templateId = getLongParam("templateid");
        Long presetId = resolvePresetId(ctx, connection);
        // With a path id the portfolio is that one; otherwise resolvePortfolioId gives the one to
        // build, from "portfolioid", the template or the preset.
        Long portfolioId = hasId() ? getId(0) : resolvePortfolioId(templateId, null, presetId, null, null, ctx, connection);
        // Checked before any branch, so neither starting nor building runs for a user without the
        // startWorkflow right on the portfolio.
        checkPortfolioAccess(loadPortfolio(portfolioId, ctx, connection), null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow", false,
                true, ctx, connection);
        if (hasId()) {
            startPortfolio(portfolioId, null, null, ctx, connection);
        } else if (templateId != null) {
            // Using a template needs its own right on the template, besides the portfolio's.
            checkAccess(templateId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate", false, true, true, ctx, connection);
            createPortfolioFromTemplate(templateId, portfolioId, null, null, new SignerNameState(false, null, getUserName(getCurrentUserId(), ctx, connection)),
                    ctx, connection);
        } else {
            startAdhocWorkflow(portfolioId, null, presetId, false, ctx, connection);
        }
        // Answered in every branch, also when an existing portfolio is started.
        result.put("portfolioid", portfolioId);
    }
}
