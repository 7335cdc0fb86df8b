package welroren.secsignersigg;

import java.io.DataInput;

/**
 * Random-access DataInput whose read position can be queried and moved within the total input
 * length.
 */
public interface SeekableDataInput
    extends DataInput {

    /**
     * Moves the read position to the given offset.
     *
     * @param pos The new position.
     */
    void seek(long pos);

    /**
     * Returns the current read position.
     */
    long getFilePointer();

    /**
     * Returns the total length of the input.
     */
    long length();

}
