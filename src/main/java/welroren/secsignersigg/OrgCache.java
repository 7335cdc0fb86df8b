/*
 * Caches per-organization objects in a HashMap keyed by org ID while remembering the smallest ID
 * passed to put.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;

/**
 * A map from organization IDs to cached objects that also keeps track of the smallest organization ID
 * added to it.
 **/
public class OrgCache<T> extends HashMap<Long, T>
{
	private static final long serialVersionUID = 7795692462291677280L;

	private Long minOrgId;

	public Long getMinOrgId()
	{
		return this.minOrgId;
	}
	
	public T lookup(Long orgId)
	{
		return super.get(orgId);
	}
	
	public T getOrCompute(Long orgId, Function<Long, ? extends T> remappingFunction)
	{
		return super.computeIfAbsent(orgId, remappingFunction);
	}
	
	public boolean hasOrgId(Long orgId)
	{
		return super.containsKey(orgId);
	}
	
	@Override
	public T put(Long orgId, T item)
	{
		// Null IDs are rejected; otherwise minOrgId can only fall, so puts of 7, 3 and 5 leave it
		// at 3, and removing an entry leaves it unchanged.
		Objects.requireNonNull(orgId, "Cannot add orgId to orgId object cache map. OrgId is null.");
		if(this.minOrgId == null)
			this.minOrgId = orgId;
		else if(orgId < this.minOrgId)
			this.minOrgId = orgId;
		return super.put(orgId, item);
	}


	public Iterator<Long> orgIdIterator()
	{
		return keySet().iterator();
	}
	
}
