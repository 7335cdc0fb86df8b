/*
 * Request message holding one user ID string, which parseHeader reads from the UTF-8 string right
 * after the parent's header and writeHeader appends at that same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class RequestAuthSessionMsg extends AsnMessage {
	private String userId;

	public RequestAuthSessionMsg(int minorVersion, int iAsnVersionNo) {
		super(minorVersion, iAsnVersionNo);
	}

	public String getTypeName() {
		return "RequestAuthSessionMsg";
	}

	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNUTF8String) {
			// The element's toString supplies the text of the UTF-8 string.
			userId = element.toString();
		} else {
			throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
		}

		return next;
	}

	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);

		ASNUTF8String utfString = new ASNUTF8String(userId);
		seq.add(utfString);
	}

	public String getUserId() {
		return userId;
	}
}
