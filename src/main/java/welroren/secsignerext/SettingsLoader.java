/*
 * Reads a configuration's FIDO settings row through the BaseDao lookup, then fills each unset
 * field with its default. The defaults are set on the loaded object itself, so callers get a value
 * for every field checked here, even when no row exists.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.FidoSettings;
import welroren.secsignersigg.BaseDao;
import welroren.secsignersigg.DbContext;
import welroren.secsignersigg.RequestContext;

/**
 * Loads the FIDO settings of a configuration (the FidoSettings row with its id). Values not
 * stored take their defaults: user verification "preferred", attestation "none", no EdDSA, every
 * attestation type accepted.
 */
public class SettingsLoader extends BaseDao<FidoSettings> {
    public SettingsLoader(RequestContext requestContext, DbContext dbContext) {
        super(requestContext, dbContext);
    }

    /**
     * Used by load when no row is stored, so the defaults are applied to a fresh object.
     */
    @Override
    protected FidoSettings newEntity() {
        return new FidoSettings();
    }

    public FidoSettings load(Long configurationId, Connection connection) throws SQLException {
        // A null id skips the query, and both a null id and a missing row fall back to a new
        // entity; for example, load(null, c) gives preferred, none, EdDSA off and all five
        // attestation types allowed.
        FidoSettings stored = configurationId == null ? null : findById(configurationId, connection);
        FidoSettings s = stored == null ? newEntity() : stored;
        if (s.getUserVerification() == null)
            s.setUserVerification("preferred");
        if (s.getAttestationPreference() == null)
            s.setAttestationPreference("none");
        if (s.isEdDsaEnabled() == null)
            s.setEdDsaEnabled(Boolean.FALSE);
        if (s.isAttestationNoneAllowed() == null)
            s.setAttestationNoneAllowed(Boolean.TRUE);
        if (s.isAttestationBasicAllowed() == null)
            s.setAttestationBasicAllowed(Boolean.TRUE);
        if (s.isAttestationCaAllowed() == null)
            s.setAttestationCaAllowed(Boolean.TRUE);
        if (s.isAttestationSelfAllowed() == null)
            s.setAttestationSelfAllowed(Boolean.TRUE);
        if (s.isAttestationAnonymizationCaAllowed() == null)
            s.setAttestationAnonymizationCaAllowed(Boolean.TRUE);
        return s;
    }
}
