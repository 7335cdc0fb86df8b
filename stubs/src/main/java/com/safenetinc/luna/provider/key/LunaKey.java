/*
 * Stand-in for com.safenetinc.luna.provider.key.LunaKey of the SafeNet Luna JSP (vendor SDK, not
 * on Maven Central): a key kept in a partition of the simulated HSM (see LunaSlotManager), found
 * by its alias. Keys are put there with storeKey, which the real SDK does not have.
 */
package com.safenetinc.luna.provider.key;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import com.safenetinc.luna.LunaSlotManager;

public abstract class LunaKey implements Key
{
	private static final long serialVersionUID = 1L;

	private static final Map<String, LunaKey> KEYS = new HashMap<>();

	/**
	 * Stand-in only: keeps the key in the slot under the alias.
	 */
	public static synchronized void storeKey(String alias, int slot, LunaKey key)
	{
		KEYS.put(slot + "/" + alias, key);
	}

	/**
	 * The key with the alias in the slot, or null if there is none.
	 *
	 * @throws IllegalStateException if the slot is not logged in
	 */
	public static synchronized LunaKey LocateKeyByAlias(String alias, int slot)
	{
		if (!LunaSlotManager.getInstance().isLoggedIn(slot))
		{
			throw new IllegalStateException("Slot " + slot + " of the Luna HSM is not logged in.");
		}
		return KEYS.get(slot + "/" + alias);
	}
}
