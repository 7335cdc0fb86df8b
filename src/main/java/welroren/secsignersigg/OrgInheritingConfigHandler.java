/*
 * Reads and saves one organization's inherited configuration through a REST handler that allows
 * only load and store. A GET checks the read permission and resolves the org id, using the host
 * org when no path parameter is given. It then turns the inheritance service's config for that org
 * into a map as the result. A POST needs the org id as its only path parameter and regroups the
 * flat dotted request keys into theme configs and actions. It passes both lists to the inheritance
 * service in a single update.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class OrgInheritingConfigHandler extends AbstractRestHandler {
	@Override
	protected Set<Integer> getAllowedActions() {
		return loadStoreActions;
	}

	@Override
	protected void load(RequestContext context, Connection conn) throws PortalException, SQLException, ConfigException {
		if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.TenantConfiguration.getTenantConfiguration", context, conn))
			throw new PortalException("User '" + accessChecker.getUserName()
					+ "' is not allowed to get details of the org inheriting config.", 403);

		Long orgId = resolveOrgId();

		result = ConfigMapConverter.toMapDefault(ServiceLocator.getInstance().getOrgInheritanceService().getInheritedConfig(orgId));
	}

	@Override
	protected void handlePost(RequestContext context, Connection conn) throws SQLException, ConfigException, PortalException {
		if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.TenantConfiguration.updateTenantConfiguration", context, conn))
			throw new PortalException("User '" + accessChecker.getUserName()
					+ "' is not allowed to update the org inheriting config.", 403);

		// The zero-parameter case is rejected here, so a POST never reaches the host-org fallback
		// in resolveOrgId.
		if(paramCount() != 1)
			throw invalidParams();

		saveOrgConfig(resolveOrgId(), getResultParams(), context, conn);
	}

	@Override
	protected void handleDelete(RequestContext context, Connection conn) throws PortalException {
		throw unsupportedOperation();
	}
	
	private final void saveOrgConfig(Long orgId, Map<String, Object> orgConfig, RequestContext context, Connection conn) throws PortalException, SQLException, ConfigException {
		// Saving also needs the organization-configuration read right, on top of the update right
		// that handlePost checks.
		if (!accessChecker.hasAccess("welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration", context, conn))
			throw new PortalException("User '" + accessChecker.getUserName()
					+ "' is not allowed to get details of a organization theme configuration.", 403);

		Map<String, Map<String, Object>> themeMap = new HashMap<>();
		Map<String, Map<String, Object>> actionMap = new HashMap<>();

		for (Map.Entry<String, Object> param : orgConfig.entrySet()) {
			String configName = param.getKey();
			// Keys are dotted paths, e.g. "Theme.color" gives two segments and
			// "Action.login.enabled" gives three.
			String[] configNameSplit = StringUtils.split(configName, '.');
			
			// A null key or a key without a dot fails with 400 and aborts the whole save, because
			// the service update runs only after the loop.
			if (configNameSplit == null || configNameSplit.length < 2) {
				throw new PortalException("Could not parse config or action name with value name: " + configName, 400);
			}
			else {
				String type = configNameSplit[0];				
				Map<String, Map<String, Object>> targetMap = null;
				
				// ConfigType is checked first, so a first segment known to both sets lands in
				// themeMap.
				if (ConfigType.isKnown(type))
					targetMap = themeMap;
				else if (ConfigName.isKnown(type))
					targetMap = actionMap;
				else
					throw new PortalException("No valid config or action name specified: " + type, 400);

				// With two segments the group is the type and the second segment is the inner key.
				// With three, the group is "type.sub" and the third segment is the inner key. Keys
				// with four or more segments pass the length check but match neither branch, so
				// they are added to no map.
				if (configNameSplit.length == 2) {
					String name = configNameSplit[1];
					Map<String, Object> valueMap = targetMap.computeIfAbsent(type, t -> new HashMap<>());

					// Within one group a repeated inner name replaces the value stored before it.
					valueMap.put(name, param.getValue());
				}
				else if (configNameSplit.length == 3) {
					String key = configNameSplit[2];
					Map<String, Object> valueMap = targetMap.computeIfAbsent(configNameSplit[0] + "." + configNameSplit[1],
							t -> new HashMap<>());

					valueMap.put(key, param.getValue());
				}
			}
		}

		// Each group becomes one transfer object, with the group key as its identifier.
		List<InheritedConfigTO> configListItems = themeMap.entrySet().stream()
				.map(e -> InheritedConfigTO.fromMap(e.getKey(), e.getValue())).collect(Collectors.toList());

		List<InheritedActionTO> actionListItems = actionMap.entrySet().stream()
				.map(e -> InheritedActionTO.fromMap(e.getKey(), e.getValue())).collect(Collectors.toList());
				
		ServiceLocator.getInstance().getOrgInheritanceService().updateTenantConfig(orgId, configListItems, actionListItems);		
	}	

	/**
	 * No path parameters returns the host org id and one parameter is parsed as a long. More than
	 * one throws invalid params.
	 */
	private final Long resolveOrgId() throws PortalException {
		// if no org id is specified, use the default org
		if (!hasParams()) {
			return getHostOrgId();
		}
		else if (paramCount() == 1) {
			return getLongParam(0);
		}
		else {
			throw invalidParams();
		}
	}	
}
