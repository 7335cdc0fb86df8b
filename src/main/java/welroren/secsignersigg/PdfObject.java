package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Base of the objects of a PDF document (booleans, numbers, strings, names, arrays...). An
 * object carries the reference offset and count of the document part it belongs to, so objects
 * copied into another document keep their references apart.
 */
public abstract class PdfObject implements PdfValue {

	/**
	 * Set only through offsetRefs; copies pass them on.
	 */
	protected int refOffset;
	protected int refCount;

	/**
	 * Writes the object in PDF syntax.
	 */
	public abstract void writeTo(OutputStream out, PdfWriterState context) throws IOException;

	/**
	 * Whether a following token needs a space in front (true for objects without closing
	 * delimiter, such as keywords and numbers).
	 */
	public boolean needsSeparator() {
		return false;
	}

	/**
	 * A deep copy of the object.
	 */
	public abstract PdfObject copy();

	/**
	 * Sets the reference offset and count of the object.
	 */
	public void offsetRefs(int add, int count) {
		this.refOffset = add;
		this.refCount = count;
	}

	/**
	 * The entry of the key; only a dictionary has entries, any other object gives null.
	 */
	public PdfObject get(String key) {
		return null;
	}

	/**
	 * The entry of the key (see {@link #get(String)}); the entries of a document's version are
	 * already resolved.
	 */
	public PdfObject getObject(String key) {
		return get(key);
	}

	/**
	 * Whether the object has an entry of the key; only a dictionary has entries.
	 */
	public boolean has(String key) {
		return false;
	}

	/**
	 * The keys of the object's entries; only a dictionary has entries.
	 */
	public java.util.Set<String> getKeys() {
		return java.util.Collections.emptySet();
	}

	public int getRefOffset() {
		return refOffset;
	}

	public int getRefCount() {
		return refCount;
	}

	/**
	 * Reads the next object from the parser.
	 *
	 * @param parser the parser, at the object (white space before it is skipped)
	 * @param context the document read, or null
	 * @param directOnly whether "n g R" is read as the numbers it shows instead of a reference
	 * @param nameOnly whether only a name may follow (a dictionary key)
	 * @param allowEnd whether the end of the input gives null instead of failing
	 * @param lenient whether an unknown keyword is read as a name instead of failing
	 * @throws ParseException if no object of the PDF syntax follows
	 */
	public static PdfObject readObject(PdfParser parser, PdfContext context, boolean directOnly, boolean nameOnly,
			boolean allowEnd, boolean lenient) throws ParseException {
		int c = parser.nextChar();
		// allowEnd lets a caller treat the end of the input as no further object.
		if (c == -1) {
			if (allowEnd) {
				return null;
			}
			throw new ParseException("Unexpected end of the PDF data.", parser.getOffset());
		}
		// Dictionary keys must be names; anything else fails before it is read.
		if (nameOnly && c != '/') {
			throw new ParseException("A name was expected, not '" + (char) c + "'.", parser.getOffset());
		}
		switch (c) {
			case '/':
				return new PdfName(readToken(parser, true));
			case '[':
				return new PdfArray(parser, context);
			case '(':
				return readLiteralString(parser);
			case '<':
				// "<<" opens a dictionary; a single '<' opens a hex string, and the second
				// character is given back to the hex reader.
				if (parser.read() == '<') {
					return readDictionary(parser, context, lenient);
				}
				parser.pushBack();
				return readHexString(parser);
			default:
				break;
		}
		// The first character is part of the token, so readToken reads it again.
		parser.pushBack();
		String token = readToken(parser, false);
		// An empty token means c is a delimiter not handled above, such as ')' or '{'.
		if (token.isEmpty()) {
			throw new ParseException("Unexpected character '" + (char) c + "' in the PDF data.", parser.getOffset());
		}
		switch (token) {
			case "true":
				return new PdfBoolean(true);
			case "false":
				return new PdfBoolean(false);
			case "null":
				return PdfNull.INSTANCE;
			default:
				break;
		}
		if (token.matches("[+-]?\\d+")) {
			long number = Long.parseLong(token);
			// An integer may start "n g R"; readReferenceRest gives back all it read when no
			// reference follows.
			if (!directOnly) {
				PdfReference reference = readReferenceRest(parser, number);
				if (reference != null) {
					return reference;
				}
			}
			return new PdfInteger(number);
		}
		// Reals without exponent only: "1.", ".5" and "-3.25" match, "1e5" does not.
		if (token.matches("[+-]?(\\d+\\.\\d*|\\.\\d+|\\d+)")) {
			return new PdfFloat(Double.parseDouble(token));
		}
		if (lenient) {
			return new PdfName(token);
		}
		throw new ParseException("Unknown keyword '" + token + "' in the PDF data.", parser.getOffset());
	}

