/*
 * Looks up trusted CAs and sets how an organisation checks a CA's certificates. findTrustedCAs
 * loads every CA and, when restricted, keeps those whose ids appear among the org's accesses from
 * TrustedCAAccessDao. findByCertificate goes through TrustedCACertsDao by the encoded certificate.
 * updateCheckType writes the org's setting through OrgCACheckConfDao.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAAccess;

/**
 * Data access for the trusted certificate authorities.
 */
public class TrustedCADao extends BaseDao<TrustedCA>
{
	public TrustedCADao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected TrustedCA newEntity()
	{
		return new TrustedCA();
	}

	/**
	 * All trusted CAs, or with onlyAssigned those the organisation has access to.
	 */
	public List<TrustedCA> findTrustedCAs(boolean onlyAssigned, Long orgId, Connection connection) throws SQLException
	{
		List<TrustedCA> all = find(new TrustedCA(), connection);
		if (!onlyAssigned)
		{
			return all;
		}
		// Putting the assigned ids in a set makes each per-CA check a hash lookup; the result
		// keeps the order of the full list.
		Set<Long> assigned = new HashSet<>();
		for (TrustedCAAccess access : DaoFactory.getDao(TrustedCAAccessDao.class).findByOrgId(orgId, connection))
		{
			assigned.add(access.getTrustedCAId());
		}
		List<TrustedCA> cas = new ArrayList<>();
		for (TrustedCA ca : all)
		{
			if (assigned.contains(ca.getId()))
			{
				cas.add(ca);
			}
		}
		return cas;
	}

	/**
	 * The trusted CA one of whose certificates the certificate is, or null.
	 */
	public TrustedCA findByCertificate(CertBase certificate, Connection connection) throws SQLException
	{
		TrustedCACerts pattern = new TrustedCACerts();
		pattern.setCertificate(certificate.getEncoded());
		// Only the first matching certificate row is used, and its CA is loaded by id; with no
		// match the method returns null.
		for (TrustedCACerts cert : DaoFactory.getDao(TrustedCACertsDao.class).find(pattern, connection))
		{
			return findById(cert.getTrustedCAId(), connection);
		}
		return null;
	}

	/**
	 * Sets how the organisation checks certificates of the CA.
	 */
	public void updateCheckType(Long trustedCAId, int checkType, Long orgId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		OrgCACheckConfDao dao = DaoFactory.getDao(OrgCACheckConfDao.class);
		OrgCACheckConf conf = new OrgCACheckConf();
		conf.setTrustedCAId(trustedCAId);
		conf.setOrgId(orgId);
		OrgCACheckConf values = new OrgCACheckConf();
		values.setCheckType(checkType);
		// The update of the org's row for this CA is tried first. When no row changed, conf gets
		// the check type and is inserted, so the new row holds both ids and the type.
		if (dao.update(values, conf, connection) == 0)
		{
			conf.setCheckType(checkType);
			dao.insert(conf, connection);
		}
	}
}
