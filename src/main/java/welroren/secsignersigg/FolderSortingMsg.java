/*
 * Result reporting one folder's sort settings as three integers after the PortalResultMsg fields:
 * folder ID, sort type and sort order type. The setters fill the values before writeHeader, and
 * parseHeader reads them back in the same order. ChangeFolderSortingMsg uses this layout after its
 * own header.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class FolderSortingMsg extends PortalResultMsg {
   private long folderId;
   private long sortType;
   private long sortOrderType;

   public FolderSortingMsg(int peerProtocolVersion) {
      // The constants 2098 and 1 and the peer version go to the PortalResultMsg constructor; all
      // three fields stay 0 until set or parsed.
      super(2098, 1, peerProtocolVersion);
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      // Parsing stops at the first non-integer with ParseException; values read before it are
      // already stored.
      int currParam = super.parseHeader(asnSeq);
      ASNObject asnObj = asnSeq.get(currParam++);
      if(!(asnObj instanceof ASNInteger)) {
         throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
      } else {
         this.folderId = ((ASNInteger)asnObj).getValue().longValue();
         asnObj = asnSeq.get(currParam++);
         if(!(asnObj instanceof ASNInteger)) {
            throw new ParseException("Parameter 'sortType' is not of type ASNInteger", 0);
         } else {
            this.sortType = ((ASNInteger)asnObj).getValue().longValue();
            asnObj = asnSeq.get(currParam++);
            if(!(asnObj instanceof ASNInteger)) {
               throw new ParseException("Parameter 'sortOrderType' is not of type ASNInteger", 0);
            } else {
               this.sortOrderType = ((ASNInteger)asnObj).getValue().longValue();
               return currParam;
            }
         }
      }
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
      // These adds must follow the read order in parseHeader, or the values come back swapped.
      asnSeq.add(new ASNInteger(BigInteger.valueOf(this.folderId)));
      asnSeq.add(new ASNInteger(BigInteger.valueOf(this.sortType)));
      asnSeq.add(new ASNInteger(BigInteger.valueOf(this.sortOrderType)));
   }

   public void setFolderId(long folderId) {
      this.folderId = folderId;
   }

   public void setSortType(long sortType) {
      this.sortType = sortType;
   }

   public void setSortOrderType(long sortOrderType) {
      this.sortOrderType = sortOrderType;
   }
}
