package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * <p>A signature read from its file. Closing it releases the parse and deletes the file if it
 * is a temporary one.
 */
public class FileBackedSignedData extends SignedDataWrapper
{
	private final File file;

	private final boolean temporary;

	/**
	 * @param temporary whether the file is deleted when the signature is closed
	 * @throws ConfigException if the file holds no CMS signature
	 */
	public FileBackedSignedData(File file, boolean temporary) throws ConfigException
	{
		// Parsing runs before the fields are set. A file that fails to parse yields no object, so
		// close never deletes it.
		super(read(file));
		this.file = file;
		this.temporary = temporary;
	}

	private static CMSSignedData read(File file) throws ConfigException
	{
		try
		{
			return new CMSSignedData(Files.readAllBytes(file.toPath()));
		}
		catch (IOException | CMSException e)
		{
			throw new ConfigException(2005, "Cannot read the signature " + file + ": " + e.getMessage(), e);
		}
	}

	public File getFile()
	{
		return file;
	}

	@Override
	public void close()
	{
		// The parse is released before the file is removed.
		super.close();
		// A failed delete is only logged. Close does not throw for it, and the file stays on disk.
		if (temporary && !file.delete())
		{
			Log.warn("Cannot delete the temporary signature file " + file);
		}
	}
}
