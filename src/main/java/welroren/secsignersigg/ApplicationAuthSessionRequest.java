/*
 * Request message carrying a user id, an application id and an application name as three UTF-8
 * strings after the base message's header fields. parseHeader reads them in that fixed order and
 * writeHeader writes them in the same order. Since all three have the same type, reordering one
 * side alone would silently swap values rather than fail.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ApplicationAuthSessionRequest extends AsnMessage
{
	private String userId;
	private String applicationId;
	private String applicationName;

	public ApplicationAuthSessionRequest(int defaultBufferSize, int ver)
	{
		super(defaultBufferSize, ver);
	}

	@Override
	public String getTypeName()
	{
		return "RequestApplicationAuthSessionMsg";
	}

	/**
	 * Each element must be an ASNUTF8String or a ParseException is thrown; the returned index is
	 * three past where the superclass stopped.
	 */
	@Override
	public int parseHeader(ASNSequence seq) throws ParseException{
		int state = super.parseHeader(seq);
		
		ASNObject o = seq.get( state++ );
		if( !(o instanceof ASNUTF8String) )
			throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);

		ASNUTF8String s = (ASNUTF8String)o;
		this.userId = s.toString();
		
		o = seq.get( state++ );
		if( !(o instanceof ASNUTF8String) )
			throw new ParseException("Parameter 'applicationID' is not of type ASNUTF8String", 0);

		s = (ASNUTF8String)o;
		this.applicationId = s.toString();
		
		o = seq.get( state++ );
		if( !(o instanceof ASNUTF8String) )
			throw new ParseException("Parameter 'applicationName' is not of type ASNUTF8String", 0);

		s = (ASNUTF8String)o;
		this.applicationName = s.toString();

		
		return state;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
		
		seq.add( new ASNUTF8String(userId) );
		seq.add( new ASNUTF8String(applicationId) );
		seq.add( new ASNUTF8String(applicationName) );
	}

	public String getUserId() {
		return userId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getApplicationName() {
		return applicationName;
	}

}
