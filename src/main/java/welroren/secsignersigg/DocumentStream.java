package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>A document that is read from its file when it is signed or verified, instead of being held in
 * memory.
 */
public class DocumentStream
{
	private final File file;

	public DocumentStream(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	public long getLength()
	{
		// This is read from the file system on each call; a missing file gives 0.
		return file.length();
	}

	/**
	 * @return a new stream over the document, to be closed by the caller
	 */
	public InputStream openStream() throws IOException
	{
		// Each call opens a new stream on the file.
		return new FileInputStream(file);
	}
}
