package welroren.secsignersigg;

/**
 * A document given whole to a signer (e.g. a gematik connector), which sets its signature.
 */
public class DocumentToSign {

   private final String name;
   private final byte[] content;
   /**
    * The signature is null until the signer sets it.
    */
   private byte[] signature;

   /**
    * The content is kept as given; the signer reads it whole.
    */
   public DocumentToSign(String name, byte[] content) {
      this.name = name;
      this.content = content;
   }

   public String getName() {
      return name;
   }

   public byte[] getContent() {
      return content;
   }

   /**
    * @return The signature, or <code>null</code> before the document is signed.
    */
   public byte[] getSignature() {
      return signature;
   }

   public void setSignature(byte[] signature) {
      this.signature = signature;
   }
}
