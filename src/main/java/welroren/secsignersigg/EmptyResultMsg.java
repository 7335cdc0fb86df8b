package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Result with only the base result code and tagged extras. Both overrides just delegate.
 * It comes with type 2094, or, built with the type number, with type 2052: only the superclass
 * fields go on the wire.
 */
public class EmptyResultMsg extends PortalResultMsg
{
  public EmptyResultMsg(int resultCode)
  {
    super(2094, 1, resultCode);
  }

  /** C'tor for the other type number, 2052. */
  public EmptyResultMsg(int msgType, int role) {
    super(msgType, 1, role);
  }

  /**
   * Parse message header from the given ASN sequence.
   *
   * @param seq ASN Sequence with all messageparams
   * @throws ParseException when the message buffer does not follow
   * the expected syntax and symantics of messageparams.
   */
  @Override
  public int parseHeader(ASNSequence seq)
      throws ParseException {

    // parse the superclass's header
    //
    int idx = super.parseHeader(seq);

    // Returns the superclass index unchanged, since nothing more is read.
    return idx;
  }

  /**
   * Write the header (parameters) of the message to the given ASN sequence.
   *
   * @param seq ASN Sequence to add all header params to.
   * @throws ParseException if a parse error occurs while writing.
   */
  @Override
  public void writeHeader(ASNSequence seq)
      throws ParseException {
    // write the superclass's body first
    //
    super.writeHeader(seq);
  }
}
