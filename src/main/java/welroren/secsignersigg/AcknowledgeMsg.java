/*
 * Acknowledgement result that adds no data of its own: both overrides only delegate, so its header
 * is exactly what PortalResultMsg reads and writes.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class AcknowledgeMsg extends PortalResultMsg {
   /**
    * The constants 2007 and 1 and the peer version go unchanged to the PortalResultMsg
    * constructor.
    */
   public AcknowledgeMsg(int peerProtocolVersion) {
      super(2007, 1, peerProtocolVersion);
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      int currParam = super.parseHeader(asnSeq);
      return currParam;
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
   }
}
