package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
        // Any exception other than an IOException is wrapped, so callers handle only IOException.
        // An IOException passes through unchanged, so its message gets no second prefix.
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
        // Numbers start at 1 and run on across chains. With chains of two and one time stamps, the
        // last one is number 3. The error messages cite these numbers.
        int number = 0;
        for (ArchiveTimeStampChain chain : sequence.getArchiveTimeStampChains()) {
            for (org.bouncycastle.asn1.tsp.ArchiveTimeStamp ats : chain.getArchiveTimestamps()) {
                timestamps.add(new ArchiveTimestamp(ats, ++number));
            }
        }
    }

    /**
     * The model uses this too, so the record and its hash tree get their digests from the same
     * kind of provider. A failure to build the provider becomes an IOException.
     */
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
        // The view is read-only, so callers cannot change the list that the checks go through.
        return Collections.unmodifiableList(timestamps);
    }

    public byte[] getEncoded() throws IOException {
        return record.getEncoded();
    }

    /**
     * Checks evidence records over a signature: each must prove the signature's hash (SHA-256 of
     * the data, or the hash given) at the date, with valid archive time stamps by authorities the
     * org trusts whose times do not lie in the future.
     *
     * @param data         the signature (or document) the records prove, or null if its hash is given
     * @param signerNo     the signer the records are checked for (for the messages)
     * @param dataHash     the hash the records prove, where the data is not given
     * @param date         the date the records must prove the data at; null for now
     * @param certificates further certificates of the authorities' paths, or null
     * @param messages     receives the results; null for none
     * @param chainContext the org's trust
     * @param tolerance    seconds an archive time stamp's time may lie after now
     * @param errors       receives why a record does not prove the data
     * @return the results, one a record; null if one of them does not prove the data
     */
    public static EvidenceRecordResult[] a(EvidenceRecord[] records, byte[] data, int signerNo, byte[] dataHash, Date date,
        X509Cert[] certificates, List<String> messages, ChainContext chainContext, int tolerance, List<String> errors) {
        // Where data is given, its hash replaces dataHash.
        byte[] hash = dataHash;
        if (null != data) {
            Digest digest = new Digest();
            digest.update(data);
            hash = digest.getHash();
        }
        EvidenceRecordResult[] results = new EvidenceRecordResult[records.length];
        // The tolerance is in seconds, and the long factor keeps the product from overflowing int:
        // a tolerance of 60 gives now plus 60 000 ms. It is fixed once, so every record is held to
        // the same bound.
        long latest = System.currentTimeMillis() + tolerance * 1000L;
        for (int i = 0; i < records.length; i++) {
            try {
                // A null date checks the record for the present moment.
                records[i].record.validatePresent(true, hash, null == date ? new Date() : date);
            }
            catch (Exception ex) {
                errors.add("Evidence record " + i + " does not prove the signature of signer " + signerNo + ": " + ex.getMessage());
                // The first record that fails ends the check. Results already built are dropped,
                // and errors holds the reason.
                return null;
            }
            List<ArchiveTimestamp> timestamps = records[i].getArchiveTimestamps();
            for (ArchiveTimestamp timestamp : timestamps) {
                X509Cert authority = timestamp.getAuthorityCertificate();
                // Every time stamp, renewals included, needs its own authority trusted at its own
                // time.
                if (!timestamp.isValid() || null == authority || null == timestamp.getTime() || timestamp.getTime().getTime() > latest
                    || !isTrusted(authority, timestamp.getTime(), certificates, chainContext, errors)) {
                    errors.add("Archive time stamp " + timestamp.getNumber() + " of evidence record " + i + " is not valid or not trusted.");
                    return null;
                }
            }
            // A record without time stamps yields a result whose date is null.
            results[i] = new EvidenceRecordResult(timestamps.isEmpty() ? null : timestamps.get(0).getTime());
            if (null != messages) {
                messages.add("Evidence record " + i + " proves the signature since " + results[i].g() + ".");
            }
        }
        return results;
    }

    private static boolean isTrusted(X509Cert authority, Date time, X509Cert[] certificates, ChainContext chainContext, List<String> errors) {
        List<java.security.cert.X509Certificate> pool = new ArrayList<java.security.cert.X509Certificate>();
        // Null certificates give an empty pool, so the path rests on the chain context alone.
        for (X509Cert certificate : null == certificates ? new X509Cert[0] : certificates) {
            pool.add(certificate.getCertificate());
        }
        try {
            // The path is built for the time stamp's time rather than for the present.
            ChainValidator.buildPath(authority.getCertificate(), chainContext, pool, time);
            return true;
        }
        catch (ConfigException ex) {
            // Only ConfigException counts as untrusted. Any other exception from path building
            // reaches the caller.
            errors.add(ex.getMessage());
            return false;
        }
    }
}
