package welroren.secsignersigg;

import java.sql.Connection;

/**
 * <p>The page of the eID wizard: the eID handler's page of its session, with the text shown when
 * the user switches devices (if the session has one) in the place of "%switchmessage%".
 */
public class WizardSessionHandler implements SessionHandler
{
	private final EidHandler handler;
	private final String switchMessage;

	public WizardSessionHandler(EidHandler handler, String switchMessage, Connection connection)
	{
		this.handler = handler;
		this.switchMessage = switchMessage;
	}

	@Override
	public StringBuilder render()
	{
		// A null page is returned unchanged. The placeholder is only replaced in an existing page.
		StringBuilder page = handler.renderPage();
		if (page != null)
		{
			// A missing switch message replaces the placeholder with an empty text.
			StringUtils.replacePlaceholders(page, java.util.Map.of("%switchmessage%", switchMessage == null ? "" : switchMessage), true);
		}
		return page;
	}
}
