package welroren.secsignersigg;

import java.util.Map;

/**
 * <p>The page shown after a user confirmed his e-mail address with the link of the confirmation
 * mail; the handler that did the confirmation gives its data (the answer's language, the
 * server's address for the login link).
 */
public class EmailConfirmationPage implements SessionHandler
{
	private final AbstractRestHandler handler;

	public EmailConfirmationPage(AbstractRestHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public StringBuilder render()
	{
		// The template is loaded for each render and filled in place.
		StringBuilder page = handler.loadPattern("pattern/pattern_email_confirmation.html");
		// The texts come in the handler's language. The login link is the v2 Login endpoint under
		// the handler's base URL.
		StringUtils.fillTemplate(page, Map.of("%title%", handler.getText("50006010"), "%text%", handler.getText("50006011"),
				"%loginurl%", handler.getBaseUrl() + "/rest/v2/Login"), true);
		return page;
	}
}
