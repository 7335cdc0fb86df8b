/*
 * Manages per-organisation signup configurations: it loads them by use case (0 for login and
 * signup invitations, 1 for external users), lists, saves and deletes them, and turns their
 * comma-separated group and login-type fields into group ids. Inherited reads, lists, updates and
 * deletes go through the injected OrgConfigInheritance helper. The helper is handed a lambda that
 * calls loadConfigsForUsecase, selectPublicConfig or persistConfig for the org id held by the
 * OrgIdHolder it passes in, and checked exceptions inside those lambdas are rewrapped as
 * ServiceStateException. loadConfigsForUsecase stores a default config when an org has none for a
 * use case, so even a read can insert rows. Every DAO call uses the one injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.LoginType;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserGroup;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class SignUpConfigManager {

    @Inject
    private Connection connection;
    @Inject
    private OrgConfigInheritance daoFactory;

    /**
     * Obtains the repository from the static OrgConfigInheritance.createRepository on each call
     * and casts it, so no DAO instance is kept in a field.
     */
    private final SignUpConfDao getSignUpConfDao() {
        return (SignUpConfDao) OrgConfigInheritance.createRepository(SignUpConf.class);
    }

    /**
     * The helper resolves the SIGNUP_CONFIG for orgId and can call altConfigSource with an
     * OrgIdHolder to produce a config from that holder's org id.
     */
    private final SignUpConf loadConfig(@NotNull Long orgId,
                                        @NotNull Function<OrgIdHolder, SignUpConf> altConfigSource)
            throws SQLException, ConfigException {
        return daoFactory.getConfig(orgId, ConfigType.SIGNUP_CONFIG, altConfigSource, connection);
    }

    /**
     * Order matters here: invites for the config are removed first, whoever owns it; items go next
     * but only when the config is the org's own; the config row is deleted last through the
     * helper.
     */
    public void deleteConfig(Long signUpConfId, @NotNull Long orgId) throws SQLException, ConfigException, PortalException {
        Objects.requireNonNull(orgId, "Can't delete a SignUp config preset because orgid is null");
        Objects.requireNonNull(signUpConfId, "Can't delete a SignUp config preset because the id is null");

        SignUpConf owned = new SignUpConf();
        owned.setOrgId(orgId);
        owned.setId(signUpConfId);
        // Only the org's own config has its signup items deleted here.
        boolean ownConfig = !this.getSignUpConfDao().find(owned, connection).isEmpty();

        SignUpInviteDao signUpInviteDao = DaoFactory.getDao(SignUpInviteDao.class);
        signUpInviteDao.deleteInvitesByConfig(signUpConfId, orgId, connection);

        SignUpItem condition = new SignUpItem();
        condition.setSignUpConfId(signUpConfId);
        SignUpItemDao signUpItemDao = DaoFactory.getDao(SignUpItemDao.class);
        // When the config is not the org's own, no items are deleted and the log reports 0.
        final long deletedItems = ownConfig ? signUpItemDao.delete(condition, connection) : 0;
        Log.info("Deleted " + deletedItems + " signup items for signup conf with ID '" + signUpConfId + "'.");

        daoFactory.deleteConfigById(signUpConfId, orgId, ConfigType.SIGNUP_CONFIG, connection);

    }

    /**
     * Resolves use case 1 through the helper and takes the first config of the list. That list is
     * never empty, because loadConfigsForUsecase stores and returns a default when the org has
     * none.
     */
    public SignUpConf loadExternalConfig(@NotNull Long orgId)
            throws SQLException, ConfigException {


        return this.loadConfig(orgId,
                p -> {
                    try {
                        SignUpConf conf = CollectionUtils.first(this.loadConfigsForUsecase(1, p.getOrgId()));
                        return conf;
                    } catch (SQLException | ConfigException e) {
                        throw new ServiceStateException("Cannot load signup config for external user: " + e.getMessage(),
                                e);
                    }
                });
    }

    /**
     * Same as loadExternalConfig, but for use case 0 (login and signup invitations).
     */
    public SignUpConf loadLoginConfig(@NotNull Long orgId)
            throws SQLException, ConfigException {


        return this.loadConfig(orgId,
                p -> {
                    try {
                        SignUpConf conf = CollectionUtils.first(this.loadConfigsForUsecase(0,
                                p.getOrgId()));
                        return conf;
                    } catch (SQLException | ConfigException e) {
                        throw new ServiceStateException("Cannot load signup config for login and signup invitations : " + e.getMessage(), e);
                    }
                });
    }


    @NotNull
    public List<SignUpConf> listConfigs(int usecase, @NotNull Long orgId)
            throws SQLException, ConfigException, PortalException {


        // Lists every config of the given use case through the helper. An org with none gets a
        // freshly stored default, so the lambda's list has at least one entry.
        return daoFactory.getConfigList(orgId, ConfigType.SIGNUP_CONFIG, p -> {
            try {
                return loadConfigsForUsecase(usecase, p.getOrgId());
            } catch (SQLException | ConfigException e) {
                throw new ServiceStateException("Cannot load signup config for external user: " + e.getMessage(),
                        e);
            }
        }, connection);
    }


    /**
     * Resolves through the helper to selectPublicConfig, which prefers a use-case-0 config that
     * has a public signup path.
     */
    public SignUpConf loadPublicConfig(@NotNull Long orgId)
            throws SQLException, ConfigException {
        return this.loadConfig(orgId,
                p -> {
                    try {
                        SignUpConf conf = this.selectPublicConfig(p.getOrgId());
                        return conf;
                    } catch (SQLException | ConfigException e) {
                        throw new ServiceStateException("Cannot load signup config for external user: " + e.getMessage(),
                                e);
                    }
                });
    }


    /**
     * A null id returns an unsaved default for the org without a lookup. Otherwise the config must
     * match both id and org, or a PortalException is thrown.
     */
    public SignUpConf getConfig(@Nullable Long signupconfId, @NotNull Long orgId)
            throws ConfigException, SQLException, PortalException {
        if (signupconfId == null) {
            return SignUpConfDao.createDefault(orgId);
        }


        SignUpConf conf = (SignUpConf) daoFactory.getConfigById(signupconfId, orgId, ConfigType.SIGNUP_CONFIG, connection);
        if (conf == null) {
            throw new PortalException("Did not find a signup config with the ID '" + signupconfId + "'.");
        }


        // Replaces whatever items the config carried with the stored ones, or with default items
        // if none are stored.
        conf.setSignUpItems(this.loadSignUpItems(conf.getId()));


        return conf;
    }


    /**
     * A null id makes persistConfig insert a new config. Otherwise it updates the row matching id
     * and the org id supplied by the helper, and in both cases the item list is replaced.
     */
    public void saveConfig(Long id, SignUpConf signUpConf, List<SignUpItem> signUpItems, @NotNull Long orgId)
            throws ConfigException, SQLException, PortalException {

        daoFactory.updateConfigWithSupplier(orgId, ConfigType.SIGNUP_CONFIG, p ->
        {
            try {
                return persistConfig(id, signUpConf, signUpItems, p.getOrgId());
            } catch (ConfigException | SQLException e) {
                throw new ServiceStateException("Cannot update signup config: " + e.getMessage(), e);
            }
        }, this.connection);
    }

    /**
     * Items are ordered by columnIndex. The default items returned when none are stored are not
     * saved.
     */
    private final List<SignUpItem> loadSignUpItems(@NotNull Long signUpConfId) throws SQLException {
        Objects.requireNonNull(signUpConfId, "Cannot load signup items. SingUpConfId is null.");

        SignUpItem condition = new SignUpItem();
        condition.setSignUpConfId(signUpConfId);
        condition.setOrderBy("columnIndex");


        SignUpItemDao itemDao = DaoFactory.getDao(SignUpItemDao.class);

        final List<SignUpItem> result = itemDao.find(condition, connection);

        if (!result.isEmpty()) {
            return result;
        }

        return SignUpItemDao.defaultItems();
    }


    /**
     * Blank userGroupIds yields an empty set. Otherwise each comma-separated token is resolved by
     * resolveGroupTokens and the result is mapped by the helper for this org. Example: "gt_5, 12,
     * Sales" gives the ids of type group 5, the id 12 and the id of the group named Sales.
     */
    public Set<Long> resolveUserGroupIds(@NotNull SignUpConf signUpConf)
            throws SQLException, ConfigException {
        Objects.requireNonNull(signUpConf, "Cannot get usergroup ids. The SignUpConf is null.");
        Long orgId = Objects.requireNonNull(signUpConf.getOrgId(), "Cannot get usergroup ids. The org id is not set.");


        String defaultUserGroupIds = signUpConf.getUserGroupIds();

        if (StringUtils.isBlank(defaultUserGroupIds)) {
            return Collections.emptySet();
        }


        Set<Long> selected = resolveGroupTokens(Arrays.asList(defaultUserGroupIds.split(",")), orgId);


        return daoFactory.mapUserGroupIds(selected, orgId, connection);


    }

    /**
     * Each non-blank token must be a numeric login type id: Long.valueOf throws
     * NumberFormatException on anything else, whereas resolveGroupTokens skips bad tokens. The
     * group ids found for every listed login type are collected and then mapped by the helper.
     */
    public Set<Long> resolveLoginTypeGroupIds(@NotNull SignUpConf signUpConf)
            throws SQLException {
        Objects.requireNonNull(signUpConf, "Cannot get login type ids. The SignUpConf is null.");
        Long orgId = Objects.requireNonNull(signUpConf.getOrgId(), "Cannot get login type ids. The org id is not set.");


        String loginTypeIdsStr = signUpConf.getLoginTypeIds();

        if (StringUtils.isBlank(loginTypeIdsStr)) {
            return Collections.emptySet();
        }

        Set<Long> loginTypeGroupIds = new HashSet<>();
        String[] tokens = loginTypeIdsStr.split(",");
        for (final String loginTypeIdToken : tokens) {
            String trimmedToken = loginTypeIdToken.trim();

            // Skips empty entries such as the middle one in "3,,4" or a trailing comma.
            if (StringUtils.isBlank(trimmedToken)) {
                continue;
            }

            List<UserGroup> groups = UserGroupFinder.findGroups(signUpConf.getOrgId(), connection, Long.valueOf(trimmedToken));

            for (UserGroup group : groups) {
                loginTypeGroupIds.add(group.getId());
            }

        }


        return daoFactory.mapUserGroupIds(loginTypeGroupIds, orgId, connection);
    }


    /**
     * Orgs that are not hierarchical get the object back unchanged. Otherwise userGroupIds is
     * overwritten with the resolved ids joined by commas (for example "gt_5,Sales" might become
     * "17,23"). The order is that of a HashSet, so it is not fixed, and the same instance is
     * returned.
     */
    public SignUpConf mapUserGroupIds(@NotNull SignUpConf signUpConf)
            throws SQLException, ConfigException {
        Objects.requireNonNull(signUpConf, "Cannot get usergroup ids to map and set. The SignUpConf is null.");

        if (!OrgHierarchy.isHierarchical(signUpConf.getOrgId(), connection)) {
            return signUpConf;
        }

        String resultStr = this.resolveUserGroupIds(signUpConf)
                .stream()
                .map(Object::toString)
                .collect(Collectors.joining(","));

        signUpConf.setUserGroupIds(resultStr);

        return signUpConf;
    }

    // Tokens are either "gt_<typeGroupId>", a numeric group id or a group name
    private final Set<Long> resolveGroupTokens(@NotNull Collection<String> groupTokens, @NotNull Long orgId) throws SQLException, ConfigException {

        Set<Long> resultSet = new HashSet<>();

        for (final String token : groupTokens) {
            String trimmedToken = token.trim();
            if (StringUtils.isBlank(trimmedToken)) {
                continue;
            }

            // A "gt_" prefix with a suffix that is not a number, such as "gt_x", is skipped
            // silently.
            if (trimmedToken.startsWith("gt_")) {
                String idString = trimmedToken.substring("gt_".length());
                Long typeGroupId;

                try {
                    typeGroupId = Long.valueOf(idString);
                } catch (NumberFormatException nfe) {
                    continue;
                }

                resultSet.addAll(daoFactory.getUserGroupIds(typeGroupId, orgId, connection));

            } else if (StringUtils.isNumeric(trimmedToken)) {
                resultSet.add(Long.valueOf(trimmedToken));
            } else {
                // Any other token is looked up as a group name in this org. A missing group, or
                // any exception (which is logged), just drops the token.
                try {
                    UserGroup g = DaoFactory.getDao(UserGroupDao2.class).findByName(trimmedToken, orgId, connection);
                    if (g != null) {
                        resultSet.add(g.getId());
                    }
                } catch (Exception e) {
                    Log.logException(e);
                }


            }
        }

        return resultSet;
    }


    /**
     * Requires a use case and an org id. It returns 1 after an insert, otherwise the update count,
     * which must be exactly 1. A QueryException is rewrapped as ConfigException.
     */
    private final long persistConfig(Long signupConfId, SignUpConf signUpConf, List<SignUpItem> signUpItems, Long orgId) throws ConfigException, SQLException {
        Objects.requireNonNull(signUpConf.getUsecase(), "The provided SignUp config is missing a usecase");
        Objects.requireNonNull(orgId, "Cannot save signup config as the provided orgId is null");
        try {
            long updateCount = 0L;
            // On insert the org id is forced onto the config, and its new id is read back from the
            // object so the items can point to it.
            if (signupConfId == null) {
                signUpConf.setOrgId(orgId);
                this.getSignUpConfDao().insert(signUpConf, connection);
                Log.debug("Inserted the new SignUpConf for org:" + orgId);

                signupConfId = signUpConf.getId();
                updateCount = 1L;
            } else {
                SignUpConf condition = new SignUpConf();
                condition.setOrgId(orgId);
                condition.setId(signupConfId);

                // The condition matches both id and org, so an id that belongs to another org
                // updates nothing.
                updateCount = this.getSignUpConfDao().update(signUpConf, condition, connection);
                Log.debug("Updated the SignUpConf with ID:" + signupConfId);

                // Any count other than 1, including 0, aborts with ConfigException 500 before the
                // items are touched.
                if (updateCount != 1) {
                    throw new ConfigException(500, "Failed to update the SignUp config as the update affected more than one config.");
                }
            }

            SignUpItemDao signUpItemDao = DaoFactory.getDao(SignUpItemDao.class);
            // Existing items are removed first, so the list saved below replaces them instead of
            // being added to them.
            long deleteCount = signUpItemDao.deleteBySignUpConfId(signupConfId, connection);

            Log.debug("Deleted '" + deleteCount + "' SignUpItems for the SignUpConfig of org '" + orgId + "' when saving a new SignUpConfig.");

            // A null or empty list stores the default items, so a saved config always has items.
            if (signUpItems == null || signUpItems.isEmpty()) {
                signUpItems = SignUpItemDao.defaultItems();
            }

            // Each item is pointed at this config's id before it is inserted.
            for (final SignUpItem item : signUpItems) {
                item.setSignUpConfId(signupConfId);
                signUpItemDao.insert(item, connection);
            }
            return updateCount;
        } catch (QueryException qe) {
            throw new ConfigException("Failed to save the new signup configuration.", qe);
        }
    }

    /**
     * Returns the first use-case-0 config whose pubSignUpPath is not 0. If there is none, it
     * returns the first config, which always exists because loadConfigsForUsecase never returns an
     * empty list.
     */
    private final SignUpConf selectPublicConfig(Long orgId)
            throws SQLException, ConfigException {


        List<SignUpConf> configs = this.loadConfigsForUsecase(0, orgId);

        for (final SignUpConf conf : configs) {
            // Example: configs with paths 0, 0 and 7 return the third.
            if (!conf.getPubSignUpPath().equals(0L)) {
                return conf;
            }
        }

        return configs.get(0);
    }

    /**
     * Finds the org's configs for this use case and attaches each one's items ordered by
     * columnIndex. Default items are attached, unsaved, where a config has none.
     */
    @NotNull
    private final List<SignUpConf> loadConfigsForUsecase(int usecase, @NotNull Long orgId) throws SQLException, ConfigException {
        Objects.requireNonNull(orgId, "Cannort get signup config for use case. OrgId is null.");

        SignUpConf template = new SignUpConf();
        template.setOrgId(orgId);
        template.setUsecase((long) usecase);

        List<SignUpConf> signUpConfs = this.getSignUpConfDao().find(template, connection);

        // With no stored config, a default is given this use case, saved together with its own
        // items (which also gives it an id) and returned as a one-element list.
        if (signUpConfs.isEmpty()) {

            SignUpConf defaultConf = SignUpConfDao.createDefault(orgId);
            defaultConf.setUsecase((long) usecase);


            this.persistConfig(null, defaultConf, defaultConf.getSignUpItems(), orgId);

            return Collections.singletonList(defaultConf);
        }

        List<SignUpConf> resultList = new LinkedList<>();
        SignUpItemDao signUpItemDao = DaoFactory.getDao(SignUpItemDao.class);
        for (SignUpConf c : signUpConfs) {


            SignUpItem condition = new SignUpItem();
            condition.setSignUpConfId(c.getId());
            condition.setOrderBy("columnIndex");
            List<SignUpItem> signUpItems = signUpItemDao.find(condition, connection);

            if (signUpItems.isEmpty()) {
                signUpItems = SignUpItemDao.defaultItems();
            }

            c.setSignUpItems(signUpItems);
            resultList.add(c);
        }

        return resultList;
    }


    /**
     * Deletes the items of every config stored directly under the org, then lets the helper delete
     * the inherited SIGNUP_CONFIG and returns that count. The logged item total is not part of the
     * return value.
     */
    public long deleteAllConfigs(@NotNull Long orgId) throws ConfigException, SQLException {


        SignUpConf template = new SignUpConf();
        template.setOrgId(orgId);

        List<SignUpConf> configs = this.getSignUpConfDao().find(template, connection);

        int totalDelete = 0;

        for (SignUpConf c : configs) {
            SignUpItem signUpItem = new SignUpItem();
            signUpItem.setSignUpConfId(c.getId());
            totalDelete += DaoFactory.getDao(SignUpItemDao.class).delete(signUpItem, connection);
        }

        Log.warn("Deleted " + totalDelete + " SignUpItem objects from DB");

        return daoFactory.deleteInheritedConfig(orgId, ConfigType.SIGNUP_CONFIG, connection);
    }

    /**
     * Maps 0 to "loginsignup" and 1 to "extspusr"; any other value gives "none".
     */
    public static String usecaseName(int usecase) {

        switch (usecase) {
            case 0:
                return "loginsignup";
            case 1:
                return "extspusr";
        }
        return "none";
    }

    /**
     * Does the reverse of usecaseName. An unknown name throws PortalException 400, and a null name
     * makes the String switch throw NullPointerException.
     */
    public static int usecaseFromName(String usecaseName) throws PortalException {

        switch (usecaseName) {
            case "loginsignup":
                return 0;
            case "extspusr":
                return 1;
        }

        throw new PortalException("The provided SignUp usecase string doesn't correspond to any know usecase!", 400);
    }

    /**
     * An empty or null list allows every login type. Otherwise an entry must be enabled in
     * LoginType and, unless loginType is blank, equal to it after trimming. Example: with "2, 5"
     * and "5", the trimmed entry "5" matches if type 5 is enabled.
     */
    public static boolean isLoginTypeAllowed(SignUpConf signUpConf, String loginType) {
        final String loginTypes = signUpConf.getLoginTypeIds();

        if (loginTypes == null || loginTypes.isEmpty()) {
            return true;
        }

        // Each entry is parsed with Integer.valueOf, so a non-numeric or empty entry such as the
        // gap in "2,,5" throws NumberFormatException.
        for (final String lt : loginTypes.split(",")) {
            if (lt != null && LoginType.isEnabled(Integer.valueOf(lt.trim()))
                    && (!StringUtils.hasText(loginType) || lt.trim().equals(loginType.trim()))) {
                return true;
            }
        }

        // The given login type is not listed, or the listed entry is not enabled.
        return false;

    }

}
