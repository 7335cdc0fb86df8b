/*
 * Serves a fixed array of archive timestamps to a Swing list; the constructor copies the array,
 * and the size and entries are read from that copy.
 */
package welroren.secsignersigg;

import javax.swing.AbstractListModel;

/**
 * The archive timestamps of an evidence record as list entries.
 */
public class TimestampListModel extends AbstractListModel<ArchiveTimestamp> {

    private final ArchiveTimestamp[] timestamps;

    public TimestampListModel(ArchiveTimestamp[] timestamps) {
        // Copying keeps later changes to the caller's array out of the list; a null array fails
        // here.
        this.timestamps = timestamps.clone();
    }

    @Override
    public int getSize() {
        return timestamps.length;
    }

    @Override
    public ArchiveTimestamp getElementAt(int index) {
        return timestamps[index];
    }
}
