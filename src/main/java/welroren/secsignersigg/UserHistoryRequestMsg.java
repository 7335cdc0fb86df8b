/*
 * Requests a user's history. After the base header it carries a timestamp and a user-actions flag,
 * written and parsed in that order. The caller picks type and version, and the reported type name
 * is GetUserHistoryMsg.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

public class UserHistoryRequestMsg extends AsnMessage
{
  public UserHistoryRequestMsg(int msgType, int msgVersion)
  {
    super(msgType, msgVersion);
  }

  @Override
  public String getTypeName()
  {
    return "GetUserHistoryMsg";
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof ASNTime))
      throw new ParseException("Parameter '" + "timeStamp" + "' is not of type ASNTime", 0);
    // getDate turns the ASN time into the Date kept for getTimeStamp.
    this.timeStamp = ((ASNTime)param).getDate();

    param = seq.get(index++);
    if (!(param instanceof AsnBoolean))
      throw new ParseException("Parameter '" + "userActions" + "' is not of type ASNBoolean", 0);
    this.userActions = ((AsnBoolean)param).getValue();

    return index;
  }

  @Override
  public void writeHeader(ASNSequence seq) throws ParseException
  {
    super.writeHeader(seq);
    // timeStamp is set only by parseHeader and stays null until a parse has run.
    seq.add(new ASNTime(this.timeStamp, true));
    seq.add(AsnBoolean.valueOf(this.userActions));
  }

  public Date getTimeStamp()
  {
    return this.timeStamp;
  }

  public boolean getUserActions() {
    return this.userActions;
  }

  private Date timeStamp;
  private boolean userActions;
}
