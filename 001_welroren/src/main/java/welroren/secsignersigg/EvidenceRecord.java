package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.tsp.ArchiveTimeStampChain;
import org.bouncycastle.asn1.tsp.ArchiveTimeStampSequence;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.ers.ERSEvidenceRecord;

/**
 * An evidence record of RFC 4998: archive timestamp chains that prove that data existed at the
 * time of the first timestamp and that renew that proof before its algorithms grow weak.
 */
public class EvidenceRecord {

    private final ERSEvidenceRecord record;

    private final List<ArchiveTimestamp> timestamps = new ArrayList<ArchiveTimestamp>();

    /**
     * Reads a DER-encoded evidence record.
     *
     * @throws IOException if the stream does not hold an evidence record
     */
    public EvidenceRecord(InputStream in) throws IOException {
        try {
            this.record = new ERSEvidenceRecord(in, digestProvider());
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new IOException("Not an evidence record: " + ex.getMessage(), ex);
        }
        // The timestamps are listed in the order they were made: chain by chain, each chain in
        // its own order; the first one covers the root hash of the data.
        ArchiveTimeStampSequence sequence = record.toASN1Structure().getArchiveTimeStampSequence();
        int number = 0;
        for (ArchiveTimeStampChain chain : sequence.getArchiveTimeStampChains()) {
            for (org.bouncycastle.asn1.tsp.ArchiveTimeStamp ats : chain.getArchiveTimestamps()) {
                timestamps.add(new ArchiveTimestamp(ats, ++number));
            }
        }
    }

    static DigestCalculatorProvider digestProvider() throws IOException {
        try {
            return new JcaDigestCalculatorProviderBuilder().build();
        }
        catch (Exception ex) {
            throw new IOException("No digest provider: " + ex.getMessage(), ex);
        }
    }

    ERSEvidenceRecord getRecord() {
        return record;
    }

    /** The archive timestamps, the first covering the data's root hash. */
    public List<ArchiveTimestamp> getArchiveTimestamps() {
        return Collections.unmodifiableList(timestamps);
    }

    public byte[] getEncoded() throws IOException {
        return record.getEncoded();
    }
}
