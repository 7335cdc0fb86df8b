package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Requests the versions of the document with the given base document ID.
 */
public class GetDocumentVersionsMsg extends AsnMessage {

	/**
	 * The only field after the base header.
	 */
	private long baseDocumentId;

	public GetDocumentVersionsMsg(int minorVersion, int iAsnVersionNo) {
		super(minorVersion, iAsnVersionNo);
	}

	@Override
	public String getTypeName() {
		return "GetDocumentVersionsMsg";
	}

	/**
	 * Parses the header of this message.
	 */
	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNInteger) {
			ASNInteger int1 = (ASNInteger) element;
			// Only the low 64 bits of the integer are kept.
			baseDocumentId = int1.getValue().longValue();
		} else {
			throw new ParseException("Parameter 'baseDocumentId' is not of type ASNInteger", 0);
		}
		return next;
	}

	/**
	 * Returns the ID of the base document.
	 * 
	 * @return base document ID.
	 */
	public long getBaseDocumentId() {
		return baseDocumentId;
	}

	/**
	 * The ID must directly follow the base header, matching parseHeader.
	 */
	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);
		ASNInteger int1 = new ASNInteger(BigInteger.valueOf(baseDocumentId));
		seq.add(int1);
	}
}
