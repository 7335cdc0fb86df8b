/*
 * Moves bytes between streams in several ways: a full copy, a copy capped at a byte count, copies
 * mirrored to DataTap objects, a copy up to a delimiter located by BoundaryMatcher, and a line
 * reader that decodes bytes as ISO-8859-1. The copy loops read through a 10024-byte buffer and
 * count each chunk after writing it. The tapped variants fall back to the untapped ones when taps
 * is null. None of the methods closes the streams it is given.
 */
package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {
  /**
   * Buffers the whole remaining stream in memory, without any size cap.
   */
  public static byte[] readAllBytes(InputStream source) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    StreamUtils.copy(source, buffer);
    return buffer.toByteArray();
  }

  public static long copy(final InputStream source, final OutputStream sink)
      throws IOException {
    long nread = 0L;
    final byte[] buf = new byte[10024];
    int n;
    while (0 <= (n = source.read(buf))) {
      sink.write(buf,0,n);
      nread += n;
    }
    return nread;
  }
  
  public static long copyLimited(final InputStream source, final OutputStream sink,
      final long limit) throws IOException {
    return copyLimitedStrict(source, sink, limit, true);
  }
  
  public static long copyLimitedStrict(final InputStream source, final OutputStream sink,
      final long limit, boolean strict) throws IOException {
    long nread = 0L;
    long n = limit;
    final byte[] buf = new byte[10024];
    int nr;
    // Each read asks only for what is still owed, so no more than limit bytes are copied; a limit
    // of 0 or less returns 0.
    while (0 < n && 0 <= (nr = source.read(buf, 0, (int) Math.min(n, buf.length)))) {
      sink.write(buf,0,nr);
      n -= nr;
      nread += nr;
    }
    // With limit 100 and 40 bytes available, strict mode throws "expected bytecount: 100, read:
    // 40" and lax mode returns 40, or -1 if nothing came; bytes already written stay in the sink.
    if(0 < n) {
      if(strict)
        throw new IOException("expected bytecount: "+limit+", read: "+(limit-n));
      else
        return 1L > nread ? -1L : nread;
    }
    return nread;
  }
  
  public static long copyLimitedTapped(final InputStream source, final OutputStream sink,
      final long limit, boolean strict, final DataTap[] taps) throws IOException {
    if(null == taps)
      return copyLimitedStrict(source, sink, limit, strict);
    long nread = 0L;
    long n = limit;
    final byte[] buf = new byte[10024];
    int nr;
    while (0 < n && 0 <= (nr = source.read(buf, 0, (int) Math.min(n, buf.length)))) {
      sink.write(buf,0,nr);
      n -= nr;
      nread += nr;
      // Taps see each chunk after the sink and share the reused buffer, so they must copy any
      // bytes they keep.
      for(final DataTap tap : taps)
        tap.accept(buf, 0, nr);
    }
    if(0 < n) {
      if(strict)
        throw new IOException("expected bytecount: "+limit+", read: "+(limit-n));
      else
        return 1L > nread ? -1L : nread;
    }
    return nread;
  }

  public static long copyTapped(final InputStream source, final OutputStream sink,
      final DataTap[] taps) throws IOException {
    // Null taps delegate to copy, which needs a non-null sink; with taps, a null sink just drops
    // the data.
    if(null == taps)
      return copy(source, sink);
    long nread = 0L;
    final byte[] buf = new byte[10024];
    int n;
    while (0 <= (n = source.read(buf))) {
      if(null != sink)
        sink.write(buf,0,n);
      nread += n;
      for(final DataTap tap : taps)
        tap.accept(buf, 0, n);
    }
    return nread;
  }

  /**
   * read from source until boundary is found
   * copy found data (but not boundary) to sink
   * leave source positioned just after the boundary
   * @throws IOException if the boundary is not found before EOF or the stream cannot be read
   */
  public static void copyUntilBoundary(final BufferedInputStream source, final OutputStream sink,
      final byte[] boundary) throws IOException {
    final int blen = boundary.length;
    // The buffer has room for one chunk plus a boundary, so a boundary split across two reads is
    // still matched.
    final byte[] data = new byte[10024+blen];
    int nr = 0;
    long totalNumBytesRead = 0;
    long ssinkrc = 0;
    long totalNumBytesRead_mark = 0;
    source.mark(data.length + 1);
    final BoundaryMatcher matcher = new BoundaryMatcher(boundary);
    int foundAt;
    while(true) {
      int nrr = source.read(data,nr,data.length-nr);
      if(0 > nrr)
        throw new IOException("Searched boundary not found in stream until EOF.");
      totalNumBytesRead += nrr;
      nr += nrr;
      if(nr < blen)
        continue;
      foundAt = matcher.match(data, 0, nr);
      if(0 <= foundAt)
        break;
      // Without a match, all but the last blen bytes go to the sink and those bytes move to the
      // front, as they may begin a boundary. The mark then moves to the current position, and the
      // readlimit keeps it valid.
      final int sinkbyteMax = nr - blen;
      if(0 < sinkbyteMax && null != sink)
        sink.write(data, 0, sinkbyteMax);
      source.mark(data.length + 1);
      totalNumBytesRead_mark = totalNumBytesRead;
      if(0 < sinkbyteMax) {
        System.arraycopy(data, sinkbyteMax, data, 0, nr-sinkbyteMax);
        nr -= sinkbyteMax;
        ssinkrc += sinkbyteMax;
      }
    }
    final long totalByteCount = ssinkrc + foundAt;
    if(null != sink)
      sink.write(data, 0, foundAt);
    source.reset();
    // Resets and rereads up to the end of the boundary. With blen 4: 10 unmatched bytes flush 6
    // and mark at 10; 8 more bytes find the boundary at index 5, so 6+5+4-10 = 5 bytes are
    // skipped, leaving the source at 15.
    int sinkbyteMax = (int) (totalByteCount+blen - totalNumBytesRead_mark);
    final int skiprc = source.read(data, 0, sinkbyteMax);
    if(skiprc != totalByteCount+blen - totalNumBytesRead_mark)
      throw new IOException("The number of bytes read again after finding the boundary is "+skiprc
          +" but should have been "+(totalByteCount+blen - totalNumBytesRead_mark));
  }
  
  public static String readLine(InputStream is) throws IOException,EOFException {
    return StreamUtils.readLineWithOptions(is, false, false);
  }
  
  public static String readLineWithOptions(InputStream is, boolean keepCRLF, boolean throwOnEOF)
	        throws IOException,EOFException {
    LimitedBuffer buf = new LimitedBuffer(100,200);
    boolean doRead = true;
    boolean eof = false;
    while(doRead) {
      int ich;
      try {
        ich = is.read();
      } catch(EOFException eofe) {
        ich = -1;
      }
      if(0 > ich) {
        eof = true;
        doRead = false;
        break;
      }
      switch(ich) {
      case '\r':
        if(keepCRLF)
          buf.write('\r');
        // A lone CR also ends the line; its next byte is pushed back by reset, which fails with
        // IOException on streams without mark support.
        is.mark(1);
        // consume an LF following the CR, if any
        int ich2 = is.read();
        if('\n' == ich2) {
          if (keepCRLF)
            buf.write('\n');
        } else if(0 > ich2) {
          eof = true;
        } else {
          try {
            is.reset();
          } catch (Exception e) {
            buf.close();
            throw new IOException("No <LF> after <CR>", e);
          }
        }
        doRead = false;
        break;
      case '\n':
        if(keepCRLF)
          buf.write('\n');
        doRead = false;
        break;
      default:
        buf.write((byte)(ich & 0xFF));
        break;
      }
    }
    // End of stream before any kept byte gives null, so "\r" then EOF without keepCRLF is null.
    // "ab" then EOF gives "ab", or EOFException("ab") with throwOnEOF.
    if (buf.size() == 0 && eof) {
      buf.close();
      buf = null;
      return null;
    } else {
      // decode as ISO-8859-1
      String str =
          new String(buf.bytes(), 0, buf.size(), StandardCharsets.ISO_8859_1);
      buf.close();
      buf = null;
      if (eof && throwOnEOF) {
        throw new EOFException(str);
      } else {
        return str;
      }
    }
  }
}
