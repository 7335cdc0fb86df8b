package welroren.secsignersigg;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * <p>Client of Microsoft Graph, the API of Azure AD, for a signed-in user's access token: looks up
 * users' e-mail addresses and groups. The Graph URL comes from the setting
 * {@value #GRAPH_URL} (default {@value #DEFAULT_GRAPH_URL}).
 */
public class AzureGraphClient
{
	public static final String GRAPH_URL = "secsignidportal.azure.graph.url";

	public static final String DEFAULT_GRAPH_URL = "https://graph.microsoft.com/v1.0";

	/**
	 * One client shared by all instances: it allows 20 seconds to connect, and each request sets
	 * its own 60-second limit.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

	private final String baseUrl;
	private final String accessToken;

	/**
	 * A client of the Graph URL in the server's settings.
	 */
	public AzureGraphClient(String accessToken)
	{
		// Reads the URL from the current request's configuration, so it needs a current
		// RequestContext.
		this(RequestContext.current().getConfiguration().getProperty(GRAPH_URL, DEFAULT_GRAPH_URL), accessToken);
	}

	public AzureGraphClient(String baseUrl, String accessToken)
	{
		// One trailing slash is cut so paths starting with "/" do not give "//"; for example,
		// ".../v1.0/" becomes ".../v1.0".
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		this.accessToken = accessToken;
	}

	/**
	 * The access token of the user's login the client calls with.
	 */
	public String getAccessToken()
	{
		return accessToken;
	}

	/**
	 * The e-mail addresses of the users whose address starts with the text.
	 */
	public String[] findEmailAddressesStartingWith(String prefix) throws ConfigException
	{
		// quote escapes the text as an OData string, and encode then makes the whole filter fit
		// for the URL.
		return values("/users?$filter=" + encode("startswith(mail," + quote(prefix) + ")") + "&$select=mail", "mail", null)
			.toArray(new String[0]);
	}

	/**
	 * The names of the groups the user (user principal name or id) is a member of.
	 */
	public List<String> findGroupNamesOfUser(String user) throws ConfigException
	{
		// Only memberships typed as a group are kept; entries without @odata.type are kept too.
		return values("/users/" + encode(user) + "/memberOf?$select=displayName", "displayName", "#microsoft.graph.group");
	}

	/**
	 * The names of the groups whose name starts with the text.
	 */
	public List<String> findGroupNamesStartingWith(String prefix) throws ConfigException
	{
		return values("/groups?$filter=" + encode("startswith(displayName," + quote(prefix) + ")") + "&$select=displayName", "displayName", null);
	}

	/**
	 * The profile of the user whose user principal name or e-mail address is the name (first and
	 * last name, address, job title); null if there is no such user.
	 *
	 * @throws java.text.ParseException if the answer holds no user object
	 */
	public welroren.user.bo.IdProfile findProfile(String name) throws ConfigException, java.text.ParseException
	{
		JsonObject page = get(baseUrl + "/users?$filter=" + encode("userPrincipalName eq " + quote(name) + " or mail eq " + quote(name))
			+ "&$select=givenName,surname,mail,jobTitle");
		// A missing or empty value array means there is no such user, not an error.
		if (!page.has("value") || page.getAsJsonArray("value").isEmpty())
		{
			return null;
		}
		// If the name matches several users, for example one by principal name and another by
		// mail, only the first is used.
		JsonElement element = page.getAsJsonArray("value").get(0);
		if (!element.isJsonObject())
		{
			throw new java.text.ParseException("Microsoft Graph answered no user object for '" + name + "'.", 0);
		}
		JsonObject user = element.getAsJsonObject();
		welroren.user.bo.IdProfile profile = new welroren.user.bo.IdProfile();
		profile.setFirstName(text(user, "givenName"));
		profile.setLastName(text(user, "surname"));
		profile.setEmailAddress(text(user, "mail"));
		profile.setTitle(text(user, "jobTitle"));
		return profile;
	}

	private static String text(JsonObject object, String property)
	{
		// A missing property and a JSON null both give null.
		return object.has(property) && !object.get(property).isJsonNull() ? object.get(property).getAsString() : null;
	}

	/**
	 * The property of the objects of a collection, through all its pages (objects without it left
	 * out; only those of the OData type, if given).
	 */
	private List<String> values(String path, String property, String odataType) throws ConfigException
	{
		List<String> values = new ArrayList<>();
		String url = baseUrl + path;
		// Follows @odata.nextLink until a page has none; the link is used as given, as a full URL.
		while (url != null)
		{
			JsonObject page = get(url);
			if (page.has("value"))
			{
				for (JsonElement element : page.getAsJsonArray("value"))
				{
					JsonObject object = element.getAsJsonObject();
					// The type is checked only when one is requested and the object names one.
					boolean typeMatches = odataType == null || !object.has("@odata.type") || odataType.equals(object.get("@odata.type").getAsString());
					if (typeMatches && object.has(property) && !object.get(property).isJsonNull())
					{
						values.add(object.get(property).getAsString());
					}
				}
			}
			url = page.has("@odata.nextLink") ? page.get("@odata.nextLink").getAsString() : null;
		}
		return values;
	}

	private JsonObject get(String url) throws ConfigException
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
			.header("Authorization", "Bearer " + accessToken).header("Accept", "application/json").GET().build();
		try
		{
			HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Any status other than 200 fails, including other 2xx codes.
			if (response.statusCode() != 200)
			{
				throw new ConfigException("Microsoft Graph answered " + response.statusCode() + " to " + url + ": " + response.body());
			}
			// A body that is not a JSON object throws a RuntimeException, which the catch below
			// wraps.
			return JsonParser.parseString(response.body()).getAsJsonObject();
		}
		catch (IOException | RuntimeException e)
		{
			throw new ConfigException("Cannot ask Microsoft Graph at " + url + ": " + e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored so callers further up still see the interrupt.
			Thread.currentThread().interrupt();
			throw new ConfigException("Interrupted while asking Microsoft Graph at " + url, e);
		}
	}

	private static String quote(String text)
	{
		// An OData string literal with single quotes doubled; for example, it's becomes 'it''s'.
		return "'" + text.replace("'", "''") + "'";
	}

	private static String encode(String text)
	{
		// URLEncoder turns a space into "+" and a literal "+" into "%2B", so this replace affects
		// only spaces; for example, "a b" becomes a%20b.
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * The user principal names of the users whose user principal name or e-mail address is the
	 * name; none if there is no such user.
	 *
	 * @throws java.text.ParseException if the answer lists no user objects
	 */
	public String[] searchUser(String name) throws ConfigException, java.text.ParseException
	{
		JsonObject page = get(baseUrl + "/users?$filter=" + encode("userPrincipalName eq " + quote(name) + " or mail eq " + quote(name))
			+ "&$select=userPrincipalName");
		// Unlike findProfile, a missing value array is an error here, while an empty one gives an
		// empty result.
		if (!page.has("value") || !page.get("value").isJsonArray())
		{
			throw new java.text.ParseException("Microsoft Graph answered no user list for '" + name + "'.", 0);
		}
		java.util.List<String> names = new java.util.ArrayList<>();
		for (JsonElement element : page.getAsJsonArray("value"))
		{
			if (element.isJsonObject())
			{
				// A user object without userPrincipalName adds null to the result.
				names.add(text(element.getAsJsonObject(), "userPrincipalName"));
			}
		}
		return names.toArray(new String[0]);
	}
}
