package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Result message returning a user profile, built with fixed codes 2090 and 1.
 */
public class SetSecSignIdDetailsMsg extends PortalResultMsg {

  /**
   * The user details for the ID.
   */
  private SecSignUser detail;

  /**
   * C'tor. That takes the message's role.
   *
   * @param role     the message's role.
   */
  public SetSecSignIdDetailsMsg(int role) {
    super(2090, 1, role);
  }

  /**
   * Parse message parameters from the given ASN sequence.
   *
   * @param seq   ASN Sequence with all messageparams
   *
   * @throws ParseException when the message buffer does not follow
   *                        the expected syntax and symantics of messageparams.
   */
  @Override
  public int parseHeader (ASNSequence seq)
      throws ParseException {

    // parse the superclass's header
    //
    int idx = super.parseHeader(seq);

    // detail
    ASNObject detailObject = seq.get(idx++);
    if (!(detailObject instanceof ASNSequence)) {
      throw new ParseException("Parameter 'detail' is not of type ASNSequenceOrSet", 0);
    }
    // Same nested profile layout as the request message, decoded by decodeContact.
    this.detail = decodeContact((ASNSequence)detailObject);

    return idx;
  }

  /**
   * Write the body (parameters) of the message to the given ASN sequence.
   *
   * @param seq   ASN Sequence to add all header params to.
   *
   * @throws ParseException if a parse error occurs while writing.
   */
  @Override
  public void writeHeader (ASNSequence seq)
      throws ParseException {
    // write the superclass's body first
    //
    super.writeHeader(seq);

    // Must mirror parseHeader: exactly one nested sequence after the superclass fields.
    seq.add(encodeContact(this.detail));
  }

  /**
   * Set the user details for the ID.
   *
   * @param detail the user details for the ID.
   */
  public void setDetail(SecSignUser detail)
  {
    this.detail = detail;
  }

}
