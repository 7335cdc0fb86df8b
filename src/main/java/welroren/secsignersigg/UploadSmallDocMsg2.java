package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request message that uploads a whole small document in one piece. Wire order: filename,
 * fileSize, folderId, msgAttachmentIdentifier, content, then the optional baseSdeDocumentId.
 */
public class UploadSmallDocMsg2 extends AsnMessage {

  /** The file name without path of the document. */
  private String filename;

  /** The real size of the file. */
  private long fileSize;

  /** The id of the folder where to store that file. */
  private long folderId;

  /** The id of an existing document to update, instead of creating a new document. */
  private long baseSdeDocumentId;

  /** The identifier of the attachment. */
  private String msgAttachmentIdentifier;

  /** The content of the document. */
  private byte content[];

  /**
   * C'tor
   * @param role          Request or Response role.
   */
  public UploadSmallDocMsg2(int actncode, int role) {
    super(actncode, role);

  }

  /** Return the symbolic name of the message's type.
   *
   * @return the symbolic name of the message's type.
   */
  @Override
  public String getTypeName() {

    return "UploadSmallDocMsg";
  }

  /** Parse message parameters from the given asn sequence
   *
   * @param seq   ASN Sequence with all message params
   *
   * @throws ParseException when the message buffer does not follow
   *                        the expected syntax and symantics of messageparams.
   */
  @Override
  public int parseHeader (ASNSequence seq)
      throws ParseException {

    // parse the superclass's header first
    //
    int idx = super.parseHeader(seq);

    // filename
    ASNObject filenameObject = seq.get(idx++);
    if (!(filenameObject instanceof ASNUTF8String)) {
      throw new ParseException("Parameter 'filename' is not of type ASNUTF8String", 0);
    }
    this.filename = filenameObject.toString();

    // filesize
    ASNObject filesizeObject = seq.get(idx++);
    if (!(filesizeObject instanceof ASNInteger)) {
      throw new ParseException("Parameter 'filesize' is not of type ASNInteger", 0);
    }
    this.fileSize = ((ASNInteger)filesizeObject).getValue().longValue();

    // folderId
    ASNObject folderIdObject = seq.get(idx++);
    if (!(folderIdObject instanceof ASNInteger)) {
      throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
    }
    this.folderId = ((ASNInteger)folderIdObject).getValue().longValue();

    // msgAttachmentIdentifier
    ASNObject msgAttachmentIdentifierObject = seq.get(idx++);
    if (!(msgAttachmentIdentifierObject instanceof ASNUTF8String)) {
      throw new ParseException("Parameter 'msgAttachmentIdentifier' is not of type ASNUTF8String", 0);
    }
    this.msgAttachmentIdentifier = msgAttachmentIdentifierObject.toString();

    // content
    ASNObject contentObject = seq.get(idx++);
    if (!(contentObject instanceof ASNOctetString)) {
      throw new ParseException("Parameter 'content' is not of type ASNOctetString", 0);
    }
    try
    {
      this.content = ((ASNOctetString)contentObject).getOctets();
    }
    catch (IOException ioe)
    {
      throw new ParseException("Could not parse the content: " +
          ioe.getMessage(), 0);
    }

    // baseSdeDocumentId is optional on input. When it is absent the field keeps its current value,
    // which is 0 for a new instance.
    if (seq.size() > idx)
    {
      // baseSdeDocumentId
      ASNObject baseSdeDocumentIdObject = seq.get(idx++);
      if (!(baseSdeDocumentIdObject instanceof ASNInteger)) {
        throw new ParseException("Parameter 'baseSdeDocumentId' is not of type ASNInteger", 0);
      }
      this.baseSdeDocumentId = ((ASNInteger)baseSdeDocumentIdObject).getValue().longValue();
    }

    return idx;
  }

  /**
   * Write the body (parameters) of the message to the given asn sequence
   *
   * @param seq ASN Sequence to add all header params to.
   *
   * @throws ParseException if a parse error occurs while writing.
   */
  @Override
  public void writeHeader (ASNSequence seq)
      throws ParseException {
    // write the superclass's body first
    //
    super.writeHeader(seq);

    seq.add(new ASNUTF8String(this.filename));

    seq.add(new ASNInteger(BigInteger.valueOf(this.fileSize)));

    seq.add(new ASNInteger(BigInteger.valueOf(this.folderId)));

    seq.add(new ASNUTF8String(this.msgAttachmentIdentifier));

    seq.add(new ASNOctetString(this.content));

    // Unlike parsing, writing always adds baseSdeDocumentId, using 0 when it was never set.
    seq.add(new ASNInteger(BigInteger.valueOf(this.baseSdeDocumentId)));
  }

  /**
   * Get the file name without path of the document.
   *
   * @return the file name without path of the document.
   */
  public String getFilename ()
  {
    return this.filename;
  }

  /**
   * Get the real size of the file.
   *
   * @return the real size of the file.
   */
  public long getFileSize()
  {
    return this.fileSize;
  }

  /**
   * Get the id of the folder where to store that file.
   *
   * @return the id of the folder where to store that file.
   */
  public long getFolderId()
  {
    return this.folderId;
  }

  /**
   * Get the id of an existing document to update, instead of creating a new document.
   *
   * @return the id of an existing document to update, instead of creating a new document.
   */
  public long getBaseSdeDocumentId()
  {
    return this.baseSdeDocumentId;
  }

  /**
   * Get the bytes of the file to upload.
   *
   * @return the bytes of the file to upload.
   */
  public byte[] getContent()
  {
    return this.content;
  }

  /**
   * Get the identifier of the attachment.
   *
   * @return the identifier of the attachment.
   */
  public String getMsgAttachmentIdentifier()
  {
    return this.msgAttachmentIdentifier;
  }

}
