package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * Carries the pass icons of an auth session together with its ID, expiration
 * date and two display texts.
 */
public class SessionPassIconsMsg extends PortalResultMsg {

	/**
	 * The five fields below travel in declaration order, and parseHeader and writeHeader must stay
	 * in step with it.
	 */
	private long authSessionID;
	private Date expirationDate;
	private byte[] passIcons;
	private String primaryText;
	private String secondaryText;

	public SessionPassIconsMsg(int versionNo) {
		super(3001, 1, versionNo);
	}

	/**
	 * Parses the content of this message.
	 */
	public int parseHeader(ASNSequence seq) throws ParseException {
		// Reads the ID, expiration date, icons and both texts, in that order. None of the five is
		// optional.
		int next = super.parseHeader(seq);

		// read the authSessionID
		ASNObject element = seq.get(next++);
		if (element instanceof ASNInteger) {
			ASNInteger int1 = (ASNInteger) element;
			// Only the low 64 bits of the integer are kept.
			authSessionID = int1.getValue().longValue();
		} else {
			throw new ParseException("Parameter 'authSessionID' is not of type ASNInteger", 0);
		}

		// read the expirationDate
		element = seq.get(next++);
		if (element instanceof ASNTime) {
			ASNTime time = (ASNTime) element;
			expirationDate = time.getDate();
		} else {
			throw new ParseException("Parameter 'expirationDate' is not of type ASNTime", 0);
		}

		// read the passIcons
		element = seq.get(next++);
		if (element instanceof ASNOctetString) {
			ASNOctetString octetString = (ASNOctetString) element;
			try {
				passIcons = octetString.getOctets();
			} catch (IOException e) {
				// The error is logged here before being rethrown, because the ParseException
				// carries only its message.
				Log.error(e);
				throw new ParseException("Could not read PassIcons value: " + e.getMessage(), 0);
			}
		} else {
			throw new ParseException("Parameter 'passIcons' is not of type ASNOctetString", 0);
		}

		// read the primaryText
		primaryText = seq.get(next++).toString();

		// read the secondaryText
		secondaryText = seq.get(next++).toString();

		return next;
	}

	/**
	 * Must write the same five fields in the same order that parseHeader reads them.
	 */
	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);

		// write the authSessionID
		ASNInteger int1 = new ASNInteger(BigInteger.valueOf(authSessionID));
		seq.add(int1);

		// write the expirationDate
		ASNTime time = new ASNTime(expirationDate, true);
		seq.add(time);

		// write the passIcons
		ASNOctetString octetString = new ASNOctetString(passIcons);
		seq.add(octetString);

		// write the primaryText
		ASNUTF8String utf8String = new ASNUTF8String(primaryText);
		seq.add(utf8String);

		// write the secondaryText
		utf8String = new ASNUTF8String(secondaryText);
		seq.add(utf8String);
	}

	public void setAuthSessionId(long authSessionID) {
		this.authSessionID = authSessionID;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setPassIcons(byte[] passIcons) {
		this.passIcons = passIcons;
	}

	public void setPrimaryText(String primaryText) {
		this.primaryText = primaryText;
	}

	public void setSecondaryText(String secondaryText) {
		this.secondaryText = secondaryText;
	}

}
