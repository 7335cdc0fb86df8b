/*
 * Base for result messages. It appends an integer result code to the header and may carry a server
 * message and its type as tagged extras 100 and 101. Subclasses pass their own type number through
 * the protected constructor and add fields after the result code, calling super first in
 * parseHeader and writeHeader. Used directly, it has type 2008.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class PortalResultMsg extends AsnMessage
{
  public PortalResultMsg(int resultCode)
  {
    this(2008, 1, resultCode);
  }

  /**
   * Sets the result code before any parse; parseHeader later overwrites it with the value read
   * from the wire.
   */
  protected PortalResultMsg(int msgType, int msgVersion, int resultCode) {
    super(msgType, msgVersion);
    this.resultCode = resultCode;
  }

  @Override
  public String getTypeName()
  {
    return "PortalDesktopResultCodeMsg";
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "resultCode" + "' is not of type ASNInteger", 0);
    this.resultCode = ((ASNInteger)param).getValue().intValue();

    return index;
  }

  @Override
  public void parseTagged(ASNTagged tagged) throws ParseException
  {
    switch (tagged.getTagNumber())
    {
    case 100:
      // content expected as UTF8String (universal tag 12)
      Object param = tagged.getContent(12);
      // When no content comes back, the tag is logged and skipped, serverMessage keeps its value
      // and parsing continues.
      if (param == null) {
        Log.log("Could not parse parameter tagged as 'serverMessage'.");
      }
      else
      {
        this.serverMessage = ((ASNUTF8String)param).toString();
      }
      break;
    case 101:
      // content expected as ENUMERATED (universal tag 10)
      param = tagged.getContent(10);
      if (param == null) {
        Log.log("Could not parse parameter tagged as 'serverMessageType'.");
      }
      else
      {
        this.serverMessageType = ((AsnEnumerated)param).getValue().intValue();
      }
      break;
    // Tags other than 100 and 101 go to the superclass handler.
    default:
      super.parseTagged(tagged);
    }
  }

  @Override
  public void writeHeader(ASNSequence seq) throws ParseException
  {
    super.writeHeader(seq);

    seq.add(new ASNInteger(BigInteger.valueOf(this.resultCode)));
  }

  @Override
  public void encodeTagged(ASNSequence seq)
  {
    super.encodeTagged(seq);
    // Both tags are written only when a message text exists, so a type set without text is not
    // sent and a reader keeps its default of 0.
    if (this.serverMessage != null)
    {
      seq.add(new ASNTagged(new ASNUTF8String(this.serverMessage), 100, true));
      seq.add(new ASNTagged(new AsnEnumerated(BigInteger.valueOf(this.serverMessageType)), 101, true));
    }
  }

  public void setResultCode(int resultCode)
  {
    this.resultCode = resultCode;
  }

  public void setServerMessage(String serverMessage) {
    this.serverMessage = serverMessage;
  }

  public void setServerMessageType(int serverMessageType) {
    this.serverMessageType = serverMessageType;
  }

  private int resultCode;

  /**
   * 0 until set or parsed from tag 101.
   */
  private int serverMessageType = 0;
  private String serverMessage;

  /** 0 for success, else the error code of the failure. */
  public int getResultCode()
  {
    return this.resultCode;
  }

  /** The server's message (e.g. what failed), or null. */
  public String getServerMessage()
  {
    return this.serverMessage;
  }
}
