/*
 * Result carrying one document. writeHeader encodes it as a nested sequence after the
 * PortalResultMsg fields with the inherited encodeSdeDocument, and parseHeader reads it back with
 * decodeSdeDocument.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import welroren.mobile.portal.bo.SdeDocument;

public class SetDocumentMsg extends PortalResultMsg {
   private SdeDocument document;

   public SetDocumentMsg(int peerProtocolVersion) {
      super(2054, 1, peerProtocolVersion);
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      int currParam = super.parseHeader(asnSeq);
      ASNObject asnObj = asnSeq.get(currParam++);
      // Only the outer type is checked here; the structure inside the sequence is left to
      // decodeSdeDocument.
      if(!(asnObj instanceof ASNSequence)) {
         throw new ParseException("Parameter \'document\' is not of type ASNSequenceOrSet", 0);
      } else {
         this.document = decodeSdeDocument((ASNSequence)asnObj);
         return currParam;
      }
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
      asnSeq.add(encodeSdeDocument(this.document));
   }

   public void setDocument(SdeDocument document) {
      this.document = document;
   }
}
