/*
 * Request carrying a portal desktop session ID as raw bytes after the AsnMessage header.
 * parseHeader reads it from an octet string and writeHeader writes it back the same way.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class CheckSessionMsg extends AsnMessage {
   private byte[] portalDesktopSessionId;

   public CheckSessionMsg(int msgID, int protocolVersion) {
      super(msgID, protocolVersion);
   }

   @Override
   public String getTypeName() {
      return "CheckSessionMsg";
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      int currParam = super.parseHeader(asnSeq);
      ASNObject asnObj = asnSeq.get(currParam++);
      if(!(asnObj instanceof ASNOctetString)) {
         throw new ParseException("Parameter \'portalDesktopSessionId\' is not of type ASNOctetString", 0);
      } else {
         try {
            // getOctets can throw IOException; it is rewrapped as ParseException with offset 0, so
            // callers of parseHeader handle one exception type.
            this.portalDesktopSessionId = ((ASNOctetString)asnObj).getOctets();
         } catch (IOException e) {
            throw new ParseException("Could not parse the portal desktop session ID: " + e.getMessage(), 0);
         }

         return currParam;
      }
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
      asnSeq.add(new ASNOctetString(this.portalDesktopSessionId));
   }

   /**
    * Returns the stored array itself, so a caller that changes it also changes what writeHeader
    * would send.
    */
   public byte[] getPortalDesktopSessionId() {
      return this.portalDesktopSessionId;
   }
}
