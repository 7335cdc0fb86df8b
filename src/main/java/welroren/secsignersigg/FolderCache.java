package welroren.secsignersigg;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * <p>Remembers the folder accesses that were checked and granted, so that a repeated request for
 * the same access (same folder, caller, shared access key, authentication session and kind of
 * access) needs no check on the database. It holds at most its size of entries and drops the
 * least recently used ones first.
 */
public class FolderCache
{
	private final int size;
	private final LinkedHashMap<Access, Boolean> accesses;

	/**
	 * @param size the most accesses held
	 */
	public FolderCache(int size)
	{
		this.size = size;
		// With access order set to true, get moves an entry to the end, so the eldest entry is the
		// least recently used.
		this.accesses = new LinkedHashMap<Access, Boolean>(16, 0.75f, true)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Access, Boolean> eldest)
			{
				// Runs after each put and drops the eldest entry once the count exceeds size.
				return size() > FolderCache.this.size;
			}
		};
	}

	/**
	 * Whether this access to the folder was granted and is still held.
	 */
	public synchronized boolean isCached(long folderId, String secSignId, String accessKey, String authSessionId,
		boolean reading, boolean writing, boolean deleting, boolean inviting)
	{
		// All eight arguments form the key. Kinds must be equal, so a grant for reading alone does
		// not match a request for reading and writing.
		Boolean granted = accesses.get(new Access(folderId, secSignId, accessKey, authSessionId, reading, writing, deleting, inviting));
		// A missing key gives null, which counts as not granted.
		return Boolean.TRUE.equals(granted);
	}

	/**
	 * Records the outcome of a check of this access; a refused access drops a grant held before.
	 */
	public synchronized void cache(long folderId, String secSignId, String accessKey, String authSessionId,
		boolean reading, boolean writing, boolean deleting, boolean inviting, boolean granted)
	{
		Access access = new Access(folderId, secSignId, accessKey, authSessionId, reading, writing, deleting, inviting);
		// A size of 0 or less turns the cache off: nothing is ever stored.
		if(granted && size > 0)
			accesses.put(access, Boolean.TRUE);
		else
			accesses.remove(access);
	}

	/**
	 * Drops the accesses held for the folder (its accesses or sharing have changed).
	 */
	public synchronized void invalidate(long folderId)
	{
		Iterator<Access> it = accesses.keySet().iterator();
		while(it.hasNext())
		{
			// Removing through the iterator lets entries be dropped while the key set is walked.
			if(it.next().folderId == folderId)
				it.remove();
		}
	}

	/**
	 * Drops every access held: the shared access links of a message were deleted, and an access
	 * granted by one of their keys may be held for any folder.
	 */
	public synchronized void removeMessage(long messageId)
	{
		// The message id is not used. The keys record no message, so every entry is dropped.
		accesses.clear();
	}

	/**
	 * Drops every access held: the shared access links of a document were deleted, and an access
	 * granted by one of their keys may be held for any folder.
	 */
	public synchronized void removeDocument(long documentId)
	{
		// The document id is not used. The keys record no document, so every entry is dropped.
		accesses.clear();
	}

	private static final class Access
	{
		private final long folderId;
		private final String secSignId;
		private final String accessKey;
		private final String authSessionId;
		private final int kinds;

		Access(long folderId, String secSignId, String accessKey, String authSessionId,
			boolean reading, boolean writing, boolean deleting, boolean inviting)
		{
			this.folderId = folderId;
			this.secSignId = secSignId;
			this.accessKey = accessKey;
			this.authSessionId = authSessionId;
			// Each kind takes one bit: reading and deleting give 1 | 4 = 5.
			this.kinds = (reading ? 1 : 0) | (writing ? 2 : 0) | (deleting ? 4 : 0) | (inviting ? 8 : 0);
		}

		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof Access))
				return false;
			Access a = (Access) o;
			// A null string matches only another null string.
			return folderId == a.folderId && kinds == a.kinds && Objects.equals(secSignId, a.secSignId)
				&& Objects.equals(accessKey, a.accessKey) && Objects.equals(authSessionId, a.authSessionId);
		}

		@Override
		public int hashCode()
		{
			// Built from the same fields as equals, so equal keys share a hash.
			return Objects.hash(folderId, secSignId, accessKey, authSessionId, kinds);
		}
	}
}
