package welroren.secsignersigg;

/**
 * <p>A version (revision) of a PDF document: the document as it was written up to one of its
 * end-of-file markers (the original, then each incremental update), with its trailer and what
 * changed from the version before.
 */
public class PdfVersion
{
	private final int versionNumber;
	private final PdfDictionary trailer;
	private final PdfChanges changes;

	public PdfVersion(int versionNumber, PdfDictionary trailer, PdfChanges changes)
	{
		// A document with two incremental updates has the versions 1, 2 and 3.
		this.versionNumber = versionNumber;
		// The trailer holds its entries resolved, so callers read the catalog and the document
		// information directly.
		this.trailer = trailer;
		this.changes = changes;
	}

	/**
	 * The number of the version: 1 for the original document, one more for each update.
	 */
	public int getVersionNumber()
	{
		return versionNumber;
	}

	/**
	 * The trailer of the version, its entries resolved (the catalog under "Root", the document
	 * information under "Info").
	 */
	public PdfDictionary getTrailer()
	{
		return trailer;
	}

	public PdfChanges getChanges()
	{
		return changes;
	}
}
