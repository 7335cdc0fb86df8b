/*
 * Result message carrying the address book as one sequence after the parent's header. Each entry
 * is a nested sequence handled by the inherited encodeAddressBookEntry and decodeAddressBookEntry.
 * parseHeader rebuilds the entry list from that sequence, and writeHeader encodes it again in list
 * order.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.AddressBookEntry;

public class SetAddressBookMsg extends PortalResultMsg {

	private List<AddressBookEntry> entries = new LinkedList<AddressBookEntry>();

	public SetAddressBookMsg(int versionNo) {
		super(2080, 1, versionNo);
	}

	@Override
	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNSequence) {
			ASNSequence entrySeq = (ASNSequence) element;
			// Clearing first means a second parse replaces the entries; it also empties any list
			// passed in through setAddressBookEntries.
			entries.clear();
			for (int i = 0; i < entrySeq.size(); i++) {
				element = entrySeq.get(i);
				if (element instanceof ASNSequence) {
					ASNSequence seqParam = (ASNSequence) element;
					entries.add(decodeAddressBookEntry(seqParam));
				} else {
					throw new ParseException("Parameter 'seqParam' is not of type ASNSequenceOrSet", 0);
				}
			}
		} else {
			throw new ParseException("Parameter 'seq' is not of type ASNSequenceOrSet", 0);
		}

		return next;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);

		// An empty list is written as an empty sequence rather than left out, so the field keeps
		// its position.
		ASNSequence entrySeq = new ASNSequence(true);
		for (AddressBookEntry entry : entries) {
			ASNSequence entrSeq = encodeAddressBookEntry(entry);
			entrySeq.add(entrSeq);
		}
		seq.add(entrySeq);
	}

	public void setAddressBookEntries(List<AddressBookEntry> entries) {
		this.entries = entries;
	}
}
