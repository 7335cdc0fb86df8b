package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * <p>A thread-safe cache made by the {@link CacheFactory}. An entry may be put with a lifetime in
 * milliseconds; it is gone when that has passed. Null values are not stored.
 */
public class CacheMap<K, V>
{
	/**
	 * Shared with the views withTimeout makes; only the default lifetime differs between them.
	 */
	private final Map<K, Entry<V>> entries;
	/** The lifetime of the entries put without one, in milliseconds; 0 for as long as the cache. */
	private final long defaultLifetime;

	public CacheMap()
	{
		this(new ConcurrentHashMap<>(), 0);
	}

	private CacheMap(Map<K, Entry<V>> entries, long defaultLifetime)
	{
		this.entries = entries;
		this.defaultLifetime = defaultLifetime;
	}

	private static final class Entry<V>
	{
		final V value;
		/**
		 * The expiry time in epoch milliseconds, or 0 for no expiry.
		 */
		final long expires;

		Entry(V value, long expires)
		{
			this.value = value;
			this.expires = expires;
		}

		boolean isValid()
		{
			return expires == 0 || System.currentTimeMillis() < expires;
		}
	}

	/**
	 * Builds a cache key from a name and values, e.g. "TemplatesForUserIdId:3:17".
	 */
	public static String buildKey(String name, Object... values)
	{
		// Each value adds ':' and its string form. With no values the result is the name alone,
		// and a null value appears as ":null".
		return name + Arrays.stream(values).map(v -> ":" + v).collect(Collectors.joining());
	}

	public V get(K key)
	{
		Entry<V> e = entries.get(key);
		if (e == null)
		{
			return null;
		}
		if (!e.isValid())
		{
			// Removes only this expired entry, so an entry put meanwhile under the same key is
			// kept.
			entries.remove(key, e);
			return null;
		}
		return e.value;
	}

	public Optional<V> find(K key)
	{
		return Optional.ofNullable(get(key));
	}

	/**
	 * Puts the entry (with the cache's lifetime, see {@link #withTimeout(long)}) and returns the
	 * value.
	 */
	public V put(K key, V value)
	{
		put(key, value, defaultLifetime);
		// Returns the value given, even when it is null; a null value removes the key instead of
		// being stored.
		return value;
	}

	/**
	 * The same cache, whose entries put without a lifetime live the given milliseconds.
	 */
	public CacheMap<K, V> withTimeout(long lifetimeMillis)
	{
		// Both caches share their entries, so clearing one clears the other.
		return new CacheMap<>(entries, lifetimeMillis);
	}

	/**
	 * Whether the cache holds a live entry of the key.
	 */
	public boolean containsEntry(K key)
	{
		// An expired entry counts as absent and is dropped.
		return get(key) != null;
	}

	/**
	 * @param lifetimeMillis how long the entry lives; 0 for as long as the cache
	 */
	public void put(K key, V value, long lifetimeMillis)
	{
		if (value == null)
		{
			entries.remove(key);
			return;
		}
		// A lifetime of 0 or less means the entry never expires.
		entries.put(key, new Entry<>(value, lifetimeMillis > 0 ? System.currentTimeMillis() + lifetimeMillis : 0));
	}

	/**
	 * Returns the cached value, or computes, stores and returns it.
	 */
	public V getOrCompute(K key, Supplier<? extends V> supplier)
	{
		// The check and the store are separate steps, so concurrent callers may each run the
		// supplier, and the last put wins. A null from the supplier is returned but not stored.
		V value = get(key);
		if (value == null)
		{
			value = supplier.get();
			put(key, value);
		}
		return value;
	}

	public void removeEntry(K key)
	{
		entries.remove(key);
	}

	public void clear()
	{
		entries.clear();
	}
}
