package welroren.secsignersigg;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.tsp.ers.ERSByteData;

/**
 * The check of an evidence record against the data it is to protect: the data's hash must be in
 * the first archive timestamp's hash tree, each renewal must cover the one before, and every time
 * stamp authority's signature must hold.
 */
public class EvidenceRecordInfo {

    private final EvidenceRecord record;
    private final byte[] data;
    private final boolean valid;
    private final String resultText;

    public EvidenceRecordInfo(EvidenceRecord record, byte[] data) {
        this.record = record;
        // The data is copied, so later changes to the caller's array cannot alter the data this
        // result stands for.
        this.data = data.clone();
        String failure = null;
        try {
            record.getRecord().validatePresent(new ERSByteData(data), new Date());
        }
        catch (Exception ex) {
            // Some exceptions carry no message, so their text is used instead. This keeps failure
            // non-null once a check has failed.
            failure = null != ex.getMessage() ? ex.getMessage() : ex.toString();
        }
        if (null == failure) {
            // This runs only after the library check passes. The break keeps the lowest-numbered
            // invalid time stamp.
            for (ArchiveTimestamp ats : record.getArchiveTimestamps()) {
                if (!ats.isValid()) {
                    failure = "Signatur des Zeitstempels " + ats.getNumber() + " ung\u00fcltig";
                    break;
                }
            }
        }
        this.valid = null == failure;
        // The German text is for display. The date is formatted in the JVM's default time zone.
        this.resultText = valid
            ? "Beweisdatensatz g\u00fcltig: die Daten lagen am "
                + new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(record.getArchiveTimestamps().get(0).getTime())
                + " vor."
            : "Beweisdatensatz nicht g\u00fcltig: " + failure;
    }

    public EvidenceRecord getEvidenceRecord() {
        return record;
    }

    /** The protected data. */
    public byte[] getData() {
        // This returns a copy, so callers cannot alter the data held here.
        return data.clone();
    }

    public boolean isValid() {
        return valid;
    }

    public String getResultText() {
        return resultText;
    }

    /** The evidence record in DER, as handed on to the client. */
    public byte[] getEncoded() throws IOException {
        return record.getEncoded();
    }
}
