package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;

/**
 * Data access for the certificates of trusted CAs.
 */
public class TrustedCACertsDao extends BaseDao<TrustedCACerts>
{
	public TrustedCACertsDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected TrustedCACerts newEntity()
	{
		return new TrustedCACerts();
	}

	/**
	 * The certificates of all trusted CAs, or with onlyAssigned of those the organisation has
	 * access to; null if there are none.
	 */
	public TrustedCAIssuers loadIssuers(Connection connection, boolean onlyAssigned, Long orgId) throws SQLException
	{
		TrustedCAIssuers issuers = new TrustedCAIssuers();
		// With onlyAssigned, only the CAs that have an access row for orgId are included.
		for (TrustedCA ca : DaoFactory.getDao(TrustedCADao.class).findTrustedCAs(onlyAssigned, orgId, connection))
		{
			TrustedCACerts pattern = newEntity();
			pattern.setTrustedCAId(ca.getId());
			for (TrustedCACerts cert : find(pattern, connection))
			{
				// Rows without certificate bytes are skipped, so a CA with only such rows does not
				// count as an issuer.
				if (cert.getCertificate() != null)
				{
					// Keyed by CA name, so two CAs with the same name are merged into one issuer.
					issuers.addCertificate(ca.getName(), cert.getCertificate());
				}
			}
		}
		// Never returns an empty object; callers test for null.
		return issuers.getIssuerCount() == 0 ? null : issuers;
	}
}
