/*
 * Serves the users of a tenant organization through a REST handler that allows every action. The
 * first path parameter is the tenant org id, and each verb checks access to that org. GET /<org>
 * lists users keyed by lowercased name, and GET /<org>/SecSignId/<name> returns that user's
 * visible groups. Both put extra metadata entries into result, which the matching render method
 * removes before it walks the remaining user entries, so rendering must follow load and runs only
 * once per result. POST replaces a user's group memberships and DELETE removes comma-separated
 * IDs. getRedirectUrl sends the list view to its organization and the detail view back to the
 * list.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;

public class TenantUserHandler extends AbstractRestHandler {
	@Override
	protected Set<Integer> getAllowedActions() {
		return allActions;
	}

	@Override
	protected void load(RequestContext context, Connection conn) throws SQLException, ConfigException, PortalException {
		// Fails fast with this message when no access checker is set.
		Objects.requireNonNull(accessChecker, "Session is null.");

		if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.TenantUsers.getTenantUsers", context, conn))
			throw new PortalException("User is not allowed to get tenant users", 403);
		
		// The org id is parsed from the first parameter before the parameter count is checked.
		Long tenantOrgId = getLongParam(0);

		// check if account is allowed to access the tenant organization
		OrgAccess.check(tenantOrgId, getSessionUser(), conn);

		if (hasParams() && paramCount() == 1) {
			result = loadTenantUsers(tenantOrgId, context, conn);
			// The metadata keys are added after the user entries; renderTenantUserList removes
			// them again.
			result.put("orgshortname", OrgHierarchy.getShortName(tenantOrgId, conn));
			result.put("orgid", String.valueOf(tenantOrgId));
			return;
		}

		// Without the details permission this falls through to invalid params rather than 403.
		if (accessChecker.hasAccess("welroren.secsignid.rest.v1.TenantUsers.getTenantUserDetails", context, conn)
				&& hasParams() && paramCount() == 3 && "SecSignId".equalsIgnoreCase(getParam(1))) {
			result = buildUserDetails(ServiceLocator.getInstance().getSecSignIdService().findSecSignIdByUsername(getParam(2), tenantOrgId, true), tenantOrgId, context, conn);
			result.put("secsignid", getParam(2));
			result.put("orgid", String.valueOf(tenantOrgId));
			return;
		}

		throw invalidParams();
	}

	/**
	 * The result has one entry, keyed by the ID's own getSecSignId value, whose details hold only
	 * "groups".
	 */
	private final Map<String, Object> buildUserDetails(SecSignID secSignId, Long tenantOrgId, RequestContext context, Connection conn) throws PortalException, SQLException, ConfigException {
		Map<String, Object> record = new HashMap<>();
		Map<String, Object> details = new HashMap<>();

		details.put("groups", loadUserGroups(secSignId, context, conn));

		record.put(secSignId.getSecSignId(), details);

		return record;
	}

	private final Map<String, Object> loadTenantUsers(Long tenantOrgId, RequestContext context, Connection conn) throws SQLException {
		AllSecSignIDUseDao dao = new AllSecSignIDUseDao(context, getSessionContext());
		AllSecSignIDUse criteria = new AllSecSignIDUse();

		criteria.setOrgId(tenantOrgId);
		// Ordered by user name; the LinkedHashMap below keeps that order for rendering.
		criteria.setOrderBy("userName ASC");

		List<AllSecSignIDUse> users = dao.find(criteria, conn);
		// create the result set
		Map<String, Object> record = new LinkedHashMap<>();
		// An empty tenant yields an empty map; load still adds orgshortname and orgid to it.
		if (users.isEmpty()) {
			// return empty record
			return record;
		}

		// build the response from the query results
		for (AllSecSignIDUse user : users) {
			String name = user.getUserName();
			Map<String, Object> subRecord = new HashMap<>();

			subRecord.put("name", name);

			// A UserStatus is built from the status type id alone, so buildStatus sees only that
			// field.
			UserStatus status = new UserStatus();
			status.setUserStatusTypeId(user.getUserStatusTypeId());
			subRecord.put("status", buildStatus(status, context, conn, false));

			// Put idprofile of this user
			Map<String, Object> idProfile = new HashMap<>();

			idProfile.put("firstname", user.getFirstName());
			idProfile.put("lastname", user.getLastName());
			idProfile.put("emailaddress", user.getEmailAddress());
			idProfile.put("mobilphonenr", user.getMobilPhoneNr());
			idProfile.put("datecreated", user.getDateCreated());
			idProfile.put("lastlogindate", user.getLastLoginDate());
			idProfile.put("useridid", user.getUserIdId());

			// lastlogindatetime is the last login in epoch milliseconds, or 0 when there is none.
			if (user.getLastLoginDate() != null) {
				idProfile.put("lastlogindatetime", user.getLastLoginDate().getTime());
			}
			else {
				idProfile.put("lastlogindatetime", 0);
			}

			subRecord.put("idprofile", idProfile);

			// Keys are lowercased, so two names that differ only in case share one entry and the
			// later one in name order replaces the earlier.
			record.put(name.toLowerCase(), subRecord);
		}

		return record;
	}

	@NotNull
	private final Map<String, Object> loadUserGroups(@NotNull SecSignID secSignId, RequestContext context, Connection conn) throws SQLException, ConfigException, PortalException {
		Map<String, Object> groups = new HashMap<>();
		UserGroupDao2 groupDao = DaoFactory.getDao(UserGroupDao2.class);
		// The groups found are then narrowed to those visible from the SecSign ID's own org before
		// they are keyed by group name.
		List<UserGroup> userGroups = groupDao.findGroups(secSignId.getUserIdId(), false, true, conn);

		// filter the groups by the org of the SecSign ID
		userGroups = ServiceLocator.getInstance().getOrgInheritanceService().filterVisibleGroups(userGroups, secSignId.getOrgId());

		for (UserGroup userGroup : userGroups) {
			Map<String, Object> details = buildGroupDetails(userGroup, conn);

			groups.put(userGroup.getName(), details);			
		}
		
		return groups;
	}

	@Override
	protected void handlePost(RequestContext context, Connection conn) throws SQLException, ConfigException, PortalException {
		Objects.requireNonNull(accessChecker, "Session is null.");
		Long tenantOrgId = getLongParam(0);

		// check if account is allowed to access the tenant organization
		OrgAccess.check(tenantOrgId, getSessionUser(), conn);

		// POST accepts only the shape /<org>/SecSignId/<name>.
		if (!hasParams() || paramCount() != 3 || !"SecSignId".equalsIgnoreCase(getParam(1))) {
			throw invalidParams();
		}

		// The "update" parameter picks the target, matched case-insensitively. "groups" is
		// handled, any other value gives 403, and a missing value gives invalid params.
		String updateTarget = getParam("update");
		if ("groups".equalsIgnoreCase(updateTarget)) {
			// check permission
			if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.TenantUsers.updateTenantUserGroups", context, conn))
				throw new PortalException("User is not allowed to update tenant groups", 403);
			else if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SecSignId.updateUserRole", context, conn))
				throw new PortalException("User '" + accessChecker.getUserName()
						+ "' is not allowed to update secsign id usergroups.", 403);

			SecSignIdService2 secSignIdService = ServiceLocator.getInstance().getSecSignIdService();
			SecSignID secSignid = secSignIdService.findSecSignIdByUsername(getParam(2), tenantOrgId, true);

			// list of group names
			List<String> groups = getListParam("groups");

			ServiceLocator.getService(GroupMembershipManager.class).updateMembership(secSignid.getUserIdId(), groups, false, tenantOrgId, getSessionContext());
		}
		else if (updateTarget != null) {
			throw new PortalException("Updating " + updateTarget + " for a tenant user is not implemented currently", 403);
		}
		else {
			throw invalidParams();
		}
	}

	@Override
	protected void handleDelete(RequestContext context, Connection conn) throws SQLException, ConfigException, PortalException {
		Objects.requireNonNull(accessChecker, "Session is null.");
		Long tenantOrgId = getLongParam(0);

		// check if account is allowed to access the tenant organization
		OrgAccess.check(tenantOrgId, getSessionUser(), conn);

		// Exactly two parameters: the org id and a comma-separated list of IDs.
		if (!hasParams() || paramCount() != 2) {
			throw invalidParams();
		}

		// check if user is allowed to delete tenant users
		if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.TenantUsers.deleteTenantUser", context, conn))
			throw new PortalException("User is not allowed to delete tenant users", 403);

		// check if user is allowed to delete secsignids
		if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", context, conn))
			throw new PortalException("User '" + accessChecker.getUserName()
					+ "' is not allowed to delete a SecSign ID.", 403);

		// here we have several secsignids separated by ","
		String[] secSignIds = getParam(1).split(",");

		for (String secSignId : secSignIds) {
			Log.info("Delete secsign id  '" + secSignId + "' for tenant " + tenantOrgId);
			// The first failure ends the loop, after the IDs before it have already been passed to
			// deleteSecSignId.
			try {
				getEmailValidator().deleteSecSignId(secSignId, tenantOrgId, false, null, conn);
			}
			catch (AuthException ase) {
				throw new PortalException(ase.getMessage(), ase);
			}
		}
	}

	/**
	 * Dispatches on the same parameter shapes as load; any other shape renders nothing and returns
	 * null.
	 */
	@Override
	public StringBuilder renderPage() {
		// show tenant user list for /rest/v1/TenantUsers/<OrgId>
		if(hasParams() && paramCount() == 1)
			return renderTenantUserList();
		else if (hasParams() && paramCount() == 3 && "SecSignId".equalsIgnoreCase(getParam(1))) {
			return renderTenantUserDetails();
		}
		else
			return null;
	}

	@SuppressWarnings("unchecked")
	protected StringBuilder renderTenantUserList() {
		StringBuilder page = new StringBuilder();

		// add create secsign id pattern
		page.append(loadPattern("pattern/pattern_secsignid_create_secsignid.html"));

		// add secsign user list pattern
		page.append(loadPattern("pattern/pattern_secsignid_list_tenant.html"));

		// add menu data
		Map<String, String> menuData = buildPlaceholders((Map<String, String>)null);

		// Removing the metadata first makes result.size() count only users for %meta%.
		menuData.put("%org%", (String) result.remove("orgshortname"));
		// also add org id of tenant user list
		menuData.put("%tenantOrgId%", (String) result.remove("orgid"));
		menuData.put("%meta%", String.valueOf(result.size()));

		// create the list view
		page.append(loadPattern("pattern/pattern_listview_start.html"));
		page.append(loadPattern("pattern/pattern_secsignid_listhead.html"));

		// For an empty list the empty pattern is appended before filling, so its placeholders get
		// the menu data too. Otherwise the page is filled before the items are appended, and each
		// item is filled from its own data.
		if (result.isEmpty()) {
			page.append(loadPattern("pattern/pattern_listview_empty.html"));
			StringUtils.fillTemplate(page, menuData);
		}
		else {
			StringUtils.fillTemplate(page, menuData);

			List<String> secSignIdList = new ArrayList<>(result.keySet());
			StringBuilder template_item = loadPattern("pattern/pattern_secsignid_listitem.html");

			for (String key : secSignIdList) {
				Object recordData = result.get(key);
				// Only HashMap values are treated as user records.
				if (recordData instanceof HashMap<?, ?>) {
					Map<String, Object> userData = (Map<String, Object>) recordData;

					// get the tenant user name
					String tenantUserName = (String) userData.get("name");

					// Get the idprofile data for rendering
					Map<String, Object> tenantUserIdProfile = (Map<String, Object>) userData.get("idprofile");
					Map<String, String> itemData = buildPlaceholders(tenantUserIdProfile);

					itemData.put("%secsignid%", tenantUserName);
					// The details link and the item REST URL are the same path: base, org
					// parameter, "/SecSignId/", URL-encoded name.
					itemData.put("%details_url%", getBaseUrl() + "/" + getParam(0) + "/SecSignId/" + StringUtils.urlEncode(tenantUserName));
					itemData.put("%itemresturl%", getBaseUrl() + "/" + getParam(0) + "/SecSignId/" + StringUtils.urlEncode(tenantUserName));
					
					// Get the status per user
					Map<String, Object> status = (Map<String, Object>) userData.get("status");
			
					applyStatus(itemData, status);

					// A user counts as shadow if either the status map or the user record has a
					// "shadow" entry.
					itemData.put("%shadowuserstatus%", Boolean.toString(status.get("shadow") != null || userData.get("shadow") != null));

					StringBuilder template_filled = new StringBuilder(template_item);
					StringUtils.fillTemplate(template_filled, itemData);
					page.append(template_filled);
				}				
			}
		}

		// add list end
		page.append(loadPattern("pattern/pattern_listview_end.html"));

		return page;
	}
	
	/**
	 * Once secsignid and orgid are removed, result must hold exactly the one user entry; an empty
	 * result makes get(0) throw.
	 */
	protected StringBuilder renderTenantUserDetails() {
		// add list data
		Map<String, String> userData = buildPlaceholders((Map<String, String>)null);

		userData.put("%secsignid%", (String) result.remove("secsignid"));
		userData.put("%tenantOrgId%", (String) result.remove("orgid"));
		
		StringBuilder page_template = loadPattern("pattern/pattern_secsignid_details_tenant.html");
		ArrayList<String> secSignIds = new ArrayList<String>(result.keySet());
		List<Object> userObjects = new ArrayList<Object>(result.values());
		String userName = secSignIds.get(0);
		@SuppressWarnings("unchecked")
		Map<String, Object> userDetailsMap = (Map<String, Object>) userObjects.get(0);
		
		StringBuilder group_list_tenant = null;
		@SuppressWarnings("unchecked")
		Map<String, Object> groups = (Map<String, Object>) userDetailsMap.get("groups");
		// Without a groups entry the groups block is left empty.
		if (groups == null) {
			group_list_tenant = new StringBuilder();
		}
		else {
			group_list_tenant = loadPattern("pattern/pattern_details_groups_list.html");
			group_list_tenant.append(renderList(groups, "usergroup", false));
			group_list_tenant.append(loadPattern("pattern/pattern_details_groups_list_end.html"));
		}
		
		page_template.append(group_list_tenant);
		// Filling runs after the groups block is appended, so its placeholders are filled from
		// userData as well.
		StringUtils.fillTemplate(page_template, userData, false);
		return page_template;
	}

	@Override
	public String getRedirectUrl(RequestContext context, Connection conn) {
		// A list view redirects to its organization page, a detail view to the tenant's user list,
		// and other shapes to the default.
		if (hasParams() && paramCount() == 1)
			return "/rest/v1/Organization/" + getLongParam(0);
		else if (hasParams() && paramCount() == 3 && "SecSignId".equalsIgnoreCase(getParam(1)))
			return "/rest/v1/TenantUsers/" + getLongParam(0);

		return super.getRedirectUrl(context, conn);
	}
}
