package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Result message carrying the id of a stored draft, built with fixed codes 2070 and 1.
 */
public class SetDraftIdMsg extends PortalResultMsg {

  /**
   * The id of the draft.
   */
  private long draftId;

  /** C'tor */
  public SetDraftIdMsg(int role) {
    super(2070, 1, role);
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

    ASNObject draftIdObject = seq.get(idx++);
    if (!(draftIdObject instanceof ASNInteger)) {
      throw new ParseException("Parameter 'draftId' is not of type ASNInteger", 0);
    }
    // longValue keeps only the low 64 bits of the parsed integer.
    this.draftId = ((ASNInteger)draftIdObject).getValue().longValue();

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

    // Written right after the superclass fields, at the same position parseHeader reads it from.
    seq.add(new ASNInteger(BigInteger.valueOf(this.draftId)));
  }

  /**
   * Set the id of the draft.
   *
   * @param draftId the id of the draft.
   */
  public void setDraftId(long draftId)
  {
    this.draftId = draftId;
  }

}
