package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>The files of a ZIP archive held in memory: their names in the archive's order (iterated) and
 * their bytes.
 */
public class ZipReader implements Iterable<String>, Closeable
{
	private Map<String, byte[]> entries = new LinkedHashMap<>();

	/**
	 * @throws IOException if the bytes are no ZIP archive
	 */
	public ZipReader(byte[] zip) throws IOException
	{
		// The whole archive is read into memory at once. Directory entries are skipped.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
		{
			for (ZipEntry entry = in.getNextEntry(); null != entry; entry = in.getNextEntry())
			{
				if (!entry.isDirectory())
				{
					// A repeated name overwrites the earlier bytes but keeps the position of the
					// first occurrence.
					entries.put(entry.getName(), in.readAllBytes());
				}
			}
		}
	}

	@Override
	public Iterator<String> iterator()
	{
		// A copy of the names, so iteration is not affected by close() or later changes.
		return new ArrayList<>(entries.keySet()).iterator();
	}

	/**
	 * @throws IOException if the archive has no such file
	 */
	public byte[] readEntry(String name) throws IOException
	{
		byte[] data = entries.get(name);
		if (null == data)
		{
			throw new IOException("No file " + name + " in the ZIP archive.");
		}
		// A copy, so the caller cannot change the stored bytes.
		return data.clone();
	}

	@Override
	public void close()
	{
		// After close() every readEntry throws IOException and iteration yields no names.
		entries = new LinkedHashMap<>();
	}
}
