package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of pubKeyCredParams (PublicKeyCredentialParameters): a public-key credential with
 * the algorithm.
 */
public class CoseAlgorithmParameter {
    private final CoseAlgorithm algorithm;

    public CoseAlgorithmParameter(CoseAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * LinkedHashMap keeps insertion order, so the JSON always lists "type" before "alg", and
     * "type" is always "public-key".
     */
    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "public-key");
        m.put("alg", algorithm.getValue());
        return m;
    }
}
