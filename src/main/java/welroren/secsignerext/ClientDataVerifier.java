/*
 * Checks a WebAuthn response against the stored credential state: the response type, the origin
 * host, the challenge, the rpId hash, the user verification flag and the signature counter. Each
 * failed check throws IllegalArgumentException, and the method returns normally only when every
 * check passes. The authenticator data comes from the attestation object for "webauthn.create" and
 * directly from the response for "webauthn.get". The checks run in a fixed order, so the first
 * failing one sets the message.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

import welroren.mobile.bo.FidoCredential;

/**
 * ClientDataVerifier.java
 * Verifies a WebAuthn ClientData against a credential.
 */
public class ClientDataVerifier {

    /**
     * Verifies a WebAuthn ClientData against a known credential
     * @param wa WebAuthnResponse to verify
     * @param credential FidoCredential to verify against
     * @throws java.net.URISyntaxException Thrown in case the origin could not be parsed
     * @throws welroren.secsignerext.ClientDataException Thrown in case the ClientDataJson is not valid
     */
    public static void verify(WebAuthnResponse wa, FidoCredential credential) throws java.net.URISyntaxException,ClientDataException {
        // The type match ignores case, and any other type is rejected before the origin or
        // challenge is read.
        if (!(wa.getType().equalsIgnoreCase("webauthn.create") || wa.getType().equalsIgnoreCase("webauthn.get")))
            throw new java.lang.IllegalArgumentException("Client Data Verfify failed because the ClientDataJSON type is not webauthn.create or webauthn.get but " + wa.getType());

        // The origin host must be the rpId itself or one of its subdomains
        String host = new java.net.URI(wa.getOrigin()).getHost();
        // Example: rpId "example.com" accepts hosts "example.com" and "login.example.com" but
        // rejects "badexample.com", because the suffix includes the leading dot.
        if (!host.equals(credential.getRpId()) && !host.endsWith("." + credential.getRpId()))
            throw new java.lang.IllegalArgumentException("Client Data Verfify failed because the ClientDataJSON origin is not " + credential.getRpId() + " but " + wa.getOrigin());

        // The stored challenge is Base64url text, so it is decoded to raw bytes before being
        // compared with the challenge from the client data.
        ByteArrayWrapper chDec = new ByteArrayWrapper(Base64Url.decode(credential.getLastSentChallenge()));
        ByteArrayWrapper chWa = wa.getChallenge();
        if (!chWa.equals(chDec))
            throw new java.lang.IllegalArgumentException("Client Data Verfify failed because the ClientDataJSON challenge is not " + HexFormatter.toHex(chDec.getBytes()) + " but " + HexFormatter.toHex(chWa.getBytes()));

        Sha256Digest rpIdHashCalc = new Sha256Digest();
        // String.getBytes() here uses the platform default charset before hashing.
        rpIdHashCalc.update(credential.getRpId().getBytes());
        ByteArrayWrapper rpIdHash = new ByteArrayWrapper(rpIdHashCalc.digest());
        ByteArrayWrapper rpIdHashWa = wa.getType().equalsIgnoreCase("webauthn.create") ? wa.getAttestationObject().getAuthenticatorData().getRpIdHash() : wa.getAuthenticatorData().getRpIdHash();
        if (!rpIdHash.equals(rpIdHashWa))
            throw new java.lang.IllegalArgumentException("Client Data Verfify failed because the RpIdHash is not " + HexFormatter.toHex(rpIdHash.getBytes()) + " but " + HexFormatter.toHex(rpIdHashWa.getBytes()));

        boolean userVerified = wa.getType().equalsIgnoreCase("webauthn.create") ? wa.getAttestationObject().getAuthenticatorData().isUserVerified() : wa.getAuthenticatorData().isUserVerified();
        // User verification is enforced only when options were stored and, once parsed, require
        // it; null stored options skip the check.
        if (!userVerified && credential.getLastSentOptions() != null && JsonResponseParser.parse(new String(credential.getLastSentOptions(), StandardCharsets.UTF_8)).isUserVerificationRequired()) {
            throw new java.lang.IllegalArgumentException("Client Data Verify failed because the User Verification Flag is not set but was required");
        }

        // The counter is checked only for "webauthn.get" responses and only when a count is
        // already stored.
        if (credential.getSignatureCount() != null && wa.getType().equalsIgnoreCase("webauthn.get")) {
            long lastKnownSignatureCount = credential.getSignatureCount();
            long currentSignatureCount = wa.getAuthenticatorData().getSignatureCount();
            // Both counts being zero passes, as an authenticator that keeps no counter.
            if (!(lastKnownSignatureCount == 0 && currentSignatureCount == 0)) {
                // Example: stored 5 with received 6 passes; received 5 or 4 throws, as does stored
                // 3 with received 0.
                if (!(lastKnownSignatureCount < currentSignatureCount)) {
                    throw new java.lang.IllegalArgumentException("Client Data Verify failed because the last known signature count was " + lastKnownSignatureCount + " and the current signature count is " + currentSignatureCount + " but it should have increased. So this could be a cloned authenticator device.");
                }
            }
        }
    }
}
