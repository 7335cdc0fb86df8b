/*
 * Result message returning one shared access ID as a long, placed directly after the parent's
 * header fields when parsed and when written.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class SharedAccessIdMsg extends PortalResultMsg {
	private long sharedAccessId;

	public SharedAccessIdMsg(int versionNo) {
		// Fixed values go to the parent along with the caller's version number.
		super(2032, 1, versionNo);
	}

	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNInteger) {
			ASNInteger int1 = (ASNInteger) element;
			// Values beyond the long range keep only their low 64 bits through longValue.
			this.sharedAccessId = int1.getValue().longValue();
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

	public void setSharedAccessId(long sharedAccessId) {
		this.sharedAccessId = sharedAccessId;
	}
}
