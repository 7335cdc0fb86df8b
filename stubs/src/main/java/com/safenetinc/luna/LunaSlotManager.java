/*
 * Stand-in for com.safenetinc.luna.LunaSlotManager of the SafeNet Luna JSP (vendor SDK, not on
 * Maven Central; the HSM cannot be had). It simulates the partitions (slots) of one HSM in this
 * process: each has a label and a crypto officer password, and its keys (see LunaKey) can only be
 * used after a login with that password. Partitions are made with createPartition, which the
 * real SDK does not have (on a real HSM the administrator makes them).
 */
package com.safenetinc.luna;

import java.util.ArrayList;
import java.util.List;

public final class LunaSlotManager
{
	private static final LunaSlotManager INSTANCE = new LunaSlotManager();

	private final List<String> labels = new ArrayList<>();
	private final List<String> passwords = new ArrayList<>();
	private final List<Boolean> loggedIn = new ArrayList<>();

	private LunaSlotManager()
	{
	}

	public static LunaSlotManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Stand-in only: makes a partition and returns its slot id.
	 */
	public synchronized int createPartition(String label, String cryptoOfficerPassword)
	{
		labels.add(label);
		passwords.add(cryptoOfficerPassword);
		loggedIn.add(Boolean.FALSE);
		return labels.size() - 1;
	}

	public synchronized int[] getSlotList()
	{
		int[] slots = new int[labels.size()];
		for (int i = 0; i < slots.length; i++)
		{
			slots[i] = i;
		}
		return slots;
	}

	public synchronized boolean isTokenPresent(int slot)
	{
		return slot >= 0 && slot < labels.size();
	}

	public synchronized String getTokenLabel(int slot)
	{
		return labels.get(slot);
	}

	/**
	 * Logs in to the slot; false for a wrong password or a role other than crypto officer.
	 */
	public synchronized boolean login(int slot, UserRole role, String password)
	{
		boolean ok = isTokenPresent(slot) && role == UserRole.CRYPTO_OFFICER && passwords.get(slot).equals(password);
		if (ok)
		{
			loggedIn.set(slot, Boolean.TRUE);
		}
		return ok;
	}

	public synchronized boolean isLoggedIn(int slot)
	{
		return isTokenPresent(slot) && loggedIn.get(slot).booleanValue();
	}
}
