/*
 * Request that names one draft by a numeric ID, which is read from and written to the header slot
 * that follows the superclass fields.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteDraftMsg extends AsnMessage {
	private long draftId;
	
	@Override
	public String getTypeName() {
		return "DeleteDraftMsg";
	}

	public DeleteDraftMsg(int arg0, int arg1) {
		super(arg0, arg1);
	}

	public long getDraftId() {
		return draftId;
	}

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		// long draftID
		if (!(o instanceof ASNInteger)) {
			throw new ParseException(
					"Parameter 'draftID' is not of type ASNInteger", 0);
		}
		// longValue keeps only the low 64 bits, so an integer wider than a long comes back
		// truncated rather than rejected.
		draftId = ((ASNInteger) o).getValue().longValue();
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		header.add(new ASNInteger(BigInteger.valueOf(draftId)));
	}

}
