package welroren.secsignersigg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import welroren.workflow.bo.WorkflDocument;

/**
 * <p>Removes the files a portfolio document is stored in (its content, its original content and
 * its signature) when the document is deleted.
 */
public final class FileRemover
{
	private FileRemover()
	{
	}

	/**
	 * Deletes the document's files that exist; one that cannot be deleted is logged.
	 */
	public static void remove(WorkflDocument document)
	{
		// Each of the three paths is tried on its own. A null path is skipped, and a failure on
		// one still lets the others be deleted.
		for (String path : new String[] { document.getStoragePath(), document.getOriginalContentPath(), document.getSignaturePath() })
		{
			if (path != null)
			{
				try
				{
					// deleteIfExists treats a file that is already gone as no error.
					Files.deleteIfExists(Paths.get(path));
				}
				catch (IOException e)
				{
					Log.warn("Cannot delete the file " + path + " of workflow document " + document.getId() + ": " + e.getMessage());
				}
			}
		}
	}
}
