/*
 * Result message that carries an integer auth session state and, when present, a user name paired
 * with a desktop session ID as raw bytes. parseHeader starts at the index the parent's header
 * parse returns, and writeHeader appends after the parent's fields in the same order, so the two
 * methods must stay in step. The optional pair is all or nothing: the writer emits it only when
 * the user name is set, and the reader detects it from extra elements in the sequence.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Carries the state of an auth session and, optionally, the SecSign ID user
 * name together with the portal desktop session ID.
 */
public class AuthSessionStateMsg extends PortalResultMsg {

	private int authSessionState;
	private String secSignIdUserName;
	private byte[] portalDesktopSessionId;

	public AuthSessionStateMsg(int versionNo) {
		// Fixed values go to the parent together with the caller's version number.
		super(2003, 1, versionNo);
	}

	/**
	 * Parses the content of this message.
	 */
	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		// read the authSessionState
		ASNObject member = seq.get(next++);
		if (member instanceof ASNInteger) {
			ASNInteger int1 = (ASNInteger) member;
			// intValue keeps only the low 32 bits, so a state outside the int range arrives
			// altered rather than rejected.
			authSessionState = int1.getValue().intValue();
		} else {
			throw new ParseException("Parameter 'authSessionState' is not of type ASNInteger", 0);
		}

		// Any element past the state means the optional pair follows, and the session ID is then
		// read without a further size check, so a name is always expected to be followed by the
		// ID.
		if (seq.size() > next) {
			member = seq.get(next++);
			if (member instanceof ASNUTF8String) {
				secSignIdUserName = member.toString();
			} else {
				throw new ParseException("Parameter 'secSignIdUserName' is not of type ASNUTF8String", 0);
			}
			member = seq.get(next++);
			if (member instanceof ASNOctetString) {
				ASNOctetString octetString = (ASNOctetString) member;
				try {
					portalDesktopSessionId = octetString.getOctets();
				} catch (IOException e) {
					throw new ParseException("Could not parse the portal desktop session ID: " + e.getMessage(), 0);
				}
			} else {
				throw new ParseException("Parameter 'portalDesktopSessionId' is not of type ASNOctetString", 0);
			}
		}

		return next;
	}

	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);

		// write the authSessionState
		ASNInteger int1 = new ASNInteger(BigInteger.valueOf(authSessionState));
		seq.add(int1);
		// The user name alone decides whether the pair is written; a null name drops the session
		// ID as well.
		if (null != secSignIdUserName) {
			ASNUTF8String utf8String = new ASNUTF8String(secSignIdUserName);
			seq.add(utf8String);
			ASNOctetString octetString = new ASNOctetString(portalDesktopSessionId);
			seq.add(octetString);
		}
	}

	public void setAuthSessionState(int authSessionState) {
		this.authSessionState = authSessionState;
	}

	public void setSecSignIdUserName(String secSignIdUserName) {
		this.secSignIdUserName = secSignIdUserName;
	}

	public void setPortalDesktopSessionId(byte[] portalDesktopSessionId) {
		this.portalDesktopSessionId = portalDesktopSessionId;
	}


	public int getAuthSessionState() {
		return authSessionState;
	}

	/** The ID to send in the header of the session's requests, once the login is accepted. */
	public byte[] getPortalDesktopSessionId() {
		return portalDesktopSessionId;
	}
}
