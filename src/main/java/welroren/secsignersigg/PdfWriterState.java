package welroren.secsignersigg;

/**
 * The state of one write of a PDF document, handed through {@link PdfObject#writeTo} to every
 * object written.
 */
public class PdfWriterState {
}
