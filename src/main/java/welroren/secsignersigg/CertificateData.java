/*
 * Wraps one JDK X509Certificate and hands out the values read from it: issuer and subject as
 * SubjectName, serial number, validity dates, subject alternative names of one type, extensions by
 * OID, and the DER encoding. The byte-array constructor parses DER and then delegates to the other
 * constructor, so both construction paths hold the same kind of object. Checked errors from
 * parsing or encoding are rethrown as IllegalArgumentException naming the subject.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * <p>An X.509 certificate with the values the server reads from it.
 */
public class CertificateData implements BaseCertificate
{
	private final X509Certificate certificate;

	public CertificateData(X509Certificate certificate)
	{
		this.certificate = certificate;
	}

	/**
	 * @throws CertificateException if the bytes are no DER encoded X.509 certificate
	 */
	public CertificateData(byte[] encoded) throws CertificateException
	{
		// A CertificateFactory of type X.509 yields X509Certificate objects, so the cast holds for
		// any bytes it accepts.
		this((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)));
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	/**
	 * The issuer's distinguished name.
	 */
	@Override
	public SubjectName getIssuer()
	{
		return new SubjectName(certificate.getIssuerX500Principal());
	}

	@Override
	public BigInteger getSerialNumber()
	{
		return certificate.getSerialNumber();
	}

	public SubjectName getSubject()
	{
		return new SubjectName(certificate.getSubjectX500Principal());
	}

	/**
	 * The subject alternative names of the type: {@link EmailAltName}s for RFC 822 names, else the
	 * names as the JDK gives them (String or DER bytes).
	 */
	public Object[] getAltNames(AltNameTypes type)
	{
		List<Object> names = new ArrayList<>();
		Collection<List<?>> all;
		try
		{
			all = certificate.getSubjectAlternativeNames();
		}
		catch (CertificateParsingException e)
		{
			throw new IllegalArgumentException("Cannot decode the alternative names of " + getSubject().getDistinguishedName(), e);
		}
		// The JDK returns null when there is no subject alternative name extension, and the empty
		// list then makes the result an empty array.
		for (List<?> name : all == null ? List.<List<?>>of() : all)
		{
			// Each JDK entry is a two-item list of an Integer tag and a value. Only entries whose
			// tag equals the type's tag are kept, and each RFC 822 value is wrapped as an
			// EmailAltName.
			if (((Integer) name.get(0)) == type.getTag())
			{
				names.add(type.getTag() == AltNameTypes.RFC822_NAME ? new EmailAltName((String) name.get(1)) : name.get(1));
			}
		}
		return names.toArray();
	}

	public Date getValidNotBefore()
	{
		return certificate.getNotBefore();
	}

	@Override
	public Extension[] getExtensions(Oid oid)
	{
		try
		{
			// Re-parses the DER with Bouncy Castle and lets Extension.find pick the extensions
			// with the OID.
			return Extension.find(new X509CertificateHolder(getEncoded()).getExtensions(), oid);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Cannot read the extensions of " + getSubject().getDistinguishedName(), e);
		}
	}

	@Override
	public Date getValidNotAfter()
	{
		return certificate.getNotAfter();
	}

	@Override
	public byte[] getEncoded()
	{
		try
		{
			return certificate.getEncoded();
		}
		catch (CertificateEncodingException e)
		{
			throw new IllegalArgumentException("Cannot encode the certificate of " + getSubject().getDistinguishedName(), e);
		}
	}
}
