package welroren.secsignersigg;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * An absolute URL that a process is sent to or that names where its output goes (http, https or
 * file), with helpers that append query parameters.
 */
public class RedirectUrl
{
	private final URI uri;

	/**
	 * @throws MalformedURLException if the text is not an absolute URL with a scheme and, for
	 *             other schemes than file, a host
	 */
	public RedirectUrl(String url) throws MalformedURLException
	{
		if (null == url)
		{
			throw new MalformedURLException("No URL");
		}
		try
		{
			// Blanks around the text are dropped before parsing.
			this.uri = new URI(url.trim());
			// toURL rejects unknown schemes; a one-letter scheme is a Windows drive, not a URL.
			this.uri.toURL();
		}
		catch (URISyntaxException | IllegalArgumentException ex)
		{
			throw new MalformedURLException(ex.getMessage());
		}
		if (!uri.isAbsolute() || uri.getScheme().length() < 2)
		{
			throw new MalformedURLException("Not an absolute URL: " + url);
		}
		// A file URL may have no host, e.g. file:/tmp/out.pdf; every other scheme needs one.
		if (!"file".equalsIgnoreCase(uri.getScheme()) && (null == uri.getHost() || uri.getHost().isEmpty()))
		{
			throw new MalformedURLException("No host in URL: " + url);
		}
	}

	/** True when the text is a URL rather than a plain file name or path. */
	public static boolean isRedirect(String location)
	{
		// Any text the constructor rejects, null included, counts as a file name or path.
		try
		{
			new RedirectUrl(location);
			return true;
		}
		catch (MalformedURLException ex)
		{
			return false;
		}
	}

	/**
	 * The local file a URL names: the path of a file URL, else the URL's last path segment as a
	 * file name.
	 */
	public String resolve()
	{
		if ("file".equalsIgnoreCase(uri.getScheme()))
		{
			// Going through File gives the path the platform's separators.
			return new File(uri.getPath()).getPath();
		}
		String path = uri.getPath();
		return null == path ? "" : path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Appends a query part ("name=value") with "?" or "&amp;"; the fragment stays at the end. A
	 * null URL stays null.
	 */
	public static String appendQuery(String url, String query)
	{
		if (null == url)
		{
			return null;
		}
		// Split at the first #, so the query goes before the fragment: e.g. a?x=1#top with b=2
		// gives a?x=1&b=2#top.
		int hash = url.indexOf('#');
		String base = hash < 0 ? url : url.substring(0, hash);
		String fragment = hash < 0 ? "" : url.substring(hash);
		// No separator is added after a trailing ? or &, e.g. a? with b=2 gives a?b=2.
		String separator = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
		return base + separator + query + fragment;
	}

	/** Appends URL-encoded name=value parameters. */
	@SafeVarargs
	public static String addParameter(String url, Pair<String, String>... parameters)
	{
		String result = url;
		for (Pair<String, String> p : parameters)
		{
			// A null value is sent as empty, e.g. name=; a null key throws.
			result = appendQuery(result, URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8) + "="
				+ URLEncoder.encode(null == p.getValue() ? "" : p.getValue(), StandardCharsets.UTF_8));
		}
		return result;
	}

	/** Appends an action as a parameter without value, e.g. "...?FailSigProcess". */
	public static String appendAction(String url, String action)
	{
		// Encoded as a name alone, so the action appears with no = and no value.
		return appendQuery(url, URLEncoder.encode(action, StandardCharsets.UTF_8));
	}

	@Override
	public String toString()
	{
		return uri.toString();
	}
}
