/*
 * Request message with no fields of its own; both header overrides only delegate to the parent.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class GetDeletedItemsMsg extends AsnMessage {

	public GetDeletedItemsMsg(int minorVersion, int iAsnVersionNo) {
		super(minorVersion, iAsnVersionNo);
	}

	@Override
	public String getTypeName() {
		return "GetDeletedItemsMsg";
	}

	@Override
	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);
		// The parent's index is returned unchanged because nothing more is read.
		return next;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);
	}

}
