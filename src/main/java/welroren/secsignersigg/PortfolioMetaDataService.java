package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welroren.user.bo.ExternalUser;
import welroren.workflow.bo.WflMetaDataType;

/**
 * Bound per request, so the injected connection and session context belong to a single request and
 * are never shared between requests.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class PortfolioMetaDataService implements PortfolioMetaDataApi {

    @Inject
    private Connection connection;

    @Inject
    private ApplicationSession context;

    @Inject
    private IdProfileService resolver;

    /**
     * Store the given uploaded meta data values for a given workflow portfolio.
     *
     * @param uploadedMetaData the uploaded meta data
     * @param portfolioId       the ID of the workflow portfolio
     * @throws SQLException    when storing the uploaded metadata fails
     */
    @Override
    public void storeMetaData(List<Map<String, Object>> uploadedMetaData, Long portfolioId) throws SQLException, ConfigException, PortalException {
        // Insert/update the metadata values
        if (CollectionUtils.isNotEmpty(uploadedMetaData)) {
            // Author IDs are resolved once, outside the loop, and every stored entry carries the
            // same internal and external author.
            Long authorId = context.getUserIdId();
            Long externalAuthorId = null;
            // The external author stays null unless the session is an external user session that
            // has an external user attached.
            if (ApplicationSession.isExternalSession(context)) {
                ExternalUser externalUser = ((SecSignerSession) context).getExternalUser();
                if (externalUser != null) {
                    externalAuthorId = externalUser.getId();
                }
            }
            MetaDataBo metaDataBo = DaoFactory.getDao(MetaDataBo.class);
            MetaDataTypeDao metaDataTypeDao = DaoFactory.getDao(MetaDataTypeDao.class);
            UserSettingDataType sddt = DaoFactory.getDao(UserSettingDataType.class);
            for (Map<String, Object> uploaded : uploadedMetaData) {
                String key = ParamUtils.getString(uploaded, "key");
                String value = ParamUtils.getString(uploaded, "value");
                // Key is required
                if (StringUtils.isBlank(key)) {
                    // An entry with a blank key is skipped without any error, so a list of only
                    // blank keys stores nothing.
                    continue;
                }

                WflMetaDataType metaDataType = null;
                Long sigAnnotationTypeId = null;
                // An explicit type ID takes precedence, and the short name is only consulted when
                // no ID is given.
                Long metaDataTypeId = ParamUtils.getLong(uploaded, "metadatatypeid");
                if (metaDataTypeId != null) {
                    // Lookups are scoped to the session customer, so a type ID belonging to
                    // another customer finds nothing, and the entry is stored as untyped.
                    metaDataType = metaDataTypeDao.findById(metaDataTypeId, context.getOrgId(), connection);

                } else {
                    String shortName = ParamUtils.getString(uploaded, "metadatatypeshortname");
                    if (StringUtils.isNotBlank(shortName)) {
                        metaDataType = metaDataTypeDao.findByShortName(shortName,
                                context.getOrgId(), connection);
                    }
                }

                // With no resolved type, the required checks and the conversion are skipped, and
                // the value is stored with a null setting ID.
                if (metaDataType != null) {

                    // Required value is not set but required by meta data type
                    if (context.isApiSession()) {
                        // API calls are checked against the API flag instead of the general
                        // required flag, so a type can be mandatory on one path only.
                        if (metaDataType.isRequiredForApi() && StringUtils.isBlank(value)) {
                            // An earlier entry may already be stored when this throws; whether it
                            // persists depends on how the caller handles the connection.
                            throw new PortalException("Cannot store portfolio metadata. The metadata value of "
                                    + "metadata type '" + metaDataType.getName() + "' is required for the API but "
                                    + "not set.", 400);
                        }
                    } else {
                        if (metaDataType.isRequired() && StringUtils.isBlank(value)) {
                            throw new PortalException("Cannot store portfolio metadata. The metadata value of "
                                    + "metadata type '" + metaDataType.getName() + "' is required but not set.",
                                    400);
                        }
                    }

                    // check data type conversion if configured
                    if (metaDataType.getDataType() != null) {
                        // The converted result is discarded, so this call only validates; a failed
                        // conversion propagates and aborts storing this entry and the rest.
                        sddt.convert(
                                value, metaDataType.getDataType().intValue(), context.getOrgId(), resolver::resolve, connection);
                    }

                    sigAnnotationTypeId = metaDataType.getSettingId();
                }

                // The resolved type's ID is stored, so it stays null when no type was resolved.
                metaDataBo.store(portfolioId, key, value, metaDataType != null ? metaDataType.getId() : null, sigAnnotationTypeId,
                        authorId, externalAuthorId, context.getOrgId(), connection);
            }
        }
    }

    /**
     * Return the metadata types as map entries for the given short names.
     *
     * @param metaDataTypeShortNames the short names to search for
     * @return the metadata types as map
     * @throws SQLException    when getting the metadata types fails
     */
    @Override
    public Map<String, Object> getMetaData(String metaDataTypeShortNames) throws ConfigException, SQLException {
        MetaDataTypeDao metaDataTypeDao = DaoFactory.getDao(MetaDataTypeDao.class);

        List<WflMetaDataType> metaDataTypes;
        // A blank filter returns every type of the customer, not an empty result.
        if (StringUtils.isNotBlank(metaDataTypeShortNames)) {
            String[] shortNames = StringUtils.split(metaDataTypeShortNames, Separators.LIST);
            metaDataTypes = new ArrayList<>();
            for (String shortName : shortNames) {
                // Short names matching more than one type add all of them, and repeated names in
                // the list add duplicates to the list before it is mapped.
                metaDataTypes.addAll(metaDataTypeDao.findAllByShortName(shortName, context.getOrgId(), connection));
            }
        } else {
            metaDataTypes = metaDataTypeDao.findAll(context.getOrgId(), connection);
        }

        return BaseDao.toMap(metaDataTypes, MetaDataTypeDao::toMapEntry);
    }

}
