package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A certificate read from a card.
 */
public class CardCertificate {

   /** keyUsage bits digitalSignature and nonRepudiation */
   private static final int KU_DIGITAL_SIGNATURE = 0;
   /**
    * These are indexes into the array X509Certificate.getKeyUsage returns.
    */
   private static final int KU_NON_REPUDIATION = 1;

   private final X509Certificate certificate;

   /**
    * @param der The DER-encoded certificate.
    * @throws ConfigException If it is not a certificate.
    */
   public CardCertificate(byte[] der) throws ConfigException {
      try {
         // A malformed encoding throws CertificateException, which is turned into a
         // ConfigException below.
         this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
      } catch (CertificateException e) {
         throw new ConfigException("The card's certificate cannot be read: " + e.getMessage(), e);
      }
   }

   public X509Certificate getCertificate() {
      return certificate;
   }

   /**
    * @return The certified key if it may make signatures (key usage digitalSignature or
    * nonRepudiation, or no key usage given), else <code>null</code>.
    */
   public PublicKey getSignatureKey() {
      // Null when the certificate has no key usage extension; the key is then taken to sign.
      boolean[] usage = certificate.getKeyUsage();
      // Either bit is enough. A key with only other usages, e.g. keyEncipherment, gives null.
      boolean signs = usage == null || usage[KU_DIGITAL_SIGNATURE] || usage[KU_NON_REPUDIATION];
      return signs ? certificate.getPublicKey() : null;
   }
}
