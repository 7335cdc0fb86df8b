package welroren.secsignersigg;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * <p>A time stamp token (RFC 3161): the time stamp authority's signature over the hash of some
 * data and the time it saw the hash.
 */
public class TimestampToken
{
	private TimeStampToken token;

	/**
	 * @param encoded the token's DER encoding (a CMS ContentInfo)
	 * @throws ConfigException if the bytes are no time stamp token
	 */
	public TimestampToken(byte[] encoded) throws ConfigException
	{
		try
		{
			this.token = new TimeStampToken(new org.bouncycastle.cms.CMSSignedData(encoded));
		}
		catch (CMSException | TSPException | IOException | IllegalArgumentException e)
		{
			throw new ConfigException(2016, "Not a time stamp token: " + e.getMessage(), e);
		}
	}

	public TimestampToken(TimeStampToken token)
	{
		this.token = token;
	}

	/**
	 * @return when the time stamp authority stamped the hash
	 */
	public Date getGenTime()
	{
		return token.getTimeStampInfo().getGenTime();
	}

	/**
	 * @return the hash that was stamped
	 */
	public byte[] getMessageImprint()
	{
		return token.getTimeStampInfo().getMessageImprintDigest();
	}

	/**
	 * @return the OID of the algorithm of the stamped hash
	 */
	public String getHashAlgorithm()
	{
		return token.getTimeStampInfo().getMessageImprintAlgOID().getId();
	}

	/**
	 * Puts the hash index into the token (an unsigned attribute of the authority's signer info,
	 * which its signature does not cover), making it an archive time stamp V3.
	 */
	public void setArchiveIndex(ArchiveIndex index) throws IOException
	{
		// Only the first signer info receives the index. Because the index is an unsigned
		// attribute, the authority's signature stays valid.
		CMSSignedData signed = token.toCMSSignedData();
		try
		{
			// The field is replaced by a new token; a TimeStampToken handed out earlier by
			// getToken keeps no index.
			token = new TimeStampToken(CMSSignedData.replaceSigners(signed,
				new SignerInformationStore(index.addTo(signed.getSignerInfos().getSigners().iterator().next()))));
		}
		catch (TSPException | IllegalArgumentException e)
		{
			throw new IOException("Cannot put the hash index into the time stamp: " + e.getMessage(), e);
		}
	}

	public byte[] getEncoded() throws IOException
	{
		return token.getEncoded();
	}

	TimeStampToken getToken()
	{
		return token;
	}
}
