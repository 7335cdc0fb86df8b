/*
 * Represents the PDF boolean object and writes it as the keyword `true` or `false`. The shared
 * TRUE and FALSE constants are available, but the public constructor also lets other instances
 * exist, so equality compares the stored value, not identity.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Represents a <code>Boolean</code> object. 
 * 
 *
 */
public class PdfBoolean extends PdfObject {

	public static final PdfBoolean TRUE  = new PdfBoolean(true);
	public static final PdfBoolean FALSE = new PdfBoolean(false);
		
	boolean value;
			
	public PdfBoolean(boolean value) {
		this.value = value;
	}
	
	public boolean getValue() {
		return value;
	}
	
	@Override
	public void writeTo(OutputStream out, PdfWriterState context) throws IOException {
		// The text comes from `toString`, so the bytes are exactly "true" or "false".
		out.write(toString().getBytes(StandardCharsets.UTF_8));		
	}
	
	@Override
	public boolean needsSeparator() {
		// Always true, so arrays put a space after a boolean and it does not run into the next
		// token.
		return true;
	}
	

	@Override
	public PdfBoolean copy() {
		PdfBoolean copy = new PdfBoolean(this.value);
		copy.offsetRefs(this.refOffset, this.refCount);
		return copy;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		else {
			if (obj instanceof PdfBoolean)
				return ((PdfBoolean)obj).value == this.value;
			else 
				return false;
		}
	}
	
	@Override
	public String toString() {
		return String.valueOf(this.value);
	}
	
}
