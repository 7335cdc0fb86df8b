/*
 * Result carrying an object key and an upload flag after the PortalResultMsg fields, the same
 * string-then-boolean layout that ObjectTransferMsg uses. The setters fill both before
 * writeHeader, and parseHeader checks and reads them back in that order.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class UploadObjectMsg extends PortalResultMsg {
   private String objectKey;
   private boolean upload;

   public UploadObjectMsg(int peerProtocolVersion) {
      super(2057, 1, peerProtocolVersion);
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      int currParam = super.parseHeader(asnSeq);
      // A non-string first element or a non-boolean second element stops parsing with
      // ParseException; the key is stored before the flag is checked.
      ASNObject asnObj = asnSeq.get(currParam++);
      if(!(asnObj instanceof ASNUTF8String)) {
         throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
      } else {
         this.objectKey = ((ASNUTF8String)asnObj).toString();
         asnObj = asnSeq.get(currParam++);
         if(!(asnObj instanceof AsnBoolean)) {
            throw new ParseException("Parameter 'upload' is not of type ASNBoolean", 0);
         } else {
            this.upload = ((AsnBoolean)asnObj).booleanValue();
            return currParam;
         }
      }
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
      asnSeq.add(new ASNUTF8String(this.objectKey));
      // The flag is false when setUpload was never called.
      asnSeq.add(AsnBoolean.valueOf(this.upload));
   }

   public void setObjectKey(String objectKey) {
      this.objectKey = objectKey;
   }

   public void setUpload(boolean upload) {
      this.upload = upload;
   }
}
