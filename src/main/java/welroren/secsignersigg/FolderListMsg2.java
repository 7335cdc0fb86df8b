/*
 * Result listing folders. After the PortalResultMsg fields it holds one sequence of nested
 * sequences. Each nested sequence becomes a Folder through the inherited decodeFolder, and
 * writeHeader writes the folders back with encodeFolder in list order.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;

public class FolderListMsg2 extends PortalResultMsg {
   private List<Folder> folders;

   public FolderListMsg2(int peerProtocolVersion) {
      super(2096, 1, peerProtocolVersion);
      // Starting with an empty list lets writeHeader run before any setFolders or parse call; it
      // then sends an empty sequence.
      this.folders = new LinkedList<>();
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      int currParam = super.parseHeader(asnSeq);
      ASNObject asnObj = asnSeq.get(currParam++);
      if(!(asnObj instanceof ASNSequence)) {
         throw new ParseException("Parameter 'foldersSeq' is not of type ASNSequenceOrSet", 0);
      } else {
         ASNSequence foldersSeq = (ASNSequence)asnObj;
         // The list is cleared in place before it is filled. A list handed in through setFolders
         // is emptied too, and a failure part way leaves it partly filled.
         this.folders.clear();

         for(int i = 0; i < foldersSeq.size(); ++i) {
            asnObj = foldersSeq.get(i);
            if(!(asnObj instanceof ASNSequence)) {
               throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
            }

            ASNSequence folderSeq = (ASNSequence)asnObj;
            this.folders.add(decodeFolder(folderSeq));
         }

         return currParam;
      }
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
      ASNSequence foldersSeq = new ASNSequence(true);
      asnSeq.add(foldersSeq);
      Iterator<Folder> iterator = this.folders.iterator();

      while(iterator.hasNext()) {
         Folder folder = iterator.next();
         foldersSeq.add(encodeFolder(folder));
      }

   }

   /**
    * Stores the reference without copying; passing null makes a later writeHeader or parseHeader
    * throw NullPointerException.
    */
   public void setFolders(List<Folder> folders) {
      this.folders = folders;
   }
}
