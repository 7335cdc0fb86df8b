/*
 * Configuration handler for trusted CAs that also manages per-organization access records as
 * children, in addition to the usual type, class and permission hooks. loadChildren reads an
 * organization's TrustedCAAccess rows and keys each one by the TrustedCAId field. prepareFor
 * inserts such a row for a child before the surrounding operation goes on. Only one write
 * permission, update, is listed, and no default entity exists.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;

@BusinessService
@ConfigEntity
public class TrustCenterConfigHandler extends ConfigService<TrustedCA, TrustedCADao> {

	@NotNull
	private static Set<String> readPermissions = CollectionUtils.asSet("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList", "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails");

	@NotNull
	private static Set<String> writePermissions = CollectionUtils.asSet("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter");

	@Override
	public TrustedCA createDefault(@NotNull Long orgId) {
		return null;
	}

	@NotNull
	@Override
	public TrustedCA newEntity() {
		return new TrustedCA();
	}

	@NotNull
	@Override
	public ConfigType getType() {
		return ConfigType.TRUSTCENTER_CONFIG;
	}

	@NotNull
	@Override
	public Class<TrustedCA> getEntityClass() {
		return TrustedCA.class;
	}

	@NotNull
	@Override
	public Class<TrustedCADao> getDaoClass() {
		return TrustedCADao.class;
	}

	@NotNull
	@Override
	public Set<String> getReadPermissions() {
		return readPermissions;
	}

	@NotNull
	@Override
	public Set<String> getWritePermissions() {
		return writePermissions;
	}

	@NotNull
	@Override
	public List<KeyedEntry<TrustedCAAccess>> loadChildren(@NotNull Long orgId, Connection connection) {
		try {
			// Each access row becomes a KeyedEntry under the key TrustedCAId, one entry per row
			// found for the organization.
			return DaoFactory.getDao(TrustedCAAccessDao.class).findByOrgId(orgId, connection).stream().map(c -> new KeyedEntry<TrustedCAAccess>("TrustedCAId", c)).collect(Collectors.toList());
		} catch (SQLException ex) {
			Log.error(ex, "Cannot get referenced entities for trustcenter config.");
			// A database failure gives an empty list, the same result as an organization with no
			// access rows.
			return Collections.emptyList();
		}
	}

	@Override
	public <B extends BaseConfig> void prepareFor(B child, Connection connection) {
		// The exact-class check skips null, other config types and any subclass of
		// TrustedCAAccess.
		if (child == null || child.getClass() != TrustedCAAccess.class) {
			return;
		}
		TrustedCAAccess tca = (TrustedCAAccess) child;
		try {
			// Stores the link between the child's CA id and org id on the caller's connection.
			DaoFactory.getDao(TrustedCAAccessDao.class).insertAccess(tca.getTrustedCAId(), tca.getOrgId(), connection);
		} catch (ConfigException | SQLException ex) {
			// An insert failure is logged and rethrown so the surrounding operation does not commit without it.
			Log.error(ex, "Cannot add referenced entity " + child + " for trustcenter config.");
			throw new RuntimeException("Cannot add referenced entity for trustcenter config.", ex);
		}
	}
}
