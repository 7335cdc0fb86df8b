package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * DAO for the certificates of the user ids.
 */
public class UserCertificateService extends BaseDao<UserCertificate>
{
	public UserCertificateService(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UserCertificate newEntity()
	{
		return new UserCertificate();
	}

	/**
	 * The certificates of the user id, of the type if one is given.
	 */
	public List<UserCertificate> findByUser(Connection connection, Long userIdId, Long certificateTypeId) throws SQLException
	{
		UserCertificate pattern = newEntity();
		pattern.setUserIdId(userIdId);
		pattern.setCertificateTypeId(certificateTypeId);
		// A null user id gives an empty list without a query. A null type is left unset in the
		// pattern, so certificates of every type of the user are returned.
		return userIdId == null ? List.of() : find(pattern, connection);
	}

	/**
	 * The certificate of a user id of the org with the issuer and serial number, or null.
	 */
	public UserCertificate findCertificate(String issuerCommonName, String serialNumber, Long orgId, Connection connection)
		throws SQLException, ConfigException
	{
		UserCertificate pattern = newEntity();
		pattern.setIssuerCommonName(issuerCommonName);
		pattern.setSerialNumber(serialNumber);
		inOrg(pattern, orgId);
		List<UserCertificate> found = find(pattern, connection);
		// If several user ids of the org hold the same issuer and serial number, only the first
		// match is returned.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The certificates of user ids of the org with the certificate hash.
	 *
	 * @throws ConfigException with code 2 if there is none
	 */
	public UserCertificate[] findByHash(Long hashCertificate, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		UserCertificate pattern = newEntity();
		pattern.setHashCertificate(hashCertificate);
		inOrg(pattern, orgId);
		// A null hash is never looked up. It ends in the same code 2 exception as a hash that no
		// user of the org holds.
		List<UserCertificate> found = hashCertificate == null ? List.of() : find(pattern, connection);
		if (found.isEmpty())
		{
			throw new ConfigException(2, "No user of org " + orgId + " holds the certificate with hash " + hashCertificate + ".");
		}
		return found.toArray(new UserCertificate[0]);
	}

	/**
	 * Restricts the pattern to the user ids of the org.
	 */
	private static void inOrg(UserCertificate pattern, Long orgId) throws ConfigException
	{
		UserId users = new UserId();
		users.setOrgId(orgId);
		try
		{
			// The IN condition against a UserId pattern with only the org set limits userIdId to
			// the ids of that org.
			pattern.addCondition("userIdId", BaseConfig.IN, users);
		}
		catch (QueryException e)
		{
			// A query error is rethrown as ConfigException, and the cause is kept.
			throw new ConfigException("Cannot restrict the certificates to org " + orgId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The attribute certificates kept for the users that hold the certificate: those of their
	 * certificates that are attribute certificates.
	 */
	public AttrCert[] findAttributeCertificates(X509Cert certificate, Connection connection) throws SQLException, ConfigException
	{
		List<AttrCert> found = new ArrayList<>();
		// The org is null here, so the users holding the certificate are searched in all orgs.
		for (Long userIdId : users(certificate, null, connection))
		{
			for (UserCertificate record : findByUser(connection, userIdId, null))
			{
				try
				{
					// Each stored certificate of the user is tried as an attribute certificate. A
					// record that does not parse is skipped, not reported.
					found.add(new AttrCert(record.getCertificate()));
				}
				catch (java.text.ParseException notAttributeCertificate)
				{
					// a public key certificate of the user
				}
			}
		}
		return found.toArray(new AttrCert[0]);
	}

	/**
	 * The user ids of the org that hold the certificate, or null if none does.
	 *
	 * @param description the certificate's description, for the log
	 */
	public Long[] findUserIds(X509Cert certificate, String description, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		List<Long> users = users(certificate, orgId, connection);
		Log.debug("The certificate of " + description + " belongs to " + users.size() + " user(s) of org " + orgId + ".");
		// Null rather than an empty array is returned when no user holds the certificate, so
		// callers must check for null.
		return users.isEmpty() ? null : users.toArray(new Long[0]);
	}

	private List<Long> users(X509Cert certificate, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		List<Long> users = new ArrayList<>();
		UserCertificate pattern = newEntity();
		// Records are matched by the hash of the certificate's encoded form, not by issuer and
		// serial number.
		pattern.setHashCertificate(CertUtil.hash(certificate.getEncoded()));
		// A null org searches across all orgs.
		if (null != orgId)
		{
			inOrg(pattern, orgId);
		}
		for (UserCertificate record : find(pattern, connection))
		{
			// Each user id is listed once, in the order found, even if it holds several records of
			// the certificate.
			if (!users.contains(record.getUserIdId()))
			{
				users.add(record.getUserIdId());
			}
		}
		return users;
	}

	/**
	 * Checks that the user has the right (through the groups he is a member of).
	 *
	 * @param description the description of the user's certificate, for the message
	 * @param status      the status of the user's certificate (its user), or null
	 * @throws ConfigException with code 1013 if he has not
	 */
	public void checkRight(int userIdId, String description, CertStatus status, String right, Connection connection)
		throws SQLException, ConfigException
	{
		if (!hasRight(userIdId, description, status, right, connection))
		{
			throw new ConfigException(1013, "The holder of the certificate of " + description + " (user " + userIdId + ") does not have the right " + right + ".");
		}
	}

	/**
	 * Whether the user has the right (through the groups he is a member of in his org).
	 */
	public boolean hasRight(int userIdId, String description, CertStatus status, String right, Connection connection)
		throws SQLException, ConfigException
	{
		// An unknown user id has no rights; it does not cause an error.
		UserId user = new UserIdRepository(requestContext, dbContext).findById(Long.valueOf(userIdId), connection);
		if (null == user)
		{
			return false;
		}
		UserGroupDao2 groups = new UserGroupDao2(requestContext, dbContext);
		Set<String> names = new HashSet<>();
		for (Long groupId : groups.findGroupIdsOfUser(user.getId(), connection))
		{
			// Groups are looked up in the user's own org. A group not found there adds no name.
			UserGroup group = groups.findGroup(groupId, user.getOrgId(), connection);
			if (null != group)
			{
				names.add(group.getName());
			}
		}
		// The right is decided from the set of group names alone, so two groups with the same name
		// count once.
		return PermissionRole.isGranted(names, right, requestContext);
	}
}
