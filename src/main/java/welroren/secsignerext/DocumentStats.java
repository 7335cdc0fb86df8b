/*
 * Holds a document's page count and byte size, fixed at construction; getStats gives 0 and 0 for
 * an empty document.
 */
package welroren.secsignerext;

/**
 * The pages and bytes of a document.
 */
public class DocumentStats {

	private final long pageCount;
	private final long sizeBytes;

	public DocumentStats(long pageCount, long sizeBytes) {
		this.pageCount = pageCount;
		this.sizeBytes = sizeBytes;
	}

	public long getPageCount() {
		return pageCount;
	}

	public long getSizeBytes() {
		return sizeBytes;
	}
}
