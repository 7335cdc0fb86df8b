/*
 * Announces an upload. After the base header come the file name, file size, target folder id, an
 * attachment identifier, the number of parts and an optional base document id, in that order. The
 * caller picks type and version. writeHeader always writes all six fields, while parseHeader
 * accepts five or six, so input from a sender that leaves out the base document id still parses.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class InitiateUploadMsg extends AsnMessage
{
  public InitiateUploadMsg(int type, int version)
  {
    super(type, version);
  }

  @Override
  public String getTypeName()
  {
    return "InitiateUploadMsg";
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof ASNUTF8String))
      throw new ParseException("Parameter '" + "filename" + "' is not of type ASNUTF8String", 0);
    this.filename = param.toString();

    param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "filesize" + "' is not of type ASNInteger", 0);
    this.filesize = ((ASNInteger)param).getValue().longValue();

    param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "folderId" + "' is not of type ASNInteger", 0);
    this.folderId = ((ASNInteger)param).getValue().longValue();

    param = seq.get(index++);
    if (!(param instanceof ASNUTF8String))
      throw new ParseException("Parameter '" + "msgAttachmentIdentifier" + "' is not of type ASNUTF8String", 0);
    this.msgAttachmentIdentifier = param.toString();

    param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "noOfParts" + "' is not of type ASNInteger", 0);
    this.noOfParts = ((ASNInteger)param).getValue().intValue();

    // the base document id is optional when parsing
    if (seq.size() > index) {
      // For example, five items after the base header leave baseDocumentId at its prior value,
      // which is 0 on a fresh instance; a sixth item is read here.
      param = seq.get(index++);
      if (!(param instanceof ASNInteger))
        throw new ParseException("Parameter '" + "baseSdeDocumentId" + "' is not of type ASNInteger", 0);
      this.baseDocumentId = ((ASNInteger)param).getValue().longValue();
    }

    return index;
  }

  @Override
  public void writeHeader(ASNSequence seq) throws ParseException
  {
    // Fields are set only by parseHeader, so what is written here comes from an earlier parse or
    // from the defaults: null strings and zero numbers.
    super.writeHeader(seq);
    seq.add(new ASNUTF8String(this.filename));
    seq.add(new ASNInteger(BigInteger.valueOf(this.filesize)));
    seq.add(new ASNInteger(BigInteger.valueOf(this.folderId)));
    seq.add(new ASNUTF8String(this.msgAttachmentIdentifier));
    seq.add(new ASNInteger(BigInteger.valueOf(this.noOfParts)));
    // Written even when it is 0, so output from this class always has the sixth field.
    seq.add(new ASNInteger(BigInteger.valueOf(this.baseDocumentId)));
  }

  public String getFilename() {
    return this.filename;
  }

  public long getFilesize() {
    return this.filesize;
  }

  public long getFolderId() {
    return this.folderId;
  }

  public long getBaseDocumentId() {
    return this.baseDocumentId;
  }

  public int getNoOfParts() {
    return this.noOfParts;
  }

  public String getMsgAttachmentIdentifier() {
    return this.msgAttachmentIdentifier;
  }

  private String filename;

  private long filesize;

  private long folderId;

  private long baseDocumentId;
  private int noOfParts;
  private String msgAttachmentIdentifier;
}
