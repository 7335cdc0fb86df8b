package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * <p>Reads stored files (key files, images, documents in the server's storage) into memory.
 */
public final class StorageReader
{
	/**
	 * Only static methods; no instances.
	 */
	private StorageReader()
	{
	}

	/**
	 * The whole content of the file.
	 *
	 * @throws IOException if the file is missing or cannot be read
	 */
	public static byte[] read(File file) throws IOException
	{
		// The whole file goes into one array, so it needs that much heap. Files above the maximum
		// array size cannot be read.
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * The whole content of the file at the path.
	 *
	 * @throws IOException if the file is missing or cannot be read
	 */
	public static byte[] read(String path) throws IOException
	{
		return read(new File(path));
	}
}
