package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.UserCertificate;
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
			pattern.addCondition("userIdId", BaseConfig.IN, users);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot restrict the certificates to org " + orgId + ": " + e.getMessage(), e);
		}
	}
}
