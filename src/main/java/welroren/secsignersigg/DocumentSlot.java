package welroren.secsignersigg;

/**
 * <p>One signature of a document sent to a seal server: the hash it is made over (SHA-256) and,
 * once sealed, the seal (a detached CMS signature with the seal's certificate chain).
 */
public class DocumentSlot
{
	/**
	 * A slot whose name is never set is sent as "signature".
	 */
	private String name = "signature";
	/**
	 * This is a SHA-256 hash, so 32 bytes.
	 */
	private byte[] hash;
	/**
	 * This stays null until the seal server has sealed the slot.
	 */
	private byte[] sealedData;

	/**
	 * The slot's name, "signature" unless set.
	 */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public byte[] getHash()
	{
		return hash;
	}

	public void setHash(byte[] hash)
	{
		this.hash = hash;
	}

	public byte[] getSealedData()
	{
		return sealedData;
	}

	public void setSealedData(byte[] sealedData)
	{
		this.sealedData = sealedData;
	}
}
