package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class VersionedIntegerSequence extends ASNObject implements ASNEncodable {

  /**
   * The encoded SEQUENCE of version and value.
   */
  private ASNSequence sequence;

  /**
   * Stores the value as a SEQUENCE of version (set to 1) and OCTET STRING (of the value).
   * 
   * @param counter of type BigInteger.
   */
  public VersionedIntegerSequence(BigInteger counter) {
    // Encodes as SEQUENCE { INTEGER 1, OCTET STRING counter }, the counter as two's-complement
    // big-endian bytes, e.g. 255 gives 00 FF.
    this.sequence = new ASNSequence(true);
    this.sequence.add(new ASNInteger(BigInteger.valueOf(1))); // version 1
    this.sequence.add(new ASNOctetString(counter.toByteArray()));
  }

  @Override
  public byte[] getEncoded() {
    return this.sequence.getEncoded();
  }

  @Override
  public void encodeTo(OutputStream out) throws IOException {
    this.sequence.encodeTo(out);
  }

  @Override
  public long getLength() {
    return this.sequence.getLength();
  }

  @Override
  public long getContentLength() {
    return this.sequence.getContentLength();
  }

  @Override
  public String formatString(String indent, boolean recursive) throws ParseException {
    return this.sequence.formatString(indent, recursive);
  }
}
