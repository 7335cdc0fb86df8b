/*
 * Reports a move or copy of several items as a result message of type 2028, version 1. After the
 * result code, its header holds the list of moved item ids, a flag for whether the items are
 * documents, the target folder id, a copy flag and the list of new item ids. Each list is a
 * sequence of integers. parseHeader reads these five fields in the same order writeHeader writes
 * them and builds fresh lists. For sending, the setters fill the fields first.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ItemMoveResultMsg extends PortalResultMsg
{
  public ItemMoveResultMsg(int resultCode)
  {
    super(2028, 1, resultCode);
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof ASNSequence))
      throw new ParseException("Parameter '" + "itemIds" + "' is not of type ASNSequenceOrSet", 0);
    ASNSequence documentsSeq = (ASNSequence)param;

    // A new list replaces the old one rather than clearing it, so a list given to setItemIds is
    // left untouched.
    this.itemIds = new LinkedList();
    for (int i = 0; i < documentsSeq.size(); i++) {
      param = documentsSeq.get(i);
      if (!(param instanceof ASNInteger))
        throw new ParseException("Parameter '" + "itemSeqParam" + "' is not of type ASNInteger", 0);
      // Each id is boxed as a Long; any non-integer element fails the whole parse.
      this.itemIds.add(Long.valueOf(((ASNInteger)param).getValue().longValue()));
    }

    param = seq.get(index++);
    if (!(param instanceof AsnBoolean))
      throw new ParseException("Parameter '" + "isDocument" + "' is not of type ASNBoolean", 0);
    this.isDocument = ((AsnBoolean)param).getValue();

    param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "targetFolderId" + "' is not of type ASNInteger", 0);
    this.targetFolderId = ((ASNInteger)param).getValue().longValue();

    param = seq.get(index++);
    if (!(param instanceof AsnBoolean))
      throw new ParseException("Parameter '" + "copy" + "' is not of type ASNBoolean", 0);
    this.copy = ((AsnBoolean)param).getValue();

    param = seq.get(index++);
    if (!(param instanceof ASNSequence))
      throw new ParseException("Parameter '" + "newItemIds" + "' is not of type ASNSequenceOrSet", 0);
    ASNSequence docu = (ASNSequence)param;

    this.newItemIds = new LinkedList();
    // An empty sequence yields an empty list, not null.
    for (int y = 0; y < docu.size(); y++) {
      param = docu.get(y);
      if (!(param instanceof ASNInteger))
        throw new ParseException("Parameter '" + "itemSeqParam" + "' is not of type ASNInteger", 0);
      this.newItemIds.add(Long.valueOf(((ASNInteger)param).getValue().longValue()));
    }

    return index;
  }

  @Override
  public void writeHeader(ASNSequence seq) throws ParseException
  {
    super.writeHeader(seq);
    // Both id lists start null and must be set before this runs, or the iteration fails.
    ASNSequence itemIds = new ASNSequence(true);
    Iterator it = this.itemIds.iterator();
    while (it.hasNext()) {
      Long id = (Long)it.next();
      itemIds.add(new ASNInteger(BigInteger.valueOf(id.longValue())));
    }
    seq.add(itemIds);
    // The two flags sit on either side of the target folder id. Swapping them would still parse,
    // since both are booleans, but would give each the other's meaning.
    seq.add(AsnBoolean.valueOf(this.isDocument));
    seq.add(new ASNInteger(BigInteger.valueOf(this.targetFolderId)));
    seq.add(AsnBoolean.valueOf(this.copy));
    ASNSequence docu = new ASNSequence(true);
    Iterator iter = this.newItemIds.iterator();
    while (iter.hasNext()) {
      Long id = (Long)iter.next();
      docu.add(new ASNInteger(BigInteger.valueOf(id.longValue())));
    }
    seq.add(docu);
  }

  public void setItemIds(List<Long> itemIds)
  {
    this.itemIds = itemIds;
  }

  public void setDocument(boolean isDocument)
  {
    this.isDocument = isDocument;
  }

  public void setTargetFolderId(long targetFolderId)
  {
    this.targetFolderId = targetFolderId;
  }

  public void setCopy(boolean copy)
  {
    this.copy = copy;
  }

  public void setNewItemIds(List<Long> newItemIds)
  {
    this.newItemIds = newItemIds;
  }

  private List<Long> itemIds;
  private boolean isDocument;
  private long targetFolderId;
  private boolean copy;
  private List<Long> newItemIds;
}
