package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * Puts ECDSA signatures into the X9.62 form (DER SEQUENCE of the integers r and s): a plain
 * signature (r and s of equal length one after the other, as HSMs give them) is converted, one
 * in X9.62 form is returned as it is.
 */
public final class X962Converter
{
	private X962Converter()
	{
	}

	public static byte[] convert(byte[] signature) throws IOException
	{
		// A signature already in X9.62 form is returned as the same array.
		if (isDer(signature))
		{
			return signature;
		}
		// Empty or odd-length input cannot be split into r and s of equal length.
		if (signature.length == 0 || signature.length % 2 != 0)
		{
			throw new IOException("A plain ECDSA signature of " + signature.length + " bytes cannot be converted.");
		}
		// For example, a 64-byte signature splits into a 32-byte r and a 32-byte s.
		int half = signature.length / 2;
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Signum 1 reads each half as unsigned, so a high first bit does not make the integer
		// negative.
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 0, half))));
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, half, signature.length))));
		return new DERSequence(v).getEncoded();
	}

	private static boolean isDer(byte[] signature)
	{
		// Input under 8 bytes, or without the SEQUENCE tag 0x30, is taken for plain form without
		// parsing.
		if (signature.length < 8 || signature[0] != 0x30)
		{
			return false;
		}
		try
		{
			ASN1Primitive p = ASN1Primitive.fromByteArray(signature);
			// The re-encoding must match exactly, so plain bytes that happen to parse are still
			// converted.
			return p instanceof ASN1Sequence && ((ASN1Sequence) p).size() == 2
					&& Arrays.equals(p.getEncoded("DER"), signature);
		}
		catch (IOException | IllegalArgumentException e)
		{
			return false;
		}
	}
}
