/*
 * Configuration handler for SoftSignUnit entities that gives the generic ConfigService the config
 * type, the entity and DAO classes and the permission sets. The read permissions name two REST
 * methods, list and details. The write permissions name four: update, create with certificate,
 * upload and delete.
 */
package welroren.secsignersigg;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;

@ConfigEntity
public class SoftSignUnitConfigHandler extends ConfigService<SoftSignUnit, SoftSignUnitDao> {

	@NotNull
	private static Set<String> readPermissions = CollectionUtils.asSet("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList", "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails");

	@NotNull
	private static Set<String> writePermissions = CollectionUtils.asSet("welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit", "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit", "welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit", "welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit");

	@Override
	public SoftSignUnit createDefault(@NotNull Long orgId) {
		// No default entity is built: null is returned for every orgId.
		return null;
	}

	@NotNull
	@Override
	public SoftSignUnit newEntity() {
		return new SoftSignUnit();
	}

	@NotNull
	@Override
	public ConfigType getType() {
		return ConfigType.SOFT_SIGNUNIT_CONFIG;
	}

	@NotNull
	@Override
	public Class<SoftSignUnit> getEntityClass() {
		return SoftSignUnit.class;
	}

	@NotNull
	@Override
	public Class<SoftSignUnitDao> getDaoClass() {
		return SoftSignUnitDao.class;
	}

	@Override
	@NotNull
	public Set<String> getReadPermissions() {
		return readPermissions;
	}

	@NotNull
	@Override
	public Set<String> getWritePermissions() {
		return writePermissions;
	}
}
