package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the objects of a PDF document (booleans, numbers, strings, names, arrays...). An
 * object carries the reference offset and count of the document part it belongs to, so objects
 * copied into another document keep their references apart.
 */
public abstract class PdfObject {

	protected int refOffset;
	protected int refCount;

	/**
	 * Writes the object in PDF syntax.
	 */
	public abstract void writeTo(OutputStream out, PdfWriterState context) throws IOException;

	/**
	 * Whether a following token needs a space in front (true for objects without closing
	 * delimiter, such as keywords and numbers).
	 */
	public boolean needsSeparator() {
		return false;
	}

	/**
	 * A deep copy of the object.
	 */
	public abstract PdfObject copy();

	/**
	 * Sets the reference offset and count of the object.
	 */
	public void offsetRefs(int add, int count) {
		this.refOffset = add;
		this.refCount = count;
	}

	public int getRefOffset() {
		return refOffset;
	}

	public int getRefCount() {
		return refCount;
	}
}
