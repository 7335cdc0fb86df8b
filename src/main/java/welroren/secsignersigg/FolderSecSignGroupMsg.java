/*
 * Result linking a folder to a secSignIdGroupId. After the PortalResultMsg fields come two
 * integers, folder ID first and secSignIdGroupId second. The setters fill them before writeHeader,
 * and parseHeader reads them back in the same order.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class FolderSecSignGroupMsg extends PortalResultMsg {
   private long secSignIdGroupId;
   private long folderId;

   public FolderSecSignGroupMsg(int peerProtocolVersion) {
      super(2036, 1, peerProtocolVersion);
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      int currParam = super.parseHeader(asnSeq);
      // On the wire the folder ID comes first, the reverse of the field declarations; writeHeader
      // must keep this order.
      ASNObject asnObj = asnSeq.get(currParam++);
      if(!(asnObj instanceof ASNInteger)) {
         throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
      } else {
         // BigInteger.longValue keeps only the low 64 bits, so an oversized encoded value wraps.
         this.folderId = ((ASNInteger)asnObj).getValue().longValue();
         asnObj = asnSeq.get(currParam++);
         if(!(asnObj instanceof ASNInteger)) {
            throw new ParseException("Parameter 'secSignIdGroupId' is not of type ASNInteger", 0);
         } else {
            this.secSignIdGroupId = ((ASNInteger)asnObj).getValue().longValue();
            return currParam;
         }
      }
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
      asnSeq.add(new ASNInteger(BigInteger.valueOf(this.folderId)));
      asnSeq.add(new ASNInteger(BigInteger.valueOf(this.secSignIdGroupId)));
   }

   public void setSecSignIdGroupId(long secSignIdGroupId) {
      this.secSignIdGroupId = secSignIdGroupId;
   }

   public void setFolderId(long folderId) {
      this.folderId = folderId;
   }
}
