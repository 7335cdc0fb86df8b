/*
 * Result message describing one grant of folder access: which folder, which SecSign ID and group,
 * three permission flags, and an optional description. The six required values travel in the
 * header in a fixed order (folder ID, SecSign ID, group ID, read, write, delete), which
 * parseHeader checks type by type and writeHeader reproduces. The description is not part of the
 * header; it travels as tagged element 1 through parseTagged and encodeTagged, and is written only
 * when it is non-null.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class FolderAccessMsg extends PortalResultMsg {
	public FolderAccessMsg(int sessionId) {
		super(2038,
			1,
			sessionId);
	}

	private long folderId;

	private String secSignId;

	/**
	 * Optional. When null, no tagged element is emitted, and it stays null after parsing a message
	 * that lacks tag 1.
	 */
	private String description;

	private long secSignIdGroupId;

	private boolean canRead;

	private boolean canWrite;

	private boolean canDelete;

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		// long folderId
		if (!(o instanceof ASNInteger)) {
			throw new ParseException(
					"Parameter 'folderId' is not of type ASNInteger", 0);
		}
		folderId = ((ASNInteger) o).getValue().longValue();
		o = header.get(idx++);
		// String rcvSecSignId
		if (!(o instanceof ASNUTF8String)) {
			throw new ParseException(
					"Parameter 'rcvSecSignId' is not of type ASNUTF8String", 0);
		}
		secSignId = o.toString();
		o = header.get(idx++);
		// long rcvSecSignIdGroupId
		if (!(o instanceof ASNInteger)) {
			throw new ParseException(
					"Parameter 'rcvSecSignIdGroupId' is not of type ASNInteger",
					0);
		}
		secSignIdGroupId = ((ASNInteger) o).getValue().longValue();
		o = header.get(idx++);
		// boolean canRead
		if (!(o instanceof AsnBoolean)) {
			throw new ParseException(
					"Parameter 'canRead' is not of type ASNBoolean", 0);
		}
		canRead = ((AsnBoolean) o).getValue();
		o = header.get(idx++);
		// boolean canWrite
		if (!(o instanceof AsnBoolean)) {
			throw new ParseException(
					"Parameter 'canWrite' is not of type ASNBoolean", 0);
		}
		canWrite = ((AsnBoolean) o).getValue();
		o = header.get(idx++);
		// boolean canDelete
		if (!(o instanceof AsnBoolean)) {
			throw new ParseException(
					"Parameter 'canDelete' is not of type ASNBoolean", 0);
		}
		canDelete = ((AsnBoolean) o).getValue();
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		header.add(new ASNInteger(BigInteger.valueOf(folderId)));
		header.add(new ASNUTF8String(secSignId));
		header.add(new ASNInteger(BigInteger.valueOf(secSignIdGroupId)));
		// The flags are written in read, write, delete order; swapping any two here silently swaps
		// the permissions on the receiving side.
		header.add(AsnBoolean.valueOf(canRead));
		header.add(AsnBoolean.valueOf(canWrite));
		header.add(AsnBoolean.valueOf(canDelete));
	}

	@Override
	public void parseTagged(ASNTagged tagged) throws ParseException {
		// Tag 1 holds the description. Other tags go to the superclass.
		if (tagged.getTagNumber() == 1) {
			// The tagged content is cast straight to ASNUTF8String without a check, so a different
			// type under tag 1 raises ClassCastException instead of ParseException.
			ASNUTF8String deding = (ASNUTF8String) tagged.getObject(12);
			description = deding.toString();
		} else {
			// Passing other tags up keeps any tagged fields the superclass understands.
			super.parseTagged(tagged);
		}
	}

	@Override
	public void encodeTagged(ASNSequence header) {
		super.encodeTagged(header);
		// Example: the description "shared" adds one tagged element numbered 1 after the
		// superclass's tagged elements; a null description adds none.
		if (description != null) {
			header.add(new ASNTagged(new ASNUTF8String(description), 1, true));
		}
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public void setSecSignIdGroupId(long secSignIdGroupId) {
		this.secSignIdGroupId = secSignIdGroupId;
	}

	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}

	public void setCanWrite(boolean canWrite) {
		this.canWrite = canWrite;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getFolderId() {
		return folderId;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public long getSecSignIdGroupId() {
		return secSignIdGroupId;
	}

	public boolean isCanRead() {
		return canRead;
	}

	public boolean isCanWrite() {
		return canWrite;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public String getDescription() {
		return description;
	}
}
