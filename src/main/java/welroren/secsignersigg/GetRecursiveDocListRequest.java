/*
 * Request carrying one folder id as an ASN.1 integer after the base header fields. parseHeader
 * reads it with a type check and advances the index by one. writeHeader appends it at the same
 * position, so a written message parses back to the same id.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetRecursiveDocListRequest extends AsnMessage
{
	/**
	 * Defaults to 0 until parsed or set, and is then written as 0.
	 */
	private long folderId;

	public GetRecursiveDocListRequest(int defaultBufferSize, int ver)
	{
		super(defaultBufferSize, ver);
	}

	@Override
	public String getTypeName()
	{
		return "GetRecursiveDocListMsg";
	}

	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		int state = super.parseHeader(seq);
		
		ASNObject o = seq.get( state++ );
		if( !(o instanceof ASNInteger) )
			throw new ParseException("Parameter 'folderID' is not of type ASNInteger", 0);
		
		ASNInteger i2 = (ASNInteger)o;
		this.folderId = i2.getValue().longValue();
		
		return state;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
	
		seq.add( new ASNInteger(BigInteger.valueOf(folderId)) );
	}

	public long getFolderId()
	{
		return folderId;
	}

}
