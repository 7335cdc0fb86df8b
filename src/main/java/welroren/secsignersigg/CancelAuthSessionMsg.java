/*
 * Request carrying a single auth session ID after the AsnMessage header. parseHeader reads it as
 * an integer and writeHeader appends it at the same position.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class CancelAuthSessionMsg extends AsnMessage {
   private long authSessionId;

   public CancelAuthSessionMsg(int msgID, int protocolVersion) {
      super(msgID, protocolVersion);
   }

   @Override
   public String getTypeName() {
      return "CancelAuthSessionMsg";
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      // The superclass returns the index of its first unread element; this reads that element and
      // returns the next index so a subclass could continue.
      int currParam = super.parseHeader(asnSeq);
      ASNObject asnObj = asnSeq.get(currParam++);
      if(!(asnObj instanceof ASNInteger)) {
         throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);
      } else {
         // BigInteger.longValue keeps only the low 64 bits, so a larger encoded value wraps
         // instead of failing.
         this.authSessionId = ((ASNInteger)asnObj).getValue().longValue();
         return currParam;
      }
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
      asnSeq.add(new ASNInteger(BigInteger.valueOf(this.authSessionId)));
   }

   public long getAuthSessionId() {
      return this.authSessionId;
   }
}
