/*
 * Request message carrying a list of text strings as one nested sequence of UTF-8 strings after
 * the parent's header. parseHeader replaces the list's contents from that sequence, and
 * writeHeader rebuilds the sequence from the list in list order.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class FindSecSignIdLikeMatchMsg extends AsnMessage {
	private List<String> primaryText = new LinkedList<String>();

	public FindSecSignIdLikeMatchMsg(int minorVersion, int iAsnVersionNo) {
		super(minorVersion, iAsnVersionNo);
	}

	@Override
	public String getTypeName() {
		return "FindSecSignIdLikeMatchMsg";
	}

	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNSequence) {
			ASNSequence textSeq = (ASNSequence) element;
			// Clearing first lets a repeated parse replace the previous strings instead of
			// appending to them.
			primaryText.clear();
			for (int i = 0; i < textSeq.size(); i++) {
				element = textSeq.get(i);
				if (element instanceof ASNUTF8String) {
					ASNUTF8String seqParam = (ASNUTF8String) element;
					String str = seqParam.toString();
					primaryText.add(str);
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

		ASNSequence iconsSeq = new ASNSequence(true);
		for (String icons : primaryText) {
			ASNUTF8String iconInt = new ASNUTF8String(icons);
			iconsSeq.add(iconInt);
		}
		seq.add(iconsSeq);
	}

	/**
	 * Returns the internal list itself, so changes the caller makes show up in the next
	 * writeHeader.
	 */
	public List<String> getIds() {
		return primaryText;
	}
}
