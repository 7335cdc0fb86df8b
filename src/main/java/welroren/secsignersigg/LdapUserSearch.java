package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.SSLSocketFactory;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import welroren.mobile.bo.ExtLdapDir;

/**
 * <p>Looks up users and groups at the LDAP server of one LDAP connector ({@link ExtLdapDir}): it
 * connects to the connector's server URL, binds with its bind DN and password (anonymously
 * without) and searches below its base DN.
 */
public class LdapUserSearch
{
	/** The most entries an interactive search returns, as the database search; exports get all. */
	private static final int SEARCH_LIMIT = 150;

	/**
	 * This is used when the connector names no user attribute of its own.
	 */
	private static final String DEFAULT_USER_ATTRIBUTE = "sAMAccountName";

	private static final Filter GROUP_CLASSES = Filter.createORFilter(Filter.createEqualityFilter("objectClass", "group"),
		Filter.createEqualityFilter("objectClass", "groupOfNames"), Filter.createEqualityFilter("objectClass", "groupOfUniqueNames"));

	private final ExtLdapDir dir;

	public LdapUserSearch(ExtLdapDir dir)
	{
		this.dir = dir;
	}

	/**
	 * The connector's use case type: the key under which {@link ExtLdapUseCaseMapper} keeps the
	 * use cases (permissions) it is granted.
	 */
	public Long getUsageFlags()
	{
		// This returns the same value as getDirId.
		return dir.getId();
	}

	public String getServerUrl()
	{
		return dir.getServerUrl();
	}

	/**
	 * The users whose user name, first name, last name or e-mail address starts with the text (is
	 * the text, when exact).
	 *
	 * @param export whether all matches are wanted; else at most {@value #SEARCH_LIMIT}
	 */
	public List<LdapUserEntry> searchUsers(String text, boolean export, boolean exact) throws ConfigException
	{
		// The text goes into the filter as a value, so filter characters in it are matched
		// literally.
		return search(userFilter(text, exact), export);
	}

	/**
	 * As {@link #searchUsers(String, boolean, boolean)}, among the entries matching the given LDAP
	 * filter (e.g. "(memberOf=cn=signers,dc=example,dc=com)"; the parentheses may be left out).
	 */
	public List<LdapUserEntry> searchUsersWithFilter(String text, String filter, boolean export, boolean exact) throws ConfigException
	{
		// A bare filter is trimmed and wrapped in parentheses, so "memberOf=x" becomes
		// "(memberOf=x)". A null filter throws NullPointerException.
		String expression = filter.trim().startsWith("(") ? filter.trim() : "(" + filter.trim() + ")";
		try
		{
			// Both filters must match. Only Filter.create throws LDAPException here, for a
			// malformed expression.
			return search(Filter.createANDFilter(Filter.create(expression), userFilter(text, exact)), export);
		}
		catch (LDAPException e)
		{
			throw new ConfigException("The LDAP filter '" + filter + "' of " + getServerUrl() + " is not valid: " + e.getMessage(), e);
		}
	}

	/**
	 * The names (cn) of the groups the user with the user name belongs to: the groups its memberOf
	 * attribute names and the groups that list it as member or uniqueMember.
	 */
	public List<String> findGroupNames(String userName) throws ConfigException
	{
		// The set drops names found both ways and keeps the order in which they were found.
		Set<String> names = new LinkedHashSet<>();
		// One connection serves every lookup and is closed afterwards, also on failure.
		try (LDAPConnection connection = connect())
		{
			Filter byName = Filter.createEqualityFilter(userAttribute(), userName);
			// Limit 0 means no size limit, and only memberOf is fetched. If no user matches, the
			// result is empty.
			for (SearchResultEntry user : search(connection, byName, 0, "memberOf").getSearchEntries())
			{
				for (String groupDn : nonNull(user.getAttributeValues("memberOf")))
				{
					// The group name is the first value of the DN's first RDN:
					// "cn=signers,ou=groups,dc=example" gives "signers". A malformed DN throws
					// LDAPException.
					names.add(new DN(groupDn).getRDN().getAttributeValues()[0]);
				}
				// This finds groups that list the user's DN directly. Both attributes are searched
				// because groupOfNames uses member and groupOfUniqueNames uses uniqueMember.
				Filter byMember = Filter.createANDFilter(GROUP_CLASSES, Filter.createORFilter(
					Filter.createEqualityFilter("member", user.getDN()), Filter.createEqualityFilter("uniqueMember", user.getDN())));
				for (SearchResultEntry group : search(connection, byMember, 0, "cn").getSearchEntries())
				{
					names.addAll(List.of(nonNull(group.getAttributeValues("cn"))));
				}
			}
		}
		catch (LDAPException e)
		{
			throw failed("the groups of '" + userName + "'", e);
		}
		return new ArrayList<>(names);
	}

	/**
	 * The names (cn) of the groups whose name contains the text (ignoring case).
	 */
	public List<String> searchGroupNames(String text) throws ConfigException
	{
		List<String> names = new ArrayList<>();
		try (LDAPConnection connection = connect())
		{
			// This is a substring filter of the form *text*.
			Filter filter = Filter.createANDFilter(GROUP_CLASSES, Filter.createSubstringFilter("cn", null, new String[] { text }, null));
			// At most SEARCH_LIMIT groups are read. A group with several cn values adds each of
			// them, and duplicate names are kept.
			for (SearchResultEntry group : search(connection, filter, SEARCH_LIMIT, "cn").getSearchEntries())
			{
				names.addAll(List.of(nonNull(group.getAttributeValues("cn"))));
			}
		}
		catch (LDAPException e)
		{
			throw failed("groups named like '" + text + "'", e);
		}
		return names;
	}

