package welroren.secsignersigg;

import java.io.IOException;

/**
 * Decides whether the certificate chain a TLS server presented is accepted for the host.
 */
public interface CertificateValidator
{
    /**
     * @param peerCertificateChain the server's chain, its own certificate first
     * @param securedSiteHostName  the host name that was connected to
     * @throws IOException if the chain is not accepted
     */
    void validateChain(X509Cert[] peerCertificateChain, String securedSiteHostName) throws IOException;
}
