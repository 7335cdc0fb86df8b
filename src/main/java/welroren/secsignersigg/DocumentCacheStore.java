package welroren.secsignersigg;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>Remembers the results of access checks on folders, documents and messages (by the item, the
 * user, the shared link and key, and the rights asked: rename, delete, owner, sharing) for its
 * lifetime, at most its size of them (the least recently used go first), and the users' premium
 * flags, which are asked anew once the lifetime is over ({@link #needsRefresh()}).
 */
public class DocumentCacheStore
{
	private final int size;
	private final long lifetimeMillis;
	private final LinkedHashMap<List<Object>, Entry> accesses;
	private final Map<String, Boolean> premiumFlags = new HashMap<>();
	private long premiumFlagsTime;

	/**
	 * @param size the most access results held
	 * @param lifetimeSeconds how long a result (and the premium flags) holds
	 */
	public DocumentCacheStore(int size, int lifetimeSeconds)
	{
		this.size = size;
		this.lifetimeMillis = lifetimeSeconds * 1000L;
		this.accesses = new LinkedHashMap<List<Object>, Entry>(16, 0.75f, true)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<List<Object>, Entry> eldest)
			{
				return size() > DocumentCacheStore.this.size;
			}
		};
	}

	public boolean hasFolderAccess(long folderId, String userId, String link, String key, boolean rename, boolean delete, boolean owner,
			boolean sharing)
	{
		return has("F", folderId, userId, link, key, rename, delete, owner, sharing);
	}

	public void putFolderAccess(long folderId, String userId, String link, String key, boolean rename, boolean delete, boolean owner,
			boolean sharing, boolean granted)
	{
		put("F", folderId, userId, link, key, rename, delete, owner, sharing, granted);
	}

	public boolean hasDocumentAccess(long documentId, String userId, String link, String key, boolean rename, boolean delete, boolean owner,
			boolean sharing)
	{
		return has("D", documentId, userId, link, key, rename, delete, owner, sharing);
	}

	public void putDocumentAccess(long documentId, String userId, String link, String key, boolean rename, boolean delete, boolean owner,
			boolean sharing, boolean granted)
	{
		put("D", documentId, userId, link, key, rename, delete, owner, sharing, granted);
	}

	public boolean hasMessageAccess(long messageId, String userId, String link, String key, boolean rename, boolean delete, boolean owner,
			boolean sharing)
	{
		return has("M", messageId, userId, link, key, rename, delete, owner, sharing);
	}

	public void putMessageAccess(long messageId, String userId, String link, String key, boolean rename, boolean delete, boolean owner,
			boolean sharing, boolean granted)
	{
		put("M", messageId, userId, link, key, rename, delete, owner, sharing, granted);
	}

	/**
	 * Whether the premium flags are over their lifetime; if so they are dropped, to be asked anew.
	 */
	public synchronized boolean needsRefresh()
	{
		if (System.currentTimeMillis() - premiumFlagsTime < lifetimeMillis)
		{
			return false;
		}
		premiumFlags.clear();
		premiumFlagsTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * The user's premium flag (case-insensitive), or null if not held.
	 */
	public synchronized Boolean getPremiumFlag(String secSignId)
	{
		return premiumFlags.get(secSignId.toLowerCase());
	}

	public synchronized void putPremiumFlag(String secSignId, boolean premium)
	{
		premiumFlags.put(secSignId.toLowerCase(), Boolean.valueOf(premium));
	}

	private synchronized boolean has(String kind, long id, String userId, String link, String key, boolean rename, boolean delete,
			boolean owner, boolean sharing)
	{
		Entry entry = accesses.get(List.of(kind, id, Objects.toString(userId), Objects.toString(link), Objects.toString(key), rename, delete,
				owner, sharing));
		return entry != null && entry.granted && System.currentTimeMillis() - entry.time < lifetimeMillis;
	}

	private synchronized void put(String kind, long id, String userId, String link, String key, boolean rename, boolean delete,
			boolean owner, boolean sharing, boolean granted)
	{
		accesses.put(List.of(kind, id, Objects.toString(userId), Objects.toString(link), Objects.toString(key), rename, delete, owner, sharing),
				new Entry(granted, System.currentTimeMillis()));
	}

	private static final class Entry
	{
		final boolean granted;
		final long time;

		Entry(boolean granted, long time)
		{
			this.granted = granted;
			this.time = time;
		}
	}
}
