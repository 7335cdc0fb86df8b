package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The files attached to a mail. With "link only" the files are not attached; the mail holds the
 * download link instead.
 */
public class MailAttachments extends ArrayList<SignedContent>
{
	private static final long serialVersionUID = 1L;

	/**
	 * False by default, so files are attached unless this is set.
	 */
	private boolean linkOnly;

	public MailAttachments()
	{
	}

	public MailAttachments(List<SignedContent> files)
	{
		super(files);
	}

	/**
	 * The attachments of the files; null for none.
	 */
	public static MailAttachments fromList(List<SignedContent> files)
	{
		// Returns null rather than an empty list, so callers test for null. A non-empty input is
		// copied into the new list.
		return files == null || files.isEmpty() ? null : new MailAttachments(files);
	}

	public boolean isLinkOnly()
	{
		return linkOnly;
	}

	public void setLinkOnly(boolean linkOnly)
	{
		this.linkOnly = linkOnly;
	}
}
