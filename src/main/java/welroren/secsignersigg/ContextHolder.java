package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.Properties;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;

/**
 * <p>A MIME entity (a mail or one of its parts): its content type and its body, decoded from its
 * transfer encoding.
 */
public class ContextHolder
{
	/** Types by the content type's primary type; S/MIME (application/pkcs7-mime) has its own. */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_MULTIPART = 1;
	public static final int TYPE_MESSAGE = 2;
	public static final int TYPE_IMAGE = 3;
	public static final int TYPE_APPLICATION = 4;
	public static final int TYPE_AUDIO = 5;
	public static final int TYPE_VIDEO = 6;
	public static final int TYPE_PKCS7 = 7;

	/**
	 * Indexed by the TYPE_ values, so the order must match TYPE_TEXT (0) to TYPE_PKCS7 (7).
	 */
	private static final String[] TYPE_NAMES = { "text", "multipart", "message", "image", "application", "audio", "video", "S/MIME" };

	/** Encryption states: not S/MIME, signed, enveloped (encrypted), compressed. */
	public static final int STATE_PLAIN = 0;
	public static final int STATE_SIGNED = 1;
	public static final int STATE_ENVELOPED = 2;
	public static final int STATE_COMPRESSED = 3;

	/** The server's factory of document files, or null where documents stay in the database. */
	private static volatile ContainerFactory containerFactory;

	/** Kinds of a form part (multipart/form-data, RFC 7578) made to be sent: a file or a field. */
	public static final int PART_FILE = 0;
	public static final int PART_FIELD = 1;

	/**
	 * Also indexed by the TYPE_ values. A type outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException in the constructor.
	 */
	private static final String[] TYPE_DEFAULTS = { "text/plain", "multipart/mixed", "message/rfc822", "image/png", "application/octet-stream",
		"audio/basic", "video/mpeg", "application/pkcs7-mime" };

	private ContextHolder parent;
	private ContentType contentType;
	private byte[] body;

	/** Of a form part made to be sent: its kind, field name and file name. */
	private int partKind = PART_FIELD;
	private String name;
	private String fileName;

	/** The parts of a multipart entity made to be sent, in their order. */
	private final java.util.List<ContextHolder> parts = new java.util.ArrayList<>();

	private ContextHolder(ContextHolder parent, ContentType contentType, byte[] body)
	{
		this.parent = parent;
		this.contentType = contentType;
		this.body = body;
	}

	/**
	 * A form part made to be sent, without a body yet.
	 *
	 * @param type     one of the TYPE_ values; gives the default content type
	 * @param name     the field name
	 * @param partKind {@link #PART_FILE} or {@link #PART_FIELD}
	 * @param fileName the file name of a file part, or null
	 */
	public ContextHolder(ContextHolder parent, int type, String name, int partKind, String fileName)
	{
		// Starts with an empty body, never null, so getBody can copy it before setBody is called.
		this(parent, type, new byte[0], partKind, fileName);
		// Set after delegating, because the delegated constructor leaves the name null.
		this.name = name;
	}

	/**
	 * A form part made to be sent, with its body; its name is set later.
	 */
	public ContextHolder(ContextHolder parent, int type, byte[] body, int partKind, String fileName)
	{
		this(parent, contentType(TYPE_DEFAULTS[type]), body);
		this.partKind = partKind;
		this.fileName = fileName;
	}

	static ContentType contentType(String type)
	{
		try
		{
			return new ContentType(type);
		}
		catch (jakarta.mail.internet.ParseException e)
		{
			throw new IllegalArgumentException("Not a content type: " + type, e);
		}
	}

	public void setParent(ContextHolder parent)
	{
		this.parent = parent;
	}

