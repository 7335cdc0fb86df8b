package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.text.SimpleDateFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows an archive timestamp as "n/m dd.MM.yyyy HH:mm" with a check mark or a cross for its
 * signature check; m is the number of timestamps of the evidence record.
 */
public class TimestampCellRenderer extends DefaultListCellRenderer {

    private final EvidenceRecord evidenceRecord;
    private final StatusIcons icons = new StatusIcons(Color.white);

    public TimestampCellRenderer(EvidenceRecord evidenceRecord) {
        this.evidenceRecord = evidenceRecord;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // The superclass sets colours, font and a default text; only ArchiveTimestamp values get
        // the text and icon below.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof ArchiveTimestamp) {
            ArchiveTimestamp ts = (ArchiveTimestamp) value;
            // A new SimpleDateFormat is made per call, since the class is not thread-safe. It uses
            // the default time zone. A missing time shows "-".
            String time = null == ts.getTime() ? "-" : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(ts.getTime());
            // Example: the second of three timestamps without a time shows "2/3 -".
            setText(ts.getNumber() + "/" + evidenceRecord.getArchiveTimestamps().size() + " " + time);
            setIcon(ts.isValid() ? icons.getCheckIcon() : icons.getCrossIcon());
        }
        return this;
    }
}
