package welroren.secsignersigg;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * <p>A signature process at the sign-me remote signature service, as the service reports it: its
 * id, the URL the signer confirms it at and until when, its items (one per document hash, each
 * with its state and, once signed, its signature) and the signer's certificate with the
 * certificate of its CA.
 */
public class SignProcess
{
	private final String id;

	private final String url;

	private final Date validUntil;

	private final List<ProcessItem> items;

	private final CertificateV2 signerCertificate;

	private final CertificateV2 chainCertificate;

	/**
	 * @param items             the items in the order of the hashes of the request; null for none
	 * @param signerCertificate null until the process is signed
	 * @param chainCertificate  null until the process is signed
	 */
	public SignProcess(String id, String url, Date validUntil, List<ProcessItem> items, CertificateV2 signerCertificate,
		CertificateV2 chainCertificate)
	{
		this.id = id;
		this.url = url;
		this.validUntil = validUntil;
		// A null list becomes empty, so getItems is never null; the wrapper is a read-only view,
		// so later changes to the caller's list still show through it.
		this.items = null == items ? Collections.emptyList() : Collections.unmodifiableList(items);
		this.signerCertificate = signerCertificate;
		this.chainCertificate = chainCertificate;
	}

	public String getId()
	{
		return id;
	}

	public String getUrl()
	{
		return url;
	}

	public Date getValidUntil()
	{
		return validUntil;
	}

	public List<ProcessItem> getItems()
	{
		return items;
	}

	public CertificateV2 getSignerCertificate()
	{
		return signerCertificate;
	}

	public CertificateV2 getChainCertificate()
	{
		return chainCertificate;
	}

	@Override
	public String toString()
	{
		// Gives only the id, which is null if the service sent none.
		return id;
	}
}
