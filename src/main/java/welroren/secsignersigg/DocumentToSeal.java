package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A document sent to a seal server: its content, its name and file name, and its signature
 * slots, which receive the seals.
 */
public class DocumentToSeal
{
	private final byte[] content;
	private final String name;
	private String fileName;
	/**
	 * The list handed out is the one held here, so callers add their slots to it; setSignatures
	 * replaces it.
	 */
	private List<DocumentSlot> signatures = new ArrayList<>();

	/**
	 * @param name the document's name; null for its file name
	 */
	public DocumentToSeal(byte[] content, String name)
	{
		this.content = content;
		// A null name makes getName fall back to the file name.
		this.name = name;
	}

	public byte[] getContent()
	{
		return content;
	}

	/**
	 * The document's name, else its file name.
	 */
	public String getName()
	{
		// This is null when neither the name nor the file name is set.
		return null != name ? name : fileName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public List<DocumentSlot> getSignatures()
	{
		return signatures;
	}

	public void setSignatures(List<DocumentSlot> signatures)
	{
		this.signatures = signatures;
	}
}
