package welroren.secsignersigg;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * <p>Builds the links the server's mails hold: a URL with query parameters, e.g.
 * {@code LinkBuilder.of(url).withServer(settings).param("otp", otp).build()}.
 */
public final class LinkBuilder
{
	/** The path of the signature portal's dashboard below a base URL. */
	static final String DASHBOARD_PATH = "/rest/signatureportal/v1/ui/Dashboard";

	private String url;

	private final StringBuilder query = new StringBuilder();

	private LinkBuilder(String url)
	{
		this.url = url;
	}

	/**
	 * A link to the URL; null or empty for none yet (see {@link #withServer}).
	 */
	public static LinkBuilder of(String url)
	{
		return new LinkBuilder(url);
	}

	/**
	 * Links to the server's public base URL ({@link DefaultConfigValues#PORTAL_BASE_URL}) when no
	 * URL is given.
	 */
	public LinkBuilder withServer(DefaultConfigValues settings)
	{
		// Only a missing or blank URL is replaced, so call this before append;
		// of(null).append("x") already counts as having a URL.
		if (url == null || url.isBlank())
		{
			url = settings.getProperty(DefaultConfigValues.PORTAL_BASE_URL);
		}
		return this;
	}

	/**
	 * Adds the query parameter (name and value URL-encoded).
	 */
	public LinkBuilder param(String name, String value)
	{
		// Parameters are joined with '&' in call order; a null value becomes "name=", and
		// URLEncoder form-encodes, turning a space into "+".
		query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
			.append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
		return this;
	}

	/**
	 * Appends the part to the URL as it is; a "/" is put between when neither the URL ends nor the
	 * part starts with one.
	 */
	public LinkBuilder append(String part)
	{
		if (part != null && !part.isEmpty())
		{
			String base = url == null ? "" : url;
			url = base + (!base.isEmpty() && !base.endsWith("/") && !part.startsWith("/") ? "/" : "") + part;
		}
		return this;
	}

	/**
	 * The link.
	 *
	 * @throws IllegalStateException if there is no URL
	 */
	public String build()
	{
		if (url == null || url.isBlank())
		{
			throw new IllegalStateException("The link has no URL: the server's base URL (" + DefaultConfigValues.PORTAL_BASE_URL + ") is not set.");
		}
		// A URL that already has a query, as "x?a=1", gets the parameters after '&'.
		return query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
	}

	/**
	 * The link to the dashboard login of the org: below its base URL, or below the server's where
	 * the org has none.
	 */
	public static String dashboardLoginUrl(Long orgId, DefaultConfigValues settings)
	{
		String base = of(UrlBuilder.getBaseUrl(orgId)).withServer(settings).build();
		return base.replaceAll("/+$", "") + DASHBOARD_PATH;
	}
}
