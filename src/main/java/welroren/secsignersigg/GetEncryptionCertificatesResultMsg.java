/*
 * Result message returning three lists: SecSign IDs, their user certificates and their aliases,
 * each as its own nested sequence. The header order is IDs, certificates, aliases in both
 * parseHeader and writeHeader, and each list is read and written independently of the others'
 * lengths.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.user.bo.UserCertificate;

public class GetEncryptionCertificatesResultMsg extends PortalResultMsg {
	public GetEncryptionCertificatesResultMsg(int sessionId) {
		super(2110, 1, sessionId);
	}

	private List<String> secSignIds = new LinkedList<String>();

	private List<String> secSignIdAliases = new LinkedList<String>();

	private List<UserCertificate> certificates = new LinkedList<UserCertificate>();

	@Override
	public String getTypeName() {
		return "GetEncryptionCertificatesResultMsg";
	}

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		// Elements are cast directly with no type checks, so a header whose slots are not
		// sequences fails with ClassCastException, not ParseException.
		ASNSequence secSignIdsSeq = (ASNSequence) header.get(idx++);
		ASNSequence certificatesSeq = (ASNSequence) header.get(idx++);
		ASNSequence secSignIdAliasesSeq = (ASNSequence) header.get(idx++);
		// clear empties whichever list the field holds, which after a setter call is the caller's
		// own list.
		secSignIds.clear();
		for (int i = 0; i < secSignIdsSeq.size(); i++) {
			secSignIds.add(secSignIdsSeq.get(i).toString());
		}
		certificates.clear();
		for (int i = 0; i < certificatesSeq.size(); i++) {
			certificates.add(decodeUserCertificate((ASNSequence) certificatesSeq.get(i)));
		}
		secSignIdAliases.clear();
		for (int i = 0; i < secSignIdAliasesSeq.size(); i++) {
			secSignIdAliases.add(secSignIdAliasesSeq.get(i).toString());
		}
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		// Each sequence is added to the header before it is filled; this works because the header
		// holds the same object that the loop then populates.
		ASNSequence secSignIdsSeq = new ASNSequence(true);
		header.add(secSignIdsSeq);
		for (String s : secSignIds) {
			secSignIdsSeq.add(new ASNUTF8String(s));
		}
		ASNSequence certificatesSeq = new ASNSequence(true);
		header.add(certificatesSeq);
		for (UserCertificate cert : certificates) {
			certificatesSeq.add(encodeUserCertificate(cert));
		}
		ASNSequence secSignIdAliasesSeq = new ASNSequence(true);
		header.add(secSignIdAliasesSeq);
		for (String alias : secSignIdAliases) {
			secSignIdAliasesSeq.add(new ASNUTF8String(alias));
		}
	}

	/**
	 * The setters store the given list itself; a null list makes writeHeader and parseHeader throw
	 * NullPointerException when they use it.
	 */
	public void setSecSignIds(List<String> secSignIds) {
		this.secSignIds = secSignIds;
	}

	public void setCertificates(List<UserCertificate> certificates) {
		this.certificates = certificates;
	}

	public void setSecSignIdAliases(List<String> secSignIdAliases) {
		this.secSignIdAliases = secSignIdAliases;
	}
}
