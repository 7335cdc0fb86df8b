/*
 * Reports a folder move as a result message of type 2020, version 1, whose header adds the moved
 * folder's id and its new parent's id, both as integers, after the result code.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class FolderMoveResultMsg extends PortalResultMsg
{
  public FolderMoveResultMsg(int resultCode)
  {
    super(2020, 1, resultCode);
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    // Fields are read by position, so this order must match writeHeader: folder id first, then new
    // parent id.
    Object param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "folderId" + "' is not of type ASNInteger", 0);
    // longValue keeps only the low 64 bits of a larger integer.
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
    super.writeHeader(seq);
    seq.add(new ASNInteger(BigInteger.valueOf(this.folderId)));
    seq.add(new ASNInteger(BigInteger.valueOf(this.newParentFolderId)));
  }

  public void setFolderId(long folderId)
  {
    this.folderId = folderId;
  }

  public void setNewParentFolderId(long newParentFolderId)
  {
    this.newParentFolderId = newParentFolderId;
  }

  private long folderId;
  private long newParentFolderId;
}
