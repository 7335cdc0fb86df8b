/*
 * Request message holding one shared access ID as a long, which parseHeader reads at the index
 * after the parent's header and writeHeader appends at that same position.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteSharedAccessLinkMsg extends AsnMessage {
	private long sharedAccessId;

	public DeleteSharedAccessLinkMsg(int minorVersion, int iAsnVersionNo) {
		super(minorVersion, iAsnVersionNo);
	}

	@Override
	public String getTypeName() {
		return "DeleteSharedAccessLinkMsg";
	}

	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNInteger) {
			ASNInteger int1 = (ASNInteger) element;
			// longValue keeps only the low 64 bits, so an integer beyond the long range is altered
			// rather than rejected.
			sharedAccessId = int1.getValue().longValue();
		} else {
			throw new ParseException("Parameter 'sharedAccessId' is not of type ASNInteger", 0);
		}

		return next;
	}

	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);

		ASNInteger int1 = new ASNInteger(BigInteger.valueOf(sharedAccessId));
		seq.add(int1);
	}

	public long getSharedAccessId() {
		return sharedAccessId;
	}
}
