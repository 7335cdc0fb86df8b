package welroren.secsignerext;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * <p>The parts of a URL (e.g. of a file URL, {@code file:///data/doc.pdf}).
 */
public class UrlParser
{
	private final URI uri;

	/**
	 * @throws URISyntaxException if the text is no URL
	 */
	public UrlParser(String url) throws URISyntaxException
	{
		this.uri = new URI(url);
	}

	/**
	 * The scheme (e.g. "file", "https"), or null for a relative URL.
	 */
	public String getScheme()
	{
		return uri.getScheme();
	}

	/**
	 * The path, decoded.
	 */
	public String getPath()
	{
		return uri.getPath();
	}
}
