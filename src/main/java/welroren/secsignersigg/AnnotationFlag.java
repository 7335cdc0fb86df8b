package welroren.secsignersigg;

/**
 * Bit values of the PDF annotation flags (PRINT is bit 3, NO_ROTATE bit 5, READ_ONLY bit 7, LOCK
 * bit 8, LOCKED_CONTENTS bit 10). Combine them with bitwise OR.
 */
public enum AnnotationFlag {

    /**
     * If set, print the annotation when the page is printed. If clear, never print the annotation, regardless of whether display is disabled or enabled.
     */
    PRINT(0x04),

    NO_ROTATE(0x10),

    READ_ONLY(0x40),

    /**
     * If set, lock the annotation so that it cannot be deleted or its properties (including position and size) modified by the user. However, this flag does
     * not restrict changes to the annotation’s contents, such as the value of a form field..
     */
    LOCK(0x80),

    LOCKED_CONTENTS(0x200);

    private final int value;

    AnnotationFlag(int value) {
        this.value = value;
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }
}
