package welroren.secsignersigg;

import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Date;

import org.bouncycastle.operator.ContentSigner;

/**
 * A signing unit of a seal (a key in an HSM or a software key) that signs data on behalf of an
 * organisation; it is closed once its signatures are made.
 */
public interface SealSigner
{
	/**
	 * Signs the data (or, with isHash, the hash given).
	 */
	byte[] sign(byte[] data, boolean isHash) throws Exception;

	/**
	 * The seal's certificate first, then its issuers.
	 */
	X509Certificate[] getCertificateChain();

	/**
	 * Releases the signing unit.
	 */
	void close();

	/**
	 * The signer of CMS signatures of the hash algorithm with the unit's key: it hashes what is
	 * signed and signs the hash ({@link #sign(byte[], boolean)}).
	 *
	 * @param hashAlgorithm the JCA name of the hash algorithm, e.g. SHA-256
	 * @param pss           whether an RSA key signs with PSS padding
	 * @throws ConfigException if the unit cannot sign so
	 */
	default ContentSigner createContentSigner(String hashAlgorithm, boolean pss) throws ConfigException
	{
		// The default content signer cannot pad with PSS, so a PSS request is refused here; a unit
		// that can do PSS must override this method.
		if (pss)
		{
			throw new ConfigException(2013, "This sign unit does not sign with PSS padding.");
		}
		// Hashing happens in the content signer, so the unit only ever receives a hash to sign.
		return new SealContentSigner(this, hashAlgorithm);
	}

	/**
	 * Signs the request's document (see {@link SignUnitFactory#sign(SealSigner, SignRequest, Date,
	 * boolean, SignUnitDocuments)}): the signature is set in the request.
	 *
	 * @param signingTime       the signing time; null for now
	 * @param incrementalUpdate whether a PDF document's signature is added as a revision of it
	 * @param documents         the records being signed, told the progress; null for none
	 */
	default void sign(SignRequest request, Date signingTime, boolean incrementalUpdate, SignUnitDocuments documents) throws ConfigException
	{
		// The signature is set in the request, which archive then hashes.
		SignUnitFactory.sign(this, request, signingTime, incrementalUpdate, documents);
	}

	/**
	 * Puts the hash of the request's signature into the hash tree archive of the request's org.
	 */
	default void archive(SignRequest request, Connection connection) throws Exception
	{
		// The hash is taken over the request's signature bytes, so the request must already be
		// signed, e.g. by sign.
		Digest digest = new Digest();
		digest.update(request.getSignature());
		// The current request and database contexts are used, and the entry goes to the request's
		// org.
		new HashTreeService(RequestContext.current(), DbContext.current()).a(digest.getHash(), request.getOrgId(), 11L, connection);
	}
}
