/*
 * Request holding a single described SecSign ID: parseHeader takes it from the header slot right
 * after the superclass fields and rejects anything but a UTF-8 string, while writeHeader appends
 * it in that same slot.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class DeleteAddressBookEntryMsg extends AsnMessage {
	@Override
	public String getTypeName() {
		return "DeleteAddressBookEntryMsg";
	}

	public DeleteAddressBookEntryMsg(int arg0, int arg1) {
		super(arg0, arg1);
	}

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		// A wrong type fails with a ParseException at offset 0 rather than with a cast error.
		if (!(o instanceof ASNUTF8String)) {
			throw new ParseException(
					"Parameter 'describedSecSignId' is not of type ASNUTF8String",
					0);
		}
		describedSecSignId = o.toString();
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		header.add(new ASNUTF8String(describedSecSignId));
	}

	public String getDescribedSecSignId() {
		return describedSecSignId;
	}

	private String describedSecSignId;
}
