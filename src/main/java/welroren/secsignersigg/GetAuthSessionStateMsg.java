/*
 * Request message about one auth session, holding its ID as a long that parseHeader reads and
 * writeHeader appends directly after the parent's header fields.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetAuthSessionStateMsg extends AsnMessage {
	private long authSessionID;

	public GetAuthSessionStateMsg(int minorVersion, int iAsnVersionNo) {
		super(minorVersion, iAsnVersionNo);
	}

	public String getTypeName() {
		return "GetAuthSessionStateMsg";
	}

	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNInteger) {
			ASNInteger int1 = (ASNInteger) element;
			// longValue keeps only the low 64 bits, so an out-of-range ID changes silently instead
			// of failing.
			authSessionID = int1.getValue().longValue();
		} else {
			throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);
		}

		return next;
	}

	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);

		ASNInteger int1 = new ASNInteger(BigInteger.valueOf(authSessionID));
		seq.add(int1);
	}

	public long getAuthSessionId() {
		return authSessionID;
	}
}
