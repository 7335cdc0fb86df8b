/*
 * Result message with three fields after the parent's header: the document flag, a nested sequence
 * of item IDs read as longs, and a nested sequence of item types read as ints. parseHeader
 * consumes exactly these three elements in that order and returns the index after them, and
 * writeHeader appends them in the same order. Both lists start out null; parsing builds fresh
 * lists, and writing treats a null list as empty.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Result message carrying a document flag, a list of item IDs and the types
 * of these items.
 */
public class GetItemsMsg extends PortalResultMsg {

	private boolean isDocument;

	private List<Long> itemIds;

	private List<Integer> typeOfItems;

	public GetItemsMsg(int versionNo) {
		super(2016, 1, versionNo);
	}

	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof AsnBoolean) {
			AsnBoolean bool = (AsnBoolean) element;
			isDocument = bool.getValue();
		} else {
			throw new ParseException("Parameter 'isDocument' is not of type ASNBoolean", 0);
		}

		element = seq.get(next++);
		if (element instanceof ASNSequence) {
			ASNSequence itemSeq = (ASNSequence) element;
			// A new list is made on every parse, so a list passed in through setItemIds is never
			// altered here.
			itemIds = new LinkedList<Long>();
			for (int i = 0; i < itemSeq.size(); i++) {
				element = itemSeq.get(i);
				if (element instanceof ASNInteger) {
					ASNInteger seqParam = (ASNInteger) element;
					itemIds.add(seqParam.getValue().longValue());
				} else {
					throw new ParseException("Parameter 'itemSeqParam' is not of type ASNInteger", 0);
				}
			}
		} else {
			throw new ParseException("Parameter 'itemIds' is not of type ASNSequenceOrSet", 0);
		}

		element = seq.get(next++);
		if (element instanceof ASNSequence) {
			ASNSequence typeSeq = (ASNSequence) element;
			typeOfItems = new LinkedList<Integer>();
			for (int i = 0; i < typeSeq.size(); i++) {
				element = typeSeq.get(i);
				if (element instanceof ASNInteger) {
					ASNInteger seqParam = (ASNInteger) element;
					typeOfItems.add(seqParam.getValue().intValue());
				} else {
					throw new ParseException("Parameter 'typeSeqParam' is not of type ASNInteger", 0);
				}
			}
		} else {
			throw new ParseException("Parameter 'typeOfItems' is not of type ASNSequenceOrSet", 0);
		}

		return next;
	}

	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);

		seq.add(AsnBoolean.valueOf(isDocument));

		ASNSequence itemSeq = new ASNSequence(true);
		// A null list still yields an empty sequence, so the element count stays at three. For
		// example, itemIds [5, 9] and typeOfItems [1, 2] are written as the flag, then SEQ{5, 9},
		// then SEQ{1, 2}.
		if (null != itemIds) {
			for (Long id : itemIds) {
				itemSeq.add(new ASNInteger(BigInteger.valueOf(id)));
			}
		}
		seq.add(itemSeq);

		ASNSequence typeSeq = new ASNSequence(true);
		if (null != typeOfItems) {
			// The two lists are written independently, and nothing here checks that they have the
			// same length.
			for (Integer type : typeOfItems) {
				typeSeq.add(new ASNInteger(BigInteger.valueOf(type)));
			}
		}
		seq.add(typeSeq);
	}

	public void setDocument(boolean isDocument) {
		this.isDocument = isDocument;
	}

	public void setItemIds(List<Long> itemIds) {
		this.itemIds = itemIds;
	}

	public void setTypeOfItems(List<Integer> typeOfItems) {
		this.typeOfItems = typeOfItems;
	}

}
