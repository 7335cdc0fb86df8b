/*
 * Result message of type 2050, version 1, that adds one text field, the object key, after the
 * result code; writeHeader and parseHeader handle just that string.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ObjectKeyRequestMsg extends PortalResultMsg
{
  public ObjectKeyRequestMsg(int resultCode)
  {
    super(2050, 1, resultCode);
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof ASNUTF8String))
      throw new ParseException("Parameter '" + "objectKey" + "' is not of type ASNUTF8String", 0);
    // Any element other than a UTF-8 string here fails the parse.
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
