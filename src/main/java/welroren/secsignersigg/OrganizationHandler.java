package welroren.secsignersigg;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.bo.OrgRestriction;
import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.UserIdOtpDao;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Organisations werden entweder ID-Servern (ohne org_parent_id) oder Tenants
 * (mit org_parent_id) zugeordnet.
 * <p>
 * Beim Anlegen eines Org muss ein Object mit folgender Struktur uebergeben
 * werden:
 * <pre>
 * {
 *   "name": "&lt;org name&gt;", ...,
 *   "shortname": "&lt;org short name&gt; ...
 * }
 * </pre>
 * <p>
 * Beim Anlegen eines Tenant zusaetzlich folgendes uebergeben:
 * <pre>
 * {
 *    ...,
 *    "parentorgid": &lt;id of parent org&gt;
 * }
 * </pre>
 * <p>
 * Beim Anlegen muessen folgende Variablen uebergeben werden:
 * <pre>
 * {
 *    ...,
 *    "secsignid": "&lt;ein Benutzername&gt;",
 *    "firstname": "&lt;ein vorname&gt;",
 *    "lastname": "&lt;ein nachname&gt;",
 *    "email": "&lt;eine email addresse&gt;"
 * }
 * </pre>
 */
public class OrganizationHandler extends AbstractRestHandler {

	/**
	 * Diese Methode laed entweder eine Liste mit allen Organisationen oder
	 * die Details einer Org (optional mit ihren Usergruppen).
	 *
	 * @param requestContext  {@inheritDoc}
	 * @param connection      {@inheritDoc}
	 */
	@Override
	protected void load(final RequestContext requestContext, final Connection connection) throws SQLException, ConfigException, PortalException {
		
		// A caller who may not manage orgs always gets only the active org, without user groups,
		// whatever id is in the path.
		if(!requestContext.canManageOrgs(getOrgId(), connection)) {
			//Keine spezizifische Org
			result = readOrgDetails(getOrgId(), false, requestContext, connection);
		}
		else if(hasId()) {
			
			final Long orgId = getId(0);
			// The "UserGroup" flag adds the org's user groups to the details; without it only org,
			// config and restriction are returned.
			final boolean detailedInfos = hasFlag(new String[]{"UserGroup"});
			
			result = readOrgDetails(orgId, detailedInfos, requestContext,
					connection);
		}
		else {
			// Without an id, a caller who may manage orgs gets every org, keyed by org id.
			result = listOrganizations(requestContext, connection);
		}
	}

