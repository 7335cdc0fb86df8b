package welroren.secsignersigg;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.mobile.portal.bo.SdeMessage;

/**
 * <p>The portal document service's store of cached messages, by message id: at most as many as
 * the settings allow ({@value #SIZE}), the least recently used dropped first.
 */
public class MessageCacheStore
{
	public static final String SIZE = "secsignidportal.cache.messages.size";

	private final Map<Long, SdeMessage> messages;

	public MessageCacheStore(DefaultConfigValues configuration)
	{
		int size = configuration.getIntProperty(SIZE, 1000);
		// Access order (the third argument true) moves an entry to the end on every get, so the
		// eldest is the least recently used.
		this.messages = Collections.synchronizedMap(new LinkedHashMap<Long, SdeMessage>(16, 0.75f, true)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Long, SdeMessage> eldest)
			{
				// Checked after each put: with the default 1000, the 1001st entry drops the
				// eldest; a size of 0 or less keeps no entry.
				return size() > size;
			}
		});
	}
}
