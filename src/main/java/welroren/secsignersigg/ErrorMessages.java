package welroren.secsignersigg;

import java.util.MissingResourceException;

/**
 * <p>The texts of error messages by message id, in English (the portal's messages bundle, see
 * {@link MessageSource}).
 */
public final class ErrorMessages
{
	private static final MessageSource MESSAGES = new MessageSource();

	private ErrorMessages()
	{
	}

	/**
	 * The text of the id; "Error &lt;id&gt;" for an id without a text, so an error is still reported.
	 */
	public static String getMessage(int id)
	{
		try
		{
			return MESSAGES.getMessage(String.valueOf(id), null);
		}
		catch (MissingResourceException e)
		{
			Log.warn("No text for message id " + id);
			return "Error " + id;
		}
	}

	/**
	 * The text of the id for the host the client reached the server by; the portal has the same
	 * texts for each of its hosts.
	 */
	public static String getMessage(String host, int id)
	{
		return getMessage(id);
	}

	/**
	 * The text of the id with its %s filled with the parameter.
	 */
	public static String getMessage(int id, String parameter)
	{
		// Every %s gets the same value; a null parameter becomes "null".
		return getMessage(id).replace("%s", String.valueOf(parameter));
	}

	/**
	 * The text of the id for the user (null for none; the texts are English) with its %s filled
	 * with the parameters in order.
	 */
	public static String format(welroren.mobile.bo.SecSignID user, int id, String[] parameters)
	{
		String text = getMessage(id);
		for (String parameter : parameters)
		{
			// One %s is filled per parameter, from the left: "a %s b %s" with x, y gives "a x b
			// y". Extra parameters are dropped and unfilled %s stay.
			int at = text.indexOf("%s");
			if (at < 0)
			{
				break;
			}
			text = text.substring(0, at) + parameter + text.substring(at + 2);
		}
		return text;
	}
}
