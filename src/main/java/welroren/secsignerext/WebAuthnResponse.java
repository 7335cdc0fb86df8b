/*
 * Decodes the Base64url values of a WebAuthn response into bytes and parsed parts during
 * construction, so a malformed value fails at once with ClientDataException. Both public
 * constructors first run the private one, which decodes the client data and credential id and
 * reads type, origin and challenge from the client data JSON. Each public constructor then fills
 * its own fields, leaving those of the other kind null. toString shows the credential id and, for
 * a registration, the attestation format.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * A response of a WebAuthn client (PublicKeyCredential.response), each value as the Base64url
 * text the client sent: a registration (client data, attestation object, credential id) or an
 * authentication (credential id, client data, authenticator data, signature, user handle).
 */
public class WebAuthnResponse {
    private final ByteArrayWrapper clientDataJson;
    private final String type;
    private final String origin;
    private final ByteArrayWrapper challenge;
    private final ByteArrayWrapper credentialId;
    /**
     * Not final, because whichever public constructor runs sets these after the shared
     * constructor; the fields of the other kind stay null.
     */
    private AttestationObject attestationObject;
    private AuthenticatorData authenticatorData;
    private ByteArrayWrapper signature;
    private String userHandle;

    /** A registration response. */
    public WebAuthnResponse(String clientDataJson, String attestationObject, String credentialId)
            throws ClientDataException, ParseException {
        // The argument order differs from the authentication constructor, where the credential id
        // comes first.
        this(clientDataJson, credentialId);
        this.attestationObject = new AttestationObject(bytes(attestationObject, "attestationObject"));
    }

    /** An authentication response; the user handle may be null. */
    public WebAuthnResponse(String credentialId, String clientDataJson, String authenticatorData, String signature,
                            String userHandle) throws ClientDataException, ParseException {
        this(clientDataJson, credentialId);
        this.authenticatorData = new AuthenticatorData(bytes(authenticatorData, "authenticatorData"));
        this.signature = new ByteArrayWrapper(bytes(signature, "signature"));
        // An empty handle counts as absent; any other handle is kept in the form
        // Base64Url.normalize gives.
        this.userHandle = userHandle == null || userHandle.isEmpty() ? null : Base64Url.normalize(userHandle);
    }

    private WebAuthnResponse(String clientDataJson, String credentialId) throws ClientDataException {
        this.clientDataJson = new ByteArrayWrapper(bytes(clientDataJson, "clientDataJSON"));
        // The credential id is decoded before the JSON is parsed, so a bad id fails even when the
        // client data is well formed.
        this.credentialId = new ByteArrayWrapper(bytes(credentialId, "credentialId"));
        JsonObject json;
        try {
            // The client data bytes are read as UTF-8. Malformed JSON surfaces as
            // JsonParseException, and a JSON value that is not an object surfaces as
            // ClientDataException.
            JsonElement e = com.google.gson.JsonParser.parseString(new String(this.clientDataJson.getBytes(), StandardCharsets.UTF_8));
            if (!e.isJsonObject())
                throw new ClientDataException("The clientDataJSON is no JSON object");
            json = e.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new ClientDataException("The clientDataJSON is no JSON: " + e.getMessage(), e);
        }
        this.type = text(json, "type");
        this.origin = text(json, "origin");
        try {
            // The challenge is kept decoded, so getChallenge gives bytes rather than the text the
            // client sent.
            this.challenge = new ByteArrayWrapper(Base64Url.decode(text(json, "challenge")));
        } catch (IllegalArgumentException e) {
            throw new ClientDataException("The challenge of the clientDataJSON is no Base64url", e);
        }
    }

    /**
     * Accepts any JSON primitive, so a number or boolean comes back as its text; a missing member,
     * a JSON null, an array or an object is rejected.
     */
    private static String text(JsonObject json, String name) throws ClientDataException {
        JsonElement e = json.get(name);
        if (e == null || !e.isJsonPrimitive())
            throw new ClientDataException("The clientDataJSON has no " + name);
        return e.getAsString();
    }

    /**
     * Null is reported as missing and a decoding failure as not Base64url, each message naming the
     * value.
     */
    private static byte[] bytes(String base64, String name) throws ClientDataException {
        if (base64 == null)
            throw new ClientDataException("The " + name + " is missing");
        try {
            return Base64Url.decode(base64);
        } catch (IllegalArgumentException e) {
            throw new ClientDataException("The " + name + " is no Base64url", e);
        }
    }

    public String getType() {
        return type;
    }

    public String getOrigin() {
        return origin;
    }

    public ByteArrayWrapper getChallenge() {
        return challenge;
    }

    public ByteArrayWrapper getCredentialId() {
        return credentialId;
    }

    /** The decoded clientDataJSON bytes. */
    public ByteArrayWrapper getClientDataJson() {
        return clientDataJson;
    }

    /** The attestation object of a registration; null for an authentication. */
    public AttestationObject getAttestationObject() {
        return attestationObject;
    }

    /** The authenticator data of an authentication; null for a registration. */
    public AuthenticatorData getAuthenticatorData() {
        return authenticatorData;
    }

    public ByteArrayWrapper getSignature() {
        return signature;
    }

    /** The user handle as Base64url, or null. */
    public String getUserHandle() {
        return userHandle;
    }

    @Override
    public String toString() {
        // The credential id is re-encoded from the decoded bytes rather than taken from the input
        // text.
        return "WebAuthnResponse[type=" + type + ", origin=" + origin + ", credentialId=" + Base64Url.encode(credentialId.getBytes())
                + (attestationObject != null ? ", fmt=" + attestationObject.getFormat() : "") + "]";
    }
}
