package welroren.secsignerext;

import welroren.secsignersigg.SignatureRecord;

/**
 * <p>A signature process over records: documents with their own signature options.
 */
public interface SignRecordProcess
{
	/**
	 * The records whose documents this process signs, each with its own signature options.
	 */
	SignatureRecord[] getSignatureRecords();
}
