package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request message that updates a shared access link: three required fields, then up to three
 * optional context-tagged booleans.
 */
public class UpdateSharedAccessLinkMsg extends AsnMessage {

  /**
   * The internal id of the shared access link updated/modified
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

  /**
   * C'tor. That takes the message's action code and role.
   *
   * @param actncode The message's action code.
   * @param role     The message's role.
   */
  public UpdateSharedAccessLinkMsg(int actncode,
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
    return "UpdateSharedAccessLinkMsg";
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
    // intValue keeps only the low 32 bits, so a retention period larger than an int comes out
    // wrong without an error.
    this.retentionPeriod = ((ASNInteger)retentionPeriodObject).getValue().intValue();

    // The optional flags can only be read in tag order 0, 1, 2. A flag is consumed only when its
    // tag matches; otherwise idx stays put and the next flag tries the same element.
    if (seq.size() > idx)
    {
      // This cast throws ClassCastException, not ParseException, if a trailing element is not
      // tagged.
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

    // A trailing element whose tag matches none of the flags is left unread; the returned idx
    // points at it.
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

    // A null flag is left out of the message altogether, so a null field parses back as null and
    // not as false.
    if (null != this.optionalFlag0)
    {
      ASNBoolean optionalFlag0TaggedBoolean = ASNBoolean.valueOf(this.optionalFlag0.booleanValue());
      // Flags are written in tag order 0, 1, 2, which is the only order parseHeader accepts.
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
   * Get the sharedAccessId of the parameter updated inside the shared access link.
   *
   * @return the sharedAccessId of the parameter updated inside the shared access link.
   */
  public long getSharedAccessId()
  {
    return this.sharedAccessId;
  }

  /**
   * Get the password to access to the shared documents.
   *
   * @return the password to access to the shared documents.
   */
  public String getPassword()
  {
    return this.password;
  }

  /**
   * Get the retention period of the shared access link in days.
   *
   * @return the retention period of the shared access link in days.
   */
  public int getRetentionPeriod()
  {
    return this.retentionPeriod;
  }

  /**
   * Get the oOnly for internal use
   *
   * @return the oOnly for internal use
   */
  public Boolean getOptionalFlag0()
  {
    return this.optionalFlag0;
  }

  /**
   * Get the oOnly for internal use
   *
   * @return the oOnly for internal use
   */
  public Boolean getOptionalFlag1()
  {
    return this.optionalFlag1;
  }

  /**
   * Get the oOnly for internal use
   *
   * @return the oOnly for internal use
   */
  public Boolean getOptionalFlag2()
  {
    return this.optionalFlag2;
  }

}
