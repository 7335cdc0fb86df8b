package welroren.secsignersigg;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.bo.OrgConfig;

/**
 * <p>The orgs' configurations (OrgConfig: above all the base URL the org's pages and links start
 * with). It reads and stores them and keeps the orgs' base URLs at hand for building URLs
 * ({@link #getBaseUrl(Long)}).
 */
public class UrlBuilder extends BaseDao<OrgConfig>
{
	/** The base URLs of the orgs, by org id. */
	private static final Map<Long, String> baseUrls = new ConcurrentHashMap<>();

	/** The URL built (see {@link #of(Long)}). */
	private final StringBuilder url = new StringBuilder();

	/** The query of the URL built. */
	private final StringBuilder query = new StringBuilder();

	public UrlBuilder(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected OrgConfig newEntity()
	{
		return new OrgConfig();
	}

	/**
	 * The org's configuration; an empty one of the org when none is stored.
	 */
	public OrgConfig load(Long orgId, Connection connection) throws SQLException
	{
		OrgConfig pattern = newEntity();
		pattern.setOrgId(orgId);
		// A null org id skips the query and returns an empty configuration with a null org id.
		List<OrgConfig> found = orgId == null ? List.of() : find(pattern, connection);
		// When several rows match, the first one found is used.
		return found.isEmpty() ? pattern : found.get(0);
	}

	/**
	 * Stores the org's configuration: updates the org's stored one with the values set in the
	 * given one, or stores it as the org's first. The base URL, where set, must be a URL.
	 *
	 * @throws MalformedURLException if the base URL is no URL
	 */
	public void save(OrgConfig config, Connection connection) throws SQLException, QueryException, ConfigException, MalformedURLException
	{
		if (config.getOrgId() == null)
		{
			throw new ConfigException("Cannot store an org configuration without org id.");
		}
		if (config.getBaseUrl() != null)
		{
			try
			{
				// toURL throws IllegalArgumentException for a relative URI such as "host/path",
				// which is caught below. A MalformedURLException for an unknown scheme propagates
				// directly.
				new URI(config.getBaseUrl()).toURL();
			}
			catch (URISyntaxException | IllegalArgumentException e)
			{
				throw new MalformedURLException("The base URL '" + config.getBaseUrl() + "' is no URL: " + e.getMessage());
			}
		}
		OrgConfig where = newEntity();
		where.setOrgId(config.getOrgId());
		if (count(where, connection) > 0)
		{
			// The caller's object loses its id. The org id condition alone picks the row to
			// update.
			config.setId(null);
			update(config, where, connection);
		}
		else
		{
			insert(config, connection);
		}
		// The stored value is read back rather than taken from config. If config had no base URL,
		// the cache gets the one already stored.
		String baseUrl = load(config.getOrgId(), connection).getBaseUrl();
		// A null base URL never removes a cached entry.
		if (baseUrl != null)
		{
			baseUrls.put(config.getOrgId(), baseUrl);
		}
	}

	/**
	 * A configuration from the values of a REST request (keys: the attribute names in any case,
	 * e.g. "baseurl").
	 *
	 * @throws ConditionException if a value does not fit its attribute
	 */
	public static OrgConfig fromMap(Map<String, ?> values) throws ConditionException
	{
		return fromMap(values, new OrgConfig());
	}

	/**
	 * The address of the service users log in to with the settings: their base URL; null for none.
	 */
	public static String buildServiceUrl(OrgConfig config)
	{
		return config == null ? null : config.getBaseUrl();
	}

	/**
	 * The org's base URL, or null when it has none.
	 */
	public static String getBaseUrl(Long orgId)
	{
		if (orgId == null)
		{
			return null;
		}
		// ConcurrentHashMap cannot hold null values, so for an org without a base URL the database
		// is read on every call.
		String baseUrl = baseUrls.get(orgId);
		if (baseUrl == null)
		{
			RequestContext context = RequestContext.current();
			try (Connection connection = context.openConnection())
			{
				baseUrl = new UrlBuilder(context, DbContext.current()).load(orgId, connection).getBaseUrl();
			}
			catch (SQLException e)
			{
				// The SQLException is wrapped, so callers of this method need no checked
				// exception.
				throw new ServiceStateException("Cannot read the base URL of org " + orgId + ": " + e.getMessage(), e);
			}
			if (baseUrl != null)
			{
				baseUrls.put(orgId, baseUrl);
			}
		}
		return baseUrl;
	}


	/**
	 * Reads the base URLs of all orgs again.
	 */
	public static void refresh(RequestContext context, Connection connection) throws SQLException
	{
		// The new map is filled first. Between clear and putAll below, readers may briefly find no
		// entry and fall back to the database.
		Map<Long, String> read = new ConcurrentHashMap<>();
		for (OrgConfig config : new UrlBuilder(context, DbContext.current()).find(new OrgConfig(), connection))
		{
			if (config.getOrgId() != null && config.getBaseUrl() != null)
			{
				read.put(config.getOrgId(), config.getBaseUrl());
			}
		}
		baseUrls.clear();
		baseUrls.putAll(read);
	}

	/**
	 * The URL of the path below the base URL, with the query if one is given: "base/path?query".
	 */
	public static String build(String baseUrl, String path, String query)
	{
		StringBuilder url = new StringBuilder(baseUrl == null ? "" : baseUrl.replaceAll("/+$", ""));
		if (path != null && !path.isEmpty())
		{
			// A path that already starts with '/' is appended as is. The query is appended without
			// encoding.
			url.append(path.startsWith("/") ? "" : "/").append(path);
		}
		if (query != null && !query.isEmpty())
		{
			url.append('?').append(query);
		}
		return url.toString();
	}

	/**
	 * The number the text gives (e.g. the peer identifier of a client certificate), or null for
	 * null or a text that is no number.
	 */
	public static Long parseId(String text)
	{
		if (text == null)
		{
			return null;
		}
		try
		{
			// Surrounding blanks are allowed, so " 42 " gives 42. A number beyond the long range
			// gives null.
			return Long.valueOf(text.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * The address the org's users reach the server at: the org's base URL, else the server's
	 * ({@link DefaultConfigValues#PORTAL_BASE_URL}).
	 */
	public static String getServerUrl(Long orgId)
	{
		String baseUrl = orgId == null ? null : getBaseUrl(orgId);
		return baseUrl != null ? baseUrl : RequestContext.current().getConfiguration().getProperty(DefaultConfigValues.PORTAL_BASE_URL, "http://localhost");
	}

	/**
	 * Starts building a URL at the server address of the org ({@link #getServerUrl(Long)}).
	 */
	public static UrlBuilder of(Long orgId)
	{
		// Each call makes a new builder, so builders are never shared between calls.
		UrlBuilder builder = new UrlBuilder(RequestContext.current(), DbContext.current());
		builder.url.append(getServerUrl(orgId).replaceAll("/+$", ""));
		return builder;
	}

	/**
	 * Starts building a URL at the base URL (e.g. the server a portfolio was made at).
	 */
	public static UrlBuilder forBase(String baseUrl)
	{
		UrlBuilder builder = new UrlBuilder(RequestContext.current(), DbContext.current());
		builder.url.append(baseUrl == null ? "" : baseUrl.replaceAll("/+$", ""));
		return builder;
	}

	/**
	 * Appends the id as a path segment.
	 */
	public UrlBuilder id(Number id)
	{
		// A null id appends the segment "null".
		return path(String.valueOf(id));
	}

	/**
	 * Appends the path (a '/' is put between it and the URL so far).
	 */
	public UrlBuilder path(String path)
	{
		// Leading slashes are dropped and exactly one '/' is put before the part. A null path
		// throws NullPointerException.
		String part = path.replaceAll("^/+", "");
		// An empty URL also gets a '/', so forBase(null).path("a") gives "/a".
		if (url.length() == 0 || url.charAt(url.length() - 1) != '/')
		{
			url.append('/');
		}
		url.append(part);
		return this;
	}

	/**
	 * Adds the query parameter (URL-encoded).
	 */
	public UrlBuilder addParameter(String name, String value)
	{
		// URLEncoder encodes a space as '+'. A null value gives "name=".
		query.append(query.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8)).append('=')
				.append(java.net.URLEncoder.encode(value == null ? "" : value, java.nio.charset.StandardCharsets.UTF_8));
		return this;
	}

	/**
	 * The URL built.
	 */
	public String getBaseUrl()
	{
		// This returns the whole URL built, with its query, and does not look up an org's base URL
		// as the static getBaseUrl(Long) does.
		return query.length() == 0 ? url.toString() : url + "?" + query;
	}

	/**
	 * The login page of the org's dashboard; with a token (an external signer's secret) the page
	 * opens the signer's session.
	 */
	public static String loginUrl(Long orgId, String token)
	{
		UrlBuilder builder = of(orgId).path("/rest/signatureportal/v1/ui/Login");
		if (token != null)
		{
			// The token is URL-encoded by addParameter.
			builder.addParameter("s", token);
		}
		return builder.getBaseUrl();
	}
}
