package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads the characters of PDF syntax from a stream, one at a time: {@link #read()} takes the next
 * one, {@link #nextChar()} the next one that is no white space or comment; the character read is
 * in {@link #currentChar} (-1 at the end) and can be pushed back to be read again.
 */
public class PdfParser {

	/** The character read last; -1 at the end of the input. */
	public int currentChar = -1;

	private final InputStream source;
	/** Characters given back, read again before the source. */
	private final Deque<Integer> pending = new ArrayDeque<>();
	/**
	 * Starts at -1 so the first character read is at offset 0.
	 */
	private int offset = -1;

	public PdfParser(InputStream source) {
		this.source = source;
	}

	/**
	 * Reads the next character.
	 */
	public int read() throws ParseException {
		if (!pending.isEmpty()) {
			// Characters given back are read before the source.
			currentChar = pending.pop();
			offset++;
			return currentChar;
		}
		try {
			currentChar = source.read();
		} catch (IOException e) {
			ParseException pe = new ParseException("Cannot read the PDF data: " + e.getMessage(), offset);
			pe.initCause(e);
			throw pe;
		}
		offset++;
		return currentChar;
	}

	/**
	 * Reads the next character that is no white space and not in a comment.
	 */
	public int nextChar() throws ParseException {
		while (true) {
			read();
			if (currentChar == '%') {
				// A comment runs to the line end; that line end is white space and is skipped
				// next.
				while (currentChar != -1 && currentChar != '\n' && currentChar != '\r') {
					read();
				}
			}
			// -1 is not white space, so the end of the input returns -1.
			if (!isWhite(currentChar)) {
				return currentChar;
			}
		}
	}

	/**
	 * Lets the character read last be read again.
	 */
	public void pushBack() {
		unread(currentChar);
	}

	/**
	 * Gives characters back (the last one given is read first).
	 */
	public void unread(int c) {
		pending.push(c);
		// The offset goes back with each character given back, so it stays that of the character
		// read last.
		offset--;
	}

	/**
	 * The offset of the character read last.
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Checks that nothing but white space and comments is left.
	 *
	 * @throws ParseException if more follows
	 */
	public void finish() throws ParseException {
		if (nextChar() != -1) {
			throw new ParseException("Unexpected data after the PDF object: '" + (char) currentChar + "'", getOffset());
		}
	}

	public static boolean isWhite(int c) {
		// NUL counts as white space.
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
	}

	public static boolean isDelimiter(int c) {
		return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
	}
}
