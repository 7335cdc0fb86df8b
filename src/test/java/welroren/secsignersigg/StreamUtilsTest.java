/*
 * Tests StreamUtils on in-memory ISO-8859-1 streams. It covers copying up to a multipart boundary,
 * limited copies that feed DataTaps, and reading lines that end in CR, LF or CRLF.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

/**
 * Copying of uploads and parts: limits, taps, boundaries and lines.
 */
class StreamUtilsTest
{
	/**
	 * Wraps the bytes in a BufferedInputStream, since copyUntilBoundary takes one.
	 */
	static InputStream in(String s)
	{
		return new BufferedInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	void copyUntilBoundaryStopsJustAfterIt() throws IOException
	{
		// 25000 bytes before the boundary is more than BufferedInputStream's default buffer of
		// 8192 bytes, so the boundary search has to run across refills.
		String part = "x".repeat(25000);
		BufferedInputStream source = (BufferedInputStream) in(part + "--B--rest");
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		// The boundary is consumed but not copied, and the bytes after it stay in the source.
		StreamUtils.copyUntilBoundary(source, sink, "--B--".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(part, sink.toString(StandardCharsets.ISO_8859_1));
		assertArrayEquals("rest".getBytes(StandardCharsets.ISO_8859_1), StreamUtils.readAllBytes(source));
		// A stream that never contains the boundary ends in IOException.
		assertThrows(IOException.class, () -> StreamUtils.copyUntilBoundary((BufferedInputStream) in("abc"), null, new byte[] { 'z' }));
	}

	@Test
	void limitedCopiesFeedTheTaps() throws Exception
	{
		DataTap tap = new Digest();
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		// A limit of 4 copies four of the six bytes and returns 4, and the tap's digest covers
		// exactly "abcd".
		assertEquals(4, StreamUtils.copyLimitedTapped(in("abcdef"), sink, 4, true, new DataTap[] { tap }));
		assertArrayEquals(sha256("abcd"), tap.digest());
		// copyLimitedStrict returns -1 for an empty stream, and copyLimited throws for a two-byte
		// stream with a limit of 4.
		assertEquals(-1, StreamUtils.copyLimitedStrict(in(""), sink, 4, false));
		assertThrows(IOException.class, () -> StreamUtils.copyLimited(in("ab"), sink, 4));
	}

	@Test
	void linesEndAtCrLfOrBoth() throws IOException
	{
		// The lines end in CRLF, CR alone and LF alone; the last has no ending and is still
		// returned, after which readLine gives null.
		InputStream lines = in("a\r\n" + "b".repeat(300) + "\rc\nd");
		assertEquals("a", StreamUtils.readLine(lines));
		assertEquals("b".repeat(300), StreamUtils.readLine(lines));
		assertEquals("c", StreamUtils.readLine(lines));
		assertEquals("d", StreamUtils.readLine(lines));
		assertNull(StreamUtils.readLine(lines));
		// With these options, a line that reaches end of stream without an ending throws
		// EOFException.
		assertThrows(EOFException.class, () -> StreamUtils.readLineWithOptions(in("e"), false, true));
	}

	static byte[] sha256(String s) throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
