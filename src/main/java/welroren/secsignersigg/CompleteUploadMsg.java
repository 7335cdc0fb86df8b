/*
 * Request naming an uploaded object by its key. A single UTF-8 string follows the AsnMessage
 * header; parseHeader reads it and writeHeader appends it at the same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class CompleteUploadMsg extends AsnMessage {
   private String objectKey;

   public CompleteUploadMsg(int msgID, int protocolVersion) {
      super(msgID, protocolVersion);
   }

   @Override
   public String getTypeName() {
      return "CompleteUploadMsg";
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      int currParam = super.parseHeader(asnSeq);
      ASNObject asnObj = asnSeq.get(currParam++);
      if(!(asnObj instanceof ASNUTF8String)) {
         throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
      } else {
         // The key comes from toString() on the ASN string object; an element of any other type
         // has already been rejected.
         this.objectKey = ((ASNUTF8String)asnObj).toString();
         return currParam;
      }
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
      asnSeq.add(new ASNUTF8String(this.objectKey));
   }

   public String getObjectKey() {
      return this.objectKey;
   }
}
