/*
 * Converts signature annotation settings held in a PDFAnnotationDataItem to and from a flat
 * key/value form, and builds the item's contact-info text. toMap turns an item into a map under
 * either long or short key names, and encode serialises that map to JSON. The decode methods parse
 * text, plain or Base64, back into a map that fromDataMap reads into a new item. buildContactInfo
 * works on its own: it composes a contact string from name, title, department, position and mail
 * according to a numeric type from 0 to 25, and stores it on the given item. The only shared state
 * is the static key and separator tables, so the methods need no call order.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;

public final class PdfAnnotationDataCodec
{
	/**
	 * Separators used when the full name contains a comma and is read as 'Last, First'.
	 */
	private static final char[] listSeparators = new char[] {',', ';'};
	/**
	 * Separators for names without a comma, read as 'First Middle Last'.
	 */
	private static final char[] nameSeparators = new char[] {' ', ',', ';'};

	/**
	 * List of long key attributes for conversion in {@link CheckoutSession}
	 */
	private static String[] fullKeyNames = new String[] {
		"formfield",
		"outline",
		"display",
		"reason",
		"contactinfo",
		"location",
		"showdate",
		"position",
		"width",
		"height",
		"padding",
		"coordinates",
		"showcontactinfo",
		"fontsize",
		"fontcolor",
		"bgcolor",
		"usespercent",
		"pageno",
		"sigPosTemplateId",
		"sigPosKeyword",
		"sigPosAlignment",
		"showtime",
		"endorsement",
		"initials",
		"virtual",
		"contactinfotype",
		"qrcode"
	};

	/**
	 * List of short key attributes for conversion in {@link CheckoutSession}
	 */
	private static String[] shortKeyNames = new String[] {
		"f",
		"o",
		"d",
		"r",
		"c",
		"l",
		"sd",
		"pos",
		"w",
		"h",
		"p",
		"coord",
		"sc",
		"fs",
		"fc",
		"bgc",
		"perc",
		"page",
		"spt",
		"spk",
		"spa",
		"st",
		"is_e",
		"is_i",
		"virt",
		"cit",
		"is_qr"
	};

	/**
	 * Uses the long key names, for example 'reason' rather than 'r'.
	 */
	public static Map<String, Object> toMap(PDFAnnotationDataItem item)
	{
		return toMap(item, false);
	}

	/**
	 * Returns null for a null item. Keys are taken by index from one of the two name tables, so
	 * fullKeyNames and shortKeyNames must keep the same order. Form field, outline, reason,
	 * contact info, location, coordinates, colors, template id and keyword are left out when null,
	 * while the scalar flags and numbers are always written.
	 */
	public static Map<String, Object> toMap(PDFAnnotationDataItem item, boolean bShortKeyNames)
	{
		if (item != null) {
			Map<String, Object> obj = new HashMap<>();
			String[] keyNames = bShortKeyNames ? shortKeyNames : fullKeyNames;
			if (item.getPdfSigPositionInFormField() != null) {
				obj.put(keyNames[0], item.getPdfSigPositionInFormField());
			}
			if (item.getPdfSigPositionInOutlineName() != null) {
				obj.put(keyNames[1], item.getPdfSigPositionInOutlineName());
			}
			obj.put(keyNames[2], item.getPdfDisplayAnnotation());
			if (item.getPdfSigReason() != null) {
				obj.put(keyNames[3], item.getPdfSigReason());
			}
			if (item.getPdfSigContactInfo() != null) {
				obj.put(keyNames[4], item.getPdfSigContactInfo());
			}
			if (item.getPdfSigLocation() != null) {
				obj.put(keyNames[5], item.getPdfSigLocation());
			}
			obj.put(keyNames[6], item.getPdfSigShowDate());
			obj.put(keyNames[7], item.getPdfSigPosition());
			obj.put(keyNames[8], Integer.valueOf(item.getPdfSigWidth()));
			obj.put(keyNames[9], Integer.valueOf(item.getPdfSigHeight()));
			obj.put(keyNames[10], Integer.valueOf(item.getPdfSigPadding()));
			// With an explicit position array, its first element is written as the page number, so
			// an array starting {2, ...} gives page 2; otherwise the item's own page field is
			// used.
			if (item.getPdfSigPositionArray() != null) {
				int[] pos = item.getPdfSigPositionArray();
				obj.put(keyNames[11], pos);
				obj.put(keyNames[17], Integer.valueOf(pos[0]));
			} else {
				obj.put(keyNames[17], Integer.valueOf(item.getPdfSignaturePositionOnPage()));
			}
			obj.put(keyNames[12], item.getPdfSigShowContactInfo());
			obj.put(keyNames[13], Integer.valueOf(item.getPdfSigFontSize()));
			if (item.getPdfSigFontColor() != null) {
				obj.put(keyNames[14], item.getPdfSigFontColor());
			}
			if (item.getPdfSigBackgroundColor() != null) {
				obj.put(keyNames[15], item.getPdfSigBackgroundColor());
			}
			obj.put(keyNames[16], item.isPdfSignaturePositionUsesPercent());
			if (item.getSigPosTemplateId() != null) {
				obj.put(keyNames[18], item.getSigPosTemplateId());
			}
			if (item.getSigPosKeyword() != null) {
				obj.put(keyNames[19], item.getSigPosKeyword());
			}
			obj.put(keyNames[20], Integer.valueOf(item.getSigPosAlignment()));
			obj.put(keyNames[21], item.getPdfSigShowTime());
			obj.put(keyNames[22], item.getIsEndorsement());
			obj.put(keyNames[23], item.getIsInitials());
			obj.put(keyNames[26], item.isQrcode());
			obj.put(keyNames[24], item.getIsVirtualFormField());
			obj.put(keyNames[25], Integer.valueOf(item.getPdfSigAnnotContactInfoTypeId()));
			return obj;
		}
		return null;
	}

	/**
	 * Returns null when the item is null; any serialiser failure is rethrown as ConfigException
	 * with the cause kept.
	 */
	public static String encode(PDFAnnotationDataItem item, boolean bShortKeyNames) throws ConfigException {
		Map<String, Object> annotationDataObject = toMap(item, bShortKeyNames);
		if (annotationDataObject != null) {

			try {
				return PdfAnnotationSerializer.toJson(annotationDataObject, false);
			} catch (Exception e) {
				throw new ConfigException("Cannot encode pdf annotation data item: " + e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Base64-decodes and then deserialises. Only those two steps are wrapped in ConfigException,
	 * so a number-format error while fromDataMap reads the fields escapes as a runtime exception.
	 * Null input yields null.
	 */
	public static PDFAnnotationDataItem decodeBase64(String encodedDataMap) throws ConfigException {
		CheckoutSession decodedDataMap = null;
		if (encodedDataMap != null) {
			try {
				final byte[] decoded = Base64Codec.decode(encodedDataMap);
				decodedDataMap = PdfAnnotationDeserializer.deserialize(decoded);
			} catch (Exception e) {
				throw new ConfigException("Cannot decode base64 encoded pdf annotation data item: " + e.getMessage(), e);
			}
			return fromDataMap(decodedDataMap);
		}
		// No data
		return null;
	}

	/**
	 * Same as decodeBase64 but deserialises the text directly, without Base64 decoding.
	 */
	public static PDFAnnotationDataItem decode(String encodedDataMap) throws ConfigException {
		CheckoutSession decodedDataMap = null;
		if (encodedDataMap != null) {
			try {
				decodedDataMap = PdfAnnotationDeserializer.deserialize(encodedDataMap);
			} catch (Exception e) {
				throw new ConfigException("Cannot decode base64 encoded pdf annotation data item: " + e.getMessage(), e);
			}
			return fromDataMap(decodedDataMap);
		}
		// No data
		return null;
	}

	/**
	 * Tries plain text first. Any failure there is logged and the same string is retried as
	 * Base64, whose ConfigException then reaches the caller. A null string returns null from the
	 * first attempt, with no retry.
	 */
	public static PDFAnnotationDataItem decodeAny(String encodedDataMap) throws ConfigException {
		try {
			return decode(encodedDataMap);
		} catch (Exception e) {
			Log.error(e);
		}

		return decodeBase64(encodedDataMap);
	}

	/**
	 * Picks the key table by detection: if any long name is present the long table is used,
	 * otherwise the short one, so in a map mixing both styles only the long names are read. Each
	 * value is read as a string and parsed, and absent keys leave the new item's defaults
	 * untouched.
	 */
	private static PDFAnnotationDataItem fromDataMap(CheckoutSession decodedDataMap) {
		String[] keyNames = shortKeyNames;
		for (String key : fullKeyNames) {
			if (decodedDataMap.has(key)) {
				keyNames = fullKeyNames;
				break;
			}
		}
		PDFAnnotationDataItem item = new PDFAnnotationDataItem();
		item.setPdfSigPositionInFormField(decodedDataMap.getString(keyNames[0]));
		item.setPdfSigPositionInOutlineName(decodedDataMap.getString(keyNames[1]));
		String s = decodedDataMap.getString(keyNames[2]);
		if (s != null) {
			item.setPdfDisplayAnnotation(Boolean.parseBoolean(s));
		}
		item.setPdfSigReason(decodedDataMap.getString(keyNames[3]));
		item.setPdfSigContactInfo(decodedDataMap.getString(keyNames[4]));
		item.setPdfSigLocation(decodedDataMap.getString(keyNames[5]));
		s = decodedDataMap.getString(keyNames[6]);
		if (s != null) {
			item.setPdfSigShowDate(Boolean.parseBoolean(s));
		}
		// Position, width, height, padding, font size and contact info type are parsed without a
		// guard, so a non-numeric value throws NumberFormatException out of this method.
		s = decodedDataMap.getString(keyNames[7]);
		if (s != null) {
			item.setPdfSigPosition(Integer.parseInt(s));
		}
		s = decodedDataMap.getString(keyNames[8]);
		if (s != null) {
			item.setPdfSigWidth(Integer.parseInt(s));
		}
		s = decodedDataMap.getString(keyNames[9]);
		if (s != null) {
			item.setPdfSigHeight(Integer.parseInt(s));
		}
		s = decodedDataMap.getString(keyNames[10]);
		if (s != null) {
			item.setPdfSigPadding(Integer.parseInt(s));
		}
		// Coordinates arrive as a list of longs and are narrowed with intValue; a value that is
		// not a list is logged and the coordinates stay unset.
		if (decodedDataMap.has(keyNames[11])) {
			try {
				List< Long> values = decodedDataMap.get(keyNames[11]).toLongList();
				int[] pos = null;
				if (values != null) {
					pos = new int[values.size()];
					int i = 0;
					for (Long l : values) {
						pos[i++] = l.intValue();
					}
				}
				item.setPdfSigPositionArray(pos);
			} catch (TypeMismatchException ignored) {
				Log.error(ignored);
			}
		}
		s = decodedDataMap.getString(keyNames[12]);
		if (s != null) {
			item.setPdfSigShowContactInfo(Boolean.parseBoolean(s));
		}
		s = decodedDataMap.getString(keyNames[13]);
		if (s != null) {
			item.setPdfSigFontSize(Integer.parseInt(s));
		}
		// Colors are copied component by component into a float array; a type mismatch is logged
		// and skipped, as with the coordinates.
		if (decodedDataMap.has(keyNames[14])) {
			try {
				List<Float> values = decodedDataMap.get(keyNames[14]).toFloatList();
				float[] c = null;
				if (values != null) {
					c = new float[values.size()];
					int i = 0;
					Iterator<Float> itr = values.iterator();
					while (itr.hasNext()) {
						c[i++] = itr.next().floatValue();
					}
				}
				item.setPdfSigFontColor(c);
			} catch (TypeMismatchException ignored) {
				Log.error(ignored);
			}
		}
		// Same conversion as for the font color.
		if (decodedDataMap.has(keyNames[15])) {
			try {
				List<Float> values = decodedDataMap.get(keyNames[15]).toFloatList();
				float[] c = null;
				if (values != null) {
					c = new float[values.size()];
					int i = 0;
					Iterator<Float> itr = values.iterator();
					while (itr.hasNext()) {
						c[i++] = itr.next().floatValue();
					}
				}
				item.setPdfSigBackgroundColor(c);
			} catch (TypeMismatchException ignored) {
				Log.error(ignored);
			}
		}
		s = decodedDataMap.getString(keyNames[16]);
		if (s != null) {
			item.setPdfSignaturePositionUsesPercent(Boolean.parseBoolean(s));
		}
		// Page, template id and alignment are each parsed inside their own try, so a bad value is
		// logged and only that field is skipped.
		s = decodedDataMap.getString(keyNames[17]);
		if (s != null) {
			try {
				item.setPdfSignaturePositionOnPage(Integer.parseInt(s));
			} catch (Exception ignored) {
				Log.error(ignored);
			}
		}
		s = decodedDataMap.getString(keyNames[18]);
		if (s != null) {
			try {
				item.setSigPosTemplateId(Long.valueOf(s));
			} catch (Exception ignored) {
				Log.error(ignored);
			}
		}
		s = decodedDataMap.getString(keyNames[19]);
		if (s != null) {
			item.setSigPosKeyword(s);
		}
		s = decodedDataMap.getString(keyNames[20]);
		if (s != null) {
			try {
				item.setSigPosAlignment(Integer.parseInt(s));
			} catch (Exception ignored) {
				Log.error(ignored);
			}
		}
		s = decodedDataMap.getString(keyNames[21]);
		if (s != null) {
			item.setPdfSigShowTime(Boolean.parseBoolean(s));
		}
		s = decodedDataMap.getString(keyNames[22]);
		if (s != null) {
			item.setIsEndorsement(Boolean.parseBoolean(s));
		}
		s = decodedDataMap.getString(keyNames[23]);
		if (s != null) {
			item.setIsInitials(Boolean.parseBoolean(s));
		}
		// the qrcode flag is carried over as the item type
		s = decodedDataMap.getString(keyNames[26]);
		// parseBoolean treats null as false, so a missing flag leaves the type as created; here
		// the flag can only set the QR type, never clear it.
		if (Boolean.parseBoolean(s)) {
			item.setType(PDFAnnotationDataItemType.QR_CODE.getValue());
		}
		s = decodedDataMap.getString(keyNames[24]);
		if (s != null) {
			item.setIsVirtualFormField(Boolean.parseBoolean(s));
		}
		s = decodedDataMap.getString(keyNames[25]);
		if (s != null) {
			item.setPdfSigAnnotContactInfoTypeId(Integer.parseInt(s));
		}

		return item;
	}

	/**
	 * @param itemToEnhance        PDF annotation data item
	 * @param contactInfoType      pdf signature annotation contact info type, valid from 0 to 25
	 * @param signerName           used as contact info for type 0 if it has text
	 * @param contactInfoFullName  In the form: 'First Middle Last' or 'Last, First'
	 * @param title                of the signer
	 * @param contactInfoFirstName first name of the signer
	 * @param contactInfoLastName  last name of the signer
	 * @param signerDepartment     PDF signature annotation contact info part
	 * @param signerPosition       PDF signature annotation contact info part
	 * @param signerMail           PDF signature annotation contact info part
	 */
	public static void buildContactInfo(
		PDFAnnotationDataItem itemToEnhance,
		int contactInfoType,
		String signerName,
		String contactInfoFullName,
		String title,
		String contactInfoFirstName,
		String contactInfoLastName,
		String signerDepartment,
		String signerPosition,
		String signerMail
	) {
		// Type 0 with a non-blank signer name uses that name directly. Every other path builds the
		// text in a StringBuilder and always overwrites the item's contact info, even with an
		// empty string.
		if (contactInfoType == 0 && StringUtils.hasText(signerName)) {
			itemToEnhance.setPdfSigContactInfo(signerName);
		} else {
			StringBuilder contactInfo = new StringBuilder();
			String firstName = null;
			String lastName = null;
			// Splits the full name into first and last names. The first-name types use these as a
			// fallback, and the last-name types prefer the parsed last name over the explicit one.
			if (!StringUtils.isEmpty(contactInfoFullName)) {
				String[] nameParts;
				// A comma marks the 'Last, First' form, so the last part becomes the first name
				// and the first part becomes the last name.
				boolean isEmailStyledName = contactInfoFullName.contains(",");
				if (isEmailStyledName) {
					nameParts = StringUtils.split(contactInfoFullName, listSeparators);
				} else {
					nameParts = StringUtils.split(contactInfoFullName, nameSeparators);
				}
				if (nameParts == null || nameParts.length == 0) {
					// no firstName & last name -> leave it null.
				} else {
					if (nameParts.length > 1) {
						if (isEmailStyledName) {
							firstName = nameParts[nameParts.length - 1].trim();
							lastName = nameParts[0].trim();
						} else {
							// The first name starts after the last known title. For example, 'Dr.
							// First Last' splits into three parts, and the title at index 0 moves
							// the index to 1, giving first name 'First' and last name 'Last'.
							int firstNameIndex = 0;
							// Known titles
							Set<String> titles = new HashSet<String>(Arrays.asList("Dr.", "PhD"));
							// Find first name by ignoring known titles
							for (int i = 0; i < nameParts.length; i++) {
								if (titles.contains(nameParts[i])) {
									firstNameIndex = i + 1;
								}
							}
							// Use first part of name as first name if no part follows the last known title
							if (firstNameIndex >= nameParts.length) {
								firstNameIndex = 0;
							}
							firstName = nameParts[firstNameIndex].trim();
							lastName = nameParts[nameParts.length - 1].trim();
						}
					} else if (nameParts.length == 1) {
						firstName = nameParts[0].trim();
						lastName = "";
					}
				}
			}
			// Types 1 to 24 fall in groups of three. Remainder 1 (1, 4, ... 22) gives the full
			// name, remainder 2 the first name, and remainder 0 the last name; type 0 uses the raw
			// full name and 25 adds no name. The second switch then appends extras per group.
			if (contactInfoType >= 0 && contactInfoType <= 25) {
				switch (contactInfoType) {
					case 0:
						if (contactInfoFullName != null) {
							contactInfo.append(contactInfoFullName);
						}
						break;
					case 1: // full name
					case 4:
					case 7:
					case 10:
					case 13:
					case 16:
					case 19:
					case 22:
					{
						// The title is prefixed unless the full name already starts with it.
						// Without a full name, the text is assembled from title, first and last
						// name with single spaces, skipping nulls.
						if (!StringUtils.isEmpty(contactInfoFullName)) {
							if (title != null && !contactInfoFullName.startsWith(title)) {
								contactInfo.append(title);
								contactInfo.append(" ");
							}
							contactInfo.append(contactInfoFullName);
						} else if (contactInfoFirstName != null || contactInfoLastName != null) {
							if (title != null) {
								contactInfo.append(title);
							}
							if (contactInfoFirstName != null) {
								if (contactInfo.length() > 0) {
									contactInfo.append(" ");
								}
								contactInfo.append(contactInfoFirstName);
							}
							if (contactInfoLastName != null) {
								if (contactInfo.length() > 0) {
									contactInfo.append(" ");
								}
								contactInfo.append(contactInfoLastName);
							}
						}
						break;
					}
					case 2: // first name
					case 5:
					case 8:
					case 11:
					case 14:
					case 17:
					case 20:
					case 23:
					{

						// An explicit first name takes precedence over the one parsed from the
						// full name.
						if (contactInfoFirstName != null) {
							contactInfo.append(contactInfoFirstName);
						} else if (firstName != null) {
							contactInfo.append(firstName);
						}
						break;
					}
					case 3: // last name
					case 6:
					case 9:
					case 12:
					case 15:
					case 18:
					case 21:
					case 24:
					{
						// Title plus explicit last name survives only when no parsed last name
						// exists; a parsed last name, from either branch below, replaces it.
						String contactInfoPart = null;
						if (title != null && null != contactInfoLastName) {
							contactInfoPart = title + " " + contactInfoLastName;
						}
						if (title == null && null != lastName && null != contactInfoLastName && lastName.endsWith(contactInfoLastName)) {
							contactInfoPart = lastName;
						} else if (lastName != null) {
							contactInfoPart = lastName;
						}
						if (null != contactInfoPart) {
							contactInfo.append(contactInfoPart);
						}
						break;
					}
					default:
						break;
				}

				// Extras are joined with ', ' in a fixed order of department, position, mail.
				// Types 4-6 and 25 add mail, 7-9 position, 10-12 position and mail, 13-15
				// department, 16-18 department and position, 19-21 department and mail, 22-24 all
				// three, and 0-3 nothing. For type 22 with full name 'First Last', department D,
				// position P and mail M, the result is 'First Last, D, P, M'.
				switch (contactInfoType) {
					case 4:
					case 5:
					case 6:
					case 25:
					{
						appendContactPart(signerMail, contactInfo);
						break;
					}
					case 16:
					case 17:
					case 18:
					{
						// Falls through so the position is added as well.
						appendExtraPart(signerDepartment, contactInfo);
						// no break
					}
					case 7:
					case 8:
					case 9:
					{
						appendDetailPart(signerPosition, contactInfo);
						break;
					}
					case 22:
					case 23:
					case 24:
					{
						// Falls through so position and mail are added as well.
						appendExtraPart(signerDepartment, contactInfo);
						// no break
					}
					case 10:
					case 11:
					case 12:
					{
						appendDetailPart(signerPosition, contactInfo);
						appendContactPart(signerMail, contactInfo);
						break;
					}
					case 13:
					case 14:
					case 15:
					{
						appendExtraPart(signerDepartment, contactInfo);
						break;
					}
					case 19:
					case 20:
					case 21:
					{
						appendExtraPart(signerDepartment, contactInfo);
						appendContactPart(signerMail, contactInfo);
						break;
					}
					default:
						break;
				}

			} else {
				// Types outside 0 to 25 fall back to the raw full name, or to empty text if that
				// is null.
				Log.warn("Found invalid pdf signature annotation contact info type '"
					+ contactInfoType
					+ "'. Use common name for signature annotation.");
				if (contactInfoFullName != null) {
					contactInfo.append(contactInfoFullName);
				}
			}
			itemToEnhance.setPdfSigContactInfo(contactInfo.toString());
		}
	}

	/**
	 * Each append helper skips blank values and adds ', ' only when text already exists, so no
	 * leading comma appears; type 25 with mail M yields just 'M'.
	 */
	private static void appendContactPart(String signerMail, StringBuilder contactInfo) {
		if (StringUtils.hasText(signerMail)) {
			if (contactInfo.length() > 0) {
				contactInfo.append(", ");
			}
			contactInfo.append(signerMail);
		}
	}

	private static void appendDetailPart(String signerPosition, StringBuilder contactInfo) {
		if (StringUtils.hasText(signerPosition)) {
			if (contactInfo.length() > 0) {
				contactInfo.append(", ");
			}
			contactInfo.append(signerPosition);
		}
	}

	private static void appendExtraPart(String signerDepartment, StringBuilder contactInfo) {
		if (StringUtils.hasText(signerDepartment)) {
			if (contactInfo.length() > 0) {
				contactInfo.append(", ");
			}
			contactInfo.append(signerDepartment);
		}
	}
}
