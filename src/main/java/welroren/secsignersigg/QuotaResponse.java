/*
 * Response carrying a StorageQuota as a nested ASN.1 sequence after the portal result fields. The
 * quota is converted through decodeAccessRights and encodeAccessRights from the superclass chain.
 * parseHeader throws ParseException when the element is not a sequence.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class QuotaResponse extends PortalResultMsg
{
	private StorageQuota quota;

	public QuotaResponse(int peerVersion)
	{
		super(2078, 1,  peerVersion);
	}

	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		int state = super.parseHeader(seq);
		
		ASNObject o = seq.get( state++ );
		if( !(o instanceof ASNSequence) )
			throw new ParseException("Parameter 'quota' is not of type ASNSequenceOrSet", 0);
		
		ASNSequence s1 = (ASNSequence)o;
		//	parsing parameter 'quota'
		quota = decodeAccessRights( s1 );
		//	end of parameter 'quota'
		
		return state;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
	
		seq.add( encodeAccessRights( quota ) );
	}

	public void setQuota(StorageQuota quota) {
		this.quota = quota;
	}
}
