/*
 * Verifies the attestation statement of a registration and turns it into an AttestationResult.
 * verify hashes the decoded clientDataJSON with SHA-256 and dispatches on the format: "none" must
 * carry an empty statement, "packed" and "fido-u2f" have their signatures checked with the helpers
 * below. certificates parses the x5c list, result packs the parsed chain, and concat builds the
 * signed byte sequences. Every result built here has null metadata and trusted set to false.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.FidoCredential;

/**
 * Verifies the attestation statement of a FIDO registration (WebAuthn section 8) for the formats
 * "none", "packed" (basic with a certificate, or self) and "fido-u2f". No trust anchors or
 * metadata are installed, so no chain counts as trusted.
 */
public final class AttestationVerifier {
    private AttestationVerifier() {
    }

    /**
     * @param clientDataJson the clientDataJSON as the client sent it (Base64url)
     * @param credential the pending credential being registered
     * @throws AttestationException if the format is not supported or the statement does not verify
     */
    public static AttestationResult verify(String format, Map<?, ?> statement, AuthenticatorData authData,
                                           String clientDataJson, FidoCredential credential, Connection connection)
            throws AttestationException {
        byte[] clientDataHash;
        try {
            // The hash covers the bytes that the Base64url text decodes to, not the text itself.
            // Base64Url.decode accepts either alphabet, padded or not.
            clientDataHash = MessageDigest.getInstance("SHA-256").digest(Base64Url.decode(clientDataJson));
        } catch (GeneralSecurityException e) {
            throw new AttestationException("SHA-256 is not available", e);
        }
        // Used only to name the relying party in exception messages.
        String name = "registration of " + credential.getRpId();
        switch (format) {
            case "none":
                if (!statement.isEmpty())
                    throw new AttestationException("The attestation statement of format none is not empty (" + name + ")");
                return new AttestationResult(AttestationType.NONE, null, null, null, "No attestation", false);
            case "packed":
                return packed(statement, authData, clientDataHash, name);
            case "fido-u2f":
                return u2f(statement, authData, clientDataHash, name);
            default:
                throw new AttestationException("Unsupported attestation format '" + format + "' (" + name + ")");
        }
    }

    private static AttestationResult packed(Map<?, ?> stmt, AuthenticatorData authData, byte[] clientDataHash, String name)
            throws AttestationException {
        // The decoder yields CBOR integers as Long and byte strings as byte[], so these type
        // checks also reject values that are present but of the wrong CBOR kind.
        if (!(stmt.get("alg") instanceof Long) || !(stmt.get("sig") instanceof byte[]))
            throw new AttestationException("The packed attestation statement lacks alg or sig (" + name + ")");
        CoseAlgorithm alg = CoseAlgorithm.fromValue((Long) stmt.get("alg"));
        if (alg == null)
            throw new AttestationException("Unsupported attestation algorithm " + stmt.get("alg") + " (" + name + ")");
        // Packed signatures cover the raw authenticator data followed by the 32-byte client data
        // hash. With 37 bytes of authenticator data that is 69 bytes in all.
        byte[] signed = concat(authData.getRawData().getBytes(), clientDataHash);
        byte[] sig = (byte[]) stmt.get("sig");
        // An x5c list selects basic attestation. Without it the statement is taken as self
        // attestation, signed by the credential's own key.
        if (stmt.get("x5c") instanceof List) {
            List<X509Certificate> chain = certificates((List<?>) stmt.get("x5c"), name);
            // Only the first certificate's key is checked against the signature. The later
            // certificates are passed on in the result without being verified.
            if (!SignatureVerifier.verify(chain.get(0).getPublicKey(), alg, signed, sig))
                throw new AttestationException("The packed attestation signature does not verify (" + name + ")");
            return result(AttestationType.BASIC, chain);
        }
        SignatureVerifier.CoseKey key = SignatureVerifier.decodePublicKey(authData.getCredentialPublicKey().getBytes());
        // In self attestation the alg in the statement must name the same algorithm as the
        // credential's COSE key, otherwise the statement is refused.
        if (key.getAlgorithm() != alg)
            throw new AttestationException("The self attestation algorithm " + alg + " is not the credential's " + key.getAlgorithm() + " (" + name + ")");
        if (!SignatureVerifier.verify(key, signed, sig))
            throw new AttestationException("The packed self attestation signature does not verify (" + name + ")");
        return new AttestationResult(AttestationType.SELF, null, null, null, "Self attestation", false);
    }

