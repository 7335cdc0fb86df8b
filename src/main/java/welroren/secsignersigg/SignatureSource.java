package welroren.secsignersigg;

/**
 * A source of signatures: a card or key that signs hashes and data and has the certificates of
 * its keys.
 */
public interface SignatureSource {

   /**
    * Signs the hash after the PIN was entered at the reader.
    * @param considerFileSize <code>true</code> if the document's size is to be checked against the
    * source's limit.
    */
   byte[] sign(byte[] bytesToSign, byte[] pdfDocument, DataTap dataTap, boolean includeCertificate,
         boolean considerFileSize, PinEntry pinEntry) throws ValidationException, ConfigException;

   /**
    * Signs the hash with a PIN verified before.
    */
   byte[] sign(byte[] bytesToSign, byte[] pdfDocument, DataTap dataTap, boolean includeCertificate, boolean considerFileSize)
         throws ValidationException, ConfigException;

   /**
    * Signs the data without PIN verification.
    */
   byte[] signData(byte[] data) throws ValidationException, ConfigException;

   /**
    * @return The DER-encoded signature certificate.
    */
   byte[] getSigCertificate() throws ValidationException, ConfigException;

   /**
    * @return The DER-encoded encryption certificate.
    */
   byte[] getEncCertificate() throws ValidationException, ConfigException;

   /**
    * @return The certificates of the source's keys.
    */
   CardCertificate[] getCertificates() throws ValidationException, ConfigException;

   /**
    * @return length random bytes.
    */
   byte[] getRandomBytes(int length);
}