	/**
	 * After an integer: the generation and R of a reference, or null (the parser left as it was
	 * after the integer) when they do not follow.
	 */
	private static PdfReference readReferenceRest(PdfParser parser, long number) throws ParseException {
		// Only "<white> digits <white> R" followed by the end, white space or a delimiter makes a
		// reference; otherwise every character read here is given back.
		StringBuilder seen = new StringBuilder();
		// Every character read is kept in seen so all of it can be given back.
		int c = parser.read();
		seen.append((char) c);
		StringBuilder generation = new StringBuilder();
		if (PdfParser.isWhite(c)) {
			while (PdfParser.isWhite(c = parser.read())) {
				seen.append((char) c);
			}
			seen.append((char) c);
			while (c >= '0' && c <= '9') {
				generation.append((char) c);
				seen.append((char) (c = parser.read()));
			}
			// The generation needs at least one digit and white space after it.
			if (generation.length() > 0 && PdfParser.isWhite(c)) {
				while (PdfParser.isWhite(c = parser.read())) {
					seen.append((char) c);
				}
				seen.append((char) c);
				if (c == 'R') {
					int after = parser.read();
					// R must end the token, so "12 0 Rx" is no reference.
					if (after == -1 || PdfParser.isWhite(after) || PdfParser.isDelimiter(after)) {
						if (after != -1) {
							parser.pushBack();
						}
						// "12 0 R" gives reference 12 with generation 0.
						return new PdfReference((int) number, Integer.parseInt(generation.toString()));
					}
					seen.append((char) after);
				}
			}
		}
		// Given back last first, as unread stacks them, so the first character read here is read
		// again first.
		for (int i = seen.length() - 1; i >= 0; i--) {
			// (char) -1 marks the end of the input, which is not given back.
			if (seen.charAt(i) != (char) -1) {
				parser.unread(seen.charAt(i));
			}
		}
		return null;
	}

	private static String readToken(PdfParser parser, boolean name) throws ParseException {
		ByteArrayOutputStream token = new ByteArrayOutputStream();
		while (true) {
			int c = parser.read();
			if (c == -1 || PdfParser.isWhite(c) || PdfParser.isDelimiter(c)) {
				if (c != -1) {
					parser.pushBack();
				}
				break;
			}
			if (name && c == '#') {
				// A '#' needs two hex digits after it: "#20" gives a space.
				int hi = Character.digit(parser.read(), 16);
				int lo = Character.digit(parser.read(), 16);
				if (hi < 0 || lo < 0) {
					throw new ParseException("Bad #xx escape in a PDF name.", parser.getOffset());
				}
				c = hi * 16 + lo;
			}
			token.write(c);
		}
		// Names are decoded as UTF-8, the encoding PdfName.toString writes them in.
		return token.toString(java.nio.charset.StandardCharsets.UTF_8);
	}

	private static PdfByteString readLiteralString(PdfParser parser) throws ParseException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// depth counts unescaped parentheses, so "(a(b)c)" gives a(b)c.
		int depth = 1;
		while (true) {
			int c = parser.read();
			if (c == -1) {
				throw new ParseException("Unterminated PDF string.", parser.getOffset());
			}
			if (c == '\\') {
				c = parser.read();
				switch (c) {
					case 'n': bytes.write('\n'); break;
					case 'r': bytes.write('\r'); break;
					case 't': bytes.write('\t'); break;
					case 'b': bytes.write('\b'); break;
					case 'f': bytes.write('\f'); break;
					// Backslash and line end continue the string and write nothing; \r\n counts as
					// one line end.
					case '\r':
						if (parser.read() != '\n') {
							parser.pushBack();
						}
						break;
					case '\n':
						break;
					default:
						// Up to three octal digits: \101 gives 65; in \7x the 7 is taken and x is
						// given back.
						if (c >= '0' && c <= '7') {
							int value = c - '0';
							for (int i = 0; i < 2; i++) {
								int d = parser.read();
								if (d < '0' || d > '7') {
									parser.pushBack();
									break;
								}
								value = value * 8 + d - '0';
							}
							bytes.write(value);
						} else {
							// Any other escape stands for the character itself: \( \) \\ give ( )
							// \.
							bytes.write(c);
						}
				}
				continue;
			}
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return new PdfByteString(bytes.toByteArray());
			}
			bytes.write(c);
		}
	}

	private static PdfByteString readHexString(PdfParser parser) throws ParseException {
		StringBuilder hex = new StringBuilder();
		int c;
		// White space and comments inside are skipped; the end of the input fails as a bad
		// character.
		while ((c = parser.nextChar()) != '>') {
			if (Character.digit(c, 16) < 0) {
				throw new ParseException("Bad character in a PDF hex string.", parser.getOffset());
			}
			hex.append((char) c);
		}
		// An odd count is padded with 0: <ABC> gives the bytes AB C0.
		if (hex.length() % 2 != 0) {
			hex.append('0');
		}
		return new PdfByteString(java.util.HexFormat.of().parseHex(hex));
	}

	private static PdfDictionary readDictionary(PdfParser parser, PdfContext context, boolean lenient) throws ParseException {
		PdfDictionary dictionary = new PdfDictionary();
		while (true) {
			int c = parser.nextChar();
			if (c == '>') {
				if (parser.read() != '>') {
					throw new ParseException("A PDF dictionary ends with >>.", parser.getOffset());
				}
				return dictionary;
			}
			parser.pushBack();
			// Keys are read as names only; values may be references.
			PdfName key = (PdfName) readObject(parser, context, false, true, false, lenient);
			dictionary.put(key.getName(), readObject(parser, context, false, false, false, lenient));
		}
	}
}
