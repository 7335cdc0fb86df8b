package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.tsp.PartialHashtree;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Hex;

/**
 * One archive timestamp of an evidence record: its time stamp token, the reduced hash tree it
 * covers and whether the time stamp authority's signature holds.
 */
public class ArchiveTimestamp {

    private final org.bouncycastle.asn1.tsp.ArchiveTimeStamp ats;
    private final int number;
    private TimeStampToken token;
    private X509CertificateHolder tsaCert;
    private boolean valid;
    private String checkText;

    ArchiveTimestamp(org.bouncycastle.asn1.tsp.ArchiveTimeStamp ats, int number) {
        this.ats = ats;
        this.number = number;
        try {
            // The constructor never throws. Any failure leaves valid false and puts the reason in
            // checkText.
            token = new TimeStampToken(ats.getTimeStamp());
            // The TSA's certificate must travel in the token; without it the signature cannot be
            // checked here and the timestamp counts as not valid.
            @SuppressWarnings("unchecked")
            Store<X509CertificateHolder> certs = token.getCertificates();
            // getMatches(null) returns every certificate. If several match the signer id, the last
            // one wins.
            for (X509CertificateHolder cert : certs.getMatches(null)) {
                if (token.getSID().match(cert)) {
                    tsaCert = cert;
                }
            }
            if (null == tsaCert) {
                // checkText holds HTML entities; getDetails decodes them.
                checkText = "Das Zertifikat des Zeitstempeldienstes fehlt im Zeitstempel.";
            }
            else {
                // The signature is checked only with the certificate found in the token itself.
                valid = token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
                checkText = valid ? "Die Signatur des Zeitstempels ist g&uuml;ltig."
                    : "Die Signatur des Zeitstempels ist ung&uuml;ltig.";
            }
        }
        catch (Exception ex) {
            valid = false;
            checkText = "Der Zeitstempel kann nicht gepr&uuml;ft werden: " + ex.getMessage();
        }
    }

    /** The time stamp authority's certificate, or null if the token does not carry it. */
    X509Cert getAuthorityCertificate() {
        try {
            // A certificate that cannot be re-encoded also gives null, just like a missing one.
            return null == tsaCert ? null : new X509Cert(tsaCert.getEncoded());
        }
        catch (Exception ex) {
            return null;
        }
    }

    public int getNumber() {
        return number;
    }

    public boolean isValid() {
        return valid;
    }

    /** Generation time of the time stamp, or null if the token cannot be read. */
    public Date getTime() {
        // The token is null when the constructor could not parse it.
        return null == token ? null : token.getTimeStampInfo().getGenTime();
    }

    /** The reduced hash tree, empty when the timestamp covers one hash alone. */
    public PartialHashtree[] getReducedHashTree() {
        PartialHashtree[] tree = ats.getReducedHashTree();
        // An empty array in place of null, so callers can loop without a check.
        return null == tree ? new PartialHashtree[0] : tree;
    }

    public org.bouncycastle.asn1.x509.AlgorithmIdentifier getDigestAlgorithm() {
        return ats.getDigestAlgorithmIdentifier();
    }

    /** The hash the time stamp authority signed. */
    public byte[] getTimestampedHash() {
        return null == token ? null : token.getTimeStampInfo().getMessageImprintDigest();
    }

    private static String format(Date date) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. It uses the
        // JVM's default time zone, and null gives "-".
        return null == date ? "-" : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z", Locale.GERMANY).format(date);
    }

    /** The lines of the list, HTML entities not yet decoded; each has its text in getDetails. */
    public List<String> getSummaryLines() {
        List<String> lines = new ArrayList<String>();
        lines.add("Zeit: " + format(getTime()));
        lines.add("Aussteller: " + (null == tsaCert ? "unbekannt" : tsaCert.getSubject()));
        lines.add("Hashwert: " + new DefaultAlgorithmNameFinder().getAlgorithmName(getDigestAlgorithm()));
        lines.add("Pr&uuml;fung: " + (valid ? "g&uuml;ltig" : "ung&uuml;ltig"));
        return lines;
    }

    /** One detail text per summary line. */
    public List<String> getDetails() {
        // Entries match getSummaryLines one to one: time, authority, hash, check.
        List<String> details = new ArrayList<String>();
        StringBuilder time = new StringBuilder("Erzeugt: " + format(getTime()));
        if (null != token) {
            TimeStampTokenInfo info = token.getTimeStampInfo();
            time.append("\nSeriennummer: ").append(info.getSerialNumber());
            time.append("\nRichtlinie: ").append(info.getPolicy());
        }
        details.add(time.toString());
        if (null == tsaCert) {
            details.add("Kein Zertifikat");
        }
        else {
            details.add("Inhaber: " + tsaCert.getSubject() + "\nAussteller: " + tsaCert.getIssuer()
                + "\nSeriennummer: " + tsaCert.getSerialNumber() + "\nG\u00fcltig von " + format(tsaCert.getNotBefore())
                + " bis " + format(tsaCert.getNotAfter()));
        }
        byte[] hash = getTimestampedHash();
        details.add("Algorithmus: " + getDigestAlgorithm().getAlgorithm().getId() + "\nZeitgestempelter Hashwert: "
            + (null == hash ? "-" : Hex.toHexString(hash)));
        // Only here are the entities of checkText decoded; the summary lines keep them.
        details.add(StringUtils.decodeEntities(checkText));
        return details;
    }
}
