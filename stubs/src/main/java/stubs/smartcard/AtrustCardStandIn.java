/*
 * Stand-in for an A-Trust signature card in a PC/SC card reader with PIN pad, which cannot be had
 * here: a javax.smartcardio.Card that answers, in this process, the APDUs that
 * welroren.secsignersigg.AtrustCard sends (SELECT, READ BINARY, VERIFY, CHANGE REFERENCE DATA,
 * MANAGE SECURITY ENVIRONMENT, PSO HASH / COMPUTE DIGITAL SIGNATURE, INTERNAL AUTHENTICATE) and
 * the reader's PC/SC part 10 PIN pad commands (GET_FEATURE_REQUEST, VERIFY/MODIFY_PIN_DIRECT).
 * It holds two EC key pairs made in memory, the signature key 0x92 (certificate in file C000) and
 * the authentication key 0x93 (certificate in C200), signs with real JCA crypto, and keeps the
 * signature PIN (reference 0x90) and authentication PIN (0x97) with 3 tries each. What is typed
 * at the PIN pad is set with typeAtPinPad.
 */
package stubs.smartcard;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class AtrustCardStandIn extends Card
{
	private static final byte[] AID = { (byte) 0xD0, 0x40, 0x00, 0x00, 0x16, 0x00, 0x00, 0x01 };
	private static final int SIGN_KEY = 0x92;
	private static final int AUTH_KEY = 0x93;
	private static final int SIGN_PIN = 0x90;
	private static final int AUTH_PIN = 0x97;
	/** The stand-in's control codes of the PIN pad features. */
	private static final int CTL_VERIFY = 0x42330006;
	private static final int CTL_MODIFY = 0x42330007;

	private final KeyPair signKeys;
	private final KeyPair authKeys;
	private final X509Certificate signCertificate;
	private final X509Certificate authCertificate;
	private final Map<Integer, byte[]> files = new HashMap<>();
	private final Map<Integer, byte[]> pins = new HashMap<>();
	private final Map<Integer, Integer> tries = new HashMap<>();
	private final Deque<String> pinPad = new ArrayDeque<>();
	private final Channel channel = new Channel();

	private boolean applicationSelected;
	private Integer selectedFile;
	private boolean signPinVerified;
	private boolean authPinVerified;
	private int environment;
	private int environmentKey;
	private byte[] hash;
	private boolean connected = true;
	private Thread exclusiveOwner;

	public AtrustCardStandIn(String signPin, String authPin) throws GeneralSecurityException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		signKeys = generator.generateKeyPair();
		authKeys = generator.generateKeyPair();
		signCertificate = certificate("CN=A-Trust stand-in signature", signKeys);
		authCertificate = certificate("CN=A-Trust stand-in authentication", authKeys);
		files.put(0xC000, signCertificate.getEncoded());
		files.put(0xC200, authCertificate.getEncoded());
		files.put(0x0010, "ATRUST-00001".getBytes(StandardCharsets.US_ASCII));
		pins.put(SIGN_PIN, signPin.getBytes(StandardCharsets.US_ASCII));
		pins.put(AUTH_PIN, authPin.getBytes(StandardCharsets.US_ASCII));
		tries.put(SIGN_PIN, 3);
		tries.put(AUTH_PIN, 3);
	}

	private static X509Certificate certificate(String subject, KeyPair keys) throws GeneralSecurityException
	{
		long now = System.currentTimeMillis();
		try
		{
			return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(subject), BigInteger.valueOf(now),
				new Date(now - 365L * 86400000L), new Date(now + 365L * 86400000L), new X500Name(subject), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
		}
		catch (OperatorCreationException e)
		{
			throw new GeneralSecurityException(e);
		}
	}

	public X509Certificate getSignCertificate()
	{
		return signCertificate;
	}

	public X509Certificate getAuthCertificate()
	{
		return authCertificate;
	}

	/**
	 * The PINs the user types at the PIN pad, in order (a PIN change takes the old and the new PIN).
	 */
	public synchronized void typeAtPinPad(String... typed)
	{
		pinPad.addAll(Arrays.asList(typed));
	}

	@Override
	public ATR getATR()
	{
		// Every card gives the same fixed ATR, where a real Card reports the one its card sent
		// when it was reset.
		return new ATR(new byte[] { 0x3B, (byte) 0xBB, 0x18, 0x00, (byte) 0xC0, 0x10, 0x31, (byte) 0xFE, 0x45 });
	}

	@Override
	public String getProtocol()
	{
		return "T=1";
	}

	@Override
	public CardChannel getBasicChannel()
	{
		return channel;
	}

	@Override
	public CardChannel openLogicalChannel() throws CardException
	{
		throw new CardException("The card has no logical channels.");
	}

	@Override
	public synchronized void beginExclusive() throws CardException
	{
		if (exclusiveOwner != null && exclusiveOwner != Thread.currentThread())
		{
			throw new CardException("The card is in exclusive use.");
		}
		exclusiveOwner = Thread.currentThread();
	}

	@Override
	public synchronized void endExclusive()
	{
		// Clears the owner whatever thread calls it, and also after disconnect;
		// javax.smartcardio's Card throws IllegalStateException when the caller does not hold
		// exclusive access or the card is disconnected.
		exclusiveOwner = null;
	}

	@Override
	public synchronized byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException
	{
		requireConnected();
		if (controlCode == 0x42000D48 || controlCode == 0x313520)
		{
			return ByteBuffer.allocate(12).put((byte) 0x06).put((byte) 4).putInt(CTL_VERIFY).put((byte) 0x07).put((byte) 4).putInt(CTL_MODIFY).array();
		}
		if (controlCode != CTL_VERIFY && controlCode != CTL_MODIFY)
		{
			throw new CardException("Unknown control code " + Integer.toHexString(controlCode));
		}
		// the structure's fixed part (19 bytes to verify, 24 to modify), then the APDU
		boolean modify = controlCode == CTL_MODIFY;
		int fixed = modify ? 24 : 19;
		byte[] apdu = Arrays.copyOfRange(command, fixed, command.length);
		int max = command[modify ? 7 : 5] & 0xff;
		int min = command[modify ? 8 : 6] & 0xff;
		if (!insert(apdu, 5, min, max) || modify && !insert(apdu, 5 + (command[6] & 0xff), min, max))
		{
			return new byte[] { 0x64, 0x00 };
		}
		return process(apdu);
	}

	/**
	 * Puts the next typed PIN into the APDU at the offset; false when none is typed (time-out) or
	 * its length is out of bounds.
	 */
	private boolean insert(byte[] apdu, int offset, int min, int max)
	{
		String typed = pinPad.poll();
		if (typed == null || typed.length() < min || typed.length() > max || offset + typed.length() > apdu.length)
		{
			return false;
		}
		byte[] digits = typed.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(digits, 0, apdu, offset, digits.length);
		return true;
	}

	@Override
	public synchronized void disconnect(boolean reset)
	{
		// The reset flag is ignored and only connected is cleared, where a real Card given true
		// resets the card; PIN, environment and hash state stay, but nothing reaches them any
		// more, since both transmits and transmitControlCommand then throw IllegalStateException.
		connected = false;
	}

	private void requireConnected()
	{
		if (!connected)
		{
			throw new IllegalStateException("The card is disconnected.");
		}
	}

	private synchronized byte[] process(byte[] apdu)
	{
		int ins = apdu[1] & 0xff;
		int p1 = apdu[2] & 0xff;
		int p2 = apdu[3] & 0xff;
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)) : new byte[0];
		switch (ins)
		{
			case 0xA4:
				return select(p1, data);
			case 0xB0:
				return read(p1 << 8 | p2, apdu.length > 4 ? apdu[4] & 0xff : 256);
			case 0x20:
				return verify(p2, Arrays.copyOf(data, 8));
			case 0x24:
			{
				byte[] status = verify(p2, Arrays.copyOf(data, 8));
				if (status[0] == (byte) 0x90)
				{
					pins.put(p2, strip(Arrays.copyOfRange(data, 8, 16)));
				}
				return status;
			}
			case 0x22:
				environment = p2;
				environmentKey = data.length >= 3 ? data[2] & 0xff : 0;
				return environmentKey == (p2 == 0xB6 ? SIGN_KEY : AUTH_KEY) ? ok(null) : sw(0x6A88);
			case 0x2A:
				return performSecurityOperation(p1, p2, data);
			case 0x88:
				if (environment != 0xA4 || !authPinVerified)
				{
					return sw(0x6982);
				}
				return ok(sign(authKeys, data));
			default:
				return sw(0x6D00);
		}
	}

	private byte[] select(int p1, byte[] data)
	{
		if (p1 == 0x00)
		{
			applicationSelected = false;
			return Arrays.equals(data, new byte[] { 0x3F, 0x00 }) ? ok(null) : sw(0x6A82);
		}
		if (p1 == 0x04)
		{
			applicationSelected = Arrays.equals(data, AID);
			return applicationSelected ? ok(null) : sw(0x6A82);
		}
		int fileId = (data[0] & 0xff) << 8 | data[1] & 0xff;
		if (!applicationSelected || !files.containsKey(fileId))
		{
			return sw(0x6A82);
		}
		selectedFile = fileId;
		return ok(null);
	}

	private byte[] read(int offset, int le)
	{
		if (selectedFile == null)
		{
			return sw(0x6986);
		}
		byte[] file = files.get(selectedFile);
		if (offset >= file.length)
		{
			return sw(0x6B00);
		}
		return ok(Arrays.copyOfRange(file, offset, Math.min(file.length, offset + (le == 0 ? 256 : le))));
	}

	private byte[] verify(int reference, byte[] pinBlock)
	{
		byte[] pin = pins.get(reference);
		if (pin == null || !applicationSelected)
		{
			return sw(0x6A88);
		}
		int left = tries.get(reference);
		if (left == 0)
		{
			return sw(0x6983);
		}
		boolean right = Arrays.equals(pin, strip(pinBlock));
		tries.put(reference, right ? 3 : left - 1);
		if (reference == SIGN_PIN)
		{
			signPinVerified = right;
		}
		else
		{
			authPinVerified = right;
		}
		return right ? ok(null) : sw(0x63C0 | left - 1);
	}

	private byte[] performSecurityOperation(int p1, int p2, byte[] data)
	{
		if (p1 == 0x90 && p2 == 0x81)
		{
			hash = data;
			return environment == 0xB6 ? ok(null) : sw(0x6985);
		}
		if (p1 == 0x9E && p2 == 0x9A)
		{
			if (!signPinVerified || hash == null)
			{
				return sw(0x6982);
			}
			// the signature PIN is good for one signature
			signPinVerified = false;
			byte[] signature = sign(signKeys, hash);
			hash = null;
			return ok(signature);
		}
		return sw(0x6A86);
	}

	private static byte[] sign(KeyPair keys, byte[] hash)
	{
		try
		{
			Signature signature = Signature.getInstance("NONEwithECDSA");
			signature.initSign(keys.getPrivate());
			signature.update(hash);
			return signature.sign();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] strip(byte[] block)
	{
		int n = block.length;
		while (n > 0 && block[n - 1] == 0)
		{
			n--;
		}
		return Arrays.copyOf(block, n);
	}

	private static byte[] ok(byte[] data)
	{
		byte[] out = Arrays.copyOf(data == null ? new byte[0] : data, (data == null ? 0 : data.length) + 2);
		out[out.length - 2] = (byte) 0x90;
		return out;
	}

	private static byte[] sw(int status)
	{
		return new byte[] { (byte) (status >> 8), (byte) status };
	}

	private final class Channel extends CardChannel
	{
		@Override
		public Card getCard()
		{
			return AtrustCardStandIn.this;
		}

		@Override
		public int getChannelNumber()
		{
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command)
		{
			// exclusiveOwner is not checked here, in the other transmit or in
			// transmitControlCommand, so other threads still reach the card during exclusive use,
			// which javax.smartcardio's exclusive access keeps out.
			requireConnected();
			return new ResponseAPDU(process(command.getBytes()));
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response)
		{
			requireConnected();
			byte[] apdu = new byte[command.remaining()];
			command.get(apdu);
			byte[] answer = process(apdu);
			response.put(answer);
			return answer.length;
		}

		@Override
		public void close()
		{
			throw new IllegalStateException("The basic channel cannot be closed.");
		}
	}
}
