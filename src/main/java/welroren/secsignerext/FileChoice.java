package welroren.secsignerext;

import java.io.File;

/**
 * <p>A file the user chose: its directory (ending with the separator) and its name.
 */
public class FileChoice
{
	private final String directory;

	private final String fileName;

	public FileChoice(File file)
	{
		// getAbsoluteFile gives a bare name such as "a.pdf" a non-null parent. The separator is
		// appended so that directory plus fileName gives the full path.
		this.directory = file.getAbsoluteFile().getParent() + File.separator;
		this.fileName = file.getName();
	}

	public String getDirectory()
	{
		return directory;
	}

	public String getFileName()
	{
		return fileName;
	}
}
