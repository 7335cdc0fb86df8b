/*
 * Request for the draft list that carries nothing beyond the AsnMessage header. Both overrides
 * only delegate, so the returned index is the superclass's unchanged.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class GetDraftListMsg extends AsnMessage {
   public GetDraftListMsg(int msgID, int protocolVersion) {
      super(msgID, protocolVersion);
   }

   @Override
   public String getTypeName() {
      return "GetDraftListMsg";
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
