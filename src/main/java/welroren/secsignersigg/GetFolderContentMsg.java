/*
 * Request for the contents of one folder: the folder ID travels in the header, while an optional
 * subscribe flag travels as tagged element 60000. The flag is written only when true, so on a
 * freshly built receiving object an absent tag and false both leave subscribe false.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetFolderContentMsg extends AsnMessage {
	@Override
	public String getTypeName() {
		return "GetFolderContentMsg";
	}

	private long folderId;

	private boolean subscribe;

	public GetFolderContentMsg(int arg0, int arg1) {
		super(arg0, arg1);
	}

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		// long folderID
		if (!(o instanceof ASNInteger)) {
			throw new ParseException(
					"Parameter 'folderID' is not of type ASNInteger", 0);
		}
		folderId = ((ASNInteger) o).getValue().longValue();
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		header.add(new ASNInteger(BigInteger.valueOf(folderId)));
	}

	@Override
	public void parseTagged(ASNTagged asntagged) throws ParseException {
		if (asntagged.getTagNumber() == 60000) {
			// The tagged content is cast to AsnBoolean without a check, so another type under tag
			// 60000 raises ClassCastException.
			subscribe = ((AsnBoolean) asntagged.getObject(1)).getValue();
		} else {
			super.parseTagged(asntagged);
		}
	}

	@Override
	public void encodeTagged(ASNSequence aasnsequence) {
		super.encodeTagged(aasnsequence);
		if (subscribe) {
			aasnsequence.add(new ASNTagged(AsnBoolean.valueOf(subscribe), 60000, true));
		}
	}

	public long getFolderId() {
		return folderId;
	}

	public boolean getSubscribe() {
		return subscribe;
	}
}
