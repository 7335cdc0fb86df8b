/*
 * Asks for a document to be downloaded in parts, carrying the document id, the number of parts and
 * the size of each part as three integers after the base header. The caller picks the type and
 * version, and writeHeader and parseHeader use the same field order. Fields are set only by
 * parseHeader, so a locally built instance writes zeros.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class InitiateDownloadMsg extends AsnMessage
{
  public InitiateDownloadMsg(int type, int version)
  {
    super(type, version);
  }

  @Override
  public String getTypeName()
  {
    return "InitiateDownloadMsg";
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "docId" + "' is not of type ASNInteger", 0);
    this.docId = ((ASNInteger)param).getValue().longValue();

    param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "noOfParts" + "' is not of type ASNInteger", 0);
    // intValue keeps only the low 32 bits, so a count beyond the int range arrives altered.
    this.noOfParts = ((ASNInteger)param).getValue().intValue();

    param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "sizeOfParts" + "' is not of type ASNInteger", 0);
    this.sizeOfParts = ((ASNInteger)param).getValue().intValue();

    return index;
  }

  @Override
  public void writeHeader(ASNSequence seq) throws ParseException
  {
    super.writeHeader(seq);
    seq.add(new ASNInteger(BigInteger.valueOf(this.docId)));
    seq.add(new ASNInteger(BigInteger.valueOf(this.noOfParts)));
    seq.add(new ASNInteger(BigInteger.valueOf(this.sizeOfParts)));
  }

  public long getDocId()
  {
    return this.docId;
  }

  public int getNoOfParts() {
    return this.noOfParts;
  }

  public int getSizeOfParts() {
    return this.sizeOfParts;
  }

  private long docId;
  private int noOfParts;
  private int sizeOfParts;
}
