package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Evidence records (RFC 4998) of a hash of the hash tree archive: the DER encoded records, one after the other.
 */
public class EvidenceRecordSet extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "hash", "records", "dateCreated" };

	private byte[] hash;
	/**
	 * No separator lies between records; each record's own DER length header tells where the next
	 * one begins.
	 */
	private byte[] records;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public byte[] getHash()
	{
		return hash;
	}

	public void setHash(byte[] hash)
	{
		this.hash = hash;
	}

	public byte[] getRecords()
	{
		return records;
	}

	public void setRecords(byte[] records)
	{
		this.records = records;
	}
}
