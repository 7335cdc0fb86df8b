/*
 * Request message holding one document ID as a long, placed directly after the parent's header
 * fields by both parseHeader and writeHeader.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DownloadSmallDocMsg extends AsnMessage {
	private long docId;

	public DownloadSmallDocMsg(int minorVersion, int iAsnVersionNo) {
		super(minorVersion, iAsnVersionNo);
	}

	@Override
	public String getTypeName() {
		return "DownloadSmallDocMsg";
	}

	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);

		if (element instanceof ASNInteger) {
			ASNInteger int1 = (ASNInteger) element;
			// An ID outside the long range keeps only its low 64 bits through longValue instead of
			// failing.
			docId = int1.getValue().longValue();
		} else {
			throw new ParseException("Parameter 'docId' is not of type ASNInteger", 0);
		}

		return next;
	}

	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);
		// This class offers no setter, so docId is 0 unless parseHeader has filled it.
		ASNInteger int1 = new ASNInteger(BigInteger.valueOf(docId));
		seq.add(int1);
	}

	public long getDocId() {
		return docId;
	}
}
