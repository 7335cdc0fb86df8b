/*
 * Portal result message with no fields of its own: both overrides only delegate to the superclass,
 * and the constructor supplies its fixed codes.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class EmptyRequestMessage extends PortalResultMsg
{

	public EmptyRequestMessage(int peerVersion)
	{
		super(2042, 1, peerVersion);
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
