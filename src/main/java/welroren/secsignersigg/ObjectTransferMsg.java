/*
 * Request naming an object by key and saying whether it is an upload: a UTF-8 string and a boolean
 * follow the AsnMessage header in that order. parseHeader checks and reads both, and writeHeader
 * appends them in the same order. UploadObjectMsg carries the same pair as a result.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ObjectTransferMsg extends AsnMessage {
   private String objectKey;
   private boolean upload;

   public ObjectTransferMsg(int msgID, int protocolVersion) {
      super(msgID, protocolVersion);
   }

   @Override
   public String getTypeName() {
      return "CancelAuthSessionMsg";
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      int currParam = super.parseHeader(asnSeq);
      ASNObject asnObj = asnSeq.get(currParam++);
      if(!(asnObj instanceof ASNUTF8String)) {
         throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
      } else {
         this.objectKey = ((ASNUTF8String)asnObj).toString();
         // The flag is read only after the key succeeded, so a bad first element leaves upload
         // unchanged.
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
      // The order must match parseHeader: key first, flag second.
      asnSeq.add(AsnBoolean.valueOf(this.upload));
   }

   public String getObjectKey() {
      return this.objectKey;
   }

   public boolean isUpload() {
      return this.upload;
   }
}
