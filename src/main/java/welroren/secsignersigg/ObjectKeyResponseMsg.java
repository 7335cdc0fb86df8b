/*
 * Result message of type 2059, version 1, laid out like ObjectKeyRequestMsg: the object key string
 * follows the result code.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ObjectKeyResponseMsg extends PortalResultMsg
{
  public ObjectKeyResponseMsg(int resultCode)
  {
    super(2059, 1, resultCode);
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof ASNUTF8String))
      throw new ParseException("Parameter '" + "objectKey" + "' is not of type ASNUTF8String", 0);
    // The key is read at the index after the result code, matching the single add in writeHeader.
    this.objectKey = param.toString();

    return index;
  }

  @Override
  public void writeHeader(ASNSequence seq) throws ParseException
  {
    super.writeHeader(seq);
    seq.add(new ASNUTF8String(this.objectKey));
  }

  public void setObjectKey(String objectKey) {
    this.objectKey = objectKey;
  }

  private String objectKey;
}
