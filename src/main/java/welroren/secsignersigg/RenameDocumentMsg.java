/*
 * Requests renaming a document. After the base header it carries the document id as an integer and
 * the new name as a UTF-8 string, in that order for writing and parsing. The caller picks type and
 * version.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class RenameDocumentMsg extends AsnMessage
{
  public RenameDocumentMsg(int type, int version)
  {
    super(type, version);
  }

  @Override
  public String getTypeName()
  {
    return "RenameDocumentMsg";
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "docId" + "' is not of type ASNInteger", 0);
    // longValue keeps only the low 64 bits.
    this.docId = ((ASNInteger)param).getValue().longValue();

    param = seq.get(index++);
    if (!(param instanceof ASNUTF8String))
      throw new ParseException("Parameter '" + "newName" + "' is not of type ASNUTF8String", 0);
    this.newName = param.toString();

    return index;
  }

  @Override
  public void writeHeader(ASNSequence seq)
    throws ParseException
  {
    // Fields are set only by parseHeader, so a locally built instance writes id 0 and a null name.
    super.writeHeader(seq);

    seq.add(new ASNInteger(BigInteger.valueOf(this.docId)));
    seq.add(new ASNUTF8String(this.newName));
  }

  public long getDocId() {
    return this.docId;
  }

  public String getNewName() {
    return this.newName;
  }

  private long docId;
  private String newName;
}
