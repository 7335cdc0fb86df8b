/*
 * A mail template variant that turns the portal flag on and extends the base placeholder handling.
 * Both overrides call the superclass first and then add one entry for the signer email.
 * buildParams stores that email under a bare key. getRequiredPlaceholders adds the same name,
 * wrapped in percent signs, to the set the base method already filled.
 */
package welroren.secsignerext;

import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.PortalException;
import welroren.secsignersigg.ConfigException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

public class ExtEmailAddressTemplate extends PortfolioMailTemplate {
	@Override
	public boolean isPortalEnabled() {
		return true;
	}
  
	@Override
	public Map<String, String> buildParams(MailContext mailContext, RequestContext context, Connection conn, WorkflPortfolio portfolio, Long workstepId, int portfolioKind, IdProfile profile, WflPfStepSigner wflPfStepSigner) throws ConfigException, PortalException, SQLException {
		// The map returned by the base method is extended in place, so every base placeholder
		// stays in the result.
		Map<String, String> params = super.buildParams(mailContext, context, conn, portfolio, workstepId, portfolioKind, profile, wflPfStepSigner);

		params.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", getSignerEmail());

		return params;
	}

	@Override
	public Set<String> getRequiredPlaceholders(MailContext mailContext, RequestContext context, Connection conn, WorkflPortfolio portfolio, Long workstepId, int portfolioKind, IdProfile profile, Map<String, String> params) throws ConfigException, PortalException, SQLException {
		Set<String> found = super.getRequiredPlaceholders(mailContext, context, conn, portfolio, workstepId, portfolioKind, profile, params);

		found.add("%SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS%");

		return found;
	}
}
