package welroren.secsignersigg;

import java.util.MissingResourceException;

/**
 * <p>Texts for the error codes of outside services (e.g. the sign-me api's "E002.004.09/084009"),
 * from the portal's messages bundle (see {@link MessageSource}), in English.
 */
public final class ErrorMessageTranslator
{
	private static final MessageSource MESSAGES = new MessageSource();

	private ErrorMessageTranslator()
	{
	}

	/**
	 * The text of the error code; the code itself when the bundle has no text for it (or the code
	 * is null).
	 */
	public static String translate(String errorCode)
	{
		// Null is returned as it stands, not looked up.
		if (errorCode == null)
		{
			return null;
		}
		try
		{
			// A code without a text comes back unchanged, so the caller still has something to
			// show.
			return MESSAGES.getMessage(errorCode, null);
		}
		catch (MissingResourceException e)
		{
			return errorCode;
		}
	}
}
