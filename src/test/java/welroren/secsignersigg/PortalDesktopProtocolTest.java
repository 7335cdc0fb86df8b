/*
 * Checks the desktop protocol's encoding end to end. Every type number that MessageFactory.create
 * accepts is filled with sample values, written over a loopback socket and read back as an equal
 * message. Hand-built broken sequences must be refused. types() derives the message set by probing
 * the factory, so the count check follows whatever the factory knows inside the scanned range.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class PortalDesktopProtocolTest
{
	/** The type numbers the protocol knows: results from 2001, requests from 4001. */
	private static IntStream types()
	{
		// Only 2000 to 4100 inclusive are probed, so a type numbered outside this range never
		// enters the test or the count.
		return IntStream.rangeClosed(2000, 4100).filter(PortalDesktopProtocolTest::known);
	}

	private static boolean known(int type)
	{
		try
		{
			// Version 1 is the probe; only ParseException marks a number as unknown, and any other
			// exception escapes and fails the test.
			MessageFactory.create(type, 1);
			return true;
		}
		catch (ParseException e)
		{
			return false;
		}
	}

	private static AsnMessage sample(int type) throws Exception
	{
		return AsnMessageSamples.fill(MessageFactory.create(type, 1), AsnMessage.class);
	}

	/**
	 * Every request and result, filled, is written to a socket and read back at the other end as
	 * the same class with the same fields.
	 */
	@Test
	void messagesCrossASocket() throws Exception
	{
		List<AsnMessage> sent = new ArrayList<>();
		for (int type : types().toArray())
		{
			sent.add(sample(type));
		}
		assertEquals(94, sent.size()); // 46 requests, 46 results, PortalResultMsg, EmptyResultMsg as 2052
		try (ServerSocket server = new ServerSocket(0))
		{
			// The writer runs on its own thread so that this thread can accept and read while it
			// writes; otherwise a full socket buffer could block the writes with no reader.
			CompletableFuture<Void> client = CompletableFuture.runAsync(() -> {
				try (Socket socket = new Socket("localhost", server.getLocalPort()))
				{
					for (AsnMessage message : sent)
					{
						message.writeTo(socket.getOutputStream());
					}
				}
				catch (Exception e)
				{
					// Runnable cannot throw checked exceptions, so they are wrapped and come back
					// out of client.get().
					throw new IllegalStateException(e);
				}
			});
			try (Socket socket = server.accept(); InputStream in = socket.getInputStream())
			{
				for (AsnMessage message : sent)
				{
					AsnMessageSamples.assertSame(message, MessageFactory.read(in), AsnMessage.class);
				}
				// Once the writer's socket closes, read returns null at the end of the stream,
				// which shows no stray bytes followed the last message.
				assertNull(MessageFactory.read(in));
			}
			// Joins the writer so that any failure on its side fails the test.
			client.get();
		}
	}

	@Test
	void malformedMessagesAreRefused() throws Exception
	{
		ASNSequence good = sample(4023).encode(); // GetFolderContentMsg: type, version, version sequence, folder ID
		ASNSequence missing = new ASNSequence(true);
		ASNSequence wrongType = new ASNSequence(true);
		ASNSequence unknown = new ASNSequence(true);
		// Copying the first three elements leaves missing without the folder ID, and wrongType
		// then gets a string where that ID belongs.
		for (int i = 0; i < 3; i++)
		{
			missing.add(good.get(i));
			wrongType.add(good.get(i));
		}
		wrongType.add(new ASNUTF8String("17"));
		// The type number here is one the factory must reject, followed by version 1.
		unknown.add(new ASNInteger(BigInteger.valueOf(9999)));
		unknown.add(new ASNInteger(BigInteger.ONE));
		for (ASNSequence bad : List.of(missing, wrongType, unknown))
		{
			assertThrows(ParseException.class, () -> MessageFactory.read(new ByteArrayInputStream(bad.getEncoded())));
		}
		byte[] der = good.getEncoded();
		// Cutting the last byte of valid DER ends the stream inside a message, which read reports
		// as EOFException rather than ParseException or null.
		assertThrows(EOFException.class, () -> MessageFactory.read(new ByteArrayInputStream(Arrays.copyOf(der, der.length - 1))));
	}
}
