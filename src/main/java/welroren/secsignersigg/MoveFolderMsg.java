/*
 * Requests moving a folder under a new parent. After the base header it carries the folder id and
 * the new parent folder id as two integers, in the same order for writing and parsing. The caller
 * picks type and version.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class MoveFolderMsg extends AsnMessage
{
  public MoveFolderMsg(int type, int version)
  {
    super(type, version);
  }

  @Override
  public String getTypeName()
  {
    return "MoveFolderMsg";
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "folderId" + "' is not of type ASNInteger", 0);
    // longValue keeps only the low 64 bits of an oversized integer.
    this.folderId = ((ASNInteger)param).getValue().longValue();

    param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "newParentFolderId" + "' is not of type ASNInteger", 0);
    this.newParentFolderId = ((ASNInteger)param).getValue().longValue();

    return index;
  }

  @Override
  public void writeHeader(ASNSequence seq) throws ParseException
  {
    // Fields are set only by parseHeader, so a locally built instance writes zeros for both ids.
    super.writeHeader(seq);
    seq.add(new ASNInteger(BigInteger.valueOf(this.folderId)));
    seq.add(new ASNInteger(BigInteger.valueOf(this.newParentFolderId)));
  }

  public long getFolderId() {
    return this.folderId;
  }

  public long getNewParentFolderId() {
    return this.newParentFolderId;
  }

  private long folderId;
  private long newParentFolderId;
}
