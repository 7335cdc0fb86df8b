package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A reference to an indirect object (12 0 R); it is written with its object number moved by its
 * reference offset, the place of its document part in the document it is written into.
 */
public class PdfReference extends PdfObject {

	private final int objectNumber;
	private final int generation;

	public PdfReference(int objectNumber, int generation) {
		this.objectNumber = objectNumber;
		this.generation = generation;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	@Override
	public void writeTo(OutputStream out, PdfWriterState context) throws IOException {
		out.write(toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public boolean needsSeparator() {
		return true;
	}

	@Override
	public PdfReference copy() {
		PdfReference copy = new PdfReference(objectNumber, generation);
		// The copy takes over the offset and count, so it writes the same number as this
		// reference.
		copy.offsetRefs(refOffset, refCount);
		return copy;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PdfReference && ((PdfReference) obj).objectNumber == objectNumber
				&& ((PdfReference) obj).generation == generation;
	}

	@Override
	public int hashCode() {
		return objectNumber * 31 + generation;
	}

	@Override
	public String toString() {
		// The written number is moved by refOffset while equals and hashCode compare the unmoved
		// number, e.g. 12 with an offset of 100 is written "112 0 R". The generation is never
		// moved.
		return (objectNumber + refOffset) + " " + generation + " R";
	}
}