	/**
	 * Legt eine neue Org (oder einen Tenant) an oder aktualisiert eine
	 * bestehende Org.
	 * 
	 * @param requestContext  {@inheritDoc}
	 * @param connection      {@inheritDoc}
	 */
	@Override
	protected void handlePost(final RequestContext requestContext, final Connection connection) throws SQLException, ConfigException, PortalException {
		
		this.checkRole(requestContext, connection);
		
		final String path = getPath();
		
		// Any path ending in "/Tenant" is handled here; a tenant path matching neither pattern
		// below leaves result unchanged and does nothing.
		if (path.matches(".*/Tenant")) {
			
			// Create or update a tenant of the given parent org.
			this.checkRole(requestContext, connection);
			
			final ReferenceTO tenantReference = new ReferenceTO();
			// The parent org id comes from the body parameter "parentorgid", not from the path.
			tenantReference.setRefId(getLongParam(new String[]{"parentorgid"}));
			
			if (path.matches("/rest/v1/Organization/Tenant")) {
				result = toMap(createOrganization(tenantReference,
						requestContext, connection));
			}
			if (path.matches("/rest/v1/Organization/[0-9]+/Tenant")) {
				// For an existing tenant the id in the path is the tenant itself, and the parent
				// is reassigned from "parentorgid".
				updateOrganization(getId(0),
						tenantReference, requestContext, connection);
			}

		}
		else if(hasId()) {
			// With a plain id the org is updated with no parent reference, so buildOrganization
			// sets no parent org id.
			updateOrganization(getId(0), null, requestContext, connection);
		}
		else {
			result = toMap(createOrganization(null, requestContext, connection));
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleDelete(final RequestContext requestContext, final Connection connection) throws SQLException, ConfigException, PortalException {
		
		this.checkRole(requestContext, connection);
		
		// Only exactly one id is accepted; deleting all orgs at once is not possible.
		if(getIdCount() == 1) {
			final Long orgId = getId(0);
			deleteOrganization(orgId, requestContext, connection);
		}
		else {
			throw invalidIdCount();
		}
	}

	/**
	 * Diese Methode laed einen Liste mit allen Organisation, die vom Admin
	 * gefunden worden sind.
	 *
	 * @param requestContext  der RequestContext
	 * @param connection    die Verbindun zur db
	 */
	private final Map<String, Object> listOrganizations(final RequestContext requestContext, final Connection connection) throws PortalException, SQLException {
		
		// Methodenzugriff pruefen
		
		final String pathId = "welroren.secsignid.rest.v1.Organization.getOrganizationList";
		
		if(!accessControl.hasAccess(pathId, requestContext, connection)) {
			throw new PortalException("User '"+accessControl.getUserName()+"' is not allowed to get list of known organizations.", 403);
		}

		// Built here without a session context, unlike the repositories used for writes.
		final OrgHierarchy repository = new OrgHierarchy(requestContext, null);

		final Map<?, ?> orgs = repository.loadAll(connection);
		
		if(orgs.isEmpty()) {
			return Collections.emptyMap();
		}
		
		// Keys are the org ids as strings; renderOrgList sorts them by the "shortname" value
		// instead.
		return orgs.entrySet().stream().collect(Collectors.toMap(e->String.valueOf(e.getKey()), e->orgToMap((Org) e.getValue())));
	}
	
	/**
	 * Diese Methode laed die Org, ihre Konfiguration und ihre Beschraenkungen.
	 *
	 * @param orgId                  die Id des gesuchten Orgs
	 * @param detailedInfos   Gibt an ob die Usergroups auch geladen werden sollen
	 * @param requestContext         der RequestContext
	 * @param connection           die conn zur db
	 */
	private final Map<String, Object> readOrgDetails(final Long orgId, final boolean detailedInfos, final RequestContext requestContext, final Connection connection) throws PortalException, SQLException, ConfigException {
		
		final String pathId = "welroren.secsignid.rest.v1.Organization.getOrganizationDetails";
		
		// Methodenzugriff pruefen
		
		if(!accessControl.hasAccess(pathId, requestContext, connection)) {
			throw new PortalException("User '"+accessControl.getUserName()+"' is not allowed to get details of an organization.", 403);
		}
		
		final OrgHierarchy repository = DaoFactory.getDao(OrgHierarchy.class);
		
		// Config and restriction maps are merged over the org map, so a key present in both takes
		// the later value.
		final Map<String, Object> responseMap = orgToMap(repository.findById(orgId, connection));
		

		responseMap.putAll(configToMap(DaoFactory.getDao(UrlBuilder.class).load(orgId, connection)));
		responseMap.putAll(toMap(DaoFactory.getDao(TenantLimitDao.class).findByOrgId(orgId, connection)));
		
		if(detailedInfos) {
			
			final UserGroupDao2 userGroupDao = DaoFactory.getDao(UserGroupDao2.class);
			final List<UserGroup> userGroups = userGroupDao.findByOrg(connection, orgId);
			final Map<String, Map<String, Object>> userGroupsMap = new HashMap<>();
			
			for(final UserGroup userGroup : userGroups) {
				
				final Map<String, Object> db = buildGroupDetails(userGroup, connection);
				
				// User groups are keyed by name; two groups with the same name keep only the last
				// one.
				userGroupsMap.put(userGroup.getName(), db);
			}
			
			responseMap.put("usergroups", userGroupsMap);
		}
		
		return responseMap;
	}

	/**
	 * Diese Methode erzeugt einen neuen Org und speichert diesen in der
	 * Datenbank.
	 *
	 * @param parentTenant  das Parent Tenant zu welche wir das neue Tenant
	 *                      hinzufuegen wollen. (Darf null sein)
	 * @param requestContext   der RequestContext
	 * @param connection    die Verbindung zur DB
	 */
	private final Org createOrganization(final ReferenceTO parentTenant, final RequestContext requestContext, final Connection connection) throws PortalException, SQLException, ConfigException {
		
		final String pathId = "welroren.secsignid.rest.v1.Organization.createOrganization";
		
		if(!accessControl.hasAccess(pathId, requestContext, connection)) {
			throw new PortalException("User '"+accessControl.getUserName()+"' is not allowed to create new organization.", 403);
		}
		
		// prepare admin user
		final String userName = getParam(new String[]{"secsignid"});
		final String adminEmail = getParam(new String[]{"email"});
		final String firstName = getParam(new String[]{"firstname"});
		final String lastName = getParam(new String[]{"lastname"});
		
		if(StringUtils.isEmpty(userName)) {
			throw new PortalException("Cannot create new organization. Vaultkey ID user name of administrator is null or empty.", 400);
		}
		if(StringUtils.isEmpty(firstName)) {
			throw new PortalException("Cannot create new organization. First name of administrator is null or empty.", 400);
		}
		if(StringUtils.isEmpty(lastName)) {
			throw new PortalException("Cannot create new organization. Last name of administrator is null or empty.", 400);
		}
		if(StringUtils.isEmpty(adminEmail)) {
			throw new PortalException("Cannot create new organization. Email address of administrator is null or empty.", 400);
		}
		
		if(StringUtils.isEmpty(getParam(new String[]{"baseurl"}))) {
			throw new PortalException("Cannot create new organization. Base URL is null or empty.", 400);
		}
		
		// Checked after the emptiness test above, so an absent base URL yields the "null or empty"
		// message, not this one.
		if(!getParam(new String[]{"baseurl"}).startsWith("https://")) {
			throw new PortalException("Cannot create new organization. Base URL must start with 'https://'.", 400);
		}
		
		final OrgHierarchy orgHierarchy = new OrgHierarchy(requestContext, getSessionContext());

		// Runs the short-name uniqueness check before anything is written.
		final Org newOrg = buildOrganization(null, parentTenant, requestContext, connection);
		final UserGroup userGroup;
		
		try
		{
			userGroup = orgHierarchy.create(newOrg, (UserId) null, connection);
		}
		catch (SQLException | ConfigException | QueryException e)
		{
			throw new PortalException("Organization could not be created: " + e.getMessage(), 400, e);
		}
		
		final Long newOrgId = newOrg.getId();
		
		// The id is set on newOrg by create(); all later steps are keyed by it.
		if (newOrgId == null)
		{
			throw new PortalException("Organization could not be created. Id of new created org is null.", 500);
		}
		
		final UrlBuilder urlBuilder = new UrlBuilder(requestContext, getSessionContext());
		final OrgConfig newOrgConfig;
		
		// Base URL and "unqidsorgtenants" are read again from the request, not from newOrg.
		newOrgConfig = buildOrgConfig(newOrgId, requestContext, connection);
		
		try
		{
			urlBuilder.save(newOrgConfig, connection);
		}
		catch (SQLException | QueryException | ConfigException | MalformedURLException e)
		{
			Log.error(e);
			throw internalError("Cannot insert OrgConfig with OrgId '" + newOrgId + "': " + e);
		}
		
		
		final TenantLimitDao tenantLimitDao = DaoFactory.getDao(TenantLimitDao.class);
		final OrgRestriction orgRestriction = buildOrgRestriction(newOrgId);
		try
		{
			
			tenantLimitDao.save(orgRestriction, connection);
			
		}
		catch (SQLException | QueryException | ConfigException e)
		{
			throw new PortalException("Cannot insert OrgRestriction with OrgId '" + newOrgId, e);
		}
		
		// Reload configuration on the currently running instance
		requestContext.getOrgContext(newOrgId).initConfig(connection);
		
		// Create default participant roles
		
		PermissionRole.createDefaults(newOrgId, requestContext, connection);

		// Create default email templates and translations
		
		EmailTemplateDefaults.create(new Long[]{newOrgId}, requestContext, connection);

		// Create default cleanup rules
		
		ScheduleCleanup.createDefaults(newOrgId, requestContext, connection);

		// Create default sent request receipts
		
		SentReceiptDefaults.create(newOrgId, requestContext, connection);
		
		// Create default received request receipts
		
		ReceivedReceiptDefaults.create(newOrgId, requestContext, connection);

		// Create default app settings
		
		AppSettingsDefaults.create(newOrgId, requestContext, connection);
		
		// Create default dashboard settings
		
		DashboardSettingsDefaults.create(newOrgId, requestContext, connection);
		
		// Create admin user
		
		final Long userGroupId = userGroup.getOrgId();

		// The admin user's creator is the caller, not a user of the new org.
		final Long creatorId = getCurrentUserId();
		final IdProfile identityProfile = new IdProfile();
		final String reference = null;
		
		identityProfile.setFirstName(firstName);
		identityProfile.setLastName(lastName);
		identityProfile.setEmailAddress(adminEmail);
		identityProfile.setDepartment(reference);
		
		try
		{
			final String ssoproviderId = null;
			final byte[] mobileType = null;
			final ChangeReason userMaturity = new ChangeReason(ChangeReasonType.OTHER, "First user of a newly created org");
	
			// The admin user belongs to the org returned by create(); userGroupId below is that
			// org's id.
			getSecSignIdService().createSecSignId(userName, null, userGroupId,
					identityProfile, true, mobileType, false, ssoproviderId,
					creatorId, userMaturity, connection);
		}
		catch (PortalException emailEx)
		{
			throw wrapError("Cannot create new admin vaultkey id user for new org", emailEx);
		}
		
		Log.info("Created Vaultkey ID with username '" + userName + "' in org with ID '" + userGroupId + "'.");
		
		// put admin user in the registered admins user group

		final SecSignID secSignId = loadSecSignId(userName, userGroupId, true, requestContext, connection);

		final UserGroupDao2 userGroupRepository = new UserGroupDao2(requestContext, getSessionContext());
		final UserRoleRepository userRoleRepo = new UserRoleRepository(requestContext, getSessionContext());
		final SecSignIdDao2 secSignIdRepo = new SecSignIdDao2(requestContext, getSessionContext());

		// A top-level org's admin becomes SysAdmin; a tenant's admin joins its "Tenant
		// Administrator" group.
		if (parentTenant == null)
		{
			// Wenn kein Tenant angelegt wird soll die user zur SysAdmin Gruppe
			// gehoeren

			try
			{
				userRoleRepo.addToSysAdminGroup(secSignId.getUserIdId(), connection);
			}
			catch (ConfigException | SQLException | QueryException e)
			{
				throw new PortalException("Cannot add user to SysAdmin group in org with ID '" + userGroupId + "': " + e.getMessage(), 500, e);
			}

		}
		else
		{
			// Wenn ein Tenant angelegt wird soll die User zur "Tenant
			// Administrator" Gruppe hinzugefuegt werden.
			try
			{
				// Relies on the defaults created above having made a "Tenant Administrator" group
				// in the new org.
				final UserGroup systemAdminUserGroup = userGroupRepository.findByName("Tenant Administrator", userGroupId, connection);
				userRoleRepo.addToGroup(secSignId.getUserIdId(), systemAdminUserGroup.getId(), userGroupId, connection);
			}
			catch (ConfigException | SQLException e)
			{
				throw new PortalException("Cannot add user to tenant admin group in org with ID '" + userGroupId + "': " + e.getMessage(), 500, e);
			}

			// Registers the tenant under its parent so the running instance knows it without a
			// reload.
			ServiceLocator.getInstance().getTenantCache().addTenant(parentTenant.getRefId(), userGroupId);

		}

		// Set the login type

		try
		{
			// Login type 2 matches the value 2 passed to generatePassword below.
			secSignIdRepo.updateLoginType(secSignId, Integer.valueOf(2), connection);
		}
		catch (PortalException emailEx)
		{
			throw wrapError("Cannot update login type of VaultkeyID '" + userName + "'", emailEx);
		}

		final String password;
		
		// Generate a new password
		
		password = getSecSignIdService().generatePassword(userName, 2, getOrgId(), connection);

		// Update the password in the db
		
		try
		{
			secSignIdRepo.updatePassword(secSignId, password, connection);
		}
		catch (Exception pwdEx)
		{
			throw new PortalException("The password cannot be updated for '" + userName + "' to sent an email: " + pwdEx.getMessage(), 500, pwdEx);
		}

		final UserIdOtpDao mobileActivationRepo = new UserIdOtpDao(requestContext, getSessionContext());
		final String mobileActivationUrl = mobileActivationRepo.generateOtp(secSignId.getUserIdId(), adminEmail, userGroupId, connection);

		// Send email to new user
		
		try
		{
			final Map<String, Object> emailData = new HashMap<>();
			emailData.put("SECSIGNID", userName);
			emailData.put("USER_NAME", userName);
			emailData.put("USER_PASSWORD", password);
			emailData.put("ID_SERVER_URL", LinkBuilder.of(secSignId.getIdServerUrl())
					.withServer(RequestContext.current().getConfiguration())
					.param("otp", mobileActivationUrl)
					.build());
			emailData.put("ID_SERVER_SERVICE_NAME", this.getServiceName(newOrgId, connection));
			emailData.put("DASHBOARD_LOGIN_URL", LinkBuilder.dashboardLoginUrl(newOrgId, RequestContext.current().getConfiguration()));
			// Mail failure does not undo the org; it is only reported as a warning, since the org
			// and user already exist.
			EmailSender.create(9, getOrgId())
					.withData(emailData)
					.setRecipient(secSignId)
					.withSender(requestContext.getOrgContext(getOrgId()).getMailSettings(connection))
					.send(connection);
		}
		catch (Exception e)
		{
			Log.error(e, "Cannot send email to Vaultkey ID '" + userName + "'");
			addWarning("Cannot send email to Vaultkey ID '" + userName + "'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
		}

		// Create a new device activation to activate the new user
		
		final Long activatedBy = getCurrentUserId();
		final Long activationRequestId = getCurrentUserId();

		try
		{
			// Activation happens after the mail, so a failed mail still leaves an activated admin.
			getSecSignIdService().activate(secSignId, activatedBy, activationRequestId, null, "Activate admin vaultkey id of new org", connection);
		}
		catch (PortalException emailEx)
		{
			throw wrapError("Cannot activate new admin vaultkey id user for new org", emailEx);
		}
		
		// Only tenants get a contact directory, owned by the new admin and named after the org.
		if (parentTenant != null)
		{
			
			final ContactDirectoryFeature contactDirectoryFeature = ServiceLocator.getInstance().getContactDirectoryFeatures().forOrg(userGroupId);
			
			try
			{
				final boolean valid = contactDirectoryFeature.isEnabled();
				
				if(valid) {
					//create a new directory with the user id as the owner of the directory
					final ContactDirectoryTO contactDirectoryTO = ServiceLocator.getInstance().getContactDirectoryService().createContactDirectory(userGroupId, secSignId.getUserIdId(), newOrg.getName());
					
					ServiceLocator.getInstance().getContactDirectoriesRepository().addDirectory(userGroupId, contactDirectoryTO.getId());

				}
			}
			catch (PortalException contDirEx)
			{
				Log.error(contDirEx, "Can not create contact directory for new org and user '" + userName);
				addWarning("Can not create contact directory for new org and user '" + userName + "'." + "(Original error message: " + contDirEx.getMessage()
						+ ").");
			}

		}

		// Makes the new org visible in the current request context.
		requestContext.addOrg(newOrg, connection);
		
		return newOrg;
	}
	
	/**
	 * diese Methode veraendert einen Org und speichert diesen in der db.
	 *
	 * @param orgId          die Id des gesuchten Orgs
	 * @param parentTenant  ein referenceTo Object von dem Org
	 * @param requestContext   enthaelt alle Informationen fuer die DB
	 * @param connection    die conn zur db
	 */
	private final void updateOrganization(final Long orgId, final ReferenceTO parentTenant, final RequestContext requestContext, final Connection connection) throws PortalException, ConfigException, SQLException {
		
		final String pathId = "welroren.secsignid.rest.v1.Organization.updateOrganization";
		
		if(!accessControl.hasAccess(pathId, requestContext, connection)) {
			throw new PortalException("User '"+accessControl.getUserName()+"' is not allowed to update organization.", 403);
		}

		if(StringUtils.isEmpty(getParam(new String[]{"baseurl"}))) {
			throw new PortalException("Cannot update organization. Base URL is null or empty.", 400);
		}
		// Same base URL rules as on create; an update must always send "baseurl".
		if(!getParam(new String[]{"baseurl"}).startsWith("https://")) {
			throw new PortalException("Cannot update organization. Base URL must start with 'https://'.", 400);
		}
		
		final OrgHierarchy orgHierarchy = new OrgHierarchy(requestContext, getSessionContext());

		final Org newOrg = buildOrganization(orgId, parentTenant, requestContext, connection);
		// Only the id is set on the old org; the update is keyed by it.
		final Org oldOrg = new Org();
		oldOrg.setId(orgId);
		try
		{
			orgHierarchy.update(newOrg, oldOrg, connection);
		}
		catch (QueryException ex)
		{
			throw wrapError("Cannot update organization with ID '" + orgId + "'.", ex);
		}
		
		final OrgConfig newOrgConfig;
		
		newOrgConfig = buildOrgConfig(orgId, requestContext, connection);
		
		final UrlBuilder urlBuilder = new UrlBuilder(requestContext, getSessionContext());
		
		try
		{
			urlBuilder.save(newOrgConfig, connection);
		}
		catch (SQLException | QueryException | ConfigException | MalformedURLException e)
		{
			throw wrapError("Cannot update OrgConfig with OrgId '" + orgId + "': " + e.getMessage(), e);
		}
		
		// Reload configuration on the currently running instance
		requestContext.getOrgContext(orgId).reloadConfig(connection);

		final TenantLimitDao tenantLimitDao = DaoFactory.getDao(TenantLimitDao.class);
		final OrgRestriction orgRestriction = buildOrgRestriction(orgId);
		try
		{
			
			tenantLimitDao.save(orgRestriction, connection);
			
		}
		catch (SQLException | QueryException | ConfigException e)
		{
			throw new PortalException("Cannot update OrgRestriction with OrgId '" + orgId, e);
		}
		
	}
	
	/**
	 * Diese Methode loescht einen Org aus der Datenbank.
	 *
	 * @param orgId  die Id des gesuchten Orgs
	 * @param requestContext     rc
	 * @param connection         dbconn
	 */
	private final void deleteOrganization(final Long orgId, final RequestContext requestContext, final Connection connection) throws PortalException, ConfigException, SQLException {
		
		final String pathId = "welroren.secsignid.rest.v1.Organization.deleteOrganization";
		
		if(!accessControl.hasAccess(pathId, requestContext, connection)) {
			throw new PortalException("User '"+accessControl.getUserName()+"' is not allowed to delete organization.", 403);
		}
		
		// The first org cannot be deleted even by a caller allowed to delete orgs.
		if(orgId.equals(requestContext.getCurrentOrgId(connection))) {
			throw new PortalException("You can't delete the first org", 403);
		}

		final OrgHierarchy orgHierarchy = new OrgHierarchy(requestContext, getSessionContext());
		
		try
		{
			
			orgHierarchy.delete(orgId, connection);
			// Refreshes cached base URLs so the deleted org no longer resolves.
			UrlBuilder.refresh(requestContext, connection);
			
		}
		catch (QueryException ex)
		{
			throw wrapError("Cannot delete organization with ID '" + orgId + "'.", ex);
		}
	}


	/**
	 * Erstellt ein neues Org-Objekt aus dem request body.
	 *
	 * @param orgId  die Id des gesuchten Orgs
	 * @param parentTenant   ein referencTO Object von dem Org
	 * @param requestContext     rc
	 * @param connection         dbconn
	 */
	private final Org buildOrganization(final Long orgId, final ReferenceTO parentTenant, final RequestContext requestContext, final Connection connection) throws PortalException, SQLException, ConfigException {

		final String newShortName = getParam(new String[]{"shortname"});
		
		// Make sure short name is not empty
		
		if(StringUtils.isEmpty(newShortName)) {
			throw new PortalException("Cannot create new organization. Org short name is empty.", 400);
		}
		
		if(null!=orgId) {
			// An update is processed. So check whether new org short name points to
			// found org (same PK id) or to another org (target short name already
			// exists).
			final OrgHierarchy repositoryHierarchy = DaoFactory.getDao(OrgHierarchy.class);
			final Long foundOrgId = repositoryHierarchy.findIdByShortName(connection, newShortName);
			if (foundOrgId != null && !foundOrgId.equals(orgId))
			{
				throw new PortalException("Another organization (OrgId " + foundOrgId + ") with that name already exists", 409);
			}
		}
		else
		{
			// A new org record is created. So check that org short name still not exists
			
			final OrgHierarchy repository = DaoFactory.getDao(OrgHierarchy.class);
			
			if (repository.existsShortName(newShortName, connection))
			{
				throw new PortalException("An organization with that short name already exists", 409);
			}
			
		}
		
		final String name = getParam(new String[]{"name"});
		final String ltaConnectionId = getParam(new String[]{"ltaconnectionid"});
		final Org newOrg = new Org();
		newOrg.setShortName(newShortName);
		newOrg.setName(name);
		newOrg.setLtaConnectionId( ltaConnectionId);
		
		if(parentTenant != null) {
			newOrg.setParentId(parentTenant.getRefId());
		}
		
		return newOrg;
	}
	
	/**
	 * Erstellt ein neues OrgConfig-Objekt aus dem request body.
	 *
	 * @param orgId the orgId
	 * @param requestContext   rc
	 * @param connection       the connection
	 */
	private final OrgConfig buildOrgConfig(final Long orgId, final RequestContext requestContext, final Connection connection) {
		final String baseUrl = getParam(new String[]{"baseurl"});
		final Boolean unqIdsOrgTenants = getBooleanParam(new String[]{"unqidsorgtenants"});
		
		final OrgConfig newOrgConfig = new OrgConfig();
		newOrgConfig.setOrgId(orgId);
		newOrgConfig.setBaseUrl( baseUrl);
		newOrgConfig.setUniqueIdsOrgTenants(unqIdsOrgTenants);
		
		return newOrgConfig;
	}
	/**
	 * Creates an OrgRestriction from the data in the request.
	 *
	 * @param orgId the orgId
	 */
	@NotNull
	private final OrgRestriction buildOrgRestriction(@NotNull final Long orgId)
	{
		// Fails early because a restriction with no org id cannot be saved.
		Objects.requireNonNull(orgId, "Can't create org restriction from request data as the orgid is null");
		final Long maxUsers = getLongParam(new String[]{"maxsecsignusers"});
		final OrgRestriction orgRestriction = new OrgRestriction();
		orgRestriction.setOrgId(orgId);
		orgRestriction.setMaxSecSignUsers( maxUsers);
		if(null==maxUsers) {
			// Marks the limit as explicitly null, so a missing "maxsecsignusers" clears any stored
			// limit instead of being skipped.
			orgRestriction.setNullFields(new String[]{"maxSecSignUsers"});
		}
		return orgRestriction;
	}
	
	/**
	 * Wandelt eine Org in eine Map um und ergaenzt "orgid" und "baseurl".
	 */
	private static Map<String, Object> orgToMap(final Org org) {
		final Map<String, Object> map = toMap(org);

		map.put("orgid", org.getId());
		// The base URL comes from the UrlBuilder cache rather than from the org record.
		map.put("baseurl", UrlBuilder.getBaseUrl(org.getId()));
		
		return map;
	}

	/**
	 * Wandelt eine OrgConfig in eine Map um.
	 */
	private static Map<String, Object> configToMap(final OrgConfig config) {
		
		final Map<String, Object> map = toMap(config);
		
		return map;
	}

	@Override
	protected Set<Integer> getSupportedIds() {
		return defaultIdCounts;
	}

	@Override
	public StringBuilder renderPage() {

		// Details contain "orgid"; the list map is keyed by ids and has no such key.
		if(result.containsKey("orgid")) {
			return renderOrgDetails();
		}
		else {
			return renderOrgList();
		}
	}

	private final StringBuilder renderOrgList() {
		
		StringBuilder viewBuilder =	loadPattern(
				"pattern/pattern_org_inherit_config.html");
		
		// create the list
		viewBuilder.append(startListView("org"));
		
		final List<String> keySet = getSortedKeys(result, "shortname");
		final Long orgId = getOrgId();
		
		StringUtils.replaceAll(viewBuilder, ParamUtils.toMap(new String[]{"%currentorg%"}, new String[]{String.valueOf(orgId)}));
		
		StringBuilder itemTemplate;
		Map<String, Object> memberJson;
		String key;
		
		// Fuer jeden Org
		itemTemplate = loadPattern("pattern/pattern_org_listitem.html");

		for(int i = 0;i< keySet.size();i++) {
			
			key = keySet.get(i);
			memberJson = (Map<String, Object>)result.get(key);
			
			final Map<String, String> body = toReplacements(memberJson);
			
			// Marks the caller's active org in the list, for example to prevent deleting it.
			body.put("%issessionorg%", String.valueOf(memberJson.get("orgid").equals(orgId)));
			
			// Check whether current org is either a tenant or a normal org.

			body.put("%istenant%", Boolean.valueOf(memberJson.get("parentid")!=null).toString());
			
			// Copy per item, so replacements do not alter the shared template.
			final StringBuilder currentBuilder = new StringBuilder(itemTemplate);
			
			StringUtils.replaceAll(currentBuilder, body);
			
			viewBuilder.append(currentBuilder);
		}

		viewBuilder.append(loadPattern("pattern/pattern_listview_end.html"));
		
		return viewBuilder;
	}

	private final StringBuilder renderOrgDetails() {
		
		
		final StringBuilder viewBuilder =loadPatterns(
				new String[]{"pattern/pattern_org_inherit_config.html",
				"pattern/pattern_org_details.html",
				"pattern/pattern_secsignid_create_admin_secsignid.html"});
		
		StringUtils.replaceAll(viewBuilder, toReplacements(result));
		
		return viewBuilder;
	}
}
