package welroren.secsignersigg;

/**
 * <p>The server's cached data of the orgs' tenants: the caches hold an org's data under the org's id
 * and under the ids of its tenants ({@link OrgAccess#getCacheKeys}), which inherit it. A new tenant
 * makes the org's entries stale.
 */
public class TenantCache
{
	/**
	 * Registers the org's new tenant: the cached entries of the org and of its tenants, the new one
	 * among them, are dropped and read again on their next use.
	 */
	public void addTenant(Long orgId, Long tenantId)
	{
		// The tenant id is only logged; clearing by the org id reaches the new tenant through the
		// org's cache keys.
		TenantConfigManager.clearCache(orgId);
		Log.info("Org " + orgId + " has the new tenant " + tenantId + "; its cached data is read again.");
	}
}
