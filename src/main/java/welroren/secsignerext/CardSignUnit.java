/*
 * A SignUnitData backed by a signature card connection. Certificates are read from the card
 * through CardOperations, and the signature certificate is cached. createContentSigner returns a
 * signer that buffers the bytes written to it, hashes them with the digest of the chosen algorithm
 * and has the card sign that hash, using a given PIN or one entered at the reader. release
 * disconnects the card.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;

import welroren.secsignersigg.AbstractCard;
import welroren.secsignersigg.CardInfo;
import welroren.secsignersigg.CardOperations;
import welroren.secsignersigg.Certificate;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.Log;
import welroren.secsignersigg.ValidationException;

/**
 * <p>A sign unit over a signature card in a card reader: the card signs the hash of what is signed
 * with its signature key once its signature PIN is verified (given, or entered at the reader's
 * PIN pad).
 */
public class CardSignUnit extends SignUnitData
{
	private final AbstractCard card;

	private final CardOperations operations;

	private final CardInfo cardInfo;

	private final Card connection;

	private Certificate signatureCertificate;

	/**
	 * @param connection the card's connection, disconnected on {@link #release()}
	 */
	public <C extends AbstractCard & CardOperations> CardSignUnit(C card, CardInfo cardInfo, Card connection)
	{
		this.card = card;
		// card and operations are the same object held under two types, as the constructor's type
		// bound requires.
		this.operations = card;
		this.cardInfo = cardInfo;
		this.connection = connection;
	}

	@Override
	public String getName()
	{
		return operations.getDescription() + " (" + cardInfo.getTerminal() + ")";
	}

	@Override
	public CardInfo getCardInfo()
	{
		return cardInfo;
	}

	@Override
	public AbstractCard getCardType()
	{
		return card;
	}

	private static Certificate certificate(byte[] der) throws ConfigException
	{
		try
		{
			return null == der ? null : new Certificate(der);
		}
		catch (CertificateException e)
		{
			throw new ConfigException(2015, "The card holds no readable certificate: " + e.getMessage(), e);
		}
	}

	@Override
	public synchronized Certificate getSignatureCertificate() throws ConfigException
	{
		// The certificate is cached after the first read, under the method's lock. If the card
		// returns no certificate, null is cached, so the card is read again on the next call.
		if (null == signatureCertificate)
		{
			try
			{
				signatureCertificate = certificate(operations.getSigCertificate());
			}
			catch (ValidationException e)
			{
				throw new ConfigException(2015, "Cannot read the signature certificate of the card: " + e.getMessage(), e);
			}
		}
		return signatureCertificate;
	}

	/**
	 * Unlike the signature certificate, this one is read from the card on every call.
	 */
	@Override
	public Certificate getAuthenticationCertificate() throws ConfigException
	{
		try
		{
			return certificate(operations.getAuthCertificate());
		}
		catch (ValidationException e)
		{
			throw new ConfigException(2015, "Cannot read the authentication certificate of the card: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isPinRequired()
	{
		return true;
	}

	@Override
	public int getMinPinLength()
	{
		return operations.getMinSignPinLength();
	}

	@Override
	public int getMaxPinLength()
	{
		return operations.getMaxSignPinLength();
	}

	@Override
	public void release()
	{
		try
		{
			// Passing false disconnects without resetting the card. A failure is only logged, so
			// release never throws.
			connection.disconnect(false);
		}
		catch (CardException | IllegalStateException e)
		{
			Log.warn("Cannot release the card in " + cardInfo.getTerminal() + ": " + e.getMessage());
		}
	}

	/**
	 * The card signs the hash of what the signer was fed (the signed attributes).
	 */
	@Override
	protected ContentSigner createContentSigner(String algorithm, byte[] signParameters, boolean securePinEntry) throws ConfigException
	{
		// Without secure PIN entry, the PIN has to arrive in signParameters.
		if (!securePinEntry && null == signParameters)
		{
			throw new ConfigException(2016, "No PIN given for the card in " + cardInfo.getTerminal() + ".");
		}
		AlgorithmIdentifier identifier = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
		// Finds the digest that goes with the signature algorithm; for SHA256withRSA this is
		// SHA-256. MessageDigest then looks it up by its OID.
		String hashOid = new DefaultDigestAlgorithmIdentifierFinder().find(identifier).getAlgorithm().getId();
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance(hashOid);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ConfigException(2013, "Unknown hash algorithm " + hashOid + " of " + algorithm + ".", e);
		}
		// The buffer and the digest belong to this one signer. Everything written is hashed only
		// once getSignature is called.
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		return new ContentSigner()
		{
			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier()
			{
				return identifier;
			}

			@Override
			public OutputStream getOutputStream()
			{
				return signed;
			}

			@Override
			public byte[] getSignature()
			{
				byte[] hash = digest.digest(signed.toByteArray());
				try
				{
					// With secure PIN entry no PIN is sent; the callback only logs a prompt to
					// enter it at the reader.
					return securePinEntry ? operations.sign(hash, null, null, false, () -> Log.info("Enter the PIN at the card reader."))
						: operations.sign(hash, null, null, false, signParameters);
				}
				catch (ValidationException e)
				{
					// getSignature cannot throw checked exceptions, so card errors are wrapped in
					// a RuntimeOperatorException that carries a ConfigException as its cause.
					throw new RuntimeOperatorException(e.getMessage(), new ConfigException(2013, "The card cannot sign: " + e.getMessage(), e));
				}
				catch (ConfigException e)
				{
					throw new RuntimeOperatorException(e.getMessage(), e);
				}
			}
		};
	}
}
