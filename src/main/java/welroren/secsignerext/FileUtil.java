package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * <p>Reading whole files.
 */
public class FileUtil
{
	/**
	 * @return the bytes of the file
	 */
	public static byte[] readFile(String path) throws IOException
	{
		return readBytes(new File(path));
	}

	/**
	 * @return the bytes of the file
	 */
	public static byte[] readBytes(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Writes the bytes to the file, replacing its content.
	 */
	public static void write(File file, byte[] data) throws IOException
	{
		Files.write(file.toPath(), data);
	}

	/**
	 * The lines of the text file (UTF-8); null if it cannot be read.
	 */
	public static String[] readTextLines(File file)
	{
		try
		{
			// readAllLines decodes as UTF-8 and throws an IOException on bytes that are not valid
			// UTF-8, so such a file also yields null. Line terminators are stripped.
			return Files.readAllLines(file.toPath()).toArray(new String[0]);
		}
		catch (IOException e)
		{
			welroren.secsignersigg.Log.warn("Cannot read the lines of " + file.getAbsolutePath() + ": " + e.getMessage());
			return null;
		}
	}
}
