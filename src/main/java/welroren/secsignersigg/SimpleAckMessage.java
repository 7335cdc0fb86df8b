/*
 * Portal result message with no fields beyond the superclass header: parseHeader and writeHeader
 * only delegate, and the constructor fixes its codes.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SimpleAckMessage extends PortalResultMsg
{
	public SimpleAckMessage(int peerVersion)
	{
		super(2092, 1, peerVersion);
	}

	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		return super.parseHeader(seq);
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
	}

}
