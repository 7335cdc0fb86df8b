/*
 * Result message returning a single draft ID: setDraftId sets it, writeHeader writes it as one
 * integer after the superclass fields, and parseHeader reads it back from the same slot.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DraftIdMsg extends PortalResultMsg {
	private long draftId;
	public DraftIdMsg(int sessionId) {
		super(2072,
			1,
			sessionId);
	}

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		// long draftId
		if (!(o instanceof ASNInteger)) {
			throw new ParseException(
					"Parameter 'draftId' is not of type ASNInteger", 0);
		}
		draftId = ((ASNInteger) o).getValue().longValue();
		return idx;
	}
	
	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		// A draftId that was never set goes out as 0.
		header.add(new ASNInteger(BigInteger.valueOf(draftId)));
	}
	
	public void setDraftId(long draftId) {
		this.draftId = draftId;
	}
}
