package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An entry of the hash tree archive: the hash of a signature, a document or data belonging to a signature (its type), with the org and the entry it belongs to (link), put into an archive time stamp (sealed) once the entries of the org are time stamped together.
 */
public class HashTreeEntry extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "hash", "hashType", "linkId", "stored", "sealed", "dateCreated" };

	private Long orgId;
	/**
	 * The array is stored and returned as is, so a caller changing it changes this entry's hash.
	 */
	private byte[] hash;
	private Long hashType;
	private Long linkId;
	/**
	 * stored and sealed are Boolean wrappers; null is possible and must be checked before
	 * unboxing.
	 */
	private Boolean stored;
	private Boolean sealed;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public byte[] getHash()
	{
		return hash;
	}

	public void setHash(byte[] hash)
	{
		this.hash = hash;
	}

	public Long getHashType()
	{
		return hashType;
	}

	public void setHashType(Long hashType)
	{
		this.hashType = hashType;
	}

	public Long getLinkId()
	{
		return linkId;
	}

	public void setLinkId(Long linkId)
	{
		this.linkId = linkId;
	}

	public Boolean getStored()
	{
		return stored;
	}

	public void setStored(Boolean stored)
	{
		this.stored = stored;
	}

	public Boolean getSealed()
	{
		return sealed;
	}

	public void setSealed(Boolean sealed)
	{
		this.sealed = sealed;
	}
}