	/**
	 * The first of the attribute's values as text, or null when it has none.
	 */
	public static String firstValue(List<Object> values, String attributeName)
	{
		if (values == null || values.isEmpty() || values.get(0) == null)
		{
			return null;
		}
		Object value = values.get(0);
		// Binary values are Base64-encoded; any other value uses its toString.
		return value instanceof byte[] ? Base64Codec.encode((byte[])value) : value.toString();
	}

	private List<LdapUserEntry> search(Filter filter, boolean export) throws ConfigException
	{
		List<LdapUserEntry> entries = new ArrayList<>();
		try (LDAPConnection connection = connect())
		{
			// An export has no limit (0); otherwise at most SEARCH_LIMIT entries are returned.
			for (SearchResultEntry entry : search(connection, filter, export ? 0 : SEARCH_LIMIT).getSearchEntries())
			{
				// The keys ignore case, so "mail" finds "Mail".
				Map<String, List<Object>> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (Attribute attribute : entry.getAttributes())
				{
					List<Object> values = new ArrayList<>();
					// objectGUID is binary, so its raw bytes are kept rather than being decoded as
					// text.
					if ("objectGUID".equalsIgnoreCase(attribute.getBaseName()))
					{
						values.addAll(List.of((Object[])attribute.getValueByteArrays()));
					}
					else
					{
						values.addAll(List.of((Object[])attribute.getValues()));
					}
					// The key is the base name without attribute options; an attribute that
					// appears again under the same base name replaces the earlier values.
					attributes.put(attribute.getBaseName(), values);
				}
				entries.add(new LdapUserEntry(attributes));
			}
		}
		catch (LDAPException e)
		{
			throw failed("users (" + filter + ")", e);
		}
		return entries;
	}

	private SearchResult search(LDAPConnection connection, Filter filter, int limit, String... attributes) throws LDAPException
	{
		SearchRequest request = new SearchRequest(baseDn(), SearchScope.SUB, filter, attributes);
		// 0 means no limit.
		request.setSizeLimit(limit);
		try
		{
			return connection.search(request);
		}
		catch (LDAPSearchException e)
		{
			// at the size limit the server ends the search with the entries found so far
			if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED)
			{
				return e.getSearchResult();
			}
			throw e;
		}
	}

	private Filter userFilter(String text, boolean exact)
	{
		String[] attributes = { userAttribute(), "givenName", "sn", "mail" };
		Filter[] filters = new Filter[attributes.length];
		for (int i = 0; i < attributes.length; i++)
		{
			// Exact compares the whole value; otherwise the filter is a prefix match (text*).
			filters[i] = exact ? Filter.createEqualityFilter(attributes[i], text) : Filter.createSubstringFilter(attributes[i], text, null, null);
		}
		return Filter.createORFilter(filters);
	}

	private String userAttribute()
	{
		// A null or empty attribute name falls back to the default.
		return StringUtils.isEmpty(dir.getUserAttributeName()) ? DEFAULT_USER_ATTRIBUTE : dir.getUserAttributeName();
	}

	private String baseDn() throws LDAPException
	{
		return StringUtils.isEmpty(dir.getBaseDn()) ? new LDAPURL(dir.getServerUrl()).getBaseDN().toString() : dir.getBaseDn();
	}

	private LDAPConnection connect() throws LDAPException
	{
		// The URL is checked first, so a missing URL gets this message rather than a URL parse
		// error.
		if (StringUtils.isEmpty(dir.getServerUrl()))
		{
			throw new LDAPException(ResultCode.PARAM_ERROR, "The LDAP connector " + dir.getId() + " has no server URL.");
		}
		LDAPURL url = new LDAPURL(dir.getServerUrl());
		// The ldaps scheme connects over TLS using the JVM's default SSL socket factory; any other
		// scheme connects unencrypted.
		LDAPConnection connection = "ldaps".equalsIgnoreCase(url.getScheme())
			? new LDAPConnection(SSLSocketFactory.getDefault(), url.getHost(), url.getPort())
			: new LDAPConnection(url.getHost(), url.getPort());
		try
		{
			if (!StringUtils.isEmpty(dir.getBindDn()))
			{
				// Without a bind DN, the connection stays anonymous.
				connection.bind(dir.getBindDn(), dir.getBindPassword());
			}
			return connection;
		}
		catch (LDAPException e)
		{
			// The connection has not been handed to the caller's try-with-resources yet, so it is
			// closed here when the bind fails.
			connection.close();
			throw e;
		}
	}

	private ConfigException failed(String what, LDAPException e)
	{
		return new ConfigException("Cannot look up " + what + " at the LDAP server at " + getServerUrl() + ": " + e.getMessage(), e);
	}

	private static String[] nonNull(String[] values)
	{
		// getAttributeValues gives null when the entry lacks the attribute.
		return values == null ? new String[0] : values;
	}

	/**
	 * The LDAP directory (connector) searched.
	 */
	public ExtLdapDir getExtDir()
	{
		return dir;
	}

	/**
	 * The id of the LDAP directory (connector) searched.
	 */
	public Long getDirId()
	{
		return dir.getId();
	}

	/**
	 * The name of the LDAP directory.
	 */
	public String getName()
	{
		return dir.getName();
	}

	/**
	 * Whether the directory has a user with exactly the user name (or e-mail address).
	 */
	public boolean userExists(String userName) throws ConfigException
	{
		// This is an exact match on user name, first name, last name or e-mail address, so a first
		// name equal to the text also counts as existing.
		return !searchUsers(userName, false, true).isEmpty();
	}
}
