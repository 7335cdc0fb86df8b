/*
 * Result reporting whether a session is valid, as one boolean after the PortalResultMsg fields.
 * setSessionValid fills it before writeHeader, and parseHeader reads it back.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SessionValidMsg extends PortalResultMsg {
   /**
    * Defaults to false, so a message written without calling the setter reports the session as not
    * valid.
    */
   private boolean sessionValid;

   public SessionValidMsg(int peerProtocolVersion) {
      super(2100, 1, peerProtocolVersion);
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      int currParam = super.parseHeader(asnSeq);
      ASNObject asnObj = asnSeq.get(currParam++);
      if(!(asnObj instanceof AsnBoolean)) {
         throw new ParseException("Parameter 'sessionValid' is not of type ASNBoolean", 0);
      } else {
         this.sessionValid = ((AsnBoolean)asnObj).booleanValue();
         return currParam;
      }
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
      asnSeq.add(AsnBoolean.valueOf(this.sessionValid));
   }

   public void setSessionValid(boolean sessionValid) {
      this.sessionValid = sessionValid;
   }
}
