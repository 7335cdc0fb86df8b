package welroren.secsignersigg;

import java.text.ParseException;

/** Message to change the details of a SecSign ID.
 *
 */
public class UpdateSecSignIdDetailsMsg extends AsnMessage {

  /**
   * The user profile to create or update.
   */
  private SecSignUser detail;

  /**
   * C'tor. That takes the message's action code and role.
   *
   * @param actncode the message's action code.
   * @param role     the message's role.
   */
  public UpdateSecSignIdDetailsMsg(int actncode,
                                   int role) {
    // Request message carrying a user profile. The profile is one nested sequence placed after the
    // superclass fields.
    super(actncode, role);
  }

  /**
   * Return the symbolic name of the message's type.
   *
   * @return the symbolic name of the message's type.
   */
  @Override
  public String getTypeName() {
    return "UpdateSecSignIDDetailsMsg";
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
    // The nested sequence is handed to decodeContact, which turns it into the profile object.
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

    // encodeContact is the inverse of the decodeContact call in parseHeader; the two must stay in
    // step so the message reads back the same.
    seq.add(encodeContact(this.detail));
  }

  /**
   * Get the user profile to create or update.
   *
   * @return the user profile to create or update.
   */
  public SecSignUser getDetail()
  {
    return this.detail;
  }

}
