/*
 * Request to delete items: a document flag followed by two integer lists, item IDs and item types,
 * each encoded as its own nested sequence. parseHeader replaces both lists with fresh LinkedLists
 * on every call and fails on the first element that is not an integer; writeHeader mirrors the
 * order: flag, IDs, types.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DeleteItemMsg extends AsnMessage {
	@Override
	public String getTypeName() {
		return "DeleteItemMsg";
	}

	public DeleteItemMsg(int arg0, int arg1) {
		super(arg0, arg1);
	}

	private boolean document;

	/**
	 * Set only by parseHeader, so it stays null until a header has been parsed.
	 */
	private List<Long> itemIds; 
	
	private List<Integer> typeOfItems;

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		// boolean isDocument
		if (!(o instanceof AsnBoolean)) {
			throw new ParseException("Parameter 'isDocument' is not of type ASNBoolean", 0);
		}
		document = ((AsnBoolean) o).getValue();
		o = header.get(idx++);
		if (!(o instanceof ASNSequence)) {
			throw new ParseException("Parameter 'itemIds' is not of type ASNSequenceOrSet", 0);
		}
		ASNSequence itemIdsSeq = (ASNSequence) o;
		// A new list is created rather than the old one cleared, so a list previously returned by
		// getItemIds keeps its old contents.
		itemIds = new LinkedList<Long>();
		for (int i = 0; i < itemIdsSeq.size(); i++) {
			o = itemIdsSeq.get(i);
			if (!(o instanceof ASNInteger)) {
				throw new ParseException("Parameter 'itemSeqParam' is not of type ASNInteger", 0);
			}
			itemIds.add(Long.valueOf(((ASNInteger) o).getValue().longValue()));
		}
		o = header.get(idx++);
		if (!(o instanceof ASNSequence)) {
			throw new ParseException("Parameter 'typeOfItems' is not of type ASNSequenceOrSet", 0);
		}
		ASNSequence typeOfItemsSeq = (ASNSequence) o;
		typeOfItems  = new LinkedList<Integer>();
		for (int i = 0; i < typeOfItemsSeq.size(); i++) {
			o = typeOfItemsSeq.get(i);
			if (!(o instanceof ASNInteger)) {
				throw new ParseException("Parameter 'typeSeqParam' is not of type ASNInteger", 0);
			}
			// intValue keeps only the low 32 bits, so a type value above Integer.MAX_VALUE wraps
			// instead of failing.
			typeOfItems.add(Integer.valueOf(((ASNInteger) o).getValue().intValue()));
		}
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		header.add(AsnBoolean.valueOf(document));
		// A null list still produces an empty sequence, so the header always gains three elements
		// after the superclass fields; for example itemIds [5, 7] with types [1, 2] gives BOOLEAN,
		// SEQUENCE{5, 7}, SEQUENCE{1, 2}.
		ASNSequence itemIdsSeq = new ASNSequence(true);
		if (itemIds != null) {
			for (Iterator<Long> iterator = itemIds.iterator(); iterator.hasNext();) {
				Long itemId = iterator.next();
				itemIdsSeq.add(new ASNInteger(BigInteger.valueOf(itemId.longValue())));
			}
		}
		header.add(itemIdsSeq);
		ASNSequence typeOfItemsSeq = new ASNSequence(true);
		if (typeOfItems != null) {
			for (Iterator<Integer> iterator = typeOfItems.iterator(); iterator.hasNext();) {
				Integer typeOfItem = iterator.next();
				typeOfItemsSeq.add(new ASNInteger(BigInteger.valueOf(typeOfItem.intValue())));
			}
		}
		header.add(typeOfItemsSeq);
	}

	public boolean getDocument() {
		return document;
	}

	public List<Long> getItemIds() {
		return itemIds;
	}

	public List<Integer> getTypeOfItems() {
		return typeOfItems;
	}
}
