/*
 * Carries the contents of one folder as a result message of type 2074, version 1: the folder id,
 * its documents and its subfolders. writeHeader appends these after the result header of
 * PortalResultMsg as an integer, a sequence of encoded documents and a sequence of encoded
 * folders. parseHeader reads the same three items back in that order, so the two methods must
 * change together. Documents are gathered one at a time with addDocument; folders are handed over
 * as a whole list with setFolders.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;

public class FolderContentsMsg extends PortalResultMsg
{
  public FolderContentsMsg(int resultCode)
  {
    super(2074, 1, resultCode);
  }

  @Override
  public int parseHeader(ASNSequence seq) throws ParseException
  {
    // The returned index points just past the inherited fields, the last of which is the result
    // code.
    int index = super.parseHeader(seq);

    Object param = seq.get(index++);
    if (!(param instanceof ASNInteger))
      throw new ParseException("Parameter '" + "folderID" + "' is not of type ASNInteger", 0);
    this.folderId = ((ASNInteger)param).getValue().longValue();

    param = seq.get(index++);
    if (!(param instanceof ASNSequence))
      throw new ParseException("Parameter '" + "documentsSeq" + "' is not of type ASNSequenceOrSet", 0);
    ASNSequence documentsSeq = (ASNSequence)param;

    // Clearing first means a reused message holds only the documents of the latest parse, not
    // those of earlier ones.
    this.documents.clear();
    for (int i = 0; i < documentsSeq.size(); i++)
    {
      param = documentsSeq.get(i);
      if (!(param instanceof ASNSequence))
        throw new ParseException("Parameter '" + "docSeq" + "' is not of type ASNSequenceOrSet", 0);
      ASNSequence docSeq = (ASNSequence)param;
      this.documents.add(decodeSdeDocument(docSeq));
    }

    param = seq.get(index++);
    if (!(param instanceof ASNSequence))
      throw new ParseException("Parameter '" + "folderSeq" + "' is not of type ASNSequenceOrSet", 0);
    ASNSequence folderSeq = (ASNSequence)param;

    // Cleared in place, so a list passed to setFolders is itself emptied and refilled here.
    this.folders.clear();
    for (int i = 0; i < folderSeq.size(); i++)
    {
      param = folderSeq.get(i);
      if (!(param instanceof ASNSequence))
        throw new ParseException("Parameter '" + "docSeq" + "' is not of type ASNSequenceOrSet", 0);
      ASNSequence folder = (ASNSequence)param;
      this.folders.add(decodeFolder(folder));
    }

    return index;
  }

  @Override
  public void writeHeader(ASNSequence seq) throws ParseException
  {
    super.writeHeader(seq);
    seq.add(new ASNInteger(BigInteger.valueOf(this.folderId)));
    // Each document becomes its own nested sequence inside one outer sequence. An empty list still
    // writes an empty outer sequence, which parseHeader requires.
    ASNSequence docu = new ASNSequence(true);
    Iterator<SdeDocument> it1 = this.documents.iterator();
    while (it1.hasNext())
    {
      docu.add(encodeSdeDocument((SdeDocument)it1.next()));
    }
    seq.add(docu);
    ASNSequence fol = new ASNSequence(true);
    Iterator<Folder> iter = this.folders.iterator();
    while (iter.hasNext())
    {
      fol.add(encodeFolder((Folder)iter.next()));
    }
    seq.add(fol);
  }

  public void addDocument(SdeDocument in)
  {
    this.documents.add(in);
  }
  public void setFolders(List<Folder> folders) {
    this.folders = folders;
  }

  public List<SdeDocument> getDocuments() {
    return this.documents;
  }

  public void setFolderId(long folderId) {
    this.folderId = folderId;
  }

  private List<SdeDocument> documents = new LinkedList<>();
  private List<Folder> folders = new LinkedList<>();
  private long folderId;
}
