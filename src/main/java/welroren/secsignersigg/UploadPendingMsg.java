package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Result 2064 of an attachment upload while more attachments of the message are to come; it
 * carries the object key of the message the uploads belong to.
 */
public class UploadPendingMsg extends PortalResultMsg
{
	private String objectKey;

	public UploadPendingMsg(int resultCode)
	{
		super(2064, 1, resultCode);
	}

	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		int index = super.parseHeader(seq);
		// The type is checked before the index advances, so the error offset is the element's
		// index, while the other messages here report 0.
		if (!(seq.get(index) instanceof ASNUTF8String))
		{
			throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", index);
		}
		// The post-increment makes the returned index point past the object key.
		this.objectKey = seq.get(index++).toString();
		return index;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
		// The key is written right after the base header, where parseHeader expects it.
		seq.add(new ASNUTF8String(this.objectKey));
	}

	public void setObjectKey(String objectKey)
	{
		this.objectKey = objectKey;
	}
}
