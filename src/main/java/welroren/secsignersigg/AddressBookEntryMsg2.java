/*
 * Carries one UTF-8 string, the described SecSign ID, after the fields the superclass handles.
 * parseHeader reads it from the next header slot and writeHeader appends it, so both rely on the
 * superclass consuming and producing the same leading fields first.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class AddressBookEntryMsg2 extends PortalResultMsg {
	public AddressBookEntryMsg2(int sessionId) {
		super(
			2084,
			1,
			sessionId);
	}

	private String describedSecSignId;

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		// String describedSecSignId
		if (!(o instanceof ASNUTF8String)) {
			throw new ParseException(
					"Parameter 'describedSecSignId' is not of type ASNUTF8String",
					0);
		}
		describedSecSignId = o.toString();
		// The returned index points just past the consumed string, so any later reader continues
		// from the right slot.
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		header.add(new ASNUTF8String(describedSecSignId));
	}

	public void setDescribedSecSignId(String describedSecSignId) {
		this.describedSecSignId = describedSecSignId;
	}
}
