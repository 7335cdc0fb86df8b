package welroren.secsignersigg;

/**
 * <p>The page shown after a user confirmed his e-mail address with the link of the confirmation
 * mail; the handler that did the confirmation gives its data.
 */
public class EmailConfirmationPage implements SessionHandler
{
	private final AbstractRestHandler handler;

	public EmailConfirmationPage(AbstractRestHandler handler)
	{
		this.handler = handler;
	}
}
