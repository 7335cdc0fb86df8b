package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Result message for a shared access link, built with fixed codes 2034 and 1. Its wire layout is
 * the same as the update request.
 */
public class SetSharedAccessLinkMsg extends PortalResultMsg {

  /**
   * The internal it of the shared access link created/modified
   */
  private long sharedAccessId;

  /**
   * The password to access to the shared documents.
   */
  private String password;

  /** The retention period of the shared access link in days. */
  private int retentionPeriod;

  /** only for internal use */
  private Boolean optionalFlag0;

  /** only for internal use */
  private Boolean optionalFlag1;

  /** only for internal use */
  private Boolean optionalFlag2;

  /** C'tor */
  public SetSharedAccessLinkMsg(int role) {
    super(2034, 1, role);
  }

  /**
   * Parse message parameters from the given asn sequence
   *
   * @param seq ASN Sequence with all message params
   * @throws ParseException when the message buffer does not follow
   * the expected syntax and symantics of messageparams.
   */
  @Override
  public int parseHeader (ASNSequence seq)
      throws ParseException {

    // parse the superclass's header
    //
    int idx = super.parseHeader(seq);

    // sharedAccessId
    ASNObject sharedAccessIdObject = seq.get(idx++);
    if (!(sharedAccessIdObject instanceof ASNInteger)) {
      throw new ParseException("Parameter 'sharedAccessId' is not of type ASNInteger", 0);
    }
    this.sharedAccessId = ((ASNInteger)sharedAccessIdObject).getValue().longValue();

    // password
    ASNObject passwordObject = seq.get(idx++);
    if (!(passwordObject instanceof ASNUTF8String)) {
      throw new ParseException("Parameter 'password' is not of type ASNUTF8String", 0);
    }
    this.password = passwordObject.toString();

    // retentionPeriod
    ASNObject retentionPeriodObject = seq.get(idx++);
    if (!(retentionPeriodObject instanceof ASNInteger)) {
      throw new ParseException("Parameter 'retentionPeriod' is not of type ASNInteger", 0);
    }
    // intValue keeps only the low 32 bits of the retention period.
    this.retentionPeriod = ((ASNInteger)retentionPeriodObject).getValue().intValue();

    // Optional flags are read strictly in tag order; a flag whose tag does not match leaves idx
    // unchanged.
    if (seq.size() > idx)
    {
      // Throws ClassCastException if a trailing element is not tagged.
      ASNTagged optionalFlag0Tagged = (ASNTagged)seq.get(idx);
      if (optionalFlag0Tagged.getTagNumber() == 0)
      {
        ASNBoolean optionalFlag0TaggedBoolean = (ASNBoolean)optionalFlag0Tagged.getObject();
        this.optionalFlag0 = optionalFlag0TaggedBoolean.getValue();
        idx++;
      }
    }

    if (seq.size() > idx)
    {
      ASNTagged optionalFlag1Tagged = (ASNTagged)seq.get(idx);
      if (optionalFlag1Tagged.getTagNumber() == 1)
      {
        ASNBoolean optionalFlag1TaggedBoolean = (ASNBoolean)optionalFlag1Tagged.getObject();
        this.optionalFlag1 = optionalFlag1TaggedBoolean.getValue();
        idx++;
      }
    }

    if (seq.size() > idx)
    {
      ASNTagged optionalFlag2Tagged = (ASNTagged)seq.get(idx);
      if (optionalFlag2Tagged.getTagNumber() == 2)
      {
        ASNBoolean optionalFlag2TaggedBoolean = (ASNBoolean)optionalFlag2Tagged.getObject();
        this.optionalFlag2 = optionalFlag2TaggedBoolean.getValue();
        idx++;
      }
    }

    return idx;
  }

  /**
   * Write the body (parameters) of the message to the given asn sequence
   *
   * @param seq ASN Sequence to add all header params to.
   * @throws ParseException if a parse error occurs while writing.
   */
  @Override
  public void writeHeader (ASNSequence seq)
      throws ParseException {
    // write the superclass's body first
    //
    super.writeHeader(seq);

    seq.add(new ASNInteger(BigInteger.valueOf(this.sharedAccessId)));

    seq.add(new ASNUTF8String(this.password));

    seq.add(new ASNInteger(BigInteger.valueOf(this.retentionPeriod)));

    // Null flags are not written, so the receiver reads them back as null.
    if (null != this.optionalFlag0)
    {
      ASNBoolean optionalFlag0TaggedBoolean = ASNBoolean.valueOf(this.optionalFlag0.booleanValue());
      // Tag numbers must stay equal to the ones parseHeader checks for.
      ASNTagged optionalFlag0Tagged = new ASNTagged(optionalFlag0TaggedBoolean, 0, false);
      seq.add(optionalFlag0Tagged);
    }

    if (null != this.optionalFlag1)
    {
      ASNBoolean optionalFlag1TaggedBoolean = ASNBoolean.valueOf(this.optionalFlag1.booleanValue());
      ASNTagged optionalFlag1Tagged = new ASNTagged(optionalFlag1TaggedBoolean, 1, false);
      seq.add(optionalFlag1Tagged);
    }

    if (null != this.optionalFlag2)
    {
      ASNBoolean optionalFlag2TaggedBoolean = ASNBoolean.valueOf(this.optionalFlag2.booleanValue());
      ASNTagged optionalFlag2Tagged = new ASNTagged(optionalFlag2TaggedBoolean, 2, false);
      seq.add(optionalFlag2Tagged);
    }
  }

  /**
   * Set the internal it of the shared access link created/modified
   *
   * @param sharedAccessId the internal it of the shared access link created/modified
   */
  public void setSharedAccessId(long sharedAccessId)
  {
    this.sharedAccessId = sharedAccessId;
  }

  /**
   * Set the password to access to the shared documents.
   *
   * @param password the password to access to the shared documents.
   */
  public void setPassword(String password)
  {
    this.password = password;
  }

  /**
   * Set the retention period of the shared access link in days.
   *
   * @param retentionPeriod the retention period of the shared access link in days.
   */
  public void setRetentionPeriod(int retentionPeriod)
  {
    this.retentionPeriod = retentionPeriod;
  }

  /**
   * Set the oOnly for internal use
   *
   * @param optionalFlag0 oOnly for internal use
   */
  public void setOptionalFlag0(Boolean optionalFlag0)
  {
    this.optionalFlag0 = optionalFlag0;
  }

  /**
   * Set the oOnly for internal use
   *
   * @param optionalFlag1 oOnly for internal use
   */
  public void setOptionalFlag1(Boolean optionalFlag1)
  {
    this.optionalFlag1 = optionalFlag1;
  }

  /**
   * Set the oOnly for internal use
   *
   * @param optionalFlag2 oOnly for internal use
   */
  public void setOptionalFlag2(Boolean optionalFlag2)
  {
    this.optionalFlag2 = optionalFlag2;
  }

}
