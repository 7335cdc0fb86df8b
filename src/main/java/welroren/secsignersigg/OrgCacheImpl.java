package welroren.secsignersigg;

import java.util.function.Function;

/**
 * An org cache that answers the loader's value for an org it holds nothing for (without keeping it).
 */
public class OrgCacheImpl<T> extends OrgCache<T>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient: the loader is not serialized with the cache contents.
	 */
	private final transient Function<Long, T> loader;

	public OrgCacheImpl(Function<Long, T> loader)
	{
		this.loader = loader;
	}

	@Override
	public T lookup(Long orgId)
	{
		// A loaded value is not stored, so every miss calls the loader again.
		return hasOrgId(orgId) ? super.lookup(orgId) : loader.apply(orgId);
	}
}
