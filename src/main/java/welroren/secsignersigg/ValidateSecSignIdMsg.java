package welroren.secsignersigg;

import java.text.ParseException;

/** Message to validate a SecSign ID.
 *
 */
public class ValidateSecSignIdMsg extends AsnMessage {

  /**
   * The SecSign ID to validate.
   */
  private String secSignId;

  /**
   * C'tor. That takes the message's action code and role.
   *
   * @param actncode the message's action code.
   * @param role     the message's role.
   */
  public ValidateSecSignIdMsg(int actncode,
                              int role) {
    super(actncode, role);
  }

  /**
   * Return the symbolic name of the message's type.
   *
   * @return the symbolic name of the message's type.
   */
  @Override
  public String getTypeName() {
    return "ValidateSecSignIdMsg";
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

    // secSignId
    ASNObject secSignIdObject = seq.get(idx++);
    if (!(secSignIdObject instanceof ASNUTF8String)) {
      throw new ParseException("Parameter 'secSignId' is not of type ASNUTF8String", 0);
    }
    // The ID string is taken as received; nothing here checks it or changes it.
    this.secSignId = secSignIdObject.toString();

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

    // The one field follows the superclass fields, at the same position parseHeader reads it from.
    seq.add(new ASNUTF8String(this.secSignId));
  }

  /**
   * Get the SecSign ID to validate.
   *
   * @return the SecSign ID to validate.
   */
  public String getSecSignId()
  {
    return this.secSignId;
  }

}
