package welroren.secsignersigg;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * <p>The files of the email theme: the style sheets of the mails ("css/..."), the logos
 * ("logos/&lt;logo id&gt;", an image) and the fonts ("fonts/&lt;font id&gt;"). A file is looked
 * up in the email group's directory "emailtheme/&lt;group id&gt;/" of the data directory, then in
 * "emailtheme/" of the data directory (the files of all groups), then among the files shipped with
 * the server.
 */
public final class ThemeFiles
{
	static final String DIRECTORY = "emailtheme";

	private ThemeFiles()
	{
	}

	/**
	 * The file at the path (relative, e.g. "css/secsignid_email_pattern.css") for the email group.
	 *
	 * @param groupId the email group; null for the files of all groups
	 * @param required whether a missing file is an error
	 * @return null if there is no such file and it is not required
	 * @throws IOException if the file cannot be read, or a required one is missing
	 */
	public static ThemeFile load(String path, Long groupId, boolean required) throws IOException
	{
		// Path.resolve with an absolute path would drop the theme directory, and ".." would climb
		// out of it.
		if (path.startsWith("/") || path.contains(".."))
		{
			throw new IOException("Invalid theme file path '" + path + "'.");
		}
		Path directory = Path.of(RequestContext.current().getConfiguration().getDataDirectory(), DIRECTORY);
		// Example: group 7 and "css/a.css" try "emailtheme/7/css/a.css", then
		// "emailtheme/css/a.css" in the data directory, then the shipped resource.
		Path[] candidates = groupId == null ? new Path[] { directory.resolve(path) }
				: new Path[] { directory.resolve(groupId.toString()).resolve(path), directory.resolve(path) };
		for (Path file : candidates)
		{
			if (Files.isRegularFile(file))
			{
				return new ThemeFile(path, Files.readAllBytes(file));
			}
		}
		// The resource name is relative to this class's package; a missing resource gives null,
		// not an exception.
		try (InputStream shipped = ThemeFiles.class.getResourceAsStream(DIRECTORY + "/" + path))
		{
			if (shipped != null)
			{
				return new ThemeFile(path, shipped.readAllBytes());
			}
		}
		if (required)
		{
			throw new FileNotFoundException("The email theme has no file '" + path + "' for group " + groupId + ".");
		}
		return null;
	}
}
