package welroren.secsignersigg;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>Holds the server's caches. A cache is named by its owner (a class, or another object that
 * names it), its key and its value class; a session cache also by the session it belongs to.
 */
public final class CacheFactory
{
	private static final CacheFactory INSTANCE = new CacheFactory();

	/** A number of its own for each session, used in the names of its caches. */
	private static final Map<Object, Long> SESSION_IDS = Collections.synchronizedMap(new WeakHashMap<>());

	private static final AtomicLong NEXT_SESSION_ID = new AtomicLong();

	private final Map<String, CacheMap<?, ?>> caches = new ConcurrentHashMap<>();

	/** The org of each session cache made for a user's session. */
	private final Map<String, Long> sessionOrgs = new ConcurrentHashMap<>();

	private CacheFactory()
	{
	}

	public static CacheFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * A cache about to be registered; {@link #create()} makes it.
	 */
	public final class Registration<K, V>
	{
		private final Class<?> owner;
		private final String name;

		private Registration(Class<?> owner, String name)
		{
			this.owner = owner;
			this.name = name;
		}

		/**
		 * Creates the cache, or returns it if it was made before, and makes it the owner's
		 * default cache ({@link CacheFactory#getCache(Class)}).
		 */
		@SuppressWarnings("unchecked")
		public CacheMap<K, V> create()
		{
			CacheMap<K, V> cache = (CacheMap<K, V>) caches.computeIfAbsent(name, n -> new CacheMap<>());
			caches.put(owner.getName(), cache);
			return cache;
		}
	}

	/**
	 * Drops what every cache holds under the key.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void invalidate(Object key)
	{
		for (CacheMap cache : caches.values())
		{
			cache.removeEntry(key);
		}
	}

	public <K, V> Registration<K, V> registerCache(Class<?> owner, Class<K> keyClass, Class<V> valueClass)
	{
		return new Registration<>(owner, name(owner, keyClass, valueClass));
	}

	/**
	 * Returns the cache registered for the owner.
	 *
	 * @throws IllegalStateException if none was registered
	 */
	@SuppressWarnings("rawtypes")
	public CacheMap getCache(Class<?> owner)
	{
		CacheMap<?, ?> cache = caches.get(owner.getName());
		if (cache == null)
		{
			throw new IllegalStateException("No cache registered for " + owner.getName());
		}
		return cache;
	}

	@SuppressWarnings("unchecked")
	public <K, V> CacheMap<K, V> getCache(Object owner, Class<K> keyClass, Class<V> valueClass)
	{
		return (CacheMap<K, V>) caches.computeIfAbsent(name(owner, keyClass, valueClass), n -> new CacheMap<>());
	}

	/**
	 * Returns the owner's cache for one session, as {@link #getSessionCache}.
	 */
	public <K, V> CacheMap<K, V> getCache(Object owner, Object session, Class<K> keyClass, Class<V> valueClass)
	{
		return getSessionCache(owner, session, keyClass, valueClass);
	}

	/**
	 * Returns the owner's cache for one session.
	 */
	@SuppressWarnings("unchecked")
	public <K, V> CacheMap<K, V> getSessionCache(Object owner, Object session, Class<K> keyClass, Class<V> valueClass)
	{
		String cacheName = sessionPrefix(session) + name(owner, keyClass, valueClass);
		if (session instanceof ApplicationSession && ((ApplicationSession) session).getOrgId() != null)
		{
			sessionOrgs.put(cacheName, ((ApplicationSession) session).getOrgId());
		}
		return (CacheMap<K, V>) caches.computeIfAbsent(cacheName, n -> new CacheMap<>());
	}

	/**
	 * Drops the key from the owner's session caches of the sessions of the org.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void removeFromSessionCaches(Long orgId, Object owner, Class<?> keyClass, Class<?> valueClass, Object key)
	{
		String suffix = "/" + name(owner, keyClass, valueClass);
		caches.forEach((cacheName, cache) -> {
			if (cacheName.startsWith("session@") && cacheName.endsWith(suffix) && orgId != null && orgId.equals(sessionOrgs.get(cacheName)))
			{
				((CacheMap) cache).removeEntry(key);
			}
		});
	}

	/**
	 * Empties the owner's session caches of the sessions of the org (see {@link #getSessionCache}).
	 */
	public void clearCache(Long orgId, Object owner, Class<?> keyClass, Class<?> valueClass)
	{
		String suffix = "/" + name(owner, keyClass, valueClass);
		caches.forEach((cacheName, cache) -> {
			if (cacheName.startsWith("session@") && cacheName.endsWith(suffix) && orgId != null && orgId.equals(sessionOrgs.get(cacheName)))
			{
				cache.clear();
			}
		});
	}

	/**
	 * Drops the caches of the session (see {@link #getSessionCache}) and their orgs.
	 */
	public void removeSessionCaches(Object session)
	{
		Long sessionId = SESSION_IDS.get(session);
		if (sessionId != null)
		{
			String prefix = "session@" + sessionId + "/";
			caches.keySet().removeIf(cacheName -> cacheName.startsWith(prefix));
			sessionOrgs.keySet().removeIf(cacheName -> cacheName.startsWith(prefix));
		}
	}

	private static String sessionPrefix(Object session)
	{
		return "session@" + SESSION_IDS.computeIfAbsent(session, s -> NEXT_SESSION_ID.incrementAndGet()) + "/";
	}

	private static String name(Object owner, Class<?> keyClass, Class<?> valueClass)
	{
		String ownerName = owner instanceof Class ? ((Class<?>) owner).getName() : String.valueOf(owner);
		return ownerName + "/" + keyClass.getName() + "/" + valueClass.getName();
	}
}