    private static AttestationResult u2f(Map<?, ?> stmt, AuthenticatorData authData, byte[] clientDataHash, String name)
            throws AttestationException {
        // fido-u2f allows exactly one certificate. A list of two is refused here, before any
        // parsing.
        if (!(stmt.get("x5c") instanceof List) || ((List<?>) stmt.get("x5c")).size() != 1 || !(stmt.get("sig") instanceof byte[]))
            throw new AttestationException("The fido-u2f attestation statement needs one certificate and sig (" + name + ")");
        List<X509Certificate> chain = certificates((List<?>) stmt.get("x5c"), name);
        if (!(chain.get(0).getPublicKey() instanceof ECPublicKey))
            throw new AttestationException("The fido-u2f attestation certificate holds no EC key (" + name + ")");
        Map<?, ?> cose;
        try {
            // The credential key is a COSE map. Its keys are Long because the decoder returns
            // integers as Long, which is why the lookups below use -2L and -3L, the x and y
            // coordinates.
            cose = (Map<?, ?>) CborDecoder.decode(authData.getCredentialPublicKey().getBytes());
        } catch (java.text.ParseException | ClassCastException e) {
            throw new AttestationException("The credential public key is no COSE key (" + name + ")", e);
        }
        // Builds the uncompressed EC point 0x04 || x || y. With 32-byte coordinates that is 65
        // bytes.
        byte[] point = concat(new byte[] { 4 }, concat((byte[]) cose.get(-2L), (byte[]) cose.get(-3L)));
        // The U2F signed data is 0x00 || rpIdHash || clientDataHash || credentialId || point. For
        // a 64-byte credential id that gives 1 + 32 + 32 + 64 + 65 = 194 bytes.
        byte[] signed = concat(concat(new byte[] { 0 }, authData.getRpIdHash().getBytes()),
                concat(clientDataHash, concat(authData.getCredentialId().getBytes(), point)));
        // U2F signatures are always checked as ES256, whatever the statement holds.
        if (!SignatureVerifier.verify(chain.get(0).getPublicKey(), CoseAlgorithm.ES256, signed, (byte[]) stmt.get("sig")))
            throw new AttestationException("The fido-u2f attestation signature does not verify (" + name + ")");
        return result(AttestationType.BASIC, chain);
    }

    /**
     * Parses the DER certificates in list order, so index 0 stays the attestation certificate. An
     * element that is not a byte[] causes a ClassCastException, which is reported as an
     * AttestationException.
     */
    private static List<X509Certificate> certificates(List<?> x5c, String name) throws AttestationException {
        if (x5c.isEmpty())
            throw new AttestationException("The attestation certificate list is empty (" + name + ")");
        try {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            List<X509Certificate> chain = new java.util.ArrayList<>();
            for (Object der : x5c)
                chain.add((X509Certificate) f.generateCertificate(new ByteArrayInputStream((byte[]) der)));
            return chain;
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new AttestationException("An attestation certificate cannot be read (" + name + "): " + e.getMessage(), e);
        }
    }

    /**
     * Encodes the first certificate alone and concatenates the DER of the others. For a
     * one-certificate chain the rest is empty and stored as null. The description is the subject
     * name of the first certificate.
     */
    private static AttestationResult result(AttestationType type, List<X509Certificate> chain) throws AttestationException {
        try {
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            for (X509Certificate c : chain.subList(1, chain.size()))
                rest.writeBytes(c.getEncoded());
            return new AttestationResult(type, chain.get(0).getEncoded(), rest.size() == 0 ? null : rest.toByteArray(), null,
                    chain.get(0).getSubjectX500Principal().getName(), false);
        } catch (GeneralSecurityException e) {
            throw new AttestationException("An attestation certificate cannot be encoded: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a new array holding a followed by b; neither input is changed.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
