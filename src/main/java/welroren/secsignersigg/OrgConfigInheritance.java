/*
 * Reads and writes per-organisation configuration in which a tenant may take its settings from its
 * parent org. initialize fills static registries that map config types, action names and
 * data-process rights to their service objects, and nearly every other method finds its service
 * through those maps, so initialize has to run first. For a plain org, the read methods hand the
 * org id straight to the caller's supplier. For a tenant, they load the tenant's inheritance
 * record and use it to decide whether the supplier gets the tenant id or the parent org id, and
 * whether the result is rewritten for the tenant. The write methods first require the tenant's
 * config to be editable. On the first change they copy the parent's rows to the tenant, keeping a
 * map from old ids to new ones, and then run the caller's callback against the tenant id. Bean
 * attributes are read and set by reflection from field names, and parent user-group ids are turned
 * into the ids of the tenant groups that have the same name.
 */
package welroren.secsignersigg;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.OrgInheritAction;
import welroren.bo.OrgInheritConfig;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.UserGroup;

/** 
	Util for inherited configs

**/
@Service(module = Module.IDSERVER, scope = Scope.STATELESS)
public class OrgConfigInheritance {
    
    /**
     * Maps each read or write right of a config service to that one service. Only initialize fills
     * it, through registerConfigMapping, which refuses to map a right a second time.
     */
    private static final Map<String, ConfigService<?,?>> configsByRight = new HashMap<>();
    /**
     * Unlike configsByRight, a right can map to several action providers here, and isActionAllowed
     * checks every one of them.
     */
    private static final Map<String, Set<OrgInheritActionProvider<?>>> actionsByRight = new HashMap<>();
    /**
     * Maps each config type to its service, keyed by the service's own getType. getConfigByName
     * fails as soon as a type has no entry, for example when initialize has not run.
     */
    private static final EnumMap<ConfigType, ConfigService<?,?>> inheritableConfigs = new EnumMap<>(ConfigType.class);
    /**
     * Maps each action name to its provider, keyed by the provider's own getType, and filled
     * alongside actionsByRight.
     */
    private static final EnumMap<ConfigName, OrgInheritActionProvider<?>> inheritableActions = new EnumMap<>(ConfigName.class);
    
    
    /**
     * Walks the read set and then the write set and maps every right in them to this service. If
     * the same right appears in both sets of one service, the second visit finds the first entry
     * and throws as well.
     */
    private static <T extends BaseConfig, U extends BaseDao<T>> void registerConfigMapping(ConfigService<T,U> configService) {
        for (Set<String> rights : Arrays.asList(configService.getReadPermissions(), configService.getWritePermissions())) {
            for (String dpId : rights) {
                if (configsByRight.containsKey(dpId)) {
                    throw new ServiceClassNotFoundException("A mapping already exists for dataprocess right '" + dpId + "': " + configsByRight);
                }
                configsByRight.put(dpId, configService);
            }
        }
    }
    
    /**
     * Collects providers per right in a HashSet, so registering the same provider twice for a
     * right keeps one entry, as judged by the provider's equals.
     */
    protected static void registerAction(OrgInheritActionProvider<?> actionConfigProvider) {
        for (String dpId : actionConfigProvider.getPermissionNames()) {
            actionsByRight.computeIfAbsent(dpId, k -> new HashSet<>()).add(actionConfigProvider);
        }
    }
    
    /**
     * Installed by initialize as a DaoFactory check. It throws when the class being created is
     * exactly a config service's DAO class. The message names the ServiceBinding value, or "?"
     * when the annotation is absent. In every other case it returns false.
     */
    private static boolean checkNotDirectInstance(Class<?> serviceInterface, Class<?> targetClass) {
        if (serviceInterface == targetClass) {
            String bindings = "?";
            if (serviceInterface.isAnnotationPresent(ServiceBinding.class)) {
                ServiceBinding binding = serviceInterface.getAnnotation(ServiceBinding.class);
                bindings = String.valueOf(binding.value());
            }
            throw new ServiceClassNotFoundException("Cannot create instance of " + targetClass 
                    + " directly. Use a config service from service layer to access the data layer: " + bindings);
        }
        return false;
    }
    
    /**
     * Returns null for a right that no config service registered. The cast to the caller's type
     * parameters is unchecked, so a mismatch only shows up later, where the result is used.
     */
    @Nullable
    private static <T extends BaseConfig,U extends BaseDao<T>> ConfigService<T,U> findConfigByRight(@NotNull String dataProcessId) {
        ConfigService<?,?> configService = configsByRight.get(dataProcessId);
        return (ConfigService<T, U>) configService;
    }
    
    /**
     * Throws NullPointerException, with the config type in its message, when the type has no
     * registered service. The message is built only when that happens.
     */
    @NotNull
    private static <T extends BaseConfig,U extends BaseDao<T>> ConfigService<T,U> getConfigByName(ConfigType configType) {
        return (ConfigService<T,U>) Objects.requireNonNull(inheritableConfigs.get(configType), () -> "No inheritable config found for " + configType);
    }
    
    /**
     * Returns null, not an empty set, for a right with no registered action provider.
     */
    @Nullable
    private static Set<OrgInheritActionProvider<?>> getActionsByRight(@NotNull String dataProcessId) {
        return actionsByRight.get(dataProcessId);
    }
    
    /**
     * A right that belongs to no config service counts as allowed. Otherwise the service must
     * allow both reading and writing for the inherited config.
     */
    private static <T extends BaseConfig,U extends BaseDao<T>> boolean checkRightAllowed(@NotNull InheritedConfigTO inheritedConfig, 
                                                                                        @NotNull String dataProcessId) {
        ConfigService<T,U> configService = findConfigByRight(dataProcessId);
        if (configService == null) {
            return true;
        }
        return configService.isReadAllowed(inheritedConfig, dataProcessId) && configService.isWriteAllowed(inheritedConfig, dataProcessId);
    }
    
    /**
     * Looks up the entity class of the type's service and asks BlFactory for the object bound to
     * it. The result is cast to whatever repository type the caller infers.
     */
    @NotNull
    public static <T extends BaseConfig, U extends BaseDao<T>> U createConfigRepository(@NotNull ConfigType configType) {
        return BlFactory.getServiceFor(OrgConfigInheritance.<T,U>getConfigByName(configType).getEntityClass());
    }
    
    @NotNull
    public static <T extends BaseConfig> BaseDao<T> createRepository(@NotNull Class<T> configClass) {
        return BlFactory.getServiceFor(configClass);
    }
    
    /**
     * Accepts tenant ids only, then loads the tenant's parent org by id, so every tenant read path
     * fails early for an id that is not a tenant.
     */
    @NotNull
    private static Org getParentOrgOfTenant(@NotNull Long tenantId, Connection conn) throws SQLException, ConfigException {
        if (!OrgHierarchy.isTenant(tenantId, conn)) {
            throw new ServiceStateException("Cannot get the parent org for tenant with ID '" + tenantId + "'. The parent org id is null.");
        }
        Long parentOrgId = OrgHierarchy.getParent(tenantId, conn);
        return DaoFactory.getDao(OrgHierarchy.class).findById(parentOrgId, conn);
    }
    
    /**
     * Loads any org by id without checking whether it is a tenant.
     */
    @NotNull
    static Org loadOrg(@NotNull Long orgId, Connection conn) throws SQLException, ConfigException {
        return DaoFactory.getDao(OrgHierarchy.class).findById(orgId, conn);
    }
    
    /**
     * Tenant-only version of loadOrg. Most tenant paths call it after their own isTenant check, so
     * it throws only when a caller passes a plain org directly.
     */
    @NotNull
    static Org loadTenant(@NotNull Long tenantId, Connection conn) throws SQLException, ConfigException {
        if (!OrgHierarchy.isTenant(tenantId, conn)) {
            throw new ServiceClassNotFoundException("Cannot load the tenant because the id '" + tenantId + "' does not belong to a tenant!");
        }
        return DaoFactory.getDao(OrgHierarchy.class).findById(tenantId, conn);
    }
    
    /**
     * Returns the parent id straight from OrgHierarchy, with no tenant check. prepareConfigs
     * relies on this when it fills audit fields for plain orgs too.
     */
    private static Long getParentOrgId(@NotNull Long tenantId, Connection conn) throws ConfigException, SQLException {
        return OrgHierarchy.getParent(tenantId, conn);
    }
    
    /**
     * Reads the stored action flag of one org, without falling back to the parent.
     */
    private static OrgInheritAction loadInheritAction(@NotNull Long orgId, @NotNull ConfigName action, Connection conn) throws ConfigException, SQLException {
        return DaoFactory.getDao(InheritActionRepository.class).findAction(orgId, action, conn);
    }
    
    /**
     * Reads the single inheritance record of one org, without falling back to the parent;
     * findInheritedConfig adds that fallback.
     */
    private static OrgInheritConfig loadInheritConfig(@NotNull Long orgId, @NotNull ConfigType configType, Connection conn) throws SQLException, ConfigException {
        return DaoFactory.getDao(InheritConfigRepository.class).findConfig(orgId, configType, conn);
    }
    
    /**
     * List form of loadInheritConfig, read by findInheritedConfigs for merged configs.
     */
    private static List<OrgInheritConfig> loadInheritConfigs(@NotNull Long orgId, @NotNull ConfigType configType, Connection conn) throws SQLException, ConfigException {
        return DaoFactory.getDao(InheritConfigRepository.class).findConfigs(orgId, configType, conn);
    }
    
    /**
     * Wraps the record chosen by findInheritedConfig, so the result reflects the org's own row,
     * else its parent's row, else the service's default record.
     */
    private static <T extends BaseConfig,U extends BaseDao<T>> InheritedConfigTO resolveInheritance(Org org, @NotNull ConfigType configType, Connection conn) 
            throws SQLException, ConfigException {
        return InheritedConfigTO.fromConfig(findInheritedConfig(org, configType, conn));
    }
    
