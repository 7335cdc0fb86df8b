/*
 * Request for one draft, identified by a single integer draft ID. parseHeader reads it right after
 * the AsnMessage header and writeHeader appends it there.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetDraftMsg extends AsnMessage {
   private long draftId;

   public GetDraftMsg(int msgID, int protocolVersion) {
      super(msgID, protocolVersion);
   }

   @Override
   public String getTypeName() {
      return "GetDraftMsg";
   }

   public long getDraftId() {
      return this.draftId;
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      int currParam = super.parseHeader(asnSeq);
      ASNObject asnObj = asnSeq.get(currParam++);
      if(!(asnObj instanceof ASNInteger)) {
         throw new ParseException("Parameter 'draftID' is not of type ASNInteger", 0);
      } else {
         // BigInteger.longValue keeps only the low 64 bits, so an out-of-range encoded ID wraps
         // instead of failing.
         this.draftId = ((ASNInteger)asnObj).getValue().longValue();
         return currParam;
      }
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
      // draftId has no setter, so a message built locally writes 0 unless parseHeader filled it
      // first.
      asnSeq.add(new ASNInteger(BigInteger.valueOf(this.draftId)));
   }
}
