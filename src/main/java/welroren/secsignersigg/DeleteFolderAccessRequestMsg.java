/*
 * Builds the same three-value header as the delete-folder-access request (folder ID, SecSign ID to
 * remove, group ID), but is filled through setters and built on PortalResultMsg with a session ID.
 * writeHeader appends the values after the superclass fields in the order parseHeader expects to
 * read them back.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteFolderAccessRequestMsg extends PortalResultMsg {
	/**
	 * Only the session ID varies here; the other two superclass arguments are fixed for this
	 * message type.
	 */
	public DeleteFolderAccessRequestMsg(int sessionId) {
		super(2040,
			1,
			sessionId);
	}

	private long folderId;

	private String secSignIdToRemove;

	private long secSignIdGroupId;

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		// long folderId
		if (!(o instanceof ASNInteger)) {
			throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
		}
		folderId = ((ASNInteger) o).getValue().longValue();
		o = header.get(idx++);
		// String secSignIdToRemove
		if (!(o instanceof ASNUTF8String)) {
			throw new ParseException("Parameter 'secSignIdToRemove' is not of type ASNUTF8String", 0);
		}
		secSignIdToRemove = o.toString();
		o = header.get(idx++);
		// long secSignIdGroupId
		if (!(o instanceof ASNInteger)) {
			throw new ParseException("Parameter 'secSignIdGroupId' is not of type ASNInteger", 0);
		}
		secSignIdGroupId = ((ASNInteger) o).getValue().longValue();
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		// Any field that was never set is written with its default, so a long left unset goes out
		// as 0.
		header.add(new ASNInteger(BigInteger.valueOf(folderId)));
		header.add(new ASNUTF8String(secSignIdToRemove));
		header.add(new ASNInteger(BigInteger.valueOf(secSignIdGroupId)));
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public void setSecSignIdToRemove(String secSignIdToRemove) {
		this.secSignIdToRemove = secSignIdToRemove;
	}

	public void setSecSignIdGroupId(long secSignIdGroupId) {
		this.secSignIdGroupId = secSignIdGroupId;
	}
}
