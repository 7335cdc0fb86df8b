/*
 * Request message naming an object key and a part number. parseHeader reads the key and then the
 * number right after the parent's header, and writeHeader appends them in that order, which both
 * sides must keep.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DownloadPartMsg extends AsnMessage {
	private String objectKey;

	private int partNo;

	public DownloadPartMsg(int minorVersion, int iAsnVersionNo) {
		super(minorVersion, iAsnVersionNo);
	}

	@Override
	public String getTypeName() {
		return "DownloadPartMsg";
	}

	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNUTF8String) {
			objectKey = element.toString();

		} else {
			throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
		}

		// The key used up one element, so next now points at the part number.
		element = seq.get(next++);

		if (element instanceof ASNInteger) {
			ASNInteger int1 = (ASNInteger) element;
			// intValue keeps only the low 32 bits of a larger integer, so such a part number
			// changes instead of failing.
			partNo = int1.getValue().intValue();
		} else {
			throw new ParseException("Parameter 'partNo' is not of type ASNInteger", 0);
		}

		return next;
	}

	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);
		ASNUTF8String string = new ASNUTF8String(objectKey);
		seq.add(string);
		ASNInteger int1 = new ASNInteger(BigInteger.valueOf(partNo));
		seq.add(int1);
	}

	public String getObjectKey() {
		return objectKey;
	}

	public int getPartNo() {
		return partNo;
	}
}
