package welroren.secsignersigg;

/**
 * A value of a PDF document (boolean, number, string, name, array, dictionary, reference, null).
 */
public interface PdfValue {
}