    /**
     * Must run once before any lookup. The number of ConfigType constants must equal the number of
     * config services, and the number of ConfigName constants must equal the number of action
     * providers, or startup fails with a ServiceClassNotFoundException. Each service is then
     * registered under its type and rights.
     */
    public static <T extends BaseConfig,U extends BaseDao<T>> void initialize() {
        Set<ConfigService<?,?>> configServices = configImplementations;
        if (ConfigType.values().length > configServices.size()) {
            throw new ServiceClassNotFoundException("More names for inheritable configs are defined as inheritable configs are implemented.");
        }
        if (ConfigType.values().length < configServices.size()) {
            throw new ServiceClassNotFoundException("More inheritable configs are implemented as inheritable config names are defined.");
        }
        // If two services return the same type, the later one replaces the earlier one in
        // inheritableConfigs, but both still register their rights.
        for (ConfigService<?,?> configService : configServices) {
            inheritableConfigs.put(configService.getType(), configService);
            registerConfigMapping(configService);
            // Services whose class lacks the ConfigEntity annotation get a DaoFactory check, so
            // their DAO class cannot be created directly.
            if (!hasAnnotation(configService, ConfigEntity.class)) {
                // Kept in a local so the lambda compares each requested implementation class with
                // this service's DAO class.
                Class<?> entityClass = configService.getDaoClass();
                DaoFactory.addDaoCheck(configService.getDaoClass(), implClass -> checkNotDirectInstance(entityClass, implClass));
            }
        }
        // Same count check as for configs: ConfigName must have exactly as many constants as there
        // are action providers.
        Set<OrgInheritActionProvider<?>> actionConfigProviders = actionImplementations;
        if (ConfigName.values().length > actionConfigProviders.size()) {
            throw new ServiceClassNotFoundException("More names for inheritable actions are defined as inheritable actions are implemented.");
        }
        if (ConfigName.values().length < actionConfigProviders.size()) {
            throw new ServiceClassNotFoundException("More inheritable actions are implemented as inheritable action names are defined.");
        }
        for (OrgInheritActionProvider<?> actionConfigProvider : actionConfigProviders) {
            inheritableActions.put(actionConfigProvider.getType(), actionConfigProvider);
            registerAction(actionConfigProvider);
        }
    }
    
