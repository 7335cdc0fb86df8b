package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Result with only the base result code and tagged extras. Both overrides just delegate.
 */
public class EmptyResultMsg extends PortalResultMsg
{
  public EmptyResultMsg(int resultCode)
  {
    super(2094, 1, resultCode);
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
