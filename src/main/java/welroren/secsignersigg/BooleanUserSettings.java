/*
 * Reads and writes per-user boolean settings through an injected DAO, with each known setting
 * declared as a BooleanSettingKey constant that carries its default and setting id. Reads go
 * through readUserSetting, which finds the row by user id and lower-cased key, falls back to a
 * default, and rejects rows of another data type. setBooleanSettings inserts or updates rows from
 * key-value items. DAO failures surface as PortalException.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import welroren.secpki.bo.UserSetting;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class BooleanUserSettings {
    @Inject
    UserSettingService userSettingDao;

    /**
     * Only the first defaultValue element counts, and with none the enum default applies, so a
     * missing suggest_contacts_from_contact_directories row yields true. Passing an explicit null
     * as that element sends readUserSetting down its refresh path instead.
     */
    public Boolean getBooleanSetting(BooleanSettingKey setting, Long userId, Boolean... defaultValue) throws PortalException {
        Objects.requireNonNull(setting, "Cannot getBooleanSetting: setting is null");
        Objects.requireNonNull(userId, "Cannot getBooleanSetting: userIdId is null");
        return readUserSetting(userId, setting.name(), "Boolean", UserSettingDataType.BOOLEAN, UserSetting::getBooleanValue, (defaultValue.length > 0) ? defaultValue[0] : setting.getDefaultValue());
    }

    /**
     * With a non-null default the lookup is by example: it returns the default when nothing
     * matches and the first row otherwise. With a null default, refresh is used instead and no
     * fallback applies.
     */
    private final <T> T readUserSetting(Long userId, String key, String dataTypeName, Integer expectedTypeId, Function<UserSetting, T> mapper, T defaultValue) throws PortalException {
        UserSetting request = new UserSetting();
        request.setUserIdId(userId);
        request.setKey(key.toLowerCase());

        try {
            UserSetting response = null;
            if (defaultValue != null) {
                List<UserSetting> responses = this.userSettingDao.findByExample(request);
                if (responses.isEmpty()) {
                    return defaultValue;
                }
                response = responses.get(0);
            } else {
                response = this.userSettingDao.refresh(request);
            }

            // The expected Integer id is widened to Long first, since Objects.equals of a Long and
            // an Integer is always false. A stored row of another data type raises PortalException
            // rather than being mapped.
            if (!Objects.equals(response.getDataTypeId(), Long.valueOf(expectedTypeId.intValue()))) {
                throw new PortalException("Error while reading " + dataTypeName + " user setting " + key + " for user " + userId + ". Reason: unexpected datatypeid " + response.getDataTypeId());
            } else {
                return mapper.apply(response);
            }
        } catch (CrudException e) {
            throw new PortalException("Error while reading " + dataTypeName + " user setting " + key + " for user " + userId + ". Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * A key whose read fails is logged and left out, so the returned list can be shorter than the
     * enum.
     */
    public List<BooleanSettingDto> getBooleanSettings(Long userId) {
        List<BooleanSettingDto> booleanSettings = new ArrayList<BooleanSettingDto>();
        for (BooleanSettingKey key : BooleanSettingKey.values()) {
            try {
                Boolean value = getBooleanSetting(key, userId);
                booleanSettings.add(new BooleanSettingDto("boolean", key.name(), key.getSettingId(), value));
            } catch (PortalException e) {
                Log.logException(e);
                Log.error("Error while reading boolean user settings.");
            }
        }
        return booleanSettings;
    }

    /**
     * Skips items not keyed "boolean" or not holding a Boolean. If no row matches, a new
     * boolean-typed row is saved; if exactly one matches, it is updated; two or more are left
     * alone. The first CrudException stops the loop, and items before it stay stored.
     */
    public void setBooleanSettings(List<KeyValueTO> booleanSettings, Long userId) throws PortalException {
        for (KeyValueTO kv : booleanSettings) {
            if (kv.getKey().equals("boolean") && kv.getValue() instanceof Boolean) {
                try {
                    UserSetting getSetting = new UserSetting();
                    getSetting.setUserIdId(userId);
                    getSetting.setKey(kv.getLabel());
                    List<UserSetting> results = this.userSettingDao.findByExample(getSetting);
                    UserSetting storeSetting = new UserSetting();
                    storeSetting.setBooleanValue((Boolean)kv.getValue());

                    if (results.isEmpty()) {
                        storeSetting.setUserIdId(userId);
                        storeSetting.setKey(kv.getLabel());
                        storeSetting.setDataTypeId(Long.valueOf(UserSettingDataType.BOOLEAN.intValue()));
                        this.userSettingDao.save(storeSetting);
                    } else if (results.size() == 1) {
                        this.userSettingDao.updateMatching(getSetting, storeSetting);
                    }
                } catch (CrudException e) {
                    throw new PortalException("Error while storing user setting. Reason: " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    public enum BooleanSettingKey {
        suggest_contacts_from_contact_directories(true, "69003000", null);

        private final Boolean defaultValue;
        private final String settingId;
        private final String legacyName;

        BooleanSettingKey(Boolean defaultValue, String settingId, String legacyName) {
            this.defaultValue = defaultValue;
            this.settingId = settingId;
            this.legacyName = legacyName;
        }

        public Boolean getDefaultValue() {
            return this.defaultValue;
        }

        public String getSettingId() {
            return this.settingId;
        }
    }

    public enum StringSettingKey {
    }

    public enum IntegerSettingKey {
    }

    public enum LongSettingKey {
    }
}