    /**
     * Fourteen service instances, built once when the class loads, in an unmodifiable set. HashSet
     * order is undefined, so the order in which initialize registers them varies.
     */
    private static Set<ConfigService<?,?>> configImplementations = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new SignUpConfigRule(), 
            new IdProfileConfigAccess(), 
            new UserConfigHandler(), 
            new WorkflowConfigHandler(), 
            new WorkflowProtocolConfigHandler(), 
            new WorkflowPresetConfigHandler(), 
            new SoftSignUnitConfigHandler(),
            new TrustCenterConfigHandler(),
            new RemoteSigProviderAccess(),
            new WorkflowConfigAccess(), 
            new SignatureAnnotationConfigRule(),
            new StripeConfigHandler(),
            new SmsProviderConfigAccess(),
            new ContactDirConfigAccess()
    )));
    
    /**
     * One provider, so initialize only passes while ConfigName declares exactly one constant.
     */
    private static Set<OrgInheritActionProvider<?>> actionImplementations = Collections.unmodifiableSet(new HashSet<>(Arrays.<OrgInheritActionProvider<?>>asList(
                new SignUpRestRule()
    )));
    
    /**
     * Builds a new inheritance record for the org from every registered service. Records that
     * compare equal collapse in the resulting set.
     */
    @NotNull
    static Set<OrgInheritConfig> getConfigsForOrg(@NotNull Long orgId) {
        return configImplementations.stream().map(configService -> configService.createInheritConfig(orgId)).collect(Collectors.toSet());
    }
    
    /**
     * Builds a new action record for the org from every registered provider.
     */
    @NotNull
    static Set<OrgInheritAction> getActionsForOrg(Long orgId) {
        return actionImplementations.stream().map(actionProvider -> actionProvider.createAction(orgId)).collect(Collectors.toSet());
    }
    
    /**
     * Lookup order: the org's own record, then its parent's record, then a new record from the
     * type's service. For example, with tenant 7 under org 3, if 7 has no row but 3 does, the
     * result is org 3's row.
     */
    @NotNull
    private static OrgInheritConfig findInheritedConfig(@NotNull Org org, @NotNull ConfigType configType, Connection conn) 
            throws ConfigException, SQLException {
        OrgInheritConfig inheritConfig = loadInheritConfig(org.getId(), configType, conn);
        if (inheritConfig != null) {
            return inheritConfig;
        }
        // A root org has no parent id, so it goes straight from its own row to the default.
        if (org.getParentId() != null) {
            inheritConfig = loadInheritConfig(org.getParentId(), configType, conn);
        }
        if (inheritConfig != null) {
            return inheritConfig;
        }
        return getConfigByName(configType).createInheritConfig(org.getId());
    }
    
    /**
     * The org's own list wins as long as it is not empty. Otherwise the parent's list is returned,
     * and an org with no parent gets an empty list.
     */
    @NotNull
    private static List<OrgInheritConfig> findInheritedConfigs(Org org, ConfigType configType, Connection conn) throws ConfigException, SQLException {
        List<OrgInheritConfig> inheritConfigs = loadInheritConfigs(org.getId(), configType, conn); 
        if (!inheritConfigs.isEmpty()) {
            return inheritConfigs;
        }
        if (org.getParentId() != null) {
            return loadInheritConfigs(org.getParentId(), configType, conn);
        }
        return Collections.emptyList();
    }

    /**
     * Plain orgs, and rights that no provider covers, are allowed. For a tenant, any provider with
     * a stored value that BeanMapper reads as true denies the right. A load error is logged and
     * also denies.
     */
    static boolean isActionAllowed(@NotNull String dataProcessId, @NotNull Long orgId, Connection conn) {
        if (!OrgHierarchy.isTenant(orgId, conn)) {
            return true;
        }
        Set<OrgInheritActionProvider<?>> actionConfigProviders = getActionsByRight(dataProcessId);
        if (actionConfigProviders == null || actionConfigProviders.isEmpty()) {
            return true;
        }
        for (OrgInheritActionProvider<?> actionConfigProvider : actionConfigProviders) {
            OrgInheritAction inheritAction = null;
            try {
                inheritAction = loadInheritAction(orgId, actionConfigProvider.getType(), conn);
            } catch (ConfigException | SQLException ex) {
                Log.logError(ex);
                return false;
            }
            // A missing action row does not block the right; the next provider is checked.
            if (inheritAction == null) {
                continue;
            }
            if (!BeanMapper.isTrue(inheritAction.getValue())) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Plain orgs, and rights with no config service, are allowed. A tenant without its own
     * inheritance row is denied, because this reads the tenant's row directly instead of using
     * resolveInheritance's parent and default fallback. A load error is logged and also denies.
     */
    static <T extends BaseConfig,U extends BaseDao<T>> boolean isConfigAllowed(@NotNull String dataProcessId, @NotNull Long orgId, Connection conn) {
        if (!OrgHierarchy.isTenant(orgId, conn)) {
            return true;
        }
        ConfigService<T,U> configService = findConfigByRight(dataProcessId);
        if (configService == null) {
            return true;
        }
        
        OrgInheritConfig inheritConfig = null;
        
        try {
            inheritConfig = loadInheritConfig(orgId, configService.getType(), conn);
        } catch (ConfigException | SQLException ex) {
            Log.logError(ex);
            return false;
        }
        
        if (inheritConfig == null) {
            return false;
        }
        
        // The service then checks both read and write access against the wrapped record.
        InheritedConfigTO inheritedConfig = InheritedConfigTO.fromConfig(inheritConfig);
        
        if (!checkRightAllowed(inheritedConfig, dataProcessId)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads the annotation from the service's runtime class, so an annotation is only seen if it
     * is kept at runtime.
     */
    private static <T extends BaseConfig,U extends BaseDao<T>,A extends Annotation> boolean hasAnnotation(@NotNull ConfigService<T,U> configService, @NotNull Class<A> annotation) {
        return configService.getClass().getAnnotation(annotation) != null;
    }
    
    /**
     * Returns the tenant's own value when the config is editable and a value exists. Otherwise it
     * starts from the service default and, for each inheritance record of the tenant (or its
     * parent if the tenant has none), sets the attribute named after the first dot of the record's
     * config field to the record's value. For example, field "a.b.c" sets attribute "b.c". The
     * result is then prepared for the tenant.
     */
    private <T extends BaseConfig,U extends BaseDao<T>> T resolveConfigValue(T configValue,
                                                                            ConfigService<T,U> configService, 
                                                                            InheritedConfigTO inheritedConfig,
                                                                            @NotNull Long orgId, 
                                                                            Connection conn) throws ConfigException, SQLException {
        if (inheritedConfig.getEditable() && configValue != null) {
            return configValue;
        }
        T defaultConfig = configService.createDefault(orgId);
        // Named parentOrg, but this loads the tenant itself, so findInheritedConfigs looks at the
        // tenant's rows before its parent's.
        Org parentOrg = loadTenant(orgId, conn);
        List<OrgInheritConfig> inheritConfigs = findInheritedConfigs(parentOrg, configService.getType(), conn);
        for (OrgInheritConfig inheritConfig : inheritConfigs) {
            final String configField = inheritConfig.getConfigField();
            int pos = configField.indexOf('.');
            // A record whose config field has no dot names no attribute and is skipped.
            if (pos < 0) {
                continue;
            }
            final String attName = configField.substring(pos + 1);
            setAttribute(defaultConfig, inheritConfig.getValue(), attName);
        }
        return prepareConfig(configService, defaultConfig, orgId, conn);
    }
    
    /**
     * Picks the org id that the caller's supplier sees. Plain orgs pass through. A tenant gets its
     * parent's id only when the config is override-only and not editable; every other case uses
     * the tenant id. Unlike getConfig, the entity is not prepared. Tenant and parent are loaded
     * first, so a tenant with a missing parent fails here.
     */
    public <E> E getEntity(@NotNull Long orgOrTenantId, 
                           @NotNull ConfigType configType, 
                           @NotNull Function<OrgIdHolder,E> entitySupplier,
                           @NotNull Class<E> entityClass,
                           Connection conn) throws SQLException, ConfigException {
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot get entity for config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot get entity for config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(entitySupplier, () -> "Cannot get entity for config '" + configType + "'. EntitySupplier is null.");
        Objects.requireNonNull(entityClass, () -> "Cannot get entity for config '" + configType + "'. Entity clas is null.");
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            return entitySupplier.apply(OrgIdHolder.of(orgOrTenantId));
        }
        final Long tenantId = orgOrTenantId;
        Org tenant = loadTenant(tenantId, conn);
        Org parentOrg = getParentOrgOfTenant(tenantId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        if (inheritedConfig.isOverrideOnly()) {
            if (!inheritedConfig.getEditable()) {
                return entitySupplier.apply(OrgIdHolder.of(parentOrg.getId()));
            }
            return entitySupplier.apply(OrgIdHolder.of(tenantId));
        }
        return entitySupplier.apply(OrgIdHolder.of(tenantId));
    }
    
    /**
     * Decision order for a tenant. Override-only and not editable gives the parent's value.
     * Override-only and editable gives the tenant's value, or the parent's if the tenant has none.
     * Mergeable goes to resolveConfigValue. Editable with a stored value gives that value.
     * Anything else gives the service default. Every parent value and default is prepared for the
     * tenant, while the tenant's own value is returned untouched.
     */
    public <T extends BaseConfig,U extends BaseDao<T>> T getConfig(@NotNull Long orgOrTenantId, 
                                                                   @NotNull ConfigType configType, 
                                                                   @NotNull Function<OrgIdHolder,T> configSupplier,
                                                                   Connection conn) throws SQLException, ConfigException {
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot get config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(configSupplier, () -> "Cannot get config '" + configType + "'. ConfigSupplier is null.");
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            return configSupplier.apply(OrgIdHolder.of(orgOrTenantId));
        }
        final Long tenantId = orgOrTenantId;
        Org tenant = loadTenant(tenantId, conn);
        Org parentOrg = getParentOrgOfTenant(tenantId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        ConfigService<T,U> configService = getConfigByName(configType);
        if (inheritedConfig.isOverrideOnly()) {
            if (!inheritedConfig.getEditable()) {
                return prepareConfig(configService, configSupplier.apply(OrgIdHolder.of(parentOrg.getId())), tenantId, conn);
            }
            T result = configSupplier.apply(OrgIdHolder.of(tenantId));
            // The supplier returning null means the tenant has no own row yet, so the parent's
            // value stands in, rewritten for the tenant.
            return result != null ? result : prepareConfig(configService, configSupplier.apply(OrgIdHolder.of(parentOrg.getId())), tenantId, conn);
        }
        if (inheritedConfig.isMergeable()) {
            return resolveConfigValue(configSupplier.apply(OrgIdHolder.of(tenantId)), configService, inheritedConfig, tenantId, conn);
        }
        // Reached only when the config is neither override-only nor mergeable. A non-editable
        // tenant skips this, so its own stored row is ignored in favour of the default.
        if (inheritedConfig.getEditable()) {
            T result = configSupplier.apply(OrgIdHolder.of(tenantId));
            if (result != null) {
                return result;
            }
        }
        T defaultValue = configService.createDefault(tenantId);
        // A service without a default yields null here, not an exception.
        if (defaultValue == null) {
            return null;
        }
        return prepareConfig(configService, defaultValue, tenantId, conn);
    }
    
    /**
     * Runs getConfig with a supplier that reads the row for whichever org id getConfig picks.
     * Checked exceptions are wrapped in ServiceStateException because Function cannot throw them.
     */
    public <T extends BaseConfig,U extends BaseDao<T>> T getConfigForOrg(@NotNull Long orgId, @NotNull ConfigType configType, Connection conn) throws SQLException, ConfigException {
        Objects.requireNonNull(orgId, () -> "Cannot get config '" + configType + "' by orgid. OrgOrTenantId is null.");
        Objects.requireNonNull(configType, () -> "Cannot get config '" + configType + "' by orgid. ConfigName is null.");
        ConfigService<T,U> configService = getConfigByName(configType);
        final U repository = createConfigRepository(configType);
        return getConfig(
                orgId, 
                configType, 
                orgIdHolder -> {
                    try {
                        return loadConfigFromRepository(configService, orgIdHolder, repository, conn);
                    } catch (SQLException | ConfigException ex) {
                        throw new ServiceStateException(ex.getMessage(), ex);
                    }
        }, conn);
    }
    
    /**
     * Builds an empty entity whose identity fields all hold the org id and uses it as a query
     * example. BaseDao.firstOrDefault then gets the matches, the config name, the org id and a
     * lazy supplier of the service default.
     */
    private <T extends BaseConfig,U extends BaseDao<T>> T loadConfigFromRepository(ConfigService<T,U> configService, 
                                                                                   OrgIdHolder orgIdHolder, 
                                                                                   BaseDao<T> repository,
                                                                                   Connection conn) throws SQLException, ConfigException {
        T toLoad = configService.newEntity();
        setAttributesList(toLoad, orgIdHolder.getOrgId(), configService.getIdentityFields());
        List<T> inheritConfigs = repository.find(toLoad, conn);
        return BaseDao.firstOrDefault(inheritConfigs, configService.getType().getConfigName(), orgIdHolder.getOrgId(), () -> configService.createDefault(orgIdHolder.getOrgId()));
    }
    
    /**
     * Returns null when no row has the id. A row owned by the caller is prepared and returned.
     * Otherwise belongsToOrg throws unless the caller is a tenant and the row belongs to its
     * parent. Such a parent row is returned only when the config is override-only or editable for
     * the tenant.
     */
    @Nullable
    public <T extends BaseConfig, U extends BaseDao<T>> T getConfigById(@NotNull Long configId, @NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection conn) throws SQLException, ConfigException, PortalException {
        Objects.requireNonNull(configId, () -> "Cannot get config '" + configType + "' by config id. ConfigId is null.");
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config '" + configType + "' by config id. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot get config '" + configType + "' by config id. ConfigName is null.");
        ConfigService<T,U> configService = getConfigByName(configType);
        U repository = createConfigRepository(configType);
        T config = repository.findById(configId, conn);
        if (config == null) {
            return null;
        }
        if (belongsToOrg(config, orgOrTenantId, configService, conn)) {
            return prepareConfig(configService, config, orgOrTenantId, conn);
        }
        // belongsToOrg returned false only after confirming a tenant, so loadTenant does not fail
        // on the tenant check here.
        Org org = loadTenant(orgOrTenantId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(org, configType, conn);
        if (!inheritedConfig.isOverrideOnly() && !inheritedConfig.getEditable()) {
            return null;
        }
        return prepareConfig(configService, config, orgOrTenantId, conn);
    }
    
    @Nullable
    public <T extends BaseConfig, U extends BaseDao<T>> T getConfigByPattern(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, @NotNull T pattern, Connection conn) 
            throws SQLException, ConfigException, PortalException {
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config list '" + configType + "' by pattern. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot get config list '" + configType + "' by pattern. ConfigName is null.");
        Objects.requireNonNull(pattern, () -> "Cannot get config list '" + configType + "' by pattern. Pattern is null.");
        // Runs the full list resolution and keeps the first element, or null when the list is
        // empty.
        return CollectionUtils.firstOrNull(getConfigListByPattern(orgOrTenantId, configType, pattern, conn));
    }
    
    /**
     * For a tenant, override-only and not editable gives the parent's list, prepared.
     * Override-only and editable also gives the parent's list while the tenant has no copy and the
     * service is not annotated with BusinessService; otherwise the tenant's own list, unprepared.
     * Outside override-only, editable gives the tenant's list, a copyable service gets a tenant
     * handler in the holder, and anything else loads the tenant's rows directly and prepares them.
     */
    @NotNull
    public <T extends BaseConfig, U extends BaseDao<T>> List<T> getConfigList(@NotNull Long orgOrTenantId, 
                                                                         @NotNull ConfigType configType, 
                                                                         @NotNull Function<OrgIdHolder<T>,List<T>> configListSupplier,
                                                                         Connection conn) throws SQLException, ConfigException, PortalException {
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config list '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot get config list '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(configListSupplier, () -> "Cannot get config list '" + configType + "'. ConfigSupplier is null.");
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            return configListSupplier.apply(OrgIdHolder.of(orgOrTenantId));
        }
        final Long tenantId = orgOrTenantId;
        Org tenant = loadTenant(tenantId, conn);
        Org parentOrg = getParentOrgOfTenant(tenantId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        ConfigService<T,U> configService = getConfigByName(configType);
        if (inheritedConfig.isOverrideOnly()) {
            if (!inheritedConfig.getEditable()) {
                return prepareConfigs(configService, configListSupplier.apply(OrgIdHolder.of(parentOrg.getId())), tenantId, conn);
            }
            if (!inheritedConfig.getHasCopy() && !hasAnnotation(configService, BusinessService.class)) {
                return prepareConfigs(configService, configListSupplier.apply(OrgIdHolder.of(parentOrg.getId())), tenantId, conn);
            }
            return configListSupplier.apply(OrgIdHolder.of(tenantId));
        }
        if (inheritedConfig.isMergeable()) {
        }
        if (inheritedConfig.isDefault()) {
        }
        if (inheritedConfig.getEditable()) {
            return configListSupplier.apply(OrgIdHolder.of(tenantId));
        }
        // Copyable services open a CrudService for the tenant and pass it in the holder, so the
        // supplier reads through it instead of through the repository. A failure to open it is
        // wrapped in ServiceStateException.
        if (configService.isCopyable()) {
            CrudService<T> handler;
            try {
                handler = configService.openHandler(tenantId, conn);
            } catch (CrudException ex) {
                throw new ServiceStateException("Cannot initialize alternative object repository.", ex);
            }
            return configListSupplier.apply(OrgIdHolder.of(tenantId, handler));
        }
        List<T> configValue = configService.loadByOrgId(tenantId, conn);
        return prepareConfigs(configService, configValue, tenantId, conn);
    }
    
    /**
     * The caller's pattern is changed in place: setOrgIdIfNeeded may write the org id that the
     * holder carries, which can be the parent's id, into its identity fields. A handler in the
     * holder, set only for copyable services, takes the query; otherwise the pattern goes to a
     * fresh repository.
     */
    public <T extends BaseConfig, U extends BaseDao<T>> List<T> getConfigListByPattern(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, @NotNull T pattern, Connection conn) 
            throws SQLException, ConfigException, PortalException {
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config list '" + configType + "' by pattern. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot get config list '" + configType + "' by pattern. ConfigName is null.");
        Objects.requireNonNull(pattern, () -> "Cannot get config list '" + configType + "' by pattern. Pattern is null.");
        return getConfigList(
                orgOrTenantId, 
                configType, 
                orgIdHolder -> {
                    try {
                        ConfigService<T, U> configService = getConfigByName(configType);
                        setOrgIdIfNeeded(pattern, orgIdHolder.getOrgId(), configService);
                        if (orgIdHolder.getHandler() != null) {
                            return orgIdHolder.getHandler().findByExample(pattern);
                        }
                        final U repository = createConfigRepository(configType);
                        List<T> inheritConfigs = repository.find(pattern, conn);
                        return inheritConfigs;
                    } catch (SQLException | CrudException ex) {
                        throw new ServiceStateException(ex.getMessage(), ex);
                    }
        }, conn);
    }
    
    /**
     * Unboxes the supplier's Long, so a null value throws NullPointerException.
     */
    public <T extends BaseConfig, U extends BaseDao<T>> long getConfigValueAsLong(@NotNull Long orgId, @NotNull ConfigType configType, @NotNull Function<OrgIdHolder,Long> valueSupplier, Connection conn) 
            throws SQLException, ConfigException {
        return this.<T,U,Long>getConfigValue(orgId, configType, valueSupplier, conn);
    }
    
    /**
     * Same org choice as getEntity: plain orgs pass through, override-only non-editable tenants
     * read from the parent, and all other tenants read their own id. The value is returned without
     * any preparation.
     */
    private <T extends BaseConfig, U extends BaseDao<T>,V> V getConfigValue(@NotNull Long orgOrTenantId, 
                                                                            @NotNull ConfigType configType, 
                                                                            @NotNull Function<OrgIdHolder,V> valueSupplier,
                                                                            Connection conn) throws SQLException, ConfigException {
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot get value from config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot get value from config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(valueSupplier, () -> "Cannot get value from config '" + configType + "'. ConfigSupplier is null.");
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            return valueSupplier.apply(OrgIdHolder.of(orgOrTenantId));
        }
        final Long tenantId = orgOrTenantId;
        Org tenant = loadTenant(tenantId, conn);
        Org parentOrg = getParentOrgOfTenant(tenantId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        V result;
        if (inheritedConfig.isOverrideOnly()) {
            if (!inheritedConfig.getEditable()) {
                result = valueSupplier.apply(OrgIdHolder.of(parentOrg.getId()));
            } else {
                result = valueSupplier.apply(OrgIdHolder.of(tenantId));
            }
        } else {
            result = valueSupplier.apply(OrgIdHolder.of(tenantId));
        }
        return result;
    }
    
    /**
     * Turns the checked exceptions of getConfigForOrg into ServiceStateException for callers that
     * cannot declare them.
     */
    public <T extends BaseConfig> T getConfigUnchecked(@NotNull Long orgId, @NotNull ConfigType configType, Connection connection) {
        try {
            return getConfigForOrg(orgId, configType, connection);
        } catch (SQLException | ConfigException exc) {
            throw new ServiceStateException(exc.getMessage(), exc);
        }
    }
    
    /**
     * Never reads stored rows. A plain org gets the unprepared service default. A tenant gets the
     * default merged with its inheritance records when the config is mergeable, otherwise the
     * default prepared for the tenant.
     */
    private <T extends BaseConfig, U extends BaseDao<T>> T loadConfig(@NotNull Long orgId, @NotNull ConfigType configType, Connection conn) throws PortalException, SQLException, ConfigException {
        Objects.requireNonNull(orgId, () -> "Cannot get config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot get config '" + configType + "'. ConfigName is null.");
        ConfigService<T,U> configService = getConfigByName(configType);
        if (!OrgHierarchy.isTenant(orgId, conn)) {
            return configService.createDefault(orgId);
        }
        Long tenantId = orgId;
        Org tenant = loadTenant(tenantId, conn);
        T defaultConfig = configService.createDefault(tenantId);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        if (inheritedConfig.isMergeable()) {
            return resolveConfigValue(defaultConfig, configService, inheritedConfig, tenantId, conn);
        }
        return prepareConfig(configService, defaultConfig, tenantId, conn);
    }
    
    /**
     * Inserts the default config for the given org or tenant.
     **/
    public <T extends BaseConfig, U extends BaseDao<T>> void insertDefaultConfig(@NotNull Long orgId, @NotNull ConfigType configType, Connection conn) throws SQLException, ConfigException, PortalException {
        // The default is built with the given id before the tenant check. A null default only logs
        // a warning, and nothing is inserted.
        Objects.requireNonNull(orgId, () -> "Cannot insert config '" + configType + "' for org. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot insert config '" + configType + "' for org. ConfigName is null.");
        T defaultValue = OrgConfigInheritance.<T,U>getConfigByName(configType).createDefault(orgId);
        if (defaultValue == null) {
            Log.logWarning("Cannot insert an org config because default config is null.");
            return;
        }
        if (!OrgHierarchy.isTenant(orgId, conn)) {
            try {
                U repository = createConfigRepository(configType);
                repository.insert(defaultValue, conn);
            } catch (QueryException | ConfigException | SQLException ex) {
                throw new ServiceStateException(ex.getMessage(), ex);
            }
        } else {
            // The only difference between the branches: a tenant must have an editable config, or
            // checkChangesAllowed throws before the insert.
            checkChangesAllowed(orgId, configType, conn);
            try {
                U repository = createConfigRepository(configType);
                repository.insert(defaultValue, conn);
            } catch (QueryException | ConfigException | SQLException ex) {
                throw new ServiceStateException(ex.getMessage(), ex);
            }
        }
    }
    
    public <T extends BaseConfig> void insertConfig(@NotNull Long orgOrTenantId, 
                                                    @NotNull ConfigType configType, 
                                                    T configObj, 
                                                    Connection conn) throws SQLException, ConfigException, PortalException {
        // Inserts through a fresh repository for the type. Failures are wrapped with the config
        // type in the message, because the callback cannot throw checked exceptions.
        insertConfigWith(orgOrTenantId, configType, configObj, (orgId, cobj) -> {
            try {
                BaseDao<T> repository = createConfigRepository(configType);
                repository.insert(cobj, conn);
            } catch (QueryException | ConfigException | SQLException ex) {
                throw new ServiceStateException("Cannot insert a new instance of config " + configType + ": " + ex.getMessage(), ex);
            }
        }, conn);
    }
    
    /**
     * Allowed only for org-scoped services. The object's identity fields must each be null or
     * equal to the target id. A tenant must be editable, and the first change copies the parent's
     * rows to the tenant before the inserter runs with the tenant id, so the tenant ends up with
     * the parent's rows plus the new one.
     */
    public <T extends BaseConfig,U extends BaseDao<T>> void insertConfigWith(@NotNull Long orgOrTenantId, 
                                                                             @NotNull ConfigType configType, 
                                                                             T configObj, 
                                                                             ConfigAction<OrgIdHolder,T> inserter,
                                                                             Connection conn) throws SQLException, ConfigException, PortalException {
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot insert config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot insert config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(configObj, () -> "Cannot insert config '" + configType + "'. Pattern is null.");
        Objects.requireNonNull(inserter, () -> "Cannot insert config '" + configType + "'. Inserter is null.");
        ConfigService<T,U> configService = getConfigByName(configType);
        if (!configService.isOrgScoped()) {
            throw new ServiceClassNotFoundException("Cannot insert new config " + configType + " because it does not use auto id generation.");
        }
        checkOrgIdMatches(configObj, orgOrTenantId, configService, conn);
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            inserter.process(OrgIdHolder.of(orgOrTenantId), configObj);
            return;
        }
        final Long tenantId = checkChangesAllowed(orgOrTenantId, configType, conn);
        final Org tenant = loadTenant(tenantId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        if (!inheritedConfig.getHasCopy()) {
            final Long parentOrgId = tenant.getParentId();
            copyConfigToTenant(parentOrgId, tenantId, configType, conn);
        }
        inserter.process(OrgIdHolder.of(tenantId), configObj);
    }
    
    /**
     * For a tenant, requires an editable config. Org-scoped services copy the parent's rows first
     * when the tenant has no copy, while other services go straight to the callback. The
     * callback's long result is returned as it is.
     */
    public <T extends BaseConfig,U extends BaseDao<T>> long updateConfigWithSupplier(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, LongValueExtractor<OrgIdHolder> configUpdater, Connection conn) throws PortalException, SQLException, ConfigException {
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot update config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot update config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(configUpdater, () -> "Cannot update config '" + configType + "'. ConfigSupplier is null.");
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            return configUpdater.toLong(OrgIdHolder.of(orgOrTenantId));
        }
        final ConfigService<T,U> configService = getConfigByName(configType);
        
        final Long tenantId = checkChangesAllowed(orgOrTenantId, configType, conn);
        final Org tenant = loadTenant(tenantId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        if (configService.isOrgScoped() && !inheritedConfig.getHasCopy()) {
            final Long parentOrgId = tenant.getParentId();
            copyConfigToTenant(parentOrgId, tenantId, configType, conn);
        }
        return configUpdater.toLong(OrgIdHolder.of(tenantId));
    }
    
    /**
     * For a plain org, the update is limited to the row that has both the id and the org's
     * identity value. For a tenant without a copy, the parent's rows are copied first and the id
     * is translated. For example, parent row 42 copied as 108 makes the update target 108. A
     * missing mapping throws.
     */
    public <T extends BaseConfig,U extends BaseDao<T>> long updateConfigById(@NotNull Long orgId, @NotNull Long configId, @NotNull T configObj, @NotNull ConfigType configType, Connection conn) 
            throws SQLException, ConfigException, PortalException {
        Objects.requireNonNull(orgId, () -> "Cannot update config '" + configType + "' by config id. OrgId is null.");
        Objects.requireNonNull(configId, () -> "Cannot update config '" + configType + "' by config id. ConfigId is null.");
        Objects.requireNonNull(configType, () -> "Cannot update config '" + configType + "' by config id. ConfigName is null.");
        Objects.requireNonNull(configObj, () -> "Cannot update config '" + configType + "' by config id. Pattern is null.");
        ConfigService<T,U> configService = getConfigByName(configType);
        // Runs before the org-scope check, so a mismatching identity value fails first, whatever
        // the service type.
        checkOrgIdMatches(configObj, orgId, configService, conn);
        if (!configService.isOrgScoped()) {
            throw new ServiceClassNotFoundException("Cannot insert new config " + configType + " because it does not use auto id generation.");
        }
        if (!OrgHierarchy.isTenant(orgId, conn)) {
            T idPattern = configService.newEntity();
            idPattern.setId(configId);
            setOrgIdAttributes(idPattern, orgId, configService.getIdentityFields());
            try {
                U repository = createConfigRepository(configType);
                return repository.update(configObj, idPattern, conn);
            } catch (QueryException ex) {
                throw new ServiceStateException("Cannot update config by id: " + ex.getMessage(), ex);
            }
        }
        Long tenantId = checkChangesAllowed(orgId, configType, conn);
        Org tenant = loadTenant(tenantId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        Long newConfigId = configId;
        if (configService.isOrgScoped() && !inheritedConfig.getHasCopy()) {
            final Long parentOrgId = tenant.getParentId();
            Map<Long,Long> idMapping = copyConfigToTenant(parentOrgId, tenantId, configType, conn);
            newConfigId = idMapping.get(configId);
            if (newConfigId == null) {
                throw new ServiceStateException("Did not find a mapping for config id " + configId + " after a copy was created (" + idMapping + "). An update cannot be done."); 
            }
        }
        // The updated values carry the tenant id in their identity fields, while the tenant's
        // where-pattern holds only the id.
        setOrgIdAttributes(configObj, tenantId, configService.getIdentityFields());
        T idPattern = configService.newEntity();
        idPattern.setId(newConfigId);
        try {
            U repository = createConfigRepository(configType);
            return repository.update(configObj, idPattern, conn);
        } catch (QueryException ex) {
            throw new ServiceStateException("Cannot update config by id: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * The pattern is changed in place. Its id is translated to the tenant's copy when a copy is
     * made here, and its identity fields are set to the target before the updater runs. The
     * updater's long result is returned as it is.
     */
    public <T extends BaseConfig, U extends BaseDao<T>> long updateConfigWithUpdater(@NotNull Long orgOrTenantId, 
                                                                                     @NotNull ConfigType configType, 
                                                                                     @NotNull T pattern, 
                                                                                     SqlLongFunction<OrgIdHolder,T> configUpdater, 
                                                                                     Connection conn) throws PortalException, SQLException, ConfigException {
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot update config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot update config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(pattern, () -> "Cannot update config '" + configType + "'. Pattern is null.");
        Objects.requireNonNull(configUpdater, () -> "Cannot update config '" + configType + "'. ConfigUpdater is null.");
        ConfigService<T,U> configService = getConfigByName(configType);
        checkOrgIdMatches(pattern, orgOrTenantId, configService, conn);
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            setOrgIdAttributes(pattern, orgOrTenantId, configService.getIdentityFields());
            return configUpdater.compute(OrgIdHolder.of(orgOrTenantId), pattern);
        }
        Long tenantId = checkChangesAllowed(orgOrTenantId, configType, conn);
        Org tenant = loadTenant(tenantId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        if (configService.isOrgScoped() && !inheritedConfig.getHasCopy()) {
            final Long parentOrgId = tenant.getParentId();
            Map<Long,Long> configMap = copyConfigToTenant(parentOrgId, tenantId, configType, conn);
            final Long id = pattern.getId();
            // A pattern without an id is not translated, and after the copy it applies to all of
            // the tenant's rows that match it.
            if (id != null) {
                Long newId = configMap.get(id);
                if (newId == null) {
                    throw new ServiceStateException("Did not find a mapping for config id " + id + " after a copy was created (" + configMap + "). An update cannot be done."); 
                }
                pattern.setId(newId);
            }
        }
        setOrgIdAttributes(pattern, tenantId, configService.getIdentityFields());
        return configUpdater.compute(OrgIdHolder.of(tenantId), pattern);
    }
    
    /**
     * For services that are not org-scoped, which keep one row per org. A tenant must be editable.
     * With no row yet, a null default inserts a copy of the given object and returns 1. Otherwise
     * the default is inserted and then updated with the given values, so the stored row holds the
     * caller's values either way.
     */
    public <T extends BaseConfig, U extends BaseDao<T>> long updateOrgConfig(@NotNull Long orgId, 
                                                                             @NotNull ConfigType configType, 
                                                                             @NotNull T configObj, 
                                                                             Connection conn) throws PortalException, SQLException, ConfigException {
        ConfigService<T,U> configService = getConfigByName(configType);
        if (configService.isOrgScoped()) {
            throw new ServiceClassNotFoundException("Cannot update a config with autoid '" + configType + "' in org config update method.");
        }
        if (OrgHierarchy.isTenant(orgId, conn)) {
            Org tenant = loadTenant(orgId, conn);
            InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
            if (!inheritedConfig.getEditable()) {
                throw new ServiceStateException("Cannot update config. Changes and updates are disabled by the parent org.");
            }
        }
        U repository = createConfigRepository(configType);
        // countConfigs throws when more than one row exists, so this branch sees zero rows or
        // exactly one.
        if (!countConfigs(configService, orgId, configType, repository, conn)) {
            T defaultValue = configService.createDefault(orgId);
            if (defaultValue == null) {
                T copy = copyPattern(configObj, orgId, configService);
                saveToRepository(configService, orgId, copy, repository, conn);
                return 1L;
            }
            saveToRepository(configService, orgId, defaultValue, repository, conn);
        }
        // Identity fields are cleared on the copy so checkOrgIdMatches accepts it.
        // updateConfigWithUpdater then writes the target id back before the update.
        T copy = copyPattern(configObj, null, configService);
        return updateConfigWithUpdater(
                orgId, 
                configType, 
                copy, 
                (orgIdHolder, globalCopy) -> {
                    try {
                        return updateInRepository(configService, orgIdHolder.getOrgId(), globalCopy, repository, conn);
                    } catch (ConfigException | SQLException ex) {
                        throw new ServiceStateException(ex.getMessage(), ex);
                    }
        }, conn);
    }
    
    /**
     * Clones the config and writes the given id, possibly null, into every identity field. How
     * deep the copy goes depends on the config class's clone. A CloneNotSupportedException is
     * wrapped.
     */
    private <T extends BaseConfig,U extends BaseDao<T>> T copyPattern(T configObj, Long orgId, ConfigService<T,U> configService) {
        T copy;
        try {
            copy = (T) configObj.clone();
        } catch (CloneNotSupportedException ex) {
            throw new ServiceStateException("Cannot create copy of given pattern for " + configService.getType() + ": " + ex.getMessage(), ex);
        }
        setAttributesList(copy, orgId, configService.getIdentityFields());
        return copy;
    }
    
    /**
     * Counts the rows whose identity fields hold the org id. More than one throws
     * ServiceClassNotFoundException. The result says whether exactly one exists.
     */
    private <T extends BaseConfig,U extends BaseDao<T>> boolean countConfigs(ConfigService<T,U> configService, Long orgId, ConfigType configType, BaseDao<T> repository, Connection conn) throws SQLException {
        T idPattern = configService.newEntity();
        setAttributesList(idPattern, orgId, configService.getIdentityFields());
        long configs = repository.count(idPattern, conn);
        if (configs > 1) {
            throw new ServiceClassNotFoundException("Found " + configs + " configurations of " + configType 
                    + " for org with ID '" + orgId + "'. Must be exactly 1!");
        }
        return configs > 0;
    }
    
    /**
     * The number of rows of the config type whose identity fields hold the org id.
     */
    public <T extends BaseConfig,U extends BaseDao<T>> long countConfigs(@NotNull Long orgId, @NotNull ConfigType configType, Connection conn) throws SQLException {
        // Unlike the private overload, this returns the raw count and does not throw when several
        // rows exist.
        ConfigService<T,U> configService = getConfigByName(configType);
        T idPattern = configService.newEntity();
        setAttributesList(idPattern, orgId, configService.getIdentityFields());
        return OrgConfigInheritance.<T,U>createConfigRepository(configType).count(idPattern, conn);
    }
    
    /**
     * Updates only the rows whose identity fields equal the org id, and converts QueryException to
     * ConfigException so callers handle one checked type.
     */
    private <T extends BaseConfig,U extends BaseDao<T>> long updateInRepository(ConfigService<T,U> configService, Long orgId, T globalCopy, BaseDao<T> repository, Connection conn) throws SQLException, ConfigException {
        T pattern = configService.newEntity();
        setAttributesList(pattern, orgId, configService.getIdentityFields());
        try {
            return repository.update(globalCopy, pattern, conn);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Plain insert. QueryException becomes ConfigException, matching updateInRepository.
     */
    private <T extends BaseConfig,U extends BaseDao<T>> void saveToRepository(ConfigService<T,U> configService, Long orgId, T defaultValue, BaseDao<T> repository, Connection conn) throws SQLException, ConfigException {
        try {
            repository.insert(defaultValue, conn);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }
    
    /**
     * For a tenant, requires an editable config and copies the parent's rows when no copy exists.
     * This applies to every service, unlike the update paths, which copy only for org-scoped
     * services. The deleter then runs with the tenant id.
     */
    public <T extends BaseConfig, U extends BaseDao<T>> long deleteConfig(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, LongExtractor<OrgIdHolder> configDeleter, Connection conn) throws PortalException, SQLException, ConfigException {
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot delete config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot delete config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(configDeleter, () -> "Cannot delete config '" + configType + "'. ConfigDeleter is null.");
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            return configDeleter.toLong(OrgIdHolder.of(orgOrTenantId));
        }
        Long tenantId = checkChangesAllowed(orgOrTenantId, configType, conn);
        Org tenant = loadTenant(tenantId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        if (!inheritedConfig.getHasCopy()) {
            Long parentOrgId = tenant.getParentId();
            copyConfigToTenant(parentOrgId, tenantId, configType, conn);
        }
        return configDeleter.toLong(OrgIdHolder.of(tenantId));
    }
    
    /**
    Deletes the configs of the org through the repository given by the supplier
    instead of a repository created from the config service.
    **/
    public <T extends BaseConfig, U extends BaseDao<T>> long deleteConfigFromSupplier(@NotNull Long orgId, 
                                                                                      @NotNull ConfigType configType, 
                                                                                      Supplier<BaseDao<T>> objectSupplier,
                                                                                      Connection conn) throws ConfigException, SQLException {
        // Deletes every row whose identity fields equal the org id, through the supplied
        // repository, without any tenant or editability check.
        ConfigService<T,U> configService = getConfigByName(configType);
        
        T idPattern = configService.newEntity();
        setAttributesList(idPattern, orgId, configService.getIdentityFields());
        BaseDao<T> repository = objectSupplier.get();
        return repository.delete(idPattern, conn);
    }
    
    /**
     * Delete config by pattern. In contrast to the methods that delete by id this method will
     * delete everything matching the pattern object so depending on the service settings
     * the whole content of the table might be deleted! (if there are no attributes or the
     * given attributes match all lines in the table)
     */
    public <T extends BaseConfig, U extends BaseDao<T>> long deleteConfigPattern(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, @NotNull T pattern, Connection conn) throws PortalException, SQLException, ConfigException {
        // The pattern is changed in place by setOrgIdIfNeeded. A tenant must be editable, but no
        // parent rows are copied here, so the delete only reaches rows already stored under the
        // tenant.
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot delete config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot delete config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(pattern, () -> "Cannot delete config '" + configType + "'. Pattern is null.");
        ConfigService<T,U> configService = getConfigByName(configType);
        checkOrgIdMatches(pattern, orgOrTenantId, configService, conn);
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            setOrgIdIfNeeded(pattern, orgOrTenantId, configService);
            U repository = createConfigRepository(configType);
            return repository.delete(pattern, conn);
        }
        Long tenantId = checkChangesAllowed(orgOrTenantId, configType, conn);
        setOrgIdIfNeeded(pattern, tenantId, configService);
        U repository = createConfigRepository(configType);
        return repository.delete(pattern, conn);
    }
    
    /**
     * getConfigById returning null, for a missing row or one the tenant may not see, makes this a
     * silent no-op. A plain org, or a tenant deleting its own row, deletes by id through
     * deleteConfig. A tenant deleting a parent row gets a copy first and deletes the translated
     * copy, so the parent's row stays. For example, parent row 42 copied as 108 deletes 108.
     */
    public <T extends BaseConfig, U extends BaseDao<T>> void deleteConfigById(@NotNull Long configId, @NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection conn) throws PortalException, SQLException, ConfigException {
        Objects.requireNonNull(configId, () -> "Cannot delete config '" + configType + "' by config id. ConfigId is null.");
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot delete config '" + configType + "' by config id. OrgId is null.");
        Objects.requireNonNull(configType, () -> "Cannot delete config '" + configType + "' by config id. ConfigName is null.");
        ConfigService<T,U> configService = getConfigByName(configType);
        T configObj = getConfigById(configId, orgOrTenantId, configType, conn);
        if (configObj == null) {
            return;
        }
        // Checked only after the lookup, so a missing row returns quietly even for services that
        // are not org-scoped.
        if (!configService.isOrgScoped()) {
            throw new ServiceClassNotFoundException("Cannot insert new config " + configType + " because it does not use auto id generation.");
        }
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn) || belongsToOrg(configObj, orgOrTenantId, configService, conn)) {
            deleteConfig(
                    orgOrTenantId, 
                    configType, 
                    orgIdHolder -> {
                        T idPattern = configService.newEntity(); 
                        idPattern.setId(configId);
                        try {
                            U repository = createConfigRepository(configType);
                            repository.delete(idPattern, conn);
                            return 1L;
                        } catch (ConfigException | SQLException ex) {
                            throw new ServiceStateException("Cannot delete config by id: " + ex.getMessage(), ex);
                        }
            }, conn);
            return;
        }
        // Named orgId but holds the tenant id, since the branch above handled plain orgs and the
        // tenant's own rows.
        Long orgId = checkChangesAllowed(orgOrTenantId, configType, conn);
        Org tenant = loadTenant(orgId, conn);
        Long newConfigId = configId;
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        if (!inheritedConfig.getHasCopy()) {
            final Long parentOrgId = tenant.getParentId();
            Map<Long,Long> idMapping = copyConfigToTenant(parentOrgId, orgId, configType, conn);
            newConfigId = idMapping.get(configId);
            if (newConfigId == null) {
                throw new ServiceStateException("Did not find a mapping for config id " + configId + " after a copy was created (" + idMapping + "). The config cannot be deleted.");
            }
        }
        final Long innerConfigId = newConfigId;
        deleteConfig(
                orgId, 
                configType, 
                orgIdHolder -> {
                    T idPattern = configService.newEntity(); 
                    idPattern.setId(innerConfigId);
                    try {
                        U repository = createConfigRepository(configType);
                        repository.delete(idPattern, conn);
                        return 1L;
                    } catch (ConfigException | SQLException ex) {
                        throw new ServiceStateException("Cannot delete config by id: " + ex.getMessage(), ex);
                    }
        }, conn);
    }
    
    /**
     * Copies the config of the parent org to the tenant and marks the config as copied for the tenant.
     */
    private <T extends BaseConfig,U extends BaseDao<T>,B extends BaseConfig> Map<Long,Long> copyConfigToTenant(@NotNull Long parentOrgId, 
                                                                                                               @NotNull Long tenantId, 
                                                                                                               @NotNull ConfigType configType, 
                                                                                                               Connection conn) throws SQLException, ConfigException, PortalException {
        // The org must be the tenant's parent, or the same id. The config entity must define at
        // least one identity field as an attribute. Default and mergeable configs insert the
        // tenant's service default, unless the entity is a template, and return an empty mapping.
        // Every path that reaches the end records the copy for the tenant, so later writes see it.
        checkParentOf(parentOrgId, tenantId, "Cannot create config copy for tenant", conn);
        ConfigService<T,U> configService = getConfigByName(configType);
        U repository = createConfigRepository(configType);
        T configObject = configService.newEntity();
        boolean hasAttribute = hasDefAttribute(configObject, configService.getIdentityFields());
        if (!hasAttribute) {
            throw new ServiceStateException("Cannot create copy of config from parent org as the config '" + configType + "' does not have any orgId attribute.");
        }
        Org tenant = loadTenant(tenantId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        boolean isDefault = inheritedConfig.isDefault() || inheritedConfig.isMergeable();
        
        if (isDefault) {
            Map<Long,Long> idMapping;
            if (configObject.isTemplate()) {
                idMapping = Collections.emptyMap();
            } else {
                T defaultConfig = configService.createDefault(tenantId);
                if (defaultConfig != null) {
                    try {
                        repository.insert(defaultConfig, conn);
                    } catch (QueryException | ConfigException | SQLException ex) {
                        throw new ServiceStateException("Cannot insert copy of config from default config object: " + ex.getMessage(), ex);
                    }
                }
                // In the default branch no parent rows are copied, so the mapping is empty and a
                // config id lookup finds nothing.
                idMapping = Collections.emptyMap();
            }
            InheritConfigRepository inheritConfigRepository = DaoFactory.getDao(InheritConfigRepository.class);
            inheritConfigRepository.insertInheritConfig(tenantId, configService.getType(), conn);
            return idMapping;
        }
        
        // The entity's identity fields are set to the parent id so it serves as the query for the
        // parent's rows.
        setAttributesList(configObject, parentOrgId, configService.getIdentityFields());
        Map<Long,Long> result;
        // Org-scoped services copy every parent row and return old-to-new ids. The other services
        // copy one row and return a single entry mapping the parent org id to the tenant id.
        if (configService.isOrgScoped()) {
            List<T> configs = repository.find(configObject, conn);
            // Called after the parent's rows are read and before any copy is inserted.
            configService.onOrgAssigned(tenantId, conn);
            Map<Long,Long> oldIdsToNewOnes = copyConfigList(configs, repository, configService, tenantId, conn);
            // Child records of the parent whose foreign key points at a copied row get the new
            // key. Their user-group fields are then remapped, and prepareFor runs only when every
            // non-null group field could be mapped.
            List<ConfigService.KeyedEntry<B>> foreignKeyHolders = configService.loadChildren(parentOrgId, conn);
            for (ConfigService.KeyedEntry<B> foreignKeyHolder : foreignKeyHolders) {
                B configObj = foreignKeyHolder.getValue();
                Long oldFkValue = getAttributeAs(configObj, foreignKeyHolder.getKey(), Long.class);
                // Children with no key, or a key that was not copied, are left unchanged.
                if (oldFkValue == null) {
                    continue;
                }
                Long newId = oldIdsToNewOnes.get(oldFkValue);
                if (newId == null) {
                    continue;
                }
                setAttribute(configObj, newId, foreignKeyHolder.getKey());
                boolean translatedId = remapOrgAttributes(configService.getExcludedFields(), configObj, tenantId, conn);
                if (!translatedId) {
                    continue;
                }
                boolean translatedTenantId = remapTenantAttributes(configService.getTransientFields(), configObj, tenantId, conn);
                if (!translatedTenantId) {
                    continue;
                }
                configService.prepareFor(configObj, conn);
            }
            result = oldIdsToNewOnes;
        } else {
            // Takes the parent's stored row, or the parent's default when none is found. With
            // neither, a warning is logged and an empty mapping is returned before the copy is
            // recorded.
            T defaultValue = loadConfigFromRepository(configService, OrgIdHolder.of(parentOrgId), repository, conn);
            if (defaultValue == null) {
                defaultValue = configService.createDefault(parentOrgId);
            }
            if (defaultValue == null) {
                Log.logWarning("Cannot insert copy of config of parent org because default config is null.");
                return Collections.emptyMap();
            }
            // The return value can be ignored because preparation rewrites the same object, which
            // is then inserted.
            prepareConfig(configService, defaultValue, tenantId, conn);
            try {
                repository.insert(defaultValue, conn);
            } catch (QueryException | ConfigException | SQLException ex) {
                throw new ServiceStateException("Cannot insert copy of config from parent org: " + ex.getMessage(), ex);
            }
            result = Collections.singletonMap(parentOrgId, tenantId);
        }
        InheritConfigRepository inheritConfigRepository = DaoFactory.getDao(InheritConfigRepository.class);
        inheritConfigRepository.insertInheritConfig(tenantId, configService.getType(), conn);
        return result;
    }
    
    /**
     * For each parent row, the old id is kept, the row is rewritten for the tenant, and its id is
     * cleared so the insert creates a new row. The id read back after the insert is mapped from
     * the old id. A failed insert stops the copy with a ServiceStateException.
     */
    private <T extends BaseConfig,U extends BaseDao<T>> Map<Long,Long> copyConfigList(List<T> configs, BaseDao<T> repository, ConfigService<T, U> configService, @NotNull Long tenantId, Connection conn) throws ConfigException, SQLException {
        Map<Long,Long> mapping = new HashMap<>();
        for (T originalConfig : configs) {
            Long originalId = originalConfig.getId();
            prepareConfig(configService, originalConfig, tenantId, conn);
            // The cast picks the Long overload of setId for a null argument.
            originalConfig.setId((Long)null);
            try {
                repository.insert(originalConfig, conn);
            } catch (QueryException | ConfigException | SQLException ex) {
                throw new ServiceStateException("Cannot insert copy of config list from parent org: " + ex.getMessage(), ex);
            }
            mapping.put(originalId, originalConfig.getId());
        }
        return mapping;
    }
    
    /**
     * Compares names ignoring case, so identity field "ORGID" matches attribute "orgId". It is
     * enough for any one identity field to be present.
     */
    private <T extends BaseConfig> boolean hasDefAttribute(@NotNull T configObj, @NotNull List<String> identityFields) {
        Set<String> cols = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        cols.addAll(Arrays.asList(configObj.defAttributes()));
        for (String field : identityFields) {
            if (cols.contains(field)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * loadTenant throws for a plain org, so this is called only on tenant paths. It returns the
     * same id so callers can bind it as the tenant id.
     */
    @NotNull
    private <T extends BaseConfig> Long checkChangesAllowed(@NotNull Long orgId, @NotNull ConfigType configType, Connection conn) throws SQLException, ConfigException, PortalException {
        Org tenant = loadTenant(orgId, conn);
        InheritedConfigTO inheritedConfig = resolveInheritance(tenant, configType, conn);
        if (!inheritedConfig.getEditable()) {
            throw new ServiceStateException("Cannot update (or delete) config. Changes and updates are disabled by the parent org.");
        }
        return orgId;
    }
    
    /**
     * Every identity field must be null or equal to the target id; nulls pass, and the values are
     * filled in later. Values are converted to Long before the comparison.
     */
    private <T extends BaseConfig, U extends BaseDao<T>> void checkOrgIdMatches(T configObj, @NotNull Long orgOrTenantId, ConfigService<T,U> configService, Connection conn) {
        for (String field : configService.getIdentityFields()) {
            final Long orgId = getAttributeAs(configObj, field, Long.class);
            if (orgId != null && !orgId.equals(orgOrTenantId)) {
                throw new ServiceClassNotFoundException("The config pattern contains a value for the org id which does not match the org/tenant id (orgIdFromConfig=" + orgId + ", orgOrTenantId=" + orgOrTenantId + ")");
            }
        }
    }
    
    /**
     * True when the first non-null identity field equals the caller's id. A row with no identity
     * value logs a warning and then goes through the same checks. For a plain org a mismatch
     * throws. For a tenant the row must belong to its parent, or this throws, and false then means
     * the row is the parent's.
     */
    private <T extends BaseConfig,U extends BaseDao<T>> boolean belongsToOrg(T configObj, Long orgOrTenantId, ConfigService<T,U> configService, Connection conn) throws SQLException, ConfigException {
      Long orgIdFromConfig = this.<T,Long>getFirstAttribute(configObj, configService.getIdentityFields(), Long.class);
      if (orgIdFromConfig == null) {
          Log.logWarning("The loaded config '" + configService.getType() + "' (" + configObj + ") with ID '" + configObj.getId() + "' does not have an attribute orgId to check whether it belongs to the org/tenant '" + orgOrTenantId + "'.");
      }
      if (Objects.equals(orgOrTenantId, orgIdFromConfig)) {
          return true;
      }
      if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
          throw new ServiceClassNotFoundException("The loaded config '" + configService.getType() + "' belongs to a different org.");
      }
      Org tenant = loadTenant(orgOrTenantId, conn);
      if (!Objects.equals(tenant.getParentId(), orgIdFromConfig)) {
          throw new ServiceClassNotFoundException("The loaded config '" + configService.getType() + "' does not belong to the parent org of the tenant with Id '" + orgOrTenantId + "'.");
      }
      return false;
    }
    
    /**
     * A null value passes through. Otherwise the object is changed in place and that same object
     * is returned.
     */
    private <T extends BaseConfig,U extends BaseDao<T>> T prepareConfig(ConfigService<T,U> configService, @Nullable T configValue, @NotNull Long orgOrTenantId, Connection conn) throws ConfigException, SQLException {
        if (configValue == null) {
            return configValue;
        }
        return prepareConfigs(configService, Collections.singletonList(configValue), orgOrTenantId, conn).get(0);
    }
    
    /**
     * Applies, in this order: identity fields set to the target id, audit fields set to the
     * target's parent id, excluded fields remapped as user-group ids, transient fields remapped as
     * generic user-group ids, then the service's field updaters, and for tenants postProcess.
     * Because updaters run after the remapping, they see the already remapped values.
     */
    @NotNull
    private <T extends BaseConfig,U extends BaseDao<T>> List<T> prepareConfigs(ConfigService<T,U> configService, @NotNull List<T> configs, @NotNull Long orgOrTenantId, Connection conn) throws ConfigException, SQLException {
        configs.forEach(config -> setOrgIdAttributes(config, orgOrTenantId, configService.getIdentityFields()));
        if (!configService.getAuditFields().isEmpty()) {
            // Looked up once for all configs, and only when the service declares audit fields,
            // which saves a database call.
            Long parentOrgId = getParentOrgId(orgOrTenantId, conn);
            for (String field : configService.getAuditFields()) {
                configs.forEach(config -> setOrgIdAttribute(config, parentOrgId, field));
            }
        }
        // Mapping failures are ignored here. A group that cannot be mapped keeps its parent-org
        // id.
        remapOrgReferences(configService.getExcludedFields(), configs, orgOrTenantId, conn);
        remapTenantReferences(configService.getTransientFields(), configs, orgOrTenantId, conn);
        for (Map.Entry<String, BiFunction<Long,Object,Object>> configField : configService.getFieldUpdaters().entrySet()) {
            for (T config : configs) {
                Object oldValue = getAttribute(config, configField.getKey());
                // Each updater gets the target org id and the field's current value, and its
                // result is written back, converted by setAttribute.
                Object newValue = configField.getValue().apply(orgOrTenantId, oldValue);
                setAttribute(config, newValue, configField.getKey());
            }
        }
        if (OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            configs.forEach(configService::postProcess);
        }
        return configs;
    }
    
    private <T extends BaseConfig> void remapOrgReferences(@NotNull List<String> orgFields, @NotNull List<T> configs, @NotNull Long orgOrTenantId, Connection conn) {
        for (T config : configs) {
            remapOrgAttributes(orgFields, config, orgOrTenantId, conn);
        }
    }
    
    /**
     * Null fields are skipped and count as success. A group with no same-named group in the target
     * keeps its old id and makes the result false, while the remaining fields are still processed.
     */
    private <T extends BaseConfig> boolean remapOrgAttributes(@NotNull List<String> orgFields, @NotNull T config, @NotNull Long orgOrTenantId, Connection conn) {
        boolean allUpdated = true;
        for (String attributeUserGroup : orgFields) {
            Long usergroupId = getAttributeAs(config, attributeUserGroup, Long.class);
            if (usergroupId == null) {
                continue;
            }
            Long newId = mapUserGroupId(usergroupId, orgOrTenantId, conn);
            if (newId == null) {
                allUpdated = false;
                continue;
            }
            setAttribute(config, newId, attributeUserGroup);
        }
        return allUpdated;
    }
    
    private <T extends BaseConfig> void remapTenantReferences(@NotNull List<String> tenantFields, @NotNull List<T> configs, @NotNull Long orgOrTenantId, Connection conn) {
        for (T config : configs) {
            remapTenantAttributes(tenantFields, config, orgOrTenantId, conn);
        }
    }
    
    /**
     * Same contract as remapOrgAttributes, but the ids are generic user groups mapped through
     * mapGenericUserGroupId.
     */
    private <T extends BaseConfig> boolean remapTenantAttributes(@NotNull List<String> tenantFields, @NotNull T config, @NotNull Long orgOrTenantId, Connection conn) {
        boolean allUpdated = true;
        for (String attributeUserGroup : tenantFields) {
            Long usergroupId = getAttributeAs(config, attributeUserGroup, Long.class);
            if (usergroupId == null) {
                continue;
            }
            Long newId = mapGenericUserGroupId(usergroupId, orgOrTenantId, conn);
            if (newId == null) {
                allUpdated = false;
                continue;
            }
            setAttribute(config, newId, attributeUserGroup);
        }
        return allUpdated;
    }
    
    private <T extends BaseConfig> void setOrgIdAttribute(@NotNull T config, Long orgId, @NotNull String field) {
        setAttribute(config, orgId, field);
    }
    
    private <T extends BaseConfig> void setOrgIdAttributes(@NotNull T config, Long orgId, @NotNull List<String> orgIds) {
        setAttributesList(config, orgId, orgIds);
    }
    
    private <T extends BaseConfig,U extends BaseDao<T>> void setOrgIdIfNeeded(@NotNull T config, @NotNull Long orgId, ConfigService<T,U> configService) {
        // For org scoped configs that already have an id and an org id, the identity fields are
        // left as they are. Otherwise a lookup or delete is narrowed to the org.
        if (!configService.isOrgScoped() || config.getId() == null
                || this.<T,Long>getFirstAttribute(config, configService.getIdentityFields(), Long.class) == null) {
            setOrgIdAttributes(config, orgId, configService.getIdentityFields());
        }
    }
    
    /**
     * The org id may be null, which copyPattern uses to clear identity fields.
     */
    private <T extends BaseConfig> void setAttributesList(@NotNull T config, Long orgId, @NotNull List<String> fields) {
        for (String field : fields) {
            setAttribute(config, orgId, field);
        }
    }
    
    /**
     * Finds the setter by the lower-cased field name. A field without a setter is silently
     * skipped. The value is converted to the setter's first parameter type before the call, and
     * reflection errors are wrapped in ServiceStateException.
     */
    private <T extends BaseConfig> void setAttribute(T config, Object orgId, @NotNull String field) {
        Method setter = BeanAccessors.getSetter(config, field.toLowerCase());
        if (setter == null) {
            return;
        }
        Class<?> paramType = setter.getParameterTypes()[0];
        try {
            setter.invoke(config, BeanMapper.convert(orgId, paramType));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new ServiceStateException("Cannot set attribute in field " + field + ": " + ex.getMessage(), ex);
        }
    }
    
    @Nullable
    private <T extends BaseConfig> Object getAttribute(T config, String field) {
        // A field without a getter reads as null, the same as an unset field.
        Method method = BeanAccessors.getGetter(config, field.toLowerCase());
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(config);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new ServiceStateException("Cannot get attribute in field " + field + ": " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Walks the fields in order and returns the first non-null value. For example, fields [a, b]
     * with a unset and b = 5 gives 5.
     */
    @Nullable
    private <T extends BaseConfig,R> R getFirstAttribute(T config, List<String> fields, Class<R> returnValueClass) {
        for (String field : fields) {
            Object result = getAttributeAs(config, field, returnValueClass);
            if (result != null) {
                return (R) result;
            }
        }
        return null;
    }
    
    /**
     * A value whose class is exactly the requested one is returned as it is. Any other non-null
     * value goes through BeanMapper.convert, so an Integer 5 asked for as Long comes back
     * converted.
     */
    @Nullable
    private <T extends BaseConfig,R> R getAttributeAs(T config, String field, Class<R> returnValueClass) {
        Method getter = BeanAccessors.getGetter(config, field.toLowerCase());
        if (getter == null) {
            return null;
        }
        try {
            Object result = getter.invoke(config);
            if (result == null || result.getClass() == returnValueClass) {
                return (R) result;
            }
            return (R) BeanMapper.convert(result, returnValueClass);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new ServiceStateException("Cannot get attribute in field " + field + ": " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Passes when the two ids are equal, or when the tenant's parent is the org. Otherwise it
     * throws with the caller's context text. Load failures become ServiceStateException.
     */
    private void checkParentOf(@NotNull Long orgId, @NotNull Long tenantId, String msgContext, Connection conn) {
        if (Objects.equals(orgId, tenantId)) {
            return;
        }
        final Org tenant;
        try {
            tenant = loadTenant(tenantId, conn);
        } catch (SQLException | ConfigException ex) {
            throw new ServiceStateException("Could not load tenant with ID '" + tenantId + "': " + ex.getMessage(), ex);
        }
        if (tenant.getParentId() != null && tenant.getParentId().equals(orgId)) {
            return;
        }
        throw new ServiceStateException(msgContext + ": the org is not the parent of the tenant (org: " + orgId + ", tenant: " + tenant.getId() + ", parent: " + tenant.getParentId() + ").");
    }
    
    /**
     * Loads the parent's group by id and checks that it belongs to the tenant's parent or to the
     * tenant. It then returns the id of the tenant group with the same name. A missing group on
     * either side logs a warning and gives null.
     */
    @Nullable
    private Long mapUserGroupId(@NotNull Long usergroupId, @NotNull Long tenantId, Connection conn) {
        Objects.requireNonNull(usergroupId, "Cannot map user group id from parent org to tenant. Parent org user group ID is null.");
        Objects.requireNonNull(tenantId, "Cannot map user group id from parent org to tenant. Tenant ID is null.");
        UserGroup usergroup;
        try {
            usergroup = DaoFactory.getDao(UserGroupDao2.class).findById(usergroupId, conn);
        } catch (SQLException ex) {
            throw new ServiceStateException("Could not load usergroup from org: " + ex.getMessage(), ex);
        }
        if (usergroup == null) {
            Log.logWarning("Did not find a usergroup with id '" + usergroupId + "' in org.");
            return null;
        }
        checkParentOf(usergroup.getOrgId(), tenantId, "Cannot load user group", conn);
        UserGroup tenantGroup;
        try {
            tenantGroup = DaoFactory.getDao(UserGroupDao2.class).findByName(usergroup.getName(), tenantId, conn);
        } catch (SQLException | ConfigException ex) {
            throw new ServiceStateException("Could not load usergroup from tenant: " + ex.getMessage(), ex);
        }
        if (tenantGroup == null) {
            Log.logWarning("Did not find a usergroup with name '" + usergroup.getName() + "' in tenant with ID '" + tenantId + "'.");
            return null;
        }
        return tenantGroup.getId();
    }
    
    /**
     * Loads the generic group from its id and delegates to mapGenericUserGroup. A missing source
     * group or a failed mapping logs a warning and gives null.
     */
    @Nullable
    private Long mapGenericUserGroupId(@NotNull Long userGroupId, @NotNull Long tenantId, Connection conn) {
        Objects.requireNonNull(userGroupId, "Cannot map generic user group id from parent org to tenant. Parent org generic user group ID is null.");
        Objects.requireNonNull(tenantId, "Cannot map generic user group id from parent org to tenant. Tenant ID is null.");
        GenericUserGroup usergroup;
        try {
            usergroup = DaoFactory.getDao(GenericUserGroupMapper.class).findById(userGroupId, conn);
        } catch (SQLException ex) {
            throw new ServiceStateException("Could not load generic usergroup from org: " + ex.getMessage(), ex);
        }
        if (usergroup == null) {
            Log.logWarning("Did not find a generic usergroup with id '" + userGroupId + "' in org.");
            return null;
        }
        GenericUserGroup tenantGroup = mapGenericUserGroup(usergroup, tenantId, conn);
        if (tenantGroup == null) {
            Log.logWarning("Could not map the generic usergroup with id '" + userGroupId + "' in org to a generic user group in tenant.");
            return null;
        }
        return tenantGroup.getId();
    }
    
    /**
     * A group already owned by the tenant is returned unchanged. Otherwise its owner must be the
     * tenant's parent. The local group it points to is matched by name among the tenant's groups,
     * and the mapper returns the tenant's generic group for that local group. A tenant with no
     * group of that name gives null.
     */
    @Nullable
    public GenericUserGroup mapGenericUserGroup(@NotNull GenericUserGroup usergroup, @NotNull Long tenantId, Connection conn) {
        Objects.requireNonNull(usergroup, "Cannot map generic user group from parent org to tenant. Generic user group ID is null.");
        Objects.requireNonNull(tenantId, "Cannot map generic user group from parent org to tenant. Tenant ID is null.");
        if (Objects.equals(usergroup.getOrgId(), tenantId)) {
            return usergroup;
        }
        checkParentOf(usergroup.getOrgId(), tenantId, "Cannot load generic user group", conn);
        // type 2 references an external usergroup
        if (usergroup.getType().intValue() == 2) {
            Log.logInfo("Cannot map a generic user group referencing an external usergroup '" + usergroup + "' from parent org '" + usergroup.getOrgId() + "' to tenant '" + tenantId + "'.");
            return null;
        }
        String specificName;
        try {
            specificName = DaoFactory.getDao(GenericUserGroupMapper.class).findNameById(usergroup.getId(), conn);
        } catch (ConfigException | SQLException ex) {
            throw new ServiceStateException("Could not get name of referenced local usergroup from org: " + ex.getMessage(), ex);
        }
        UserGroup tenantGroup;
        try {
            tenantGroup = DaoFactory.getDao(UserGroupDao2.class).findByName(specificName, tenantId, conn);
        } catch (SQLException | ConfigException ex) {
            throw new ServiceStateException("Could not load usergroup from tenant: " + ex.getMessage(), ex);
        }
        if (tenantGroup == null) {
            Log.logWarning("Did not find a local usergroup with name '" + specificName + "' in tenant with ID '" + tenantId + "' to map the generic user group id.");
            return null;
        }
        GenericUserGroup genericUserGroup;
        try {
            genericUserGroup = DaoFactory.getDao(GenericUserGroupMapper.class).mapToGroup(Long.valueOf(1L), tenantGroup.getId(), tenantId, conn);
        } catch (ConfigException ex) {
            throw new ServiceStateException("Could not load generic usergroup from tenant: " + ex.getMessage(), ex);
        }
        return genericUserGroup;
    }
    
    /**
     * For a plain org, the template is looked up within that org. For a tenant, the template is
     * loaded by id and must belong to its parent or to the tenant. Its groups are loaded and
     * turned into tenant group ids by name. A missing template gives an empty set.
     */
    public Set<Long> getUserGroupIds(Long templateId, Long orgOrTenantId, Connection conn) throws SQLException, ConfigException {
        GroupTemplateRepository groupTemplateRepository = DaoFactory.getDao(GroupTemplateRepository.class);
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            GroupTemplate template = groupTemplateRepository.findTemplate(templateId, orgOrTenantId, conn);
            if (template == null) {
                return Collections.emptySet();
            }
            return template.getUserGroupIdsList();
        }
        GroupTemplate template = groupTemplateRepository.findById(templateId, conn);
        if (template == null) {
            return Collections.emptySet();
        }
        checkParentOf(template.getOrgId(), orgOrTenantId, "Cannot load group template", conn);
        groupTemplateRepository.loadGroups(template, conn);
        return mapUserGroupIds(template.getUserGroupIdsList(), orgOrTenantId, conn);
    }
    
    /**
     * A plain org gets back the same set it passed in. For a tenant, ids with no same-named tenant
     * group are dropped. For example, {10, 11} where only group 10 has a counterpart gives a set
     * with one id.
     */
    public Set<Long> mapUserGroupIds(Set<Long> userGroupIds, @NotNull Long tenantId, Connection conn) {
        if (!OrgHierarchy.isTenant(tenantId, conn)) {
            return userGroupIds;
        }
        return userGroupIds.stream().map(id -> mapUserGroupId(id, tenantId, conn)).filter(Objects::nonNull).collect(Collectors.toSet());
    }
    
    /**
     * Leaves ids of plain orgs unchanged. For a tenant, the id is treated as a generic user group
     * in the parent, and the result is the tenant's counterpart or null.
     */
    @Nullable
    public Long mapIdForOrg(Long id, @NotNull Long orgOrTenantId, Connection conn) {
        if (!OrgHierarchy.isTenant(orgOrTenantId, conn)) {
            return id;
        }
        return mapGenericUserGroupId(id, orgOrTenantId, conn);
    }
    
    /**
     * Deletes every row of the type whose identity fields hold the id, through a fresh repository,
     * with no tenant or editability check.
     */
    public <T extends BaseConfig,U extends BaseDao<T>> long deleteInheritedConfig(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection conn) throws ConfigException, SQLException {
        return deleteConfigFromSupplier(orgOrTenantId, configType, () -> createConfigRepository(configType), conn);
    }
}
