package welroren.secsignersigg;

import java.util.List;

/**
 * <p>Receives the results of a signature process over several documents.
 */
public interface MultiSignCallback
{
	/**
	 * The records are signed (and encrypted if the process encrypts).
	 */
	void onSignaturesCreated(List<SignatureRecord> records);

	/**
	 * The process ended without results.
	 */
	void onClose();
}
