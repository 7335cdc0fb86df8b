/*
 * Request asking to change how one folder is sorted. After the AsnMessage header it carries three
 * integers in fixed order: folder ID, sort type and sort order type. parseHeader checks and reads
 * them in that order and writeHeader appends them in the same order. FolderSortingMsg uses the
 * same three-integer layout for its result.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class ChangeFolderSortingMsg extends AsnMessage {
   private long folderId;
   private long sortType;
   private long sortOrderType;

   public ChangeFolderSortingMsg(int msgID, int protocolVersion) {
      super(msgID, protocolVersion);
   }

   @Override
   public String getTypeName() {
      return "ChangeFolderSortingMsg";
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      // Each nested check stops at the first element of the wrong type with ParseException, so
      // values read before it are already stored and the rest keep their old values. On success
      // the returned index is three past the superclass's.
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
      // The order of these adds must match the read order in parseHeader, or a round trip swaps
      // the values.
      super.writeHeader(asnSeq);
      asnSeq.add(new ASNInteger(BigInteger.valueOf(this.folderId)));
      asnSeq.add(new ASNInteger(BigInteger.valueOf(this.sortType)));
      asnSeq.add(new ASNInteger(BigInteger.valueOf(this.sortOrderType)));
   }

   public long getSortType() {
      return this.sortType;
   }

   public long getSortOrderType() {
      return this.sortOrderType;
   }

   public long getFolderId() {
      return this.folderId;
   }
}
