package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.PortalException;
import welroren.secsignersigg.RequestContext;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>What a mail template needs to fill the placeholders of a workflow mail: the values every mail
 * of a portfolio has, those of its signer, the names of the documents a step shows and the blocks
 * to remove. The workflow mailer ({@code welroren.secsignersigg.WorkflowMailer}) is one.
 */
public interface MailContext
{
	/**
	 * The placeholders every mail of the portfolio has (workflow name, dates, action, starter,
	 * dashboard and signature links, notes), for the recipient in the language.
	 *
	 * @param stepId     the step the mail is about, or null
	 * @param recipient  the recipient's user name
	 * @param languageId the language of the mail
	 */
	Map<String, String> buildPlaceholders(WorkflPortfolio portfolio, Long stepId, String recipient, int languageId, RequestContext ctx,
			Connection conn) throws ConfigException, SQLException, PortalException;

	/**
	 * Adds the signer's placeholders (name, first and last name, title) from the profile, else from
	 * the step signer, else from the name alone.
	 */
	void fillSignerPlaceholders(String signerName, IdProfile profile, WflPfStepSigner signer, WorkflPortfolio portfolio,
			Map<String, String> placeholderList, RequestContext ctx, Connection conn) throws ConfigException;

	/**
	 * The names of the documents the step shows its signers.
	 */
	List<String> visibleSignerNames(WorkflPortfolio portfolio, Long stepId, RequestContext ctx, Connection conn)
			throws PortalException, ConfigException, SQLException;

	/**
	 * Fills the previous and next signer, or adds the markers of their blocks to the placeholders to
	 * remove.
	 */
	void fillRemovePlaceholders(String signerName, WorkflPortfolio portfolio, Long stepId, Map<String, String> emailPlaceholders,
			Collection<String> removePlaceholders, RequestContext ctx, Connection conn) throws ConfigException, SQLException;

	/**
	 * The server's address as its users reach it, e.g. "https://portal.example.com".
	 */
	String getBaseUrl();
}
