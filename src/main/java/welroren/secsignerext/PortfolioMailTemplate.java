/*
 * A base mail template that holds configurable values and turns a portfolio into a map of
 * placeholder values for mail text. buildParams asks MailContext for the general placeholders,
 * lets it add signer values, and then adds the joined names. getRequiredPlaceholders collects
 * names through MailContext into a fresh set that subclasses may extend. The subject set through
 * setSubject is passed into both paths, so it should be set before either method is called.
 */
package welroren.secsignerext;

import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.PortalException;
import welroren.secsignersigg.ConfigException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.secsignersigg.CollectionUtils;

public class PortfolioMailTemplate {
	private String subject;
	private String signerEmail;
	private UserGroup userGroup;
	private ContactDirGroup contactDirGroup;

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	public String getSignerEmail() {
		return signerEmail;
	}

	public void setSignerEmail(String signerEmail) {
		this.signerEmail = signerEmail;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public ContactDirGroup getContactDirGroup() {
		return contactDirGroup;
	}

	public void setContactDirGroup(ContactDirGroup contactDirGroup) {
		this.contactDirGroup = contactDirGroup;
	}

	public Map<String, String> buildParams(MailContext mailContext, RequestContext context, Connection conn, WorkflPortfolio portfolio, Long workstepId, int portfolioKind, IdProfile profile, WflPfStepSigner wflPfStepSigner) throws ConfigException, PortalException, SQLException {
		// The subject is handed to MailContext as given; if it was never set, null is passed.
		Map<String, String> params = mailContext.buildPlaceholders(portfolio, workstepId, getSubject(), portfolioKind, context, conn);
		// Signer values are filled from the profile here, and the step signer argument is passed
		// as null.
		mailContext.fillSignerPlaceholders(getSubject(), profile, null, portfolio, params, context, conn);

		// The returned names are joined with a comma and a space, so the names A and B give "A,
		// B".
		params.put("DOCUMENT_NAMES", CollectionUtils.join(mailContext.visibleSignerNames(portfolio, workstepId, context, conn), ", "));

		return params;
	}

	public Set<String> getRequiredPlaceholders(MailContext mailContext, RequestContext context, Connection conn, WorkflPortfolio portfolio, Long workstepId, int portfolioKind, IdProfile profile, Map<String, String> params) throws ConfigException, PortalException, SQLException {
		// A new set is made on each call, so subclasses can add to the result without affecting
		// other calls.
		Set<String> found = new HashSet<>();
		mailContext.fillRemovePlaceholders(getSubject(), portfolio, workstepId, params, found, context, conn);
		return found;
	}

	public boolean isPortalEnabled() {
		return false; // by default
	}

	/**
	 * This is derived from isPortalEnabled, so a subclass that overrides that method changes both
	 * answers.
	 */
	public boolean isPortalDisabled() {
		return !isPortalEnabled();
	}
}
