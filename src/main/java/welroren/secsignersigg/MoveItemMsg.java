/*
 * Requests moving or copying items from one folder to another. After the base header it holds the
 * item ids as a sequence of integers, a flag for whether the items are documents, the source and
 * target folder ids and a copy flag. writeHeader and parseHeader both use that order. The caller
 * picks type and version, and values are set only by parsing.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MoveItemMsg extends AsnMessage
{
  public MoveItemMsg(int type, int version)
  {
    super(type, version);
  }

  @Override
  public String getTypeName()
  {
    return "MoveItemMsg";
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof ASNSequence))
      throw new ParseException("Parameter '" + "itemIds" + "' is not of type ASNSequenceOrSet", 0);
    ASNSequence ll = (ASNSequence)param;

    // Each parse builds a new list, so a list returned earlier by getItemIds keeps its old
    // contents.
    this.itemIds = new LinkedList();
    for (int i = 0; i < ll.size(); i++) {
      param = ll.get(i);
      if (!(param instanceof ASNInteger))
        throw new ParseException("Parameter '" + "itemSeqParam" + "' is not of type ASNInteger", 0);
      this.itemIds.add(Long.valueOf(((ASNInteger)param).getValue().longValue()));
    }

    param = seq.get(index++);
    if (!(param instanceof AsnBoolean))
      throw new ParseException("Parameter '" + "isDocument" + "' is not of type ASNBoolean", 0);
    this.isDocument = ((AsnBoolean)param).getValue();

    // Source precedes target. Both are integers, so swapping them would parse without error yet
    // reverse the move.
    param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "srcFolderId" + "' is not of type ASNInteger", 0);
    this.srcFolderId = ((ASNInteger)param).getValue().longValue();

    param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "targetFolderId" + "' is not of type ASNInteger", 0);
    this.targetFolderId = ((ASNInteger)param).getValue().longValue();

    param = seq.get(index++);
    if (!(param instanceof AsnBoolean))
      throw new ParseException("Parameter '" + "copy" + "' is not of type ASNBoolean", 0);
    this.copy = ((AsnBoolean)param).getValue();

    return index;
  }

  @Override
  public void writeHeader(ASNSequence seq) throws ParseException
  {
    super.writeHeader(seq);
    ASNSequence itemIds = new ASNSequence(true);
    // itemIds is null until a parse has run, and writing before that fails at this iterator.
    Iterator it = this.itemIds.iterator();
    while(it.hasNext()){
      Long id = (Long)it.next();
      itemIds.add(new ASNInteger(BigInteger.valueOf(id.longValue())));
    }
    seq.add(itemIds);
    seq.add(AsnBoolean.valueOf(this.isDocument));
    seq.add(new ASNInteger(BigInteger.valueOf(this.srcFolderId)));
    seq.add(new ASNInteger(BigInteger.valueOf(this.targetFolderId)));
    seq.add(AsnBoolean.valueOf(this.copy));
  }

  /**
   * Returns the stored list itself, so changes to it show up in a later writeHeader.
   */
  public List<Long> getItemIds() {
    return this.itemIds;
  }

  public boolean isDocument() {
    return this.isDocument;
  }

  public long getSrcFolderId() {
    return this.srcFolderId;
  }

  public long getTargetFolderId() {
    return this.targetFolderId;
  }

  public boolean isCopy() {
    return this.copy;
  }

  private List<Long> itemIds;
  private boolean isDocument;
  private long srcFolderId;
  private long targetFolderId;
  private boolean copy;
}
