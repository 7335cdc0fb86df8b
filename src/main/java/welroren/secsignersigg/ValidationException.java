package welroren.secsignersigg;

/**
 * <p>A smart card refused a command: carries the status word (SW1, SW2) it answered with.
 */
public class ValidationException extends Exception
{
	private static final long serialVersionUID = 20250221001L;

	private final byte sw1;
	private final byte sw2;

	public ValidationException(byte sw1, byte sw2, String message)
	{
		// Masking prints the bytes as unsigned. Example: SW1 (byte) 0x90 and SW2 0x00 append " (SW
		// 9000)" rather than "FFFFFF90".
		super(message + String.format(" (SW %02X%02X)", sw1 & 0xff, sw2 & 0xff));
		this.sw1 = sw1;
		this.sw2 = sw2;
	}

	/**
	 * The status word as one number, SW1 in the high byte.
	 */
	public int getStatusWord()
	{
		// Example: 0x90 and 0x00 give 0x9000 (36864). Without the masks, a negative byte would set
		// the upper bits.
		return ((sw1 & 0xff) << 8) | (sw2 & 0xff);
	}
}
