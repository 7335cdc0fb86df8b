/*
 * Request with an optional folder id, sent as a context-tagged integer with tag number 0 rather
 * than as a fixed header slot. encodeTagged adds the tag only when folderId is non-null.
 * parseTagged sets folderId only when that tag arrives and passes every other tag to the
 * superclass, so an absent tag leaves it null.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetFoldersRequest extends AsnMessage
{
	private Integer folderId;

	public GetFoldersRequest(int defaultBufferSize, int ver)
	{
		super(defaultBufferSize, ver);
	}

	@Override
	public String getTypeName()
	{
		return "GetFoldersMsg";
	}

	public Integer getFolderId()
	{
		return this.folderId;
	}
	
	@Override
	public void parseTagged(ASNTagged ato)
			throws ParseException
	{
		if (ato.getTagNumber() == 0)
		{
			// tagged value holds an ASN.1 INTEGER (universal tag 2)
			ASNObject t = ato.getObject(2);
			this.folderId = ((ASNInteger) t).getValue().intValue();
		}
		else
			super.parseTagged(ato);
	}

	@Override
	public void encodeTagged(ASNSequence o)
	{
		super.encodeTagged(o);
		if (this.folderId != null)
		{
			ASNInteger i = new ASNInteger(BigInteger.valueOf(folderId));
			o.add(new ASNTagged(i, 0, true));
		}
	}
}
