package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request message carrying one numbered part of an uploaded file, identified by the object key.
 */
public class UploadPartMsg2 extends AsnMessage {

  /** The unique object key of the file uploaded. */
  private String objectKey;

  /** The number of this part of the file. */
  private int partNo;

  /** The bytes of the file to upload. */
  private byte content[];

  /**
   * C'tor
   * @param role          Request or Response role.
   */
  public UploadPartMsg2(int actncode, int role) {
    super(actncode, role);

  }

  /** Return the symbolic name of the message's type.
   *
   * @return the symbolic name of the message's type.
   */
  @Override
  public String getTypeName() {

    // The type name has no "2" suffix, so it is the same name UploadPartMsg would report.
    return "UploadPartMsg";
  }

  /** Parse message parameters from the given asn sequence
   *
   * @param seq   ASN Sequence with all message params
   *
   * @throws ParseException when the message buffer does not follow
   *                        the expected syntax and symantics of messageparams.
   */
  @Override
  public int parseHeader (ASNSequence seq)
      throws ParseException {

    // parse the superclass's header first
    //
    int idx = super.parseHeader(seq);

    // objectKey
    ASNObject objectKeyObject = seq.get(idx++);
    if (!(objectKeyObject instanceof ASNUTF8String)) {
      throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
    }
    this.objectKey = objectKeyObject.toString();

    // partNo
    ASNObject partNoObject = seq.get(idx++);
    if (!(partNoObject instanceof ASNInteger)) {
      throw new ParseException("Parameter 'partNo' is not of type ASNInteger", 0);
    }
    // intValue keeps only the low 32 bits of the part number.
    this.partNo = ((ASNInteger)partNoObject).getValue().intValue();

    // content
    ASNObject contentObject = seq.get(idx++);
    if (!(contentObject instanceof ASNOctetString)) {
      throw new ParseException("Parameter 'content' is not of type ASNOctetString", 0);
    }
    try
    {
      // An IOException from reading the octets is turned into a ParseException, so callers only
      // have to handle one failure type.
      this.content = ((ASNOctetString)contentObject).getOctets();
    }
    catch (IOException ioe)
    {
      throw new ParseException("Could not parse the content: " +
          ioe.getMessage(), 0);
    }

    return idx;
  }

  /**
   * Write the body (parameters) of the message to the given asn sequence
   *
   * @param seq ASN Sequence to add all header params to.
   *
   * @throws ParseException if a parse error occurs while writing.
   */
  @Override
  public void writeHeader (ASNSequence seq)
      throws ParseException {
    // write the superclass's body first
    //
    super.writeHeader(seq);

    seq.add(new ASNUTF8String(this.objectKey));

    seq.add(new ASNInteger(BigInteger.valueOf(this.partNo)));

    // objectKey, partNo and content must keep this order to match parseHeader.
    seq.add(new ASNOctetString(this.content));
  }

  /**
   * Get the unique object key of the file uploaded.
   *
   * @return the unique object key of the file uploaded.
   */
  public String getObjectKey ()
  {
    return this.objectKey;
  }

  /**
   * Get the number of this part of the file.
   *
   * @return the number of this part of the file.
   */
  public int getPartNo()
  {
    return this.partNo;
  }

  /**
   * Get the bytes of the file to upload.
   *
   * @return the bytes of the file to upload.
   */
  public byte[] getContent()
  {
    return this.content;
  }

}
