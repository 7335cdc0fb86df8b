package welroren.secsignersigg;

/**
 * <p>Builds a URL from a base and the parts appended to it.
 */
public class LinkBuilder
{
	private final StringBuilder url;

	private LinkBuilder(String base)
	{
		this.url = new StringBuilder(base == null ? "" : base);
	}

	/**
	 * A URL that starts with the base (null: empty).
	 */
	public static LinkBuilder of(String base)
	{
		return new LinkBuilder(base);
	}

	/**
	 * Appends the part as it is; a "/" is put between when neither the URL ends nor the part
	 * starts with one.
	 */
	public LinkBuilder append(String part)
	{
		if (part != null && !part.isEmpty())
		{
			if (url.length() > 0 && url.charAt(url.length() - 1) != '/' && part.charAt(0) != '/')
			{
				url.append('/');
			}
			url.append(part);
		}
		return this;
	}

	/** The URL. */
	public String build()
	{
		return url.toString();
	}
}
