/*
 * Result message of type 2106, version 1, that returns status history entries. After the result
 * code it carries a user-actions flag and a sequence with one nested sequence per entry, converted
 * by encodeStatusHistory and decodeStatusHistory.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.StatusHstry;

public class StatusHistoryMsg extends PortalResultMsg
{
  public StatusHistoryMsg(int resultCode)
  {
    super(2106, 1, resultCode);
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof AsnBoolean))
      throw new ParseException("Parameter '" + "userActions" + "' is not of type ASNBoolean", 0);
    this.userActions = ((AsnBoolean)param).getValue();

    param = seq.get(index++);
    if (!(param instanceof ASNSequence))
      throw new ParseException("Parameter '" + "seq" + "' is not of type ASNSequenceOrSet", 0);
    ASNSequence ll = (ASNSequence)param;

    // Cleared in place, so a list given to setHistory is itself emptied and refilled by a parse.
    this.history.clear();
    for (int i = 0; i < ll.size(); i++)
    {
      param = ll.get(i);
      if (!(param instanceof ASNSequence))
        throw new ParseException("Parameter '" + "seqParam" + "' is not of type ASNSequenceOrSet", 0);
      this.history.add(decodeStatusHistory((ASNSequence)param));
    }

    return index;
  }

  @Override
  public void writeHeader(ASNSequence seq) throws ParseException
  {
    super.writeHeader(seq);
    seq.add(AsnBoolean.valueOf(this.userActions));
    ASNSequence history = new ASNSequence(true);
    // The history sequence is added to the header before its entries; the entries are then added
    // to that same object.
    seq.add(history);
    Iterator<StatusHstry> iter = this.history.iterator();
    while (iter.hasNext())
      history.add(encodeStatusHistory((StatusHstry)iter.next()));
  }

  public void setHistory(List<StatusHstry> history)
  {
    this.history = history;
  }

  public void setUserActions(boolean userActions)
  {
    this.userActions = userActions;
  }

  /**
   * Starts empty, so writing without setHistory gives an empty history sequence.
   */
  private List<StatusHstry> history = new LinkedList();

  private boolean userActions;
}
