package welroren.secsignersigg;

import java.util.regex.Pattern;

/**
 * <p>Checks the form of e-mail addresses.
 */
public class EmailValidator
{
	/** local-part@domain: no spaces, one "@", a domain of dot-separated labels with a top level. */
	private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@([A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

	/**
	 * Whether the text is an e-mail address; null is none.
	 */
	public static boolean isValid(String address)
	{
		return address != null && address.length() <= 254 && ADDRESS.matcher(address).matches();
	}
}
