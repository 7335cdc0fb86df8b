package welroren.secsignersigg;

/**
 * <p>A known OCSP responder (of a trust anchor file): the URL it is asked at.
 */
public class ResponderEntry
{
	private final String url;

	public ResponderEntry(String url)
	{
		// The URL is kept as given; nothing here checks or parses it.
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}
}
