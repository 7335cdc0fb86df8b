/*
 * Turns a CBOR-encoded COSE key into a Java public key paired with its COSE algorithm, then checks
 * signatures with that pair. decodePublicKey reads the key type label and builds an EC, RSA or
 * Ed25519 key, reporting decoding and security failures as IllegalArgumentException. verify sets
 * up a Signature from the algorithm, adding PSS parameters where needed, and reports security
 * exceptions as false. A key is decoded once and can then serve any number of verify calls, and
 * the class keeps no state.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.Map;

/**
 * Verifies signatures of FIDO authenticators with their COSE public keys (RFC 9053: EC2 P-256,
 * P-384, P-521; RSA; OKP Ed25519).
 */
public final class SignatureVerifier {
    private SignatureVerifier() {
    }

    /**
     * A decoded COSE key: the Java key and the algorithm it signs with.
     */
    public static final class CoseKey {
        private final PublicKey publicKey;
        private final CoseAlgorithm algorithm;

        /**
         * Package-private, so outside this package keys come only from decodePublicKey.
         */
        CoseKey(PublicKey publicKey, CoseAlgorithm algorithm) {
            this.publicKey = publicKey;
            this.algorithm = algorithm;
        }

        public PublicKey getPublicKey() {
            return publicKey;
        }

        public CoseAlgorithm getAlgorithm() {
            return algorithm;
        }
    }

    /**
     * The key of a COSE_Key (CBOR).
     *
     * @throws IllegalArgumentException if the key is no supported COSE key
     */
    public static CoseKey decodePublicKey(byte[] coseKey) {
        try {
            Object o = CborDecoder.decode(coseKey);
            if (!(o instanceof Map))
                throw new IllegalArgumentException("The COSE key is no CBOR map");
            Map<?, ?> m = (Map<?, ?>) o;
            // Labels are looked up as Long, so the decoded map must hold integer keys as Long. An
            // alg that is not a Long, or that CoseAlgorithm does not know, is rejected before the
            // key type is examined.
            Object kty = m.get(1L);
            CoseAlgorithm alg = m.get(3L) instanceof Long ? CoseAlgorithm.fromValue((Long) m.get(3L)) : null;
            if (alg == null)
                throw new IllegalArgumentException("The COSE key names no supported algorithm: " + m.get(3L));
            // kty 2 is EC2, with crv at -1, x at -2 and y at -3.
            if (Long.valueOf(2).equals(kty)) {
                String curve = curve(m.get(-1L));
                // ECPublicKeySpec needs the full domain parameters, so the named curve is first
                // expanded through AlgorithmParameters.
                AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
                params.init(new ECGenParameterSpec(curve));
                ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
                // Signum 1 reads the big-endian coordinates as unsigned, so a leading byte of 0x80
                // or more is not taken as negative.
                ECPoint point = new ECPoint(new BigInteger(1, (byte[]) m.get(-2L)), new BigInteger(1, (byte[]) m.get(-3L)));
                return new CoseKey(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec)), alg);
            }
            // kty 3 is RSA, with n at -1 and e at -2.
            if (Long.valueOf(3).equals(kty)) {
                RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, (byte[]) m.get(-1L)), new BigInteger(1, (byte[]) m.get(-2L)));
                return new CoseKey(KeyFactory.getInstance("RSA").generatePublic(spec), alg);
            }
            // kty 1 (OKP) is accepted only with crv 6, Ed25519; any other OKP curve ends in the
            // unsupported key type error below.
            if (Long.valueOf(1).equals(kty) && Long.valueOf(6).equals(m.get(-1L))) {
                // Cloned so that the map's byte array is not altered when the sign bit is cleared
                // in place.
                byte[] x = ((byte[]) m.get(-2L)).clone();
                // The value is little-endian y, with the top bit of the last byte holding the
                // parity of x. For example, a last byte of 0x85 gives xOdd true and becomes 0x05.
                boolean xOdd = (x[x.length - 1] & 0x80) != 0;
                x[x.length - 1] &= 0x7f;
                // Reversing the bytes gives big-endian y for BigInteger, and the 0x05 above
                // becomes its most significant byte.
                byte[] y = new byte[x.length];
                for (int i = 0; i < x.length; i++)
                    y[i] = x[x.length - 1 - i];
                EdECPublicKeySpec spec = new EdECPublicKeySpec(NamedParameterSpec.ED25519, new EdECPoint(xOdd, new BigInteger(1, y)));
                return new CoseKey(KeyFactory.getInstance("Ed25519").generatePublic(spec), alg);
            }
            throw new IllegalArgumentException("Unsupported COSE key type " + kty);
        } catch (ParseException | GeneralSecurityException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot decode the COSE key: " + e.getMessage(), e);
        }
    }

    /**
     * Maps COSE crv 1, 2 and 3 to the JDK names of P-256, P-384 and P-521. Its
     * IllegalArgumentException passes through decodePublicKey without being wrapped.
     */
    private static String curve(Object crv) {
        if (Long.valueOf(1).equals(crv))
            return "secp256r1";
        if (Long.valueOf(2).equals(crv))
            return "secp384r1";
        if (Long.valueOf(3).equals(crv))
            return "secp521r1";
        throw new IllegalArgumentException("Unsupported COSE curve " + crv);
    }

    /**
     * Whether the signature of the data verifies with the key; a malformed signature does not.
     */
    public static boolean verify(CoseKey key, byte[] data, byte[] signature) {
        return verify(key.getPublicKey(), key.getAlgorithm(), data, signature);
    }

    static boolean verify(PublicKey key, CoseAlgorithm alg, byte[] data, byte[] signature) {
        try {
            // The JCA name comes from the algorithm; for PSS the parameters have to be set before
            // initVerify.
            Signature s = Signature.getInstance(alg.getJavaName());
            if (alg == CoseAlgorithm.PS256 || alg == CoseAlgorithm.PS384 || alg == CoseAlgorithm.PS512) {
                // The salt length equals the hash length in bytes: PS384, for example, uses
                // SHA-384 for the digest and for MGF1, with a 48-byte salt. Trailer field 1 is the
                // one PKCS#1 defines.
                String hash = alg == CoseAlgorithm.PS256 ? "SHA-256" : alg == CoseAlgorithm.PS384 ? "SHA-384" : "SHA-512";
                int saltLength = alg == CoseAlgorithm.PS256 ? 32 : alg == CoseAlgorithm.PS384 ? 48 : 64;
                s.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), saltLength, 1));
            }
            s.initVerify(key);
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
