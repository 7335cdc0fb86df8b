/*
 * Request listing the SecSign IDs whose encryption certificates are wanted, carried as one nested
 * sequence of UTF-8 strings after the superclass fields. parseHeader clears the held list and
 * refills it in wire order; writeHeader emits the list as it stands, and an empty list gives an
 * empty sequence.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class GetEncryptionCertificatesMsg extends AsnMessage {
	@Override
	public String getTypeName() {
		return "GetEncryptionCertificatesMsg";
	}

	public GetEncryptionCertificatesMsg(int arg0, int arg1) {
		super(arg0, arg1);
	}

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		if (!(o instanceof ASNSequence)) {
			throw new ParseException(
					"Parameter 'secSignIdsSeq' is not of type ASNSequenceOrSet",
					0);
		}
		ASNSequence secSignIdsSeq = (ASNSequence) o;
		secSignIds.clear();
		for (int i = 0; i < secSignIdsSeq.size(); i++) {
			o = secSignIdsSeq.get(i);
			if (!(o instanceof ASNUTF8String)) {
				throw new ParseException(
						"Parameter 'seqParam' is not of type ASNUTF8String", 0);
			}
			secSignIds.add(o.toString());
		}
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		ASNSequence secSignIdsSeq = new ASNSequence(true);
		for (String s : secSignIds) {
			secSignIdsSeq.add(new ASNUTF8String(s));
		}
		header.add(secSignIdsSeq);
	}

	/**
	 * Returns the held list itself, so callers can fill it before writeHeader, and they will see
	 * it cleared by the next parseHeader.
	 */
	public List<String> getSecSignIds() {
		return secSignIds;
	}

	private List<String> secSignIds = new LinkedList<String>();
}
