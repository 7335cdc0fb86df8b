/*
 * Represents a PDF array as an ordered list of PdfObject items that can be built from primitive
 * values, a Java list or parser input, and written back out as `[...]`. Reference offsets
 * (`refOffset`/`refCount` from the base class) are passed down to contained items by `offsetRefs`,
 * by `copy` and, for strings, by `add`. The two static helpers compare arrays (`difference`) and
 * parse a standalone array from bytes (`parse`).
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * PDFArray stellt ein Array (PDF-Objekt: [/123 (ABC) ]) da.
 * 
 *
 */
public class PdfArray extends PdfObject implements Iterable<PdfObject> {
	
	/*-------------------------[  MEMBERS  ]-------------------------*/
	
	private List<PdfObject> items;
	/**
	 * Number of spaces emitted just before the closing bracket in both `toString` and `writeTo`; 0
	 * (the default) emits none.
	 */
	private int indent;
	
	
	/*--------------------[  CTOR + FACTORIES  ]---------------------*/
	
	private PdfArray(int capacity) {
		// Presizes the list; used only by `fromList`, where the element count is known.
		items = new ArrayList<>(capacity);
	}

	public PdfArray() {
		items = new ArrayList<>();
	}
	
	public PdfArray(int... values) {
		this();
		// A null varargs array leaves the array empty instead of failing; the float and
		// byte-string constructors behave the same way.
		if (values != null) {
			for (int v : values)
				items.add(new PdfInteger(v));
		}
	}
	
	public PdfArray(float... values) {
		this();
		if (values != null) {
			for (float v : values)
				items.add(new PdfFloat(v));		
		}
	}
	
	public PdfArray(byte[]... values) {
		this();
		if (values != null) {
			for (byte[] v : values)
				items.add(new PdfByteString(v));		
		}
	}

    /**
     * Parst ein {@link welroren.secsignersigg.PdfArray} aus dem {@link welroren.secsignersigg.PdfParser}.
     * @param pp
     * @param ctx
     * @throws ParseException
     */
    public PdfArray(PdfParser pp, PdfContext ctx) throws ParseException {
    	this();
    	while(true) {
    		// Reads one character to check for the closing bracket; otherwise `pushBack` returns
    		// it so that `readObject` sees the first character of the next element.
    		pp.nextChar();
    		// Ende des Arrays?
    		if (pp.currentChar == ']')
    			break;
    		pp.pushBack();
            // Lenient reading is enabled only when a context is present and reports lenient mode;
            // `parse` passes a null context, which always means strict.
            items.add(readObject(pp, ctx, false, false, false, ctx != null && ctx.isLenient()));
    	}
    }
    
    /*-----------------[  PUBLIC METHODS  ]-----------------*/
	
	@Override
	public Iterator<PdfObject> iterator() {
		return items.iterator();
	}
	
	@Override
	public PdfArray copy() {
		// Each element is copied deeply, and this array's offsets are then applied to the new
		// array, which forwards them to every copied element except references.
		PdfArray n = new PdfArray();
		for (PdfObject v : this)
			n.add(v.copy());
		n.offsetRefs(refOffset, refCount);
		return n;
	}
	
	public void add(PdfObject... wrap) {
		if (wrap != null) {
			for (PdfObject o : wrap) {
				items.add(o);
				// Only PdfString items get this array's current offsets on insertion; other types
				// are added unchanged, and `insert` applies no offsets at all.
				if (o instanceof PdfString)
					o.offsetRefs(getRefOffset(), getRefCount());
			}
		}
	}
	public void setDoubles(double ... values) {
		items.clear();
		for (double v : values) {
			items.add(new PdfFloat(v));
		}
	}
	public void setInts(int ... values) {
		items.clear();
		for (int v : values) {
			items.add(new PdfInteger(v));
		}
	}
	
	public void insert(int index, PdfObject item) {
		items.add(index, item);
	}
	
	/**
	 * Überprüft, ob ein bestimmter Wert exakt so im Array existiert.
	 * 
	 * @param value
	 * @return
	 */
	public boolean contains(PdfValue value) {
		 // Relies on each element's `equals`, so value-equal objects match, not only identical
		 // instances.
		 return items.contains(value);
	}
	
	public void clear() {
		items.clear();
	}
	
