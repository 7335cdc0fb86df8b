package welroren.secsignersigg;

import java.util.List;

import welroren.secsignerext.SignUnitListener;

/**
 * <p>The records one sign unit signs in a process, with what unlocks its key, the attribute
 * certificates the signatures carry, and the listener told the signing progress.
 */
public class SignUnitDocuments
{
	private final SignUnit signUnit;

	private final SignatureRecord[] records;

	private final byte[] signParameters;

	private final List<byte[]> attributeCertificates;

	private final SignUnitListener listener;

	/**
	 * @param signParameters        the PIN of a card unit, or null
	 * @param attributeCertificates DER encodings of attribute certificates (RFC 5755) to include
	 * @param listener              told the progress, or null
	 */
	public SignUnitDocuments(SignUnit signUnit, SignatureRecord[] records, byte[] signParameters, List<byte[]> attributeCertificates,
		SignUnitListener listener)
	{
		// The arrays and the list are stored as passed, so later changes made by the caller show
		// through.
		this.signUnit = signUnit;
		this.records = records;
		this.signParameters = signParameters;
		this.attributeCertificates = attributeCertificates;
		this.listener = listener;
	}

	public SignUnit getSignUnit()
	{
		return signUnit;
	}

	public SignatureRecord[] getRecords()
	{
		return records;
	}

	public byte[] getSignParameters()
	{
		return signParameters;
	}

	public List<byte[]> getAttributeCertificates()
	{
		return attributeCertificates;
	}

	/**
	 * Tells the listener that done of the unit's records are signed.
	 */
	public void reportProgress(int done)
	{
		// Nothing is reported without a listener or without records. The length check also keeps
		// the division below from dividing by zero.
		if (null != listener && records.length > 0)
		{
			// Integer division rounds down: 1 of 3 records gives 33, and 2 of 3 gives 66.
			listener.showSignProgress(100 * done / records.length);
		}
	}
}
