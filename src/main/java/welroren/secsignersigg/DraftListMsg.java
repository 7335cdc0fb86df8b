/*
 * Result listing message drafts. After the PortalResultMsg fields it holds one sequence, and each
 * element is a nested sequence decoded by the inherited decodeMessageDraft. writeHeader encodes
 * the array back with encodeMessageDraft in array order, and setDrafts supplies that array before
 * writing.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.MessageDraft;

public class DraftListMsg extends PortalResultMsg {
   private MessageDraft[] drafts;

   public void setDrafts(MessageDraft[] drafts) {
      this.drafts = drafts;
   }

   public DraftListMsg(int peerProtocolVersion) {
      super(2066, 1, peerProtocolVersion);
   }

   @Override
   public int parseHeader(ASNSequence asnSeq) throws ParseException {
      int currParam = super.parseHeader(asnSeq);
      ASNObject asnObj = asnSeq.get(currParam++);
      if(!(asnObj instanceof ASNSequence)) {
         throw new ParseException("Parameter 'draftsSeq' is not of type ASNSequenceOrSet", 0);
      } else {
         ASNSequence draftsSeq = (ASNSequence)asnObj;
         // Drafts are collected first and assigned only after every element has decoded, so a
         // failure part way leaves the previous drafts array untouched.
         List<MessageDraft> draftList = new LinkedList<>();

         for(int i = 0; i < draftsSeq.size(); ++i) {
            asnObj = draftsSeq.get(i);
            if(!(asnObj instanceof ASNSequence)) {
               throw new ParseException("Parameter 'draftSeqParam' is not of type ASNSequenceOrSet", 0);
            }

            ASNSequence draftSeqParam = (ASNSequence)asnObj;
            draftList.add(decodeMessageDraft(draftSeqParam));
         }

         // An empty outer sequence yields a zero-length array, not null.
         this.drafts = (MessageDraft[])draftList.toArray(new MessageDraft[0]);
         return currParam;
      }
   }

   @Override
   public void writeHeader(ASNSequence asnSeq) throws ParseException {
      super.writeHeader(asnSeq);
      ASNSequence draftsSeq = new ASNSequence(true);
      // A null array is written as an empty sequence, so parseHeader reads it back as an empty
      // array rather than null.
      if(this.drafts != null) {
         MessageDraft[] draftArray = this.drafts;
         int draftCount = draftArray.length;

         for(int index = 0; index < draftCount; ++index) {
            MessageDraft draft = draftArray[index];
            draftsSeq.add(encodeMessageDraft(draft));
         }
      }

      asnSeq.add(draftsSeq);
   }
}