	public int size() {
		return items.size();
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PdfArray)) 
			return false;
		PdfArray l = (PdfArray)o;
		// Two arrays are equal only when they have the same length and their elements are equal
		// pairwise in order.
		if (l.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!l.items.get(i).equals(items.get(i)))
				return false;
		}
		return true;
	}
	
	@Override
	public void offsetRefs(int add, int count) {
		super.offsetRefs(add, count);
		for (PdfObject obj : items) {
			// PdfReference elements are skipped, so only non-reference children receive the
			// offset.
			if (!(obj instanceof PdfReference))
				obj.offsetRefs(add, count);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (Iterator<PdfObject> it = items.iterator(); it.hasNext();) {
			PdfObject item = it.next();
			sb.append(item.toString());
			// Emits a space after every item needing a separator, even the last one, and after any
			// PdfName that is not last. Example: [true, false] gives "[true false ]", while
			// `writeTo` writes "[true false]".
			if (item.needsSeparator() ||
					(item instanceof PdfName) && it.hasNext())
				sb.append(" ");
		}
		if (indent > 0) {
			for (int i = 0; i < indent; i++)
				sb.append(" ");
		}
		sb.append("]");
		return sb.toString();
	}
	
	public PdfValue get(int index) {
		return items.get(index);
	}
	public PdfValue first() {
		// An empty array yields PdfNull.INSTANCE instead of throwing; `last` behaves the same way.
		return CollectionUtils.isEmpty(items) ?
				PdfNull.INSTANCE : items.get(0); 
	}
	public PdfValue last() {
		return CollectionUtils.isEmpty(items) ?
				PdfNull.INSTANCE : items.get(items.size()-1);
	}
	
	@Override
	public void writeTo(OutputStream out, PdfWriterState context) throws IOException {
		out.write(PdfConstants.ARRAY_START);
		for (Iterator<PdfObject> it = items.iterator(); it.hasNext();) {
			PdfObject item = it.next();
			item.writeTo(out, context);
			// Here a space is written only between items, after one that needs a separator or is a
			// PdfName.
			if ((item.needsSeparator() ||
					(item instanceof PdfName)) && it.hasNext())
				out.write(PdfConstants.SPACE);
		}
		if (indent > 0) {
			for (int i = 0; i < indent; i++)
				out.write(PdfConstants.SPACE);
		}
		out.write(PdfConstants.ARRAY_END);
	}	
	
	/*-----------------[  DELEGATION  ]-----------------*/
	
	public final int[] toIntArray() {
		int size = this.size();
		int[] ints = new int[size];
		for (int i = 0; i < size; i++)
			ints[i] = ((PdfNumber)get(i)).intValue();
		return ints;
	}

	public final float[] toFloatArray() {
		int size = this.size();
		float[] floats = new float[size];
		for (int i = 0; i < size; i++)
			floats[i] = (float) ((PdfNumber)get(i)).doubleValue();
		return floats;
	}
	
	public final List<String> toStringList() {
		List<String> out = new ArrayList<>(size());
		for (PdfValue v : items) {
			// Nested arrays are flattened recursively, text objects contribute their decoded text,
			// and anything else contributes its `toString`.
			if (v instanceof PdfText)
				out.add(((PdfText)v).getText());
			else if (v instanceof PdfArray)
				out.addAll(((PdfArray)v).toStringList());
			else
				out.add(v.toString());
		}
		return out;
	}
	
	public List<PdfValue> copyItems() {
		// The new list holds the same element objects, so changes to those objects are visible in
		// this array.
		return new ArrayList<>(items);
	}
	
	/**
	 * Gibt den Index eines bestimmten PdfValue zurück. -1 wenn nicht  in der Liste.
	 * @param value
	 * @return
	 */
	public int indexOf(PdfValue value) {
		for (int i = 0, len = size(); i < len; i++)
			if (get(i).equals(value))
				return i;
		return -1;
	}
	
	public void setIndent(int indent) {
		this.indent = indent;
	}
	
	/**
	 * Returns the elements of the larger array that do not occur in the smaller one. Example:
	 * a1=[1,2,3] and a2=[2] give [1,3]. When the sizes are equal, a2 counts as the larger array,
	 * and elements present only in the smaller array are never reported. If either argument is
	 * null, all items of the other are returned.
	 */
	public static List<PdfValue> difference(PdfArray a1, PdfArray a2) {
		if (a1 == null && a2 == null) return Collections.emptyList();
		if (a1 != null && a2 == null) return a1.copyItems();
		if (a1 == null && a2 != null) return a2.copyItems();
		List<PdfValue> out = new LinkedList<>();
		PdfArray big, small; // Bestimmen, welches Array größer bzw. kleiner ist
		if (a1.size() > a2.size()) {
			big = a1;
			small = a2;
		} else {
			big = a2;
			small = a1;
		}
		for (PdfValue v : big) {
			if (!small.contains(v))
				out.add(v);
		}
		return out; // Elemente des größeren Arrays, die im kleineren fehlen
	}
	
	public static PdfArray fromList(List<?> list) {
		if (list == null) return new PdfArray();
		else {
			PdfArray out = new PdfArray(list.size());
			for (Object o : list) {
				// Strings and Integer/Long become PDF strings and integers, null becomes PdfNull,
				// and any other object becomes a PdfString of its `String.valueOf` text, so a
				// Double 1.5 becomes the string "1.5".
				if (o instanceof String)
					out.add(new PdfString((String)o));
				else if (o instanceof Integer || o instanceof Long)
					out.add(new PdfInteger(((Number) o).longValue()));
				else if (o == null)
					out.add(PdfNull.INSTANCE);
				else
					out.add(new PdfString(String.valueOf(o))); // Alles andere
			}
			return out;
		}
	}
	
	/**
	 * Parst ein PDF-Array aus einem Bytearray.
	 * @param pdf - PDF-Array als Bytearray
	 * @return Das resultierende Array.
	 * @throws ParseException
	 */
	public static PdfArray parse(byte[] pdf) throws ParseException {
		ByteArraySource s = new ByteArraySource(pdf);
		PdfParser pp = new PdfParser(s);
		// The cast throws ClassCastException if the bytes hold some other object than an array;
		// `finish` runs before the source is closed.
		PdfArray out = (PdfArray) readObject(pp, null, false, false, false, false);
		pp.finish();
		s.close();
		return out;
	}


}
