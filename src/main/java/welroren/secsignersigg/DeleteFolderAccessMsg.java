/*
 * Request that carries three header values after the superclass fields: a folder ID, the SecSign
 * ID to remove, and a SecSign ID group ID. parseHeader reads them strictly in that order and
 * checks each one's type, and writeHeader appends them in the same order, so reordering one method
 * without the other breaks round trips.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteFolderAccessMsg extends AsnMessage {
	@Override
	public String getTypeName() {
		return "DeleteFolderAccessMsg";
	}

	public DeleteFolderAccessMsg(int arg0, int arg1) {
		super(arg0, arg1);
	}

	private long folderId;

	private String secSignIdToRemove;

	private long secSignIdGroupId;

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		// Each read advances idx, so the returned index ends just past the third value.
		ASNObject o = header.get(idx++);
		// long folderId
		if (!(o instanceof ASNInteger)) {
			throw new ParseException(
					"Parameter 'folderId' is not of type ASNInteger", 0);
		}
		folderId = ((ASNInteger) o).getValue().longValue();
		o = header.get(idx++);
		// String secSignIdToRemove
		if (!(o instanceof ASNUTF8String)) {
			throw new ParseException(
					"Parameter 'secSignIdToRemove' is not of type ASNUTF8String",
					0);
		}
		secSignIdToRemove = o.toString();
		o = header.get(idx++);
		// long secSignIdGroupId
		if (!(o instanceof ASNInteger)) {
			throw new ParseException(
					"Parameter 'secSignIdGroupId' is not of type ASNInteger", 0);
		}
		secSignIdGroupId = ((ASNInteger) o).getValue().longValue();
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		// Unset long fields go out as 0, since this writes whatever the fields currently hold.
		header.add(new ASNInteger(BigInteger.valueOf(folderId)));
		header.add(new ASNUTF8String(secSignIdToRemove));
		header.add(new ASNInteger(BigInteger.valueOf(secSignIdGroupId)));
	}

	public long getFolderId() {
		return folderId;
	}

	public String getSecSignIdToRemove() {
		return secSignIdToRemove;
	}

	public long getSecSignIdGroupId() {
		return secSignIdGroupId;
	}
}