	public void setContentType(String type)
	{
		this.contentType = contentType(type);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setBody(byte[] body)
	{
		// Copies the array, so later changes by the caller do not reach this part. Null becomes an
		// empty body.
		this.body = null == body ? new byte[0] : body.clone();
	}

	/**
	 * Adds a part to this multipart entity; the part's parent becomes this entity.
	 */
	public void addPart(ContextHolder part)
	{
		part.setParent(this);
		// There is no duplicate check: adding the same part twice lists it twice.
		parts.add(part);
	}

	public java.util.List<ContextHolder> getParts()
	{
		// The live list, not a copy; changes to it change the parts.
		return parts;
	}

	/**
	 * The headers of this part in a multipart/form-data body: its disposition (field name and,
	 * for a file, file name) and, for a file, its content type.
	 */
	String getPartHeaders()
	{
		StringBuilder headers = new StringBuilder("Content-Disposition: form-data; name=\"").append(quote(name)).append('"');
		if (partKind == PART_FILE)
		{
			// Writes the full content type with its parameters, unlike getContentType, which gives
			// only the base type.
			headers.append("; filename=\"").append(quote(fileName)).append("\"\r\nContent-Type: ").append(contentType);
		}
		// Each header line ends with CRLF. The blank line that ends the headers is not added here.
		return headers.append("\r\n").toString();
	}

	private static String quote(String value)
	{
		// Backslashes are escaped first, so those added before quotes are not doubled. CR and LF
		// are dropped so a value cannot end the header line. Example: a"b\c becomes a\"b\\c.
		return null == value ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "");
	}

	/**
	 * Reads the entity (headers, a blank line, the body).
	 *
	 * @param parent the entity it is part of, or null
	 * @throws ParseException if the headers or the content type cannot be read
	 */
	public static ContextHolder create(ContextHolder parent, byte[] entity) throws ParseException, IOException
	{
		try
		{
			// A session from empty properties, used only to parse; nothing is sent.
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(entity));
			String type = message.getContentType();
			// A missing Content-Type header is read as text/plain.
			ContentType contentType = new ContentType(type == null ? "text/plain" : type);
			try (InputStream in = message.getInputStream())
			{
				// getInputStream decodes the transfer encoding (e.g. base64), so the stored body
				// is already decoded.
				return new ContextHolder(parent, contentType, in.readAllBytes());
			}
		}
		catch (MessagingException e)
		{
			// Error offset 0: where in the entity the fault lies is not known.
			throw new ParseException("Cannot read the MIME entity: " + e.getMessage(), 0);
		}
	}

	public ContextHolder getParent()
	{
		return parent;
	}

	public String getContentType()
	{
		// Only type/subtype, without parameters such as charset.
		return contentType.getBaseType();
	}

	public int getType()
	{
		String base = contentType.getBaseType().toLowerCase(Locale.ROOT);
		// Checked before the primary type, which for both names is "application". The standard and
		// the x- name both count.
		if (base.equals("application/pkcs7-mime") || base.equals("application/x-pkcs7-mime"))
		{
			return TYPE_PKCS7;
		}
		switch (contentType.getPrimaryType().toLowerCase(Locale.ROOT))
		{
			case "text":
				return TYPE_TEXT;
			case "multipart":
				return TYPE_MULTIPART;
			case "message":
				return TYPE_MESSAGE;
			case "image":
				return TYPE_IMAGE;
			case "audio":
				return TYPE_AUDIO;
			case "video":
				return TYPE_VIDEO;
			// Any other primary type, unknown ones included, counts as application.
			default:
				return TYPE_APPLICATION;
		}
	}

	public String getTypeName()
	{
		return TYPE_NAMES[getType()] + " (" + contentType.getBaseType() + ")";
	}

	/**
	 * For S/MIME: signed, enveloped (also when the smime-type is not given) or compressed; else
	 * plain (multipart/signed counts as plain, its content is readable).
	 */
	public int getEncryptionState()
	{
		if (getType() != TYPE_PKCS7)
		{
			return STATE_PLAIN;
		}
		String smimeType = contentType.getParameter("smime-type");
		if ("signed-data".equalsIgnoreCase(smimeType) || "certs-only".equalsIgnoreCase(smimeType))
		{
			return STATE_SIGNED;
		}
		return "compressed-data".equalsIgnoreCase(smimeType) ? STATE_COMPRESSED : STATE_ENVELOPED;
	}

	/**
	 * The body, decoded from its transfer encoding.
	 */
	public byte[] getBody()
	{
		// A copy, so callers cannot change the stored body.
		return body.clone();
	}

	/**
	 * The server's factory of document files (temporary and storage files), or null if it has
	 * none: then documents are kept in the database.
	 */
	public static ContainerFactory getContainerFactory()
	{
		return containerFactory;
	}

	public static void setContainerFactory(ContainerFactory factory)
	{
		containerFactory = factory;
	}

	/**
	 * The document store of the current request's session, or null when the request has none.
	 */
	public static DocumentStore getDocumentStore()
	{
		try
		{
			return ServiceLocator.getService(StoreProvider.class).getStore();
		}
		catch (ConfigException e)
		{
			return null;
		}
	}
}
