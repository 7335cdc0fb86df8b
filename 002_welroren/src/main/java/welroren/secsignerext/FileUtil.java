package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import welroren.secsignersigg.Log;

/**
 * <p>Reading whole files and their lines.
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
	 * @return the lines of the text file (UTF-8), or null if it cannot be read or has no lines
	 */
	public static String[] readTextLines(File file)
	{
		try
		{
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			return lines.isEmpty() ? null : lines.toArray(new String[0]);
		}
		catch (IOException e)
		{
			Log.warn("Cannot read the lines of " + file + ": " + e.getMessage());
			return null;
		}
	}
}
