/*
 * Carries a long session id, an expiry time and a byte array of pass icons as an ASN.1 reply that
 * extends the portal result message. After the elements handled by the superclass, the sequence
 * holds an integer, a time and an octet string in that order. parseHeader and writeHeader both
 * follow that order, so a written header parses back to the same values.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

public class AppAuthSessionResponse extends PortalResultMsg
{
	private long authSessionId;
	private Date expirationDate;
	private byte[] passIcons;
	
	public AppAuthSessionResponse( int peerVersion )
	{
		super(2001, 1,  peerVersion);
	}

	/**
	 * Lets the superclass consume its leading elements and continues from the index it returns. A
	 * type mismatch at any slot throws ParseException with offset 0. The returned index points
	 * just past the octet string.
	 */
	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		int state = super.parseHeader(seq);

		ASNObject o = seq.get( state++ );
		if( !(o instanceof ASNInteger) )
			throw new ParseException("Parameter 'authSessionID' is not of type ASNInteger", 0);
		
		ASNInteger bi3 = (ASNInteger)o;
		authSessionId = bi3.getValue().longValue();
		//	end of parameter 'authSessionID'
		
		o = seq.get( state++ );
		if( !(o instanceof ASNTime) )
			throw new ParseException("Parameter 'expirationDate' is not of type ASNTime", 0);
		
		ASNTime t = (ASNTime)o;
		expirationDate = t.getDate();

		//	end of parameter 'expirationDate'
		
		o = seq.get( state++ );
		if( !(o instanceof ASNOctetString) )
			throw new ParseException("Parameter 'passIcons' is not of type ASNOctetString", 0);
		
		ASNOctetString bs = (ASNOctetString)o;
		try {
			// A read failure is logged and then rethrown as ParseException, so callers only have
			// to handle one exception type.
			passIcons = bs.getOctets();
		} catch (IOException e) 
		{
			Log.logException(e);
			throw new ParseException("Could not read PassIcons value: " + e.getMessage(), 0);
		}
		//	end of parameter 'passIcons'
		
		return state;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
		
		seq.add( new ASNInteger(BigInteger.valueOf(authSessionId)) );
		seq.add( new ASNTime(expirationDate, true) );
		seq.add( new ASNOctetString(passIcons) );
	}

	public void setAuthSessionId(long authSessionId) {
		this.authSessionId = authSessionId;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setPassIcons(byte[] passIcons) {
		this.passIcons = passIcons;
	}


	public long getAuthSessionId() {
		return authSessionId;
	}
}
