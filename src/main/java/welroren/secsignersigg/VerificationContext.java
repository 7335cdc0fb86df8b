package welroren.secsignersigg;

import welroren.common.GeneralOptions;

/**
 * What a verification dialog offers to the components that check evidence: the record, the hash
 * tree built from it and the client's options.
 */
public interface VerificationContext {

    EvidenceRecord getEvidenceRecord();

    GeneralOptions getOptions();

    HashTree getHashTree();
}
