package welroren.secpki.bo;

import welroren.secsignersigg.DocHashCollection;

/**
 * The hashes of a document collection, as a document signature of the secPKI service carries them.
 */
public interface DocumentHashCollection extends DocHashCollection
{
}
