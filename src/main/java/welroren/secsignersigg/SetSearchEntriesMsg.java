/*
 * Result message carrying a list of users as one sequence after the parent's header. Each user is
 * a nested sequence handled by the inherited encodeContact and decodeContact, and both directions
 * keep the wire order.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class SetSearchEntriesMsg extends PortalResultMsg {
	private List<SecSignUser> entries = new LinkedList<SecSignUser>();

	public SetSearchEntriesMsg(int versionNo) {
		super(2086, 1, versionNo);
	}

	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNSequence) {
			ASNSequence entrySeq = (ASNSequence) element;
			// Entries are cleared before refilling, so a reparse replaces them; this also affects
			// a list set through setEntries.
			entries.clear();
			for (int i = 0; i < entrySeq.size(); i++) {
				element = entrySeq.get(i);
				if (element instanceof ASNSequence) {
					ASNSequence seqParam = (ASNSequence) element;
					entries.add(decodeContact(seqParam));
				} else {
					throw new ParseException("Parameter 'seqParam' is not of type ASNSequenceOrSet", 0);
				}
			}
		} else {
			throw new ParseException("Parameter 'seq' is not of type ASNSequenceOrSet", 0);
		}

		return next;
	}

	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);

		ASNSequence entrySeq = new ASNSequence(true);
		for (SecSignUser entry : entries) {
			ASNSequence entrSeq = encodeContact(entry);
			entrySeq.add(entrSeq);
		}
		seq.add(entrySeq);
	}

	/**
	 * The list is stored by reference; a null one would make writeHeader throw
	 * NullPointerException.
	 */
	public void setEntries(List<SecSignUser> entries) {
		this.entries = entries;
	}
}
