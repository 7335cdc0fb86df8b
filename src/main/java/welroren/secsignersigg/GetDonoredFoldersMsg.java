package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request for the folder list, with an optional flag selecting donored folders.
 */
public class GetDonoredFoldersMsg extends AsnMessage {
   private boolean donored;

   public GetDonoredFoldersMsg(int msgID, int protocolVersion) {
      super(msgID, protocolVersion);
   }

   @Override
   public String getTypeName() {
      return "GetDonoredFoldersMsg";
   }

   @Override
   public void parseTagged(ASNTagged asnObj) throws ParseException {
      // The flag is read from tag 71000. All other tags go to the superclass handler.
      if(asnObj.getTagNumber() == 71000) {
         // The cast is unchecked, so a non-boolean inside tag 71000 raises ClassCastException rather
         // than ParseException.
         this.donored = ((AsnBoolean)asnObj.getObject(1)).booleanValue();
      } else {
         super.parseTagged(asnObj);
      }

   }

   @Override
   public void encodeTagged(ASNSequence asnSeq) {
      super.encodeTagged(asnSeq);
      // The flag is written only when true, so a false value simply leaves the tag out.
      if(this.donored) {
         asnSeq.add(new ASNTagged(AsnBoolean.valueOf(this.donored), 71000, true));
      }

   }

   public boolean isDonored() {
      return this.donored;
   }
}
