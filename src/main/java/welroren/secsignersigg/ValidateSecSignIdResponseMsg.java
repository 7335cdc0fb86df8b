package welroren.secsignersigg;

import java.text.ParseException;

/** Response to the validation of a SecSign ID.
 *
 */
public class ValidateSecSignIdResponseMsg extends PortalResultMsg {

  /**
   * Is the SecSign ID valid or is it free?
   */
  private boolean valid;

  /**
   * The SecSign ID that is check for validity.
   */
  private String secSignId;

  /**
   * C'tor. That takes the message's role.
   *
   * @param role     the message's role.
   */
  public ValidateSecSignIdResponseMsg(int role) {
    super(2044, 1, role);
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

    // valid
    ASNObject validObject = seq.get(idx++);
    if (!(validObject instanceof ASNBoolean)) {
      throw new ParseException("Parameter 'valid' is not of type ASNBoolean", 0);
    }
    // Read in the order valid, then secSignId; writeHeader must write them in the same order.
    this.valid = ((ASNBoolean)validObject).getValue();

    // secSignId
    ASNObject secSignIdObject = seq.get(idx++);
    if (!(secSignIdObject instanceof ASNUTF8String)) {
      throw new ParseException("Parameter 'secSignId' is not of type ASNUTF8String", 0);
    }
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

    seq.add(ASNBoolean.valueOf(this.valid));

    // A null secSignId is passed straight to the ASNUTF8String constructor; nothing here replaces
    // it with a default.
    seq.add(new ASNUTF8String(this.secSignId));
  }

  /**
   * Set the SecSign ID is valid or is it free.
   *
   * @param valid the SecSign ID is valid or is it free.
   */
  public void setValid(boolean valid)
  {
    this.valid = valid;
  }

  /**
   * Set the SecSign ID that is check for validity.
   *
   * @param secSignId the SecSign ID that is check for validity.
   */
  public void setSecSignId(String secSignId)
  {
    this.secSignId = secSignId;
  }

}
