package welroren.secsignersigg;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.bo.OrgConfig;

public class OrgThemeHandler extends AbstractRestHandler {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Set<Integer> getSupportedIds() {
		return optionalIdCounts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void load(final RequestContext requestContext, final Connection connection) throws PortalException {
		
		// With one id the caller needs the role check; with none the active org is read unchecked.
		if(getIdCount() == 1) {

			this.checkRole(requestContext, connection);
			
			final Long orgId = getId(0);
			
			result = getConfiguration(orgId, requestContext, connection);
			
		}
		else if(getIdCount() == 0) {
			
			final Long orgId = getOrgId();
			result = getConfiguration(orgId, requestContext, connection);
		}
		else {
			throw invalidIdCount();
		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handlePost(final RequestContext requestContext, final Connection connection) throws SQLException, ConfigException, PortalException {
		
		// When a specific org is requested then the user must have the role
		// of that org. Otherwise (when no org id is set at the url) then
		// simply the active org is used and no additional role is required.
		
		if(getIdCount() == 1) {

			this.checkRole(requestContext, connection);
			
			final Long orgId = getId(0);
			
			updateConfig(orgId, getBody(), requestContext, connection);
			
		}
		else if(getIdCount() == 0) {
			
			final Long orgId = getOrgId();

			updateConfig(orgId, getBody(), requestContext, connection);
		}
		else {
			throw invalidIdCount();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleDelete(final RequestContext requestContext, final Connection connection) throws PortalException {
		throw unsupportedOperation();
	}

	/**
	 * Get the details of the config from the organisation.
	 * 
	 * @param orgId            Org id of the organisation which is owner of the theme configuration.
	 * @param requestContext   Request context with the active org configuration.
	 * @param conn             Database connection.
	 * @return {@code Map} of name-value pairs having the configuration parameters.
	 * @throws PortalException
	 *             Retrieval of the theme configuration data failed or the role
	 *             was not set correctly. See exception text for detailed
	 *             reason.
	 */
	private final Map<String, Object> getConfiguration(final Long orgId, final RequestContext requestContext, final Connection conn) throws PortalException {
		
		final String pathId = "welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration";
		
		// Methodenzugriff pruefen
		
		if(!accessControl.hasAccess(pathId, requestContext, conn)) {
			throw new PortalException("User '"+accessControl.getUserName()+"' is not allowed to get details of a organization theme configuration.", 403);
		}
		
		// The whole config is returned, not only the theme settings.
		return toMap(requestContext.getOrgContext(orgId).getConfig(conn));
	}

	/**
	 * Update the configuration of the organisation.
	 * 
	 * @param orgId             Org id of the organisation which is owner of the theme configuration.
	 * @param props             New setting for the organisation.
	 * @param requestContext    Request context with the active org configuration.
	 * @param connection        Database connection.
	 * @throws PortalException
	 *             Update of the theme settings failed or {@code props}
	 *             contain invalid parameters. See exception text for
	 *             detailed reason.
	 * @throws SQLException
	 *             Could not obtain a connection to the database.
	 * @throws ConfigException
	 *             One of the data objects updated during this operation is
	 *             missing persist info or configuring that object failed.
	 */
	private final void updateConfig(final Long orgId, final Map<String, Object> props, final RequestContext requestContext, final Connection connection) throws PortalException, SQLException, ConfigException {
		
		final String pathId = "welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration";
		
		// Methodenzugriff pruefen
		
		if(!accessControl.hasAccess(pathId, requestContext, connection)) {
			throw new PortalException("User '"+accessControl.getUserName()+"' is not allowed to update a organization theme configuration.", 403);
		}
		
		// Repeats the role check for a foreign org; callers with one id already ran it.
		if(!BeanMapper.isEqual((Object)orgId, getOrgId())) {
			this.checkRole(requestContext, connection);
		}
		
		// An absent "baseurl" is allowed and leaves the stored URL as it is; a present empty one
		// is rejected.
		if (props.containsKey("baseurl"))
		{
			if(StringUtils.isEmpty(ParamUtils.getString(props, new String[]{"baseurl"}))) {
				throw new PortalException("The base url cannot be empty or null.", 400);
			}
		}
		
		final OrgConfig configToTo;
		try
		{
			configToTo = UrlBuilder.fromMap(props);
			
		}
		catch (ConditionException e1)
		{
			throw requestError(e1.getDetail(), e1);
		}
		
		final UrlBuilder urlBuilder = new UrlBuilder(requestContext, getSessionContext());
		
		// The org id comes from the path or the active org, overriding any id in the body.
		configToTo.setOrgId(orgId);
		
		try
		{
			urlBuilder.save(configToTo, connection);
		}
		catch (MalformedURLException | QueryException e)
		{
			throw wrapError("Cannot update org config", e);
		}
		
		// Reload config with changes
		requestContext.getOrgContext(orgId).reloadConfig(connection);
	}
}
