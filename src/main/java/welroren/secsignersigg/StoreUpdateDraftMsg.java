package welroren.secsignersigg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Request message that stores changes to a draft. Fields go on the wire in the order rcvSeq,
 * subject, textNote, docIds, messageId, draftId, which differs from the declaration order;
 * parseHeader and writeHeader must keep that same order.
 */
public class StoreUpdateDraftMsg extends AsnMessage {

  /** The id of the draft to update. */
  private long draftId;

  /** The id of the message to update. */
  private long messageId;

  /** The identities to which recipients the messages was sent. */
  private List<String> rcvSeq = new LinkedList<String>();

  /** The ids of the documents to keep as attachment. */
  private List<Long> docIds = new LinkedList<Long>();

  /** the subject or name of the message. */
  private String subject;

  /** the description of the message. */
  private byte[] textNote;

  /**
   * C'tor
   * @param role          Request or Response role.
   */
  public StoreUpdateDraftMsg(int code, int role) {
    super(code, role);
  }

  /** Return the symbolic name of the message's type.
   *
   * @return the symbolic name of the message's type.
   */
  @Override
  public String getTypeName() {

    return "StoreUpdateDraftMsg";
  }

  /** Parse message parameters from the given ASN sequence.
   *
   * @param seq   ASN Sequence with all messageparams
   *
   * @throws ParseException when the message buffer does not follow
   *                        the expected syntax and symantics of messageparams.
   */
  @Override
  public int parseHeader (ASNSequence seq)
      throws ParseException {

    // parse the superclass's header
    //
    int idx = super.parseHeader(seq);

    // rcvSeq
    ASNObject rcvSeqObject = seq.get(idx++);
    if (!(rcvSeqObject instanceof ASNSequence)) {
      throw new ParseException("Parameter 'rcvSeq' is not of type ASNSequenceOrSet", 0);
    }
    ASNSequence rcvSeqSeq = (ASNSequence)rcvSeqObject;
    // The list is cleared before it is filled, so parsing into a reused instance replaces the
    // recipients instead of appending to them. An empty sequence leaves an empty list.
    this.rcvSeq.clear();

    for (int j = 0; j < rcvSeqSeq.size(); j++)
    {
      ASNObject rcvSeqTmpObject = rcvSeqSeq.get(j);
      if (!(rcvSeqTmpObject instanceof ASNUTF8String)) {
        throw new ParseException("Parameter 'rcvSeqParam' is not of type ASNUTF8String", 0);
      }
      // Each element must be a UTF8 string; one element of any other type rejects the whole
      // message.
      this.rcvSeq.add(rcvSeqTmpObject.toString());
    }

    // subject
    ASNObject subjectObject = seq.get(idx++);
    if (!(subjectObject instanceof ASNUTF8String)) {
      throw new ParseException("Parameter 'subject' is not of type ASNUTF8String", 0);
    }
    this.subject = subjectObject.toString();

    // textNote
    ASNObject textNoteObject = seq.get(idx++);
    if (!(textNoteObject instanceof ASNUTF8String)) {
      throw new ParseException("Parameter 'textNote' is not of type ASNUTF8String", 0);
    }
    // The note travels as a UTF8 string but is held as UTF-8 bytes; writeHeader decodes them back
    // with the same charset.
    this.textNote = textNoteObject.toString().getBytes(StandardCharsets.UTF_8);

    // docIdsSeq
    ASNObject docIdsObject = seq.get(idx++);
    if (!(docIdsObject instanceof ASNSequence)) {
      throw new ParseException("Parameter 'docIdsSeq' is not of type ASNSequenceOrSet", 0);
    }
    ASNSequence docIdsSeq = (ASNSequence)docIdsObject;
    // Cleared before filling for the same reason as rcvSeq.
    this.docIds.clear();

    for (int j = 0; j < docIdsSeq.size(); j++)
    {
      ASNObject docIdsTmpObject = docIdsSeq.get(j);
      if (!(docIdsTmpObject instanceof ASNInteger)) {
        throw new ParseException("Parameter 'docSeqParam' is not of type ASNInteger", 0);
      }
      // longValue keeps only the low 64 bits, so an integer wider than a long comes out truncated
      // and without an error.
      this.docIds.add(((ASNInteger)docIdsTmpObject).getValue().longValue());
    }

    // messageId
    ASNObject messageIdObject = seq.get(idx++);
    if (!(messageIdObject instanceof ASNInteger)) {
      throw new ParseException("Parameter 'messageId' is not of type ASNInteger", 0);
    }
    this.messageId = ((ASNInteger)messageIdObject).getValue().longValue();

    // draftId
    ASNObject draftIdObject = seq.get(idx++);
    if (!(draftIdObject instanceof ASNInteger)) {
      throw new ParseException("Parameter 'draftId' is not of type ASNInteger", 0);
    }
    this.draftId = ((ASNInteger)draftIdObject).getValue().longValue();

    // The returned index points just past draftId, so a subclass can go on parsing from there.
    return idx;
  }

  /**
   * Write the body (parameters) of the message to the given ASN sequence.
   *
   * @param seq   ASN Sequence to add all header params to.
   *
   * @throws ParseException if a parse error occurs while writing.
   */
  @Override
  public void writeHeader (ASNSequence seq)
      throws ParseException {
    // write the superclass's body first
    //
    super.writeHeader(seq);

    // The sequence is added to seq before it is filled; elements added afterwards still belong to
    // it because the same object is filled in place.
    ASNSequence rcvSeqSeq = new ASNSequence(true);
    seq.add(rcvSeqSeq);
    for (String rcvSeq : this.rcvSeq)
    {
      rcvSeqSeq.add(new ASNUTF8String(rcvSeq));
    }

    seq.add(new ASNUTF8String(this.subject));

    // Throws a NullPointerException if textNote was never set, because nothing here creates a
    // default.
    seq.add(new ASNUTF8String(new String(this.textNote, StandardCharsets.UTF_8)));

    ASNSequence docIdsSeq = new ASNSequence(true);
    seq.add(docIdsSeq);
    for (Long docId : this.docIds)
    {
      docIdsSeq.add(new ASNInteger(BigInteger.valueOf(docId.longValue())));
    }

    seq.add(new ASNInteger(BigInteger.valueOf(this.messageId)));

    seq.add(new ASNInteger(BigInteger.valueOf(this.draftId)));
  }

  /**
   * Get the id of the draft to update.
   *
   * @return the id of the draft to update.
   */
  public long getDraftId()
  {
    return this.draftId;
  }

  /**
   * Get the id of the message to update.
   *
   * @return the id of the message to update.
   */
  public long getMessageId()
  {
    return this.messageId;
  }

  /**
   * Get the identities to which recipients the messages was sent.
   *
   * @return the identities to which recipients the messages was sent.
   */
  public List<String> getRcvSeq()
  {
    // Returns the live list, not a copy, so changes made by the caller change what writeHeader
    // sends.
    return this.rcvSeq;
  }

  /**
   * Get the ids of the documents to keep as attachment.
   *
   * @return the ids of the documents to keep as attachment.
   */
  public List<Long> getDocIds()
  {
    return this.docIds;
  }

  /**
   * Get the subject or name of the message.
   *
   * @return the subject or name of the message.
   */
  public String getSubject()
  {
    return this.subject;
  }

  /**
   * Get the description of the message.
   *
   * @return the description of the message.
   */
  public byte[] getTextNote()
  {
    return this.textNote;
  }

}
