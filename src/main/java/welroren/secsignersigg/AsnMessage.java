/*
 * Converts the portal's business objects to and from ASN.1 sequences, and reads and writes the
 * version part of a protocol message header. Each encode method writes its required fields
 * untagged in a fixed order and then its optional fields as tagged components in rising tag order.
 * The matching decode method reads the required fields by position. For each optional tag it
 * checks whether the component at the current position carries that tag, and it advances only on a
 * match. Composite encoders nest the smaller ones, so changing one layout changes every structure
 * that contains it. The header methods extend the superclass header: writeHeader appends a
 * sequence with the version and an optional session ID, and parseHeader reads it back into this
 * instance.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.DocumentFlags;
import welroren.mobile.portal.bo.DraftReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.StatusHstry;
import welroren.user.bo.UserCertificate;

/**
 * Base class of protocol messages that are encoded in ASN.1.
 * 
 */
public abstract class AsnMessage extends SecSignBaseMessage {

	/**
	 * Value that is written as the protocol version into the header.
	 */
	public static int defaultBufferSize = 128*1024;

	/**
	 * The protocol version.
	 */
	private int version;
	
	/**
	 * Version number taken from the other side's header. It stays 0 until parseHeader has read a
	 * header, and is read back through getPeerVersion; it is separate from the version this side
	 * writes.
	 */
	private int peerVersion = 0;
	
	/**
	 * The session ID (optional).
	 */
	private byte[] sessionId;
	
	/**
	 * Create a new instance of the object.
	 * 
	 * @param messageType      the message type
	 * @param messageSubtype   the message subtype
	 */
	protected AsnMessage (int messageType, int messageSubtype) {
		super(messageType, messageSubtype);
		// The version that writeHeader sends comes from the static defaultBufferSize, which is
		// 128*1024 = 131072 unless it is changed before construction. Each instance copies the
		// value here, so a later change to the static does not affect instances that already
		// exist.
		this.version = AsnMessage.defaultBufferSize;
	}
	
	/**
	 * Parse the message header and place all data into the object's fields.
	 * 
	 * @param header      buffer where the header data shall be taken from
	 *  
	 * @return            the position after the parsed header elements
	 */
	@Override
	public int parseHeader(final ASNSequence header) throws ParseException {
		// The superclass reads its own leading components and returns the index of the first one
		// left over. The version sequence must sit exactly at that index.
		int headerPosition = super.parseHeader(header);
		// Parse the message header
		if (!(header.getComponent(headerPosition) instanceof ASNSequence)) {
			// A header without a sequence at the expected index is rejected. Like every
			// ParseException raised in this class, it carries error offset 0.
			throw new ParseException("Message header is not of type " +
					"ASNSequenceOrSet", 0);
		} else {
			// The post-increment reads the component at the current index and moves headerPosition
			// past it. The value returned therefore already covers the version sequence, and a
			// subclass can continue parsing from there.
			final ASNSequence versionSeq = (ASNSequence) header
					.getComponent(headerPosition++);
			// Get version number
			if (!(versionSeq.getComponent(0) instanceof ASNInteger)) {
				throw new ParseException("Parameter 'versionNumber' is not " +
						"of type ASNInteger", 0);
			} else {
				// BigInteger.intValue keeps the low 32 bits of the peer's number. The result is
				// stored only in peerVersion and is never compared with this side's own version
				// here.
				this.peerVersion = ((ASNInteger) (versionSeq.getComponent(0)))
						.getValue().intValue();
				
				// The session ID is optional. When the version sequence has only one component,
				// sessionId keeps whatever value it had, so a value stored earlier through
				// setSessionId survives parsing.
				if (versionSeq.getComponentCount() > 1) {
					if (!(versionSeq.getComponent(1) instanceof ASNOctetString)) {
						throw new ParseException("Parameter 'sessionId' is not of type ASNOctetString", 0);
					}
					
					// getOctets can throw IOException. It is turned into a ParseException so that
					// callers of parseHeader handle a single exception type.
					try {
						this.sessionId = ((ASNOctetString) versionSeq.getComponent(1)).getOctets();
					} catch (IOException e) {
						throw new ParseException("Could not get the session ID's value: " + e.getMessage(), 0);
					}
				}
			}
		}
		return headerPosition;
	}

	/**
	 * 
	 * @param header sequence to write the header into.
	 * 
	 * @throws ParseException Thrown if some error occurs. 
	 */
	@Override
	public void writeHeader(final ASNSequence header) throws ParseException {
		// The superclass part is written first, and parseHeader reads in the same order. Changing
		// the order of these calls would misalign every header read by the other side.
		super.writeHeader(header);
		
		// The version sequence always holds the version integer. It holds a second octet-string
		// component only when a session ID is set, and parseHeader tells the two cases apart by
		// the component count.
		final ASNSequence versionSeq = new ASNSequence(true);
		header.addComponent(versionSeq);
		versionSeq.addComponent(new ASNInteger(BigInteger.valueOf(this.version)));
		if (null != this.sessionId) {
			versionSeq.addComponent(new ASNOctetString(this.sessionId));
		}
	}

	/**
	 * Returns 0 until parseHeader has run, because the field starts at 0 and only parseHeader
	 * assigns it.
	 */
	public int getPeerVersion() {
		return this.peerVersion;
	}

	/**
	 * Return the name of the actual message type.
	 * 
	 * @return the name of the message type
	 */
	public abstract String getTypeName ();
	
	/**
	 * Returns the field itself. This is either the array given to setSessionId or the one
	 * parseHeader took from the peer's header, whichever was stored last.
	 */
	public byte[] getSessionId() {
		return this.sessionId;
	}

	/**
	 * The session the request is made in (the portal desktop session ID a login gave), written
	 * in the header.
	 */
	public void setSessionId(byte[] sessionId) {
		// Stores the reference as given. Null makes writeHeader leave the session ID out of the
		// version sequence.
		this.sessionId = sessionId;
	}

	/**
	 * Encode a single SharedAccess object.
	 * @param access the object
	 * @return its representation
	 * @throws ParseException thrown if an error occurred
	 */
	public static ASNSequence encodeSharedAccess (final welroren.mobile.portal.bo.SharedAccess access)
	throws ParseException
	{
		// Fixed layout, in this order: id, owner SecSign id, creation time, one tagged target,
		// four permission flags, access count, maximum access count, comment and secret. An
		// optional tag 3 receiver address comes last. decodeSharedAccess reads the same positions.
		final ASNSequence result = new ASNSequence(true);
		
		result.addComponent(new ASNInteger(BigInteger.valueOf(access.getId().longValue())));
		result.addComponent(new ASNUTF8String(access.getOwnerSecSignId()));
		result.addComponent(new ASNTime(access.getDateCreated(), true));
		// Exactly one target is written even when several IDs are set. The document ID wins, then
		// the message ID, then the folder ID. For example, documentId 7 with folderId 3 writes
		// only [0] 7, so the decoded object has only the document ID. With none set, encoding
		// fails.
		if (null != access.getDocumentId()) {
			result.addComponent(new ASNTagged(new ASNInteger(BigInteger.valueOf(access.getDocumentId().longValue())), 0, false));
		} else if (null != access.getMessageId()) {
			result.addComponent(new ASNTagged(new ASNInteger(BigInteger.valueOf(access.getMessageId().longValue())), 1, false));
		} else if (null != access.getFolderId()) {
			result.addComponent(new ASNTagged(new ASNInteger(BigInteger.valueOf(access.getFolderId().longValue())), 2, false));
		} else {
			throw new ParseException("Neither document ID nor message ID nor folder ID are set "
					+ "in the SharedAccess object.", 0);
		}
		
		// The Boolean and Integer getters here are unboxed, so every permission, both counts and
		// the secret must be non-null. Otherwise a NullPointerException is thrown instead of a
		// ParseException.
		result.addComponent(AsnBoolean.getInstance(access.getReadPermission().booleanValue()));
		result.addComponent(AsnBoolean.getInstance(access.getWritePermission().booleanValue()));
		result.addComponent(AsnBoolean.getInstance(access.getDeletePermission().booleanValue()));
		result.addComponent(AsnBoolean.getInstance(access.getSharePermission().booleanValue()));
		
		result.addComponent(new ASNInteger(BigInteger.valueOf(access.getAccessCount().intValue())));
		result.addComponent(new ASNInteger(BigInteger.valueOf(access.getMaxAccessCount().intValue())));
		
		// A null comment is written as the empty string. After decoding, the comment is therefore
		// never null.
		result.addComponent(new ASNUTF8String(access.getComment() != null ? access.getComment() : ""));
		
		result.addComponent(new ASNOctetString(access.getSecret().getBytes()));
		
		// The receiver address is the only optional field and the last component. It is tagged 3
		// so that the decoder can tell it apart from the fixed fields.
		if (access.getReceiverAddress() != null) {
			result.addComponent(new ASNTagged(new ASNUTF8String(access.getReceiverAddress()), 3, false));
		}
		
		return result;
	}
	
	/**
	 * Decode a sequence that represents a SharedAccess object.
	 * @param sequence the sequence
	 * @return the resulting object
	 * @throws ParseException Is thrown if the given sequence does not represent
	 *   a valid BO object.
	 */
	public static welroren.mobile.portal.bo.SharedAccess decodeSharedAccess
	(final ASNSequence sequence) throws ParseException
	{
		// Reads strictly by position with unchecked casts. A component of the wrong type raises
		// ClassCastException rather than ParseException, and a missing required component fails at
		// getComponent.
		welroren.mobile.portal.bo.SharedAccess access =
				new welroren.mobile.portal.bo.SharedAccess();
		int baseIndex = 0;
		
		access.setId(Long.valueOf(
				((ASNInteger) sequence.getComponent(baseIndex++)).getValue().longValue()));
		access.setOwnerSecSignId(sequence.getComponent(baseIndex++).toString());
		access.setDateCreated(((ASNTime) sequence.getComponent(baseIndex++)).getDate());
		
		// Tag 0 means document, 1 means message and 2 means folder, mirroring the encoder. Any
		// other tag is rejected. Only the chosen ID is set on the new object, and the other two
		// keep their default.
		final ASNTagged targetTagged = (ASNTagged) sequence.getComponent(baseIndex++);
		final ASNObject targetId = targetTagged.getObject();
		switch (targetTagged.getTagNumber()) {
		case 0:
			access.setDocumentId(Long.valueOf(((ASNInteger) targetId).getValue().longValue()));
			break;
		case 1:
			access.setMessageId(Long.valueOf(((ASNInteger) targetId).getValue().longValue()));
			break;
		case 2:
			access.setFolderId(Long.valueOf(((ASNInteger) targetId).getValue().longValue()));
			break;
		default:
			throw new ParseException("SharedAccess target has the tag "
					+ targetTagged.getTagNumber() + ".", 0);
		}
		
		access.setReadPermission(Boolean.valueOf(((AsnBoolean) sequence.getComponent(baseIndex++)).booleanValue()));
		access.setWritePermission(Boolean.valueOf(((AsnBoolean) sequence.getComponent(baseIndex++)).booleanValue()));
		access.setDeletePermission(Boolean.valueOf(((AsnBoolean) sequence.getComponent(baseIndex++)).booleanValue()));
		access.setSharePermission(Boolean.valueOf(((AsnBoolean) sequence.getComponent(baseIndex++)).booleanValue()));
		
		access.setAccessCount(Integer.valueOf(((ASNInteger) sequence.getComponent(baseIndex++)).getValue().intValue()));
		access.setMaxAccessCount(Integer.valueOf(((ASNInteger) sequence.getComponent(baseIndex++)).getValue().intValue()));
		
		// The comment and the owner id above are taken through toString of the decoded component,
		// as all the string fields in this class are.
		access.setComment(sequence.getComponent(baseIndex++).toString());
		
		// A secret that cannot be read fails the whole decode. The note content and the document
		// hash further down handle the same failure by logging only.
		try {
			access.setSecret(new BinaryValue(
					((ASNOctetString) sequence.getComponent(baseIndex++)).getOctets()));
		} catch (final IOException cause) {
			throw new ParseException("Can't decode secret of SharedAccess", 0);
		}
		
		// A trailing component is read only if one exists, and it is used only when tagged 3. Any
		// other tag there is ignored, but the component must still be tagged for the cast to
		// succeed.
		if (sequence.getComponentCount() > baseIndex) {
			final ASNTagged tagged = (ASNTagged) sequence.getComponent(baseIndex);
			if (tagged.getTagNumber() == 3) {
				access.setReceiverAddress(tagged.getObject().toString());
			}
		}
		
		return access;
	}
	
	/**
	 * Create an ASN sequence with folder data.
	 * 
	 * @param folder      the folder to encode
	 * @return            sequence object that represents the folder
	 * @throws ParseException Is thrown if the folder cannot be encoded, e.g.
	 *   because some attribute contain an invalid value.
	 */
	public static ASNSequence encodeFolder (final Folder folder)
	throws ParseException {
		// Five required fields come first: id, creation time, folder type (as int), description
		// and name. Optional tags 0 to 7 follow in rising order, each written only when its value
		// is non-null, because decodeFolder expects that order.
		final ASNSequence result = new ASNSequence(true);

		result.addComponent(new ASNInteger(
				BigInteger.valueOf(folder.getId().longValue())));
		result.addComponent(new ASNTime(folder.getDateCreated(), true));
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(folder.getFolderType().intValue())));
		result.addComponent(new ASNUTF8String(folder.getDescription()));
		result.addComponent(new ASNUTF8String(folder.getName()));

		// Tag 0 carries the parent folder's ID. A root folder simply omits it, and the decoder
		// then leaves parentId unset.
		if (null != folder.getParentId()) {
			result.addComponent(new ASNTagged(
					new ASNInteger(BigInteger.valueOf(
							folder.getParentId().longValue())),
					0, false));
		}
		if (null != folder.getDateDeleted()) {
			result.addComponent(new ASNTagged(
					new ASNTime(folder.getDateDeleted(), true),
					1, false));
		}
		// An empty access array still writes tag 2 with an empty sequence, which decodes to an
		// empty array rather than null. The notes under tag 3 behave the same way.
		final FolderAccess[] accessGroupList = folder.getAccesses();
		if (null != accessGroupList) {
			final ASNSequence accessGroups = new ASNSequence(true);
			for (final FolderAccess accessGroup : accessGroupList) {
				// Each access is nested with the full encodeFolderAccess layout. A change there
				// changes this structure too.
				accessGroups.addComponent(encodeFolderAccess(accessGroup));
			}
			result.addComponent(new ASNTagged(accessGroups, 2, false));
		}
		final Note[] notes = folder.getNotes();
		if (null != notes) {
			final ASNSequence noteList = new ASNSequence(true);
			for (final Note note : notes) {
				noteList.addComponent(encodeNote(note));
			}
			result.addComponent(new ASNTagged(noteList, 3, false));
		}
		// The folder status is nested as its own two-field sequence from encodeFolderStatus under
		// tag 4.
		if (null != folder.getStatus()) {
			result.addComponent(new ASNTagged(encodeFolderStatus(
					folder.getStatus()), 4, false));
		}
		if (null != folder.getOwnerId()) {
			result.addComponent(new ASNTagged(
					new ASNInteger(BigInteger.valueOf(
							folder.getOwnerId().longValue())),
					5, false));
		}
		if (null != folder.getCreatorId()) {
			result.addComponent(new ASNTagged(
					new ASNInteger(
							BigInteger.valueOf(
							folder.getCreatorId().longValue())),
					6, false));
		}
		// The list is raw, so every element must be a SharedAccess or the cast fails. The for loop
		// has no body; its update clause encodes each element, and an empty list still writes tag
		// 7 with no entries.
		final List sharedAccs = folder.getSharedAccesses();
		if (null != sharedAccs) {
			final ASNSequence accesses = new ASNSequence(true);
			for (final Iterator i = sharedAccs.iterator();
					i.hasNext();
					accesses.addComponent(encodeSharedAccess((SharedAccess) i.next())));
			result.addComponent(new ASNTagged(accesses, 7, false));
		}
		
		return result;
	}
	
	/**
	 * Create a BO folder object from the sequence. The sequence must be 
	 * the representation of a folder using the ASN.1 structure of this 
	 * protocol.
	 * 
	 * @param folderSeq      sequence to read the folder data from
	 * @return               the folder
	 * @throws ParseException Is thrown if the sequence cannot be parsed
	 *   correctly.
	 */
	public static Folder decodeFolder (final ASNSequence folderSeq)
	throws ParseException {
		// Each optional block looks at the component at pos and advances pos only when the tag
		// matches, so absent fields cost nothing. For example, with [id, date, type, desc, name,
		// [1]date], pos 5 fails the tag 0 test and stays, passes the tag 1 test and becomes 6, and
		// later blocks find no component. Tags must rise: a tag that arrives after a higher one is
		// never matched.
		Folder folder = new Folder();
		int pos = 0;
		
		folder.setId(
				Long.valueOf(((ASNInteger)folderSeq.getComponent(pos++)).getValue().longValue()));
		folder.setDateCreated(((ASNTime)folderSeq.getComponent(pos++)).getDate());
		
		// The folder type is read through intValue and widened to Long, matching the encoder,
		// which writes it through intValue.
		folder.setFolderType(Long.valueOf(
				((ASNInteger)folderSeq.getComponent(pos++)).getValue().intValue()));
		folder.setDescription(folderSeq.getComponent(pos++).toString());
		folder.setName(folderSeq.getComponent(pos++).toString());

		ASNTagged tagged;
		// Every component after the fifth must be tagged. An untagged one raises
		// ClassCastException at this cast.
		if (folderSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)folderSeq.getComponent(pos);
			if (tagged.getTagNumber() == 0) {
				folder.setParentId(Long.valueOf(
						((ASNInteger) tagged.getObject()).getValue().longValue()));
				pos++;
			}
		}

		if (folderSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)folderSeq.getComponent(pos);
			if (tagged.getTagNumber() == 1) {
				folder.setDateDeleted(((ASNTime)tagged.getObject()).getDate());
				pos++;
			}
		}

		// The array is sized from the component count and filled in order, so the accesses keep
		// the sender's order.
		if (folderSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)folderSeq.getComponent(pos);
			if (tagged.getTagNumber() == 2) {
				final ASNSequence accessGroups = (ASNSequence)tagged.getObject();
				final FolderAccess[] accessList =
					new FolderAccess[accessGroups.getComponentCount()];
				for (int i = 0; i<accessGroups.getComponentCount(); i++) {
					accessList[i] = decodeFolderAccess(
							(ASNSequence) accessGroups.getComponent(i));
				}
				folder.setAccesses(accessList);
				pos++;
			}
		}

		if (folderSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)folderSeq.getComponent(pos);
			if (tagged.getTagNumber() == 3) {
				// Notes are gathered in a list and then copied into an array. An empty tag 3
				// sequence yields an empty array, not null.
				final ASNSequence noteSeq = (ASNSequence)tagged.getObject();
				final List noteList = new LinkedList();
				for (int i = 0; i<noteSeq.getComponentCount(); i++) {
					noteList.add(decodeNote(
							(ASNSequence) noteSeq.getComponent(i)));
				}
				folder.setNotes((Note[]) noteList.toArray(new Note[0]));
				pos++;
			}
		}
		
		if (folderSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)folderSeq.getComponent(pos);
			// Tag 4 is decoded through decodeFolderStatus, which reads two fixed positions and
			// does not check the count.
			if (tagged.getTagNumber() == 4) {
				final FolderStatus status = decodeFolderStatus(
						(ASNSequence) tagged.getObject());
				folder.setStatus(status);
				pos++;
			}
		}
		
		if (folderSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)folderSeq.getComponent(pos);
			if (tagged.getTagNumber() == 5) {
				folder.setOwnerId(Long.valueOf(
						((ASNInteger) tagged.getObject()).getValue().longValue()));
				pos++;
			}
		}
		if (folderSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)folderSeq.getComponent(pos);
			if (tagged.getTagNumber() == 6) {
				folder.setCreatorId(Long.valueOf(
						((ASNInteger) tagged.getObject()).getValue().longValue()));
				pos++;
			}
		}

		// Shared accesses are the last known field, so pos is not advanced. Each entry is added
		// through addSharedAccess, and anything after this component is ignored.
		if (folderSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)folderSeq.getComponent(pos);
			if (tagged.getTagNumber() == 7) {
				final ASNSequence accessSequence = (ASNSequence)tagged.getObject();
				for (int i = 0; i<accessSequence.getComponentCount(); i++) {
					folder.addSharedAccess(decodeSharedAccess(
							(ASNSequence) accessSequence.getComponent(i)));
				}
			}
		}
		
		return folder;
	}
	
	/**
	 * Create an ASN structure for access of a group to a folder.
	 * @param access the folder access object to encode
	 * @return sequence data that represents the object
	 */
	public static ASNSequence encodeFolderAccess
	(final welroren.mobile.portal.bo.FolderAccess access) {
		// Seven required fields come first: folder id, read, write, delete, admin, creation time
		// and inherited. At most one tagged group reference follows. Every Boolean getter is
		// unboxed, so none may be null.
		final ASNSequence result = new ASNSequence(true);
		
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(access.getFolderId().longValue())));
		result.addComponent(AsnBoolean.getInstance(access.getRead().booleanValue()));
		result.addComponent(AsnBoolean.getInstance(access.getWrite().booleanValue()));
		result.addComponent(AsnBoolean.getInstance(access.getCanDelete().booleanValue()));
		result.addComponent(AsnBoolean.getInstance(access.getCanAdmin().booleanValue()));
		result.addComponent(new ASNTime(access.getDateCreated(), true));
		result.addComponent(AsnBoolean.getInstance(access.getInherited().booleanValue()));
		
		// The group name wins over the SecSign group id. With neither set, nothing is added, and
		// the decoder leaves both unset.
		if (null != access.getGroupName()) {
			result.addComponent(new ASNTagged(
					new ASNUTF8String(access.getGroupName()), 0, false));
		} else if (null != access.getSecSignIdGroupId()) {
			result.addComponent(new ASNTagged(
					new ASNInteger(BigInteger.valueOf(
							access.getSecSignIdGroupId().longValue())),
					1, false));
		}
		
		return result;
	}
	
	/**
	 * Create a data object for a folder access object out of the given sequence. 
	 * The sequence must contain parameters defined in the ASN.1 structure for a
	 * folder access object.
	 * 
	 * @param access   sequence that represents the folder access
	 * @return         the folder access object
	 * @throws ParseException Is thrown if the sequence cannot be parsed correctly.
	 */
	public static welroren.mobile.portal.bo.FolderAccess decodeFolderAccess
	(final ASNSequence access)
	throws ParseException {
		// Reads the seven required fields by position with unchecked casts, so a wrong component
		// type surfaces as ClassCastException.
		welroren.mobile.portal.bo.FolderAccess result =
			new welroren.mobile.portal.bo.FolderAccess();
		int currentParam = 0;
		
		result.setFolderId(Long.valueOf(((ASNInteger)access.getComponent(
			currentParam++)).getValue().longValue()));
		result.setRead(Boolean.valueOf(((AsnBoolean)access.getComponent(
			currentParam++)).booleanValue()));
		result.setWrite(Boolean.valueOf(((AsnBoolean)access.getComponent(
			currentParam++)).booleanValue()));
		result.setCanDelete(Boolean.valueOf(((AsnBoolean)access.getComponent(
			currentParam++)).booleanValue()));
		result.setCanAdmin(Boolean.valueOf(((AsnBoolean)access.getComponent(
			currentParam++)).booleanValue()));
		result.setDateCreated(((ASNTime)access.getComponent(currentParam++)).getDate());
		
		result.setInherited(Boolean.valueOf(((AsnBoolean)access.getComponent(
			currentParam++)).booleanValue()));
		
		// The group reference is optional. An unknown tag falls into the empty default branch and
		// is ignored without an exception.
		if (access.getComponentCount() > currentParam) {
			final ASNTagged targetTagged = (ASNTagged) access.getComponent(
				currentParam++);
			final ASNObject targetId = targetTagged.getObject();
			switch (targetTagged.getTagNumber()) {
			case 0:
				result.setGroupName(targetId.toString());
				break;
				
			case 1:
				result.setSecSignIdGroupId(Long.valueOf(((ASNInteger)targetId).getValue().longValue()));
				break;
				
			default:
			}
		}

		return result;
	}
	
	/**
	 * Create an ASN sequence with document data.
	 * 
	 * @param document    the document
	 * @return            sequence object that represents the document
	 * @throws ParseException Is thrown if the document cannot be encoded, e.g.
	 *   because some attribute contain an invalid value.
	 */
	public static ASNSequence encodeSdeDocument (final SdeDocument document)
	throws ParseException {
		// Five required fields come first: id, creation time, folder id, size and name. Optional
		// tags 0 to 9 follow in rising order, the order decodeSdeDocument tests them in.
		final ASNSequence result = new ASNSequence(true);

		result.addComponent(new ASNInteger(
				BigInteger.valueOf(document.getId().longValue())));
		result.addComponent(new ASNTime(document.getDateCreated(), true));
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(document.getFolderId().longValue())));
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(document.getSize().longValue())));
		result.addComponent(new ASNUTF8String(document.getName()));

		if (null != document.getDescription()) {
			result.addComponent(new ASNTagged(
					new ASNUTF8String(document.getDescription()), 0, false));
		}
		// The owner ID goes under tag 1 and the creator ID further down under tag 7. Both are
		// optional and independent of each other.
		if (null != document.getOwnerId()) {
			result.addComponent(new ASNTagged(
					new ASNInteger(
							BigInteger.valueOf(document.getOwnerId().longValue())),
					1, false));
		}
		if (null != document.getDateDeleted()) {
			result.addComponent(new ASNTagged(
					new ASNTime(document.getDateDeleted(), true), 2, false));
		}
		
		// A non-null flags object produces two tagged booleans together: 3 for read and 4 for
		// signed. Both getters must be non-null.
		final DocumentFlags status = document.getFlags();
		if (null != status) {
			result.addComponent(new ASNTagged(
					AsnBoolean.getInstance(status.getRead().booleanValue()), 3, false));
			result.addComponent(new ASNTagged(
					AsnBoolean.getInstance(status.getSigned().booleanValue()), 4, false));
		}
		
		// Same raw-list loop as in encodeFolder. A non-null empty list still writes tag 5 with an
		// empty sequence.
		final List sharedAccs = document.getSharedAccesses();
		if (null != sharedAccs) {
			final ASNSequence accesses = new ASNSequence(true);
			for (final Iterator i = sharedAccs.iterator();
			i.hasNext();
			accesses.addComponent(encodeSharedAccess((SharedAccess) i.next())));
			result.addComponent(new ASNTagged(accesses, 5, false));
		}
		
		final Note[] notes = document.getNotes();
		if (null != notes) {
			final ASNSequence noteList = new ASNSequence(true);
			for (final Note note : notes) {
				noteList.addComponent(encodeNote(note));
			}
			result.addComponent(new ASNTagged(noteList, 6, false));
		}
		
		if (null != document.getCreatorId()) {
			result.addComponent(new ASNTagged(new ASNInteger(
					BigInteger.valueOf(document.getCreatorId().longValue())), 7, false));
		}
		
		// The document version is written through intValue. It is optional, so a null version
		// produces no tag 8.
		if (null != document.getVersion()) {
			result.addComponent(new ASNTagged(new ASNInteger(
					BigInteger.valueOf(document.getVersion().intValue())), 8, false));
		}
		
		// Only the hash bytes of the DocHashSig are sent. The decoder rebuilds the object from
		// that hash and the document's own ID.
		if (null != document.getDocHashSig()) {
			result.addComponent(new ASNTagged(new ASNOctetString(
					document.getDocHashSig().getHash().getBytes()), 9, false));
		}
		
		return result;
	}
	
	/**
	 * Create a BO document object from the sequence. The sequence must be 
	 * the representation of a document using the ASN.1 structure of this 
	 * protocol.
	 * 
	 * @param docSeq      sequence to read the document data from
	 * @return            the document
	 * @throws ParseException Is thrown if the sequence cannot be parsed correctly.
	 */
	public static SdeDocument decodeSdeDocument (final ASNSequence docSeq)
	throws ParseException {
		// Same positional scheme as decodeFolder, over ten optional tags. The required components
		// are cast without checks.
		final SdeDocument doc = new SdeDocument();
		int pos = 0;
		
		doc.setId(
				Long.valueOf(((ASNInteger)docSeq.getComponent(pos++)).getValue().longValue()));
		doc.setDateCreated(((ASNTime)docSeq.getComponent(pos++)).getDate());
		
		doc.setFolderId(Long.valueOf(
				((ASNInteger)docSeq.getComponent(pos++)).getValue().longValue()));
		doc.setSize(Long.valueOf(
				((ASNInteger)docSeq.getComponent(pos++)).getValue().longValue()));
		doc.setName(docSeq.getComponent(pos++).toString());

		ASNTagged tagged;
		if (docSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)docSeq.getComponent(pos);
			if (tagged.getTagNumber() == 0) {
				doc.setDescription(tagged.getObject().toString());
				pos++;
			}
		}

		if (docSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)docSeq.getComponent(pos);
			if (tagged.getTagNumber() == 1) {
				doc.setOwnerId(Long.valueOf(((ASNInteger)tagged.getObject()).getValue().longValue()));
				pos++;
			}
		}

		if (docSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)docSeq.getComponent(pos);
			if (tagged.getTagNumber() == 2) {
				doc.setDateDeleted(((ASNTime)tagged.getObject()).getDate());
				pos++;
			}
		}
		
		// Tag 3 starts a new DocumentFlags holding only read. Tag 4 adds signed to that object, or
		// creates one if tag 3 was absent, so a document carrying only tag 4 gets flags with read
		// unset.
		if (docSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)docSeq.getComponent(pos);
			if (tagged.getTagNumber() == 3) {
				final DocumentFlags status = new DocumentFlags();
				status.setRead(Boolean.valueOf(((AsnBoolean)tagged.getObject()).booleanValue()));
				doc.setFlags(status);
				pos++;
			}
		}
		
		if (docSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)docSeq.getComponent(pos);
			if (tagged.getTagNumber() == 4) {
				DocumentFlags status = doc.getFlags();
				if (null == status) {
					status = new DocumentFlags();
				}
				status.setSigned(Boolean.valueOf(((AsnBoolean)tagged.getObject()).booleanValue()));
				doc.setFlags(status);
				pos++;
			}
		}

		// Shared accesses are appended to the document one at a time through addSharedAccess.
		if (docSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)docSeq.getComponent(pos);
			if (tagged.getTagNumber() == 5) {
				final ASNSequence accessSequence = (ASNSequence)tagged.getObject();
				for (int i = 0; i<accessSequence.getComponentCount(); i++) {
					doc.addSharedAccess(decodeSharedAccess(
							(ASNSequence) accessSequence.getComponent(i)));
				}
				pos++;
			}
		}

		if (docSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)docSeq.getComponent(pos);
			if (tagged.getTagNumber() == 6) {
				final ASNSequence noteSeq = (ASNSequence)tagged.getObject();
				final List noteList = new LinkedList();
				for (int i = 0; i<noteSeq.getComponentCount(); i++) {
					noteList.add(decodeNote(
							(ASNSequence) noteSeq.getComponent(i)));
				}
				doc.setNotes((Note[]) noteList.toArray(new Note[0]));
				pos++;
			}
		}
		
		if (docSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)docSeq.getComponent(pos);
			if (tagged.getTagNumber() == 7) {
				doc.setCreatorId(Long.valueOf(
						((ASNInteger)tagged.getObject()).getValue().longValue()));
				pos++;
			}
		}
		
		// The version is read through intValue, matching the int written by the encoder.
		if (docSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)docSeq.getComponent(pos);
			if (tagged.getTagNumber() == 8) {
				doc.setVersion(Integer.valueOf(
						((ASNInteger)tagged.getObject()).getValue().intValue()));
				pos++;
			}
		}
		
		// Tag 9 is the last known field, so pos is not advanced. If getOctets fails, the error is
		// only logged and decoding goes on with a null array wrapped in the BinaryValue.
		if (docSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)docSeq.getComponent(pos);
			if (tagged.getTagNumber() == 9) {
				byte[] hash = null;
				try {
					hash = ((ASNOctetString)tagged.getObject()).getOctets();
				} catch (final IOException cause) {
					Log.logException(cause, "Cannot decode document hash");
				}
				final DocHashSig sig = new DocHashSig();
				sig.setHash(new BinaryValue(hash));
				// doc.getId() was set from the first component, so the rebuilt signature points at
				// this document.
				sig.setDocumentId(doc.getId());
				doc.setDocHashSig(sig);
			}
		}
		
		
		return doc;
	}
	
	/**
	 * Create an ASN sequence with SdeMessage data.
	 * 
	 * @param msg the message
	 * @return sequence object that represents the message
	 */
	public static ASNSequence encodeSdeMessage (SdeMessage msg)
	{
		// Six required fields come first: id, creation time, subject, priority, sender id and
		// delete-after-reading. Optional tags 0 to 6 follow in rising order.
		final ASNSequence result = new ASNSequence(true);

		result.addComponent(new ASNInteger(
				BigInteger.valueOf(msg.getId().longValue())));
		result.addComponent(new ASNTime(msg.getDateCreated(), true));
		
		result.addComponent(new ASNUTF8String(msg.getSubject()));
		// A null priority is sent as 0, and below, a null delete-after-reading flag is sent as
		// false. The decoder therefore always receives both values and never produces null for
		// them.
		if (msg.getPriority() != null) {
			result.addComponent(new ASNInteger(BigInteger.valueOf(msg.getPriority().longValue())));
		} else {
			result.addComponent(new ASNInteger(BigInteger.valueOf(0L)));
		}

		result.addComponent(new ASNUTF8String(msg.getSenderId()));

		if (msg.getDeleteAfterReading() != null) {
			result.addComponent(AsnBoolean.getInstance(msg.getDeleteAfterReading().booleanValue()));
		} else {
			result.addComponent(AsnBoolean.getInstance(false));
		}
		
		if (null != msg.getSenderName()) {
			result.addComponent(new ASNTagged(
					new ASNUTF8String(msg.getSenderName()), 0, false));
		}
		
		// The body bytes travel as UTF-8 text. They become a String here and are turned back into
		// bytes by the decoder, so they come back byte for byte only when they hold valid UTF-8.
		if (null != msg.getBody()) {
			result.addComponent(new ASNTagged(
					new ASNUTF8String(new String(msg.getBody(), StandardCharsets.UTF_8)), 1, false));
		}
		
		if (null != msg.getInReplyToId()) {
			result.addComponent(new ASNTagged(
					new ASNInteger(BigInteger.valueOf(
							msg.getInReplyToId().longValue())), 2, false));
		}

		// The creation time is sent a second time under tag 3 when it is non-null. The decoder
		// first sets it from the required field and then overwrites it with this same value.
		if (null != msg.getDateCreated()) {
			result.addComponent(new ASNTagged(
					new ASNTime(msg.getDateCreated(), true), 3, false));
		}
		
		// As with documents, a non-null flags object writes both tagged booleans, 4 for read and 5
		// for replied. Both must be non-null.
		final MessageFlags status = msg.getFlags();
		if (null != status) {
			result.addComponent(new ASNTagged(
					AsnBoolean.getInstance(status.getRead().booleanValue()), 4, false));
			result.addComponent(new ASNTagged(
					AsnBoolean.getInstance(status.getReplied().booleanValue()), 5, false));
		}

		// Only each receiver's SecSign id is sent, so any other receiver field is not carried
		// across.
		final MessageReceiver[]receivers = msg.getReceivers();
		if (null != receivers) {
			final ASNSequence receiverSeq = new ASNSequence(true);
			for (final MessageReceiver receiver : receivers) {
				receiverSeq.addComponent(new ASNUTF8String(receiver.getRcvSecSignId()));
			}
			result.addComponent(new ASNTagged(receiverSeq, 6, false));
		}
		
		return result;
	}
	
	/**
	 * Create a BO message object from the sequence. The sequence must be 
	 * the representation of a message using the ASN.1 structure of this 
	 * protocol.
	 * 
	 * @param msgSeq the sequence to read the message data from
	 * @return the message
	 * @throws ParseException Is thrown if the sequence cannot be parsed correctly.
	 */
	public static SdeMessage decodeSdeMessage (final ASNSequence msgSeq)
	throws ParseException {
		// Reads the six required fields by position, then optional tags 0 to 6. Unlike the folder
		// and document decoders, this one rejects an unknown trailing tag.
		final SdeMessage msg = new SdeMessage();
		int pos = 0;
		
		msg.setId(Long.valueOf(
				((ASNInteger)msgSeq.getComponent(pos++)).getValue().longValue()));
		msg.setDateCreated(((ASNTime)msgSeq.getComponent(pos++)).getDate());
		
		msg.setSubject(msgSeq.getComponent(pos++).toString());
		// The priority is read through intValue, although the encoder wrote it from a long.
		msg.setPriority(Integer.valueOf(((ASNInteger)msgSeq.getComponent(pos++)).getValue().intValue()));
		msg.setSenderId(msgSeq.getComponent(pos++).toString());

		msg.setDeleteAfterReading(Boolean.valueOf(((AsnBoolean)msgSeq.getComponent(pos++)).booleanValue()));
		
		ASNTagged tagged;
		if (msgSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)msgSeq.getComponent(pos);
			if (tagged.getTagNumber() == 0) {
				msg.setSenderName(tagged.getObject().toString());
				pos++;
			}
		}

		if (msgSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)msgSeq.getComponent(pos);
			if (tagged.getTagNumber() == 1) {
				// Converts the text back to UTF-8 bytes, which reverses the encoder's conversion.
				msg.setBody(tagged.getObject().toString().getBytes(StandardCharsets.UTF_8));
				pos++;
			}
		}

		if (msgSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)msgSeq.getComponent(pos);
			if (tagged.getTagNumber() == 2) {
				msg.setInReplyToId(Long.valueOf(((ASNInteger)tagged.getObject()).getValue().longValue()));
				pos++;
			}
		}
		
		if (msgSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)msgSeq.getComponent(pos);
			if (tagged.getTagNumber() == 3) {
				msg.setDateCreated(((ASNTime)tagged.getObject()).getDate());
				pos++;
			}
		}
		
		// Tag 4 creates new MessageFlags holding read. Tag 5 reuses that object, or creates one
		// when tag 4 was absent, and sets replied.
		if (msgSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)msgSeq.getComponent(pos);
			if (tagged.getTagNumber() == 4) {
				final MessageFlags status = new MessageFlags();
				status.setRead(Boolean.valueOf(((AsnBoolean)tagged.getObject()).booleanValue()));
				msg.setFlags(status);
				pos++;
			}
		}
		
		if (msgSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)msgSeq.getComponent(pos);
			if (tagged.getTagNumber() == 5) {
				MessageFlags status = msg.getFlags();
				if (null == status) {
					status = new MessageFlags();
				}
				status.setReplied(Boolean.valueOf(((AsnBoolean)tagged.getObject()).booleanValue()));
				msg.setFlags(status);
				pos++;
			}
		}

		// Any component still left must carry tag 6. Any other tag raises ParseException, so a
		// trailing field unknown to this decoder makes the whole message fail.
		if (msgSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)msgSeq.getComponent(pos);
			if (tagged.getTagNumber() == 6) {
				final ASNSequence receiverSequence = (ASNSequence)tagged.getObject();
				MessageReceiver[] receivers =
						new MessageReceiver[receiverSequence.getComponentCount()];
				
				// The array is attached before it is filled. The loop writes into that same array
				// object, so the message sees every entry.
				msg.setReceivers(receivers);
				for (int i = 0; i<receivers.length; i++) {
					receivers[i] = new MessageReceiver();
					receivers[i].setRcvSecSignId(
							receiverSequence.getComponent(i).toString());
				}
			} else {
				throw new ParseException("Message component has the tag "
						+ tagged.getTagNumber() + ".", 0);
			}
		}
		
		return msg;
	}
	
	/**
	 * Create an ASN sequence with MessageDraft data.
	 * 
	 * @param draft the message draft
	 * @return sequence object that represents the message draft
	 */
	public static ASNSequence encodeMessageDraft (final MessageDraft draft)
	{
		// Three required fields come first: id, creation time and subject. They are followed by
		// optional tags 0 sender name, 1 body, 2 reply-to id, 3 receivers and 4 documents.
		final ASNSequence result = new ASNSequence(true);

		result.addComponent(new ASNInteger(
				BigInteger.valueOf(draft.getId().longValue())));
		result.addComponent(new ASNTime(draft.getDateCreated(), true));
		
		result.addComponent(new ASNUTF8String(draft.getSubject()));
		
		if (null != draft.getSenderName()) {
			result.addComponent(new ASNTagged(
					new ASNUTF8String(draft.getSenderName()), 0, false));
		}
		
		// The body is converted to UTF-8 text as in encodeSdeMessage, with the same round-trip
		// condition.
		if (null != draft.getBody()) {
			final String text = 
					new String(draft.getBody(), StandardCharsets.UTF_8);
			result.addComponent(new ASNTagged(
					new ASNUTF8String(text), 1, false));
		}
		
		if (null != draft.getInReplyToId()) {
			result.addComponent(new ASNTagged(
					new ASNInteger(BigInteger.valueOf(
							draft.getInReplyToId().longValue())), 2, false));
		}

		final DraftReceiver[]receivers = draft.getReceivers();
		if (null != receivers) {
			final ASNSequence receiverSeq = new ASNSequence(true);
			for (final DraftReceiver receiver : receivers) {
				// Only each receiver's SecSign id is sent. The decoder gives every receiver type
				// 1.
				receiverSeq.addComponent(new ASNUTF8String(receiver.getSecSignId()));
			}
			result.addComponent(new ASNTagged(receiverSeq, 3, false));
		}

		final SdeDocument[]docs = draft.getDocuments();
		if (null != docs) {
			final ASNSequence docSeq = new ASNSequence(true);
			for (final SdeDocument doc : docs) {
				// This method declares no checked exception, so a failure in encodeSdeDocument is
				// rethrown as IllegalStateException with the ParseException as its cause. One
				// document that cannot be encoded aborts the whole draft.
				try {
					docSeq.addComponent(encodeSdeDocument(doc));
				} catch (final ParseException cause) {
					throw new IllegalStateException("Cannot encode document: " 
							+ cause.getMessage(), cause);
				}
			}
			result.addComponent(new ASNTagged(docSeq, 4, false));
		}
		
		return result;
	}
	
	/**
	 * Create a BO MessageDraft object from the sequence. The sequence must be 
	 * the representation of a message draft using the ASN.1 structure of this 
	 * protocol.
	 * 
	 * @param draftSeq the sequence to read the draft data from
	 * @return the message draft
	 * @throws ParseException Is thrown if the sequence cannot be parsed correctly.
	 */
	public static MessageDraft decodeMessageDraft (final ASNSequence draftSeq)
	throws ParseException {
		// Reads the three required fields by position, then the optional tags 0 to 4 with the
		// stricter rules given below.
		final MessageDraft draft = new MessageDraft();
		int pos = 0;
		
		draft.setId(Long.valueOf(
				((ASNInteger)draftSeq.getComponent(pos++)).getValue().longValue()));
		draft.setDateCreated(((ASNTime)draftSeq.getComponent(pos++)).getDate());
		
		draft.setSubject(draftSeq.getComponent(pos++).toString());

		ASNTagged tagged;
		if (draftSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)draftSeq.getComponent(pos);
			if (tagged.getTagNumber() == 0) {
				draft.setSenderName(tagged.getObject().toString());
				pos++;
			}
		}

		// The body is turned back into UTF-8 bytes, which reverses the encoder.
		if (draftSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)draftSeq.getComponent(pos);
			if (tagged.getTagNumber() == 1) {
				draft.setBody(tagged.getObject().toString().getBytes(StandardCharsets.UTF_8));
				pos++;
			}
		}
		
		if (draftSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)draftSeq.getComponent(pos);
			if (tagged.getTagNumber() == 2) {
				draft.setInReplyToId(Long.valueOf(((ASNInteger)tagged.getObject()).getValue().longValue()));
				pos++;
			}
		}
		
		// From here on a leftover component must be tag 3 and then tag 4; anything else raises a
		// ParseException, while receivers may be left out when documents are still sent.
		if (draftSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)draftSeq.getComponent(pos);
			if (tagged.getTagNumber() == 3) {
				final ASNSequence receiverSequence = (ASNSequence)tagged.getObject();
				DraftReceiver[] receivers =
						new DraftReceiver[receiverSequence.getComponentCount()];
				
				draft.setReceivers(receivers);
				// pos moves past the receivers before the loop, and nothing in the loop uses it.
				pos++;
				for (int i = 0; i<receivers.length; i++) {
					receivers[i] = new DraftReceiver();
					receivers[i].setSecSignId(
							receiverSequence.getComponent(i).toString());
					// The type is not part of the wire format, so every decoded receiver gets the
					// value 1 here.
					receivers[i].setType(Integer.valueOf(1));
				}
			} else if (tagged.getTagNumber() != 4) {
				throw new ParseException("Receivers component has the tag "
						+ tagged.getTagNumber() + ".", 0);
			}
		}
		
		if (draftSeq.getComponentCount() > pos) {
			tagged = (ASNTagged)draftSeq.getComponent(pos);
			if (tagged.getTagNumber() == 4) {
				// Each nested document passes through decodeSdeDocument with all of its rules. pos
				// is not advanced because this is the last field.
				final ASNSequence docSequence = (ASNSequence)tagged.getObject();
				SdeDocument[] docs =
						new SdeDocument[docSequence.getComponentCount()];
				
				draft.setDocuments(docs);
				for (int i = 0; i<docs.length; i++) {
					docs[i] = decodeSdeDocument(
							(ASNSequence) docSequence.getComponent(i));
				}
			} else {
				throw new ParseException("Attached Docs component has the tag "
						+ tagged.getTagNumber() + ".", 0);
			}
		}
		
		return draft;
	}
	
	/**
	 * Create an ASN structure for a storage quota.
	 * 
	 * @param rights  the storage quota
	 * @return sequence representing the storage quota
	 */
	public static ASNSequence encodeAccessRights (final StorageQuota rights) {
		// Seven required fields: maximum and used storage, maximum and used documents, maximum and
		// used messages, and the unlimited flag. An optional tag 0 holds the valid-until value as
		// a long.
		final ASNSequence result = new ASNSequence(true);
		
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(rights.getMaxStorage())));
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(rights.getUsedStorage())));
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(rights.getMaxDocuments())));
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(rights.getUsedDocuments())));
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(rights.getMaxMessages())));
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(rights.getUsedMessages())));
		result.addComponent(AsnBoolean.getInstance(rights.isUnlimited()));
		
		// Only valid-until can be null. The counters above come from getters that
		// BigInteger.valueOf and getInstance accept without unboxing.
		if (null != rights.getValidUntil()) {
			result.addComponent(new ASNTagged(
					new ASNInteger(BigInteger.valueOf(
							rights.getValidUntil().longValue())),
					0, false));
		}
		
		return result;
	}
	
	/**
	 * Create a storage quota object out of the given sequence. 
	 * The sequence must contain parameters defined in the ASN.1 structure for a
	 * storage quota object.
	 * 
	 * @param access   sequence that represents the storage quota
	 * @return         the storage quota
	 * @throws ParseException Is thrown if the storage quota cannot be extracted.
	 */
	public static StorageQuota decodeAccessRights (final ASNSequence access)
	throws ParseException {
		// Reads the seven required fields by position. The method name and variable name speak of
		// access, but the object built is a StorageQuota.
		StorageQuota result =
			new StorageQuota();
		int currentParam = 0;
		
		result.setMaxStorage(((ASNInteger)access.getComponent(
			currentParam++)).getValue().longValue());
		result.setUsedStorage(((ASNInteger)access.getComponent(
			currentParam++)).getValue().longValue());
		result.setMaxDocuments(((ASNInteger)access.getComponent(
			currentParam++)).getValue().longValue());
		result.setUsedDocuments(((ASNInteger)access.getComponent(
			currentParam++)).getValue().longValue());
		result.setMaxMessages(((ASNInteger)access.getComponent(
			currentParam++)).getValue().longValue());
		result.setUsedMessages(((ASNInteger)access.getComponent(
			currentParam++)).getValue().longValue());

		result.setUnlimited(((AsnBoolean)access.getComponent(
			currentParam++)).booleanValue());
		
		// Only tag 0 is known. Any other trailing tagged component is ignored, and valid-until
		// stays unset.
		if (access.getComponentCount() > currentParam) {
			final ASNTagged currentTagged = (ASNTagged) access.getComponent(
				currentParam);
			final ASNObject targetId = currentTagged.getObject();
			if (currentTagged.getTagNumber() == 0) {
				result.setValidUntil(Long.valueOf(((ASNInteger)targetId).getValue().longValue()));
			}
		}

		return result;
	}
	
	/**
	 * Create an ASN sequence out of an address book entry object.
	 * 
	 * @param entry the entry
	 * @return a sequence that represents the address book entry
	 */
	public static ASNSequence encodeAddressBookEntry (final AddressBookEntry entry)
	{
		// The SecSign id being described is the only required field. Tag 0 holds the display name
		// and tag 1 the nested contact.
		final ASNSequence result = new ASNSequence(true);
		
		result.addComponent(new ASNUTF8String(entry.getDescribedSecSignId()));

		if (null != entry.getDisplayName()) {
			result.addComponent(new ASNTagged(
					new ASNUTF8String(entry.getDisplayName()), 0, false));
		}
		
		// The contact is nested with the full encodeContact layout, so every rule of that method
		// applies inside tag 1.
		if (null != entry.getContact()) {
			result.addComponent(new ASNTagged(
					encodeContact(entry.getContact()), 1, false));
		}

		return result;
	}

	/**
	 * Decode an address book entry.
	 * 
	 * @param sequence   sequence that represents the address book entry.
	 * @return the address book entry
	 * @throws ParseException Thrown if something is not correct.
	 */
	public static AddressBookEntry decodeAddressBookEntry
	(final ASNSequence sequence) throws ParseException {
		// Reads the required id, then tags 0 and 1 by the same match-and-advance rule as the other
		// decoders.
		final AddressBookEntry result = new AddressBookEntry();
		int position = 0;
		
		result.setDescribedSecSignId(sequence.getComponent(position++).toString());
		
		ASNTagged tagged;
		if (sequence.getComponentCount() > position) {
			tagged = (ASNTagged)sequence.getComponent(position);
			if (tagged.getTagNumber() == 0) {
				result.setDisplayName(tagged.getObject().toString());
				position++;
			}
		}
		// The contact is the last field, so position is not advanced after it.
		if (sequence.getComponentCount() > position) {
			tagged = (ASNTagged)sequence.getComponent(position);
			if (tagged.getTagNumber() == 1) {
				result.setContact(decodeContact(
						(ASNSequence) tagged.getObject()));
			}
		}
		
		return result;
	}
	
	/**
	 * Create an ASN SequenceOrSet out of a SecSignUser object. The first
	 * attribute is not tagged; every further attribute is added with its
	 * own explicit tag, and only non-null attributes are added.
	 * 
	 * @param user user data object
	 * @return a sequence in ASN.1 format that represents the
	 *   data object
	 */
	public static ASNSequence encodeContact (final SecSignUser user)
	{
		// The tags rise from 0 to 44 and skip 2, 5, 8, 14, 17, 20, 23 and 26 to 29. decodeContact
		// consumes those skipped numbers without storing anything, and the two methods must keep
		// the same order.
		final ASNSequence contact = new ASNSequence(true);
		
		// The user name is the only untagged component. It must stay first, because decodeContact
		// reads position 0 without any check.
		contact.addComponent(new ASNUTF8String(user.getUserName()));
		if (null != user.getFormOfAddress()) {
			contact.addComponent(new ASNTagged(
					new ASNUTF8String(user.getFormOfAddress()),
					0, false));
		}
		if (null != user.getFormOfAddressVerified()) {
			contact.addComponent(new ASNTagged(
					AsnBoolean.getInstance(user.getFormOfAddressVerified().booleanValue()),
					1, false));
		}
		if (null != user.getEmail()) {
			contact.addComponent(new ASNTagged(
					new ASNUTF8String(user.getEmail()),
					3, false));
		}
		if (null != user.getEmailVerified()) {
			contact.addComponent(new ASNTagged(
					AsnBoolean.getInstance(user.getEmailVerified().booleanValue()),
					4, false));
		}
		if (null != user.getMobileNumber()) {
			contact.addComponent(new ASNTagged(
					new ASNUTF8String(user.getMobileNumber()),
					6, false));
		}
		if (null != user.getMobileNumberVerified()) {
			contact.addComponent(new ASNTagged(
					AsnBoolean.getInstance(user.getMobileNumberVerified().booleanValue()),
					7, false));
		}
		if (null != user.getPhoneNumber()) {
			contact.addComponent(new ASNTagged(
					new ASNUTF8String(user.getPhoneNumber()),
					9, false));
		}
		if (null != user.getPhoneNumberVerified()) {
			contact.addComponent(new ASNTagged(
					AsnBoolean.getInstance(user.getPhoneNumberVerified().booleanValue()),
					10, false));
		}
		if (null != user.getCsrStatus()) {
			contact.addComponent(new ASNTagged(
					AsnBoolean.getInstance(user.getCsrStatus().booleanValue()),
					11, false));
		}
		if (null != user.getFirstName()) {
			contact.addComponent(new ASNTagged(
					new ASNUTF8String(user.getFirstName()),
					12, false));
		}
		if (null != user.getFirstNameVerified()) {
			contact.addComponent(new ASNTagged(
					AsnBoolean.getInstance(user.getFirstNameVerified().booleanValue()),
					13, false));
		}
		if (null != user.getLastName()) {
			contact.addComponent(new ASNTagged(
					new ASNUTF8String(user.getLastName()),
					15, false));
		}
		if (null != user.getLastNameVerified()) {
			contact.addComponent(new ASNTagged(
					AsnBoolean.getInstance(user.getLastNameVerified().booleanValue()),
					16, false));
		}
		if (null != user.getStreet()) {
			contact.addComponent(new ASNTagged(
					new ASNUTF8String(user.getStreet()),
					18, false));
		}
		if (null != user.getStreetVerified()) {
			contact.addComponent(new ASNTagged(
					AsnBoolean.getInstance(user.getStreetVerified().booleanValue()),
					19, false));
		}
		if (null != user.getPostalCode()) {
			contact.addComponent(new ASNTagged(
					new ASNUTF8String(user.getPostalCode()),
					21, false));
		}
		if (null != user.getPostalCodeVerified()) {
			contact.addComponent(new ASNTagged(
					AsnBoolean.getInstance(user.getPostalCodeVerified().booleanValue()),
					22, false));
		}
		if (null != user.getCity()) {
			contact.addComponent(new ASNTagged(
					new ASNUTF8String(user.getCity()),
					24, false));
		}
		if (null != user.getCityVerified()) {
			contact.addComponent(new ASNTagged(
					AsnBoolean.getInstance(user.getCityVerified().booleanValue()),
					25, false));
		}
		// The modified flags use tags 30 to 37 and come after the unused range 26 to 29.
		if (null != user.getEmailModified()) {
			contact.addComponent(new ASNTagged(AsnBoolean.
					getInstance(user.getEmailModified().booleanValue()), 30, false));
		}
		if (null != user.getFirstNameModified()) {
			contact.addComponent(new ASNTagged(AsnBoolean.
					getInstance(user.getFirstNameModified().booleanValue()), 31, false));
		}
		if (null != user.getLastNameModified()) {
			contact.addComponent(new ASNTagged(AsnBoolean.
					getInstance(user.getLastNameModified().booleanValue()), 32, false));
		}
		if (null != user.getCityModified()) {
			contact.addComponent(new ASNTagged(AsnBoolean.
					getInstance(user.getCityModified().booleanValue()), 33, false));
		}
		if (null != user.getCountryModified()) {
			contact.addComponent(new ASNTagged(AsnBoolean.
					getInstance(user.getCountryModified().booleanValue()), 34, false));
		}
		if (null != user.getPostalCodeModified()) {
			contact.addComponent(new ASNTagged(AsnBoolean.
					getInstance(user.getPostalCodeModified().booleanValue()), 35, false));
		}
		if (null != user.getStreetModified()) {
			contact.addComponent(new ASNTagged(AsnBoolean.
					getInstance(user.getStreetModified().booleanValue()), 36, false));
		}
		
		if (null != user.getLanguageModified()) {
			contact.addComponent(new ASNTagged(AsnBoolean
					.getInstance(user.getLanguageModified().booleanValue()), 37, false));
		}
		
		if (null != user.getNaturalPerson()) {
			contact.addComponent(new ASNTagged(AsnBoolean
					.getInstance(user.getNaturalPerson().booleanValue()), 38, false));
		}
		
		if (null != user.getDeleted()) {
			contact.addComponent(new ASNTagged(AsnBoolean
					.getInstance(user.getDeleted().booleanValue()), 39, false));
		}
		
		if (null != user.getEnableReceiverDelete()) {
			contact.addComponent(new ASNTagged(AsnBoolean
					.getInstance(user.getEnableReceiverDelete().booleanValue()), 40, false));
		}
		
		if (null != user.getEnableReceiverLookup()) {
			contact.addComponent(new ASNTagged(AsnBoolean
					.getInstance(user.getEnableReceiverLookup().booleanValue()), 41, false));
		}
		
		if (null != user.getEnableReceiverRemove()) {
			contact.addComponent(new ASNTagged(AsnBoolean
					.getInstance(user.getEnableReceiverRemove().booleanValue()), 42, false));
		}
		
		// The country, tag 43, comes after all the flags. Only rising tag order matters to the
		// decoder, not which fields belong together.
		if (null != user.getCountry()) {
			contact.addComponent(new ASNTagged(new ASNUTF8String(
					user.getCountry()), 43, false));
		}

		// The modification time is the highest tag. decodeContact reads it as ASNTime.
		if (null != user.getModificationTime()) {
			contact.addComponent(new ASNTagged(new ASNTime(
					user.getModificationTime(), true), 44, false));
		}
		
		return contact;
	}
	
	/**
	 * Decode an ASN SequenceOrSet and add all parameters to a new object 
	 * of class SecSignUser. The sequence is the representation of a contact
	 * as described with the encoding method above. 
	 * 
	 * @param contactNode sequence data in ASN.1 format as created by the
	 *   encodeContact method.
	 * @return user the new contact object
	 * @throws ParseException thrown if the data could not be parsed
	 */
	public static SecSignUser decodeContact
	(final ASNSequence contactNode) throws ParseException {

		// Same positional scheme as decodeFolder. For example, with [name, [3]email, [12]first],
		// tags 0 to 2 fail at pos 1, tag 3 matches and pos becomes 2, tags 4 to 11 fail, tag 12
		// matches and pos becomes 3, and later blocks find no component.
		SecSignUser user = new SecSignUser();
		int pos = 0;
		
		user.setUserName(contactNode.getComponent(pos++).toString());

		ASNTagged tagged;
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 0) {
				user.setFormOfAddress(tagged.getObject().toString());
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 1) {
				user.setFormOfAddressVerified(Boolean.valueOf(
					((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		// Tag 2 is consumed and its value thrown away, so a sender that fills it does not stop the
		// fields after it from matching.
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 2) {
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 3) {
				user.setEmail(tagged.getObject().toString());
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 4) {
				user.setEmailVerified(Boolean.valueOf(
					((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged) contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 5) { 
				// this parameter is skipped if present
				if (contactNode.getComponentCount() > pos) {
					pos++;
				}
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 6) {
				user.setMobileNumber(tagged.getObject().toString());
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 7) {
				user.setMobileNumberVerified(Boolean.valueOf(
					((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged) contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 8) { 
				// this parameter is skipped if present
				if (contactNode.getComponentCount() > pos) {
					pos++;
				}
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 9) {
				user.setPhoneNumber(tagged.getObject().toString());
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 10) {
				user.setPhoneNumberVerified(Boolean.valueOf(
					((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 11) {
				user.setCsrStatus(Boolean.valueOf(
					((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 12) {
				user.setFirstName(tagged.getObject().toString());
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 13) {
				user.setFirstNameVerified(Boolean.valueOf(
					((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		// Tags 14, 17, 20, 23 and 26 to 29 are consumed the same way. None of them reaches the
		// user object.
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 14) {
				// this parameter is skipped if present
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 15) {
				user.setLastName(tagged.getObject().toString());
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 16) {
				user.setLastNameVerified(Boolean.valueOf(
					((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 17) {
				// this parameter is skipped if present
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 18) {
				user.setStreet(tagged.getObject().toString());
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 19) {
				user.setStreetVerified(Boolean.valueOf(
					((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 20) {
				// this parameter is skipped if present
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 21) {
				user.setPostalCode(tagged.getObject().toString());
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 22) {
				user.setPostalCodeVerified(Boolean.valueOf(
					((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 23) {
				// this parameter is skipped if present
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 24) {
				user.setCity(tagged.getObject().toString());
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 25) {
				user.setCityVerified(Boolean.valueOf(
					((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 26) {
				// this parameter is skipped if present
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 27) {
				// this parameter is skipped if present
				pos++;
			}
		}
		
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 28) {
				// this parameter is skipped if present
				pos++;
			}
		}
		
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 29) {
				// this parameter is skipped if present
				pos++;
			}
		}
		
		// Tags 30 to 37 each set one Boolean modified flag on the user.
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 30) {
				user.setEmailModified(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 31) {
				user.setFirstNameModified(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 32) {
				user.setLastNameModified(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 33) {
				user.setCityModified(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 34) {
				user.setCountryModified(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 35) {
				user.setPostalCodeModified(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 36) {
				user.setStreetModified(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 37) {
				user.setLanguageModified(
						Boolean.valueOf(((AsnBoolean)tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 38) {
				user.setNaturalPerson(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 39) {
				user.setDeleted(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 40) {
				user.setEnableReceiverDelete(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 41) {
				user.setEnableReceiverLookup(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 42) {
				user.setEnableReceiverRemove(Boolean.valueOf(
						((AsnBoolean) tagged.getObject()).booleanValue()));
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 43) {
				user.setCountry(tagged.getObject().toString());
				pos++;
			}
		}
		if (contactNode.getComponentCount() > pos) {
			tagged = (ASNTagged)contactNode.getComponent(pos);
			if (tagged.getTagNumber() == 44) {
				// Tag 44 is the last known tag, so pos is not advanced. Any components after it
				// are ignored.
				user.setModificationTime(
						((ASNTime)tagged.getObject()).getDate());
			}
		}
		
		return user;
	}

	/**
	 * Create an ASN sequence from a Note object.
	 * @param note the note
	 * @return the sequence that represents the note
	 */
	public static ASNSequence encodeNote(Note note) {
		// Three required fields: id, creation time and text. Optional tag 0 holds the document id,
		// 1 the folder id, and 2 the content bytes as an octet string.
		final ASNSequence result = new ASNSequence(true);
		
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(note.getId().longValue())));
		result.addComponent(new ASNTime(note.getDateCreated(), true));
		
		result.addComponent(new ASNUTF8String(note.getText()));

		// Both the document ID and the folder ID may be written. Unlike encodeSharedAccess,
		// neither one takes precedence over the other.
		if (null != note.getDocumentId()) {
			result.addComponent(new ASNTagged(
					new ASNInteger(BigInteger.valueOf(
							note.getDocumentId().longValue())),
					0, false));
		}
		
		if (null != note.getFolderId()) {
			result.addComponent(new ASNTagged(
					new ASNInteger(BigInteger.valueOf(
							note.getFolderId().longValue())),
					1, false));
		}
		
		if (null != note.getContent()) {
			result.addComponent(new ASNTagged(
					new ASNOctetString(note.getContent()),
					2, false));
		}

		return result;
	}
	
	/**
	 * Restore a Note out of an ASN structure.
	 * @param sequence the ASN data
	 * 
	 * @return the Note object
	 * @throws ParseException thrown if the ASN data cannot be parsed
	 */
	public static Note decodeNote(ASNSequence sequence)
	throws ParseException {
		// Reads the three required fields by position, then tags 0 to 2 with the match-and-advance
		// rule.
		final Note note = new Note();
		int pos = 0;
		
		note.setId(Long.valueOf(
				((ASNInteger)sequence.getComponent(pos++)).getValue().longValue()));
		note.setDateCreated(((ASNTime)sequence.getComponent(pos++)).getDate());
		
		note.setText(sequence.getComponent(pos++).toString());

		ASNTagged tagged;
		if (sequence.getComponentCount() > pos) {
			tagged = (ASNTagged)sequence.getComponent(pos);
			if (tagged.getTagNumber() == 0) {
				note.setDocumentId(Long.valueOf(
						((ASNInteger)tagged.getObject()).getValue().longValue()));
				pos++;
			}
		}
		if (sequence.getComponentCount() > pos) {
			tagged = (ASNTagged)sequence.getComponent(pos);
			if (tagged.getTagNumber() == 1) {
				note.setFolderId(Long.valueOf(
						((ASNInteger)tagged.getObject()).getValue().longValue()));
				pos++;
			}
		}
		if (sequence.getComponentCount() > pos) {
			tagged = (ASNTagged)sequence.getComponent(pos);
			if (tagged.getTagNumber() == 2) {
				// A content read failure is only logged. The note is returned without content
				// instead of being rejected.
				try {
					note.setContent(
							((ASNOctetString)tagged.getObject()).getOctets());
				} catch (final IOException cause) {
					Log.logError("Can't decode Note: " + cause.getMessage());
				}
			}
		}
		
		return note;
	}
	
	/**
	 * Encode a StatusHstry object.
	 * 
	 * @param hstry to encode
	 * @return the encoded representation of the object
	 */
	public static ASNSequence encodeStatusHistory (final StatusHstry hstry) {
		// The common part is type, entity id, changed-by SecSign id, change date, name and an
		// optional tag 0 comment. A part chosen by the type value follows.
		final ASNSequence result = new ASNSequence(true);
		
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(hstry.getType())));
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(hstry.getEntityId().longValue())));
		result.addComponent(new ASNUTF8String(hstry.getChangedBySecSignId()));
		result.addComponent(new ASNTime(hstry.getStatusChangeDate(), true));
		result.addComponent(new ASNUTF8String(hstry.getName()));
		
		if (null != hstry.getComment()) {
			result.addComponent(new ASNTagged(
					new ASNUTF8String(hstry.getComment()), 0, false));
		}
		
		// type 0: folder history, type 1: document history
		if (hstry.getType() == 0) {
			// The casts rely on every type 0 object being a FolderStatusHstry. Folder id and
			// status follow untagged, then an optional tag 2 target folder.
			result.addComponent(new ASNInteger(
					BigInteger.valueOf(((FolderStatusHstry)hstry)
							.getFolderId().longValue())));
			result.addComponent(new ASNInteger(
					BigInteger.valueOf(((FolderStatusHstry)hstry)
							.getStatus().longValue())));
			if (null != ((FolderStatusHstry)hstry).getTargetFolderId()) {
				result.addComponent(new ASNTagged(
						new ASNInteger(BigInteger.valueOf(((FolderStatusHstry)hstry)
								.getTargetFolderId().longValue())),
						2, false));
			}
		} else if (hstry.getType() == 1) {
			// Type 1 adds document id, folder id and status untagged, then an optional tag 2
			// source folder and tag 3 target folder. Any other type writes only the common part.
			result.addComponent(new ASNInteger(
					BigInteger.valueOf(((DocStatusHstry)hstry)
							.getDocumentId().longValue())));
			result.addComponent(new ASNInteger(
					BigInteger.valueOf(((DocStatusHstry)hstry)
							.getFolderId().longValue())));
			result.addComponent(new ASNInteger(
					BigInteger.valueOf(((DocStatusHstry)hstry)
							.getStatus().longValue())));
			if (null != ((DocStatusHstry)hstry).getSourceFolderId()) {
				result.addComponent(new ASNTagged(
						new ASNInteger(BigInteger.valueOf(((DocStatusHstry)hstry)
								.getSourceFolderId().longValue())),
						2, false));
			}
			if (null != ((DocStatusHstry)hstry).getTargetFolderId()) {
				result.addComponent(new ASNTagged(
						new ASNInteger(BigInteger.valueOf(((DocStatusHstry)hstry)
								.getTargetFolderId().longValue())),
						3, false));
			}
		}
		return result;
	}
	
	/*
	 * Decode a StatusHstry object.
	 * 
	 * @param sequence the data to decode
	 * 
	 * @return the decoded object
	 */
	public static StatusHstry decodeStatusHistory (final ASNSequence sequence)
	throws ParseException {
		// Type 0 builds a FolderStatusHstry and every other type builds a DocStatusHstry. Only
		// type 1 reads the document fields, so type 2 gives a DocStatusHstry with only the common
		// part set.
		final long type = 
			((ASNInteger) sequence.getComponent(0)).getValue().longValue();
		final StatusHstry status;
		if (type == 0) { 
			status = new FolderStatusHstry();
		} else {
			status = new DocStatusHstry();
		}
		
		// Starts at 1 because the type at position 0 has already been read.
		int pos = 1;
		
		status.setEntityId(Long.valueOf(
				((ASNInteger)sequence.getComponent(pos++)).getValue().longValue()));

		status.setChangedBySecSignId(sequence.getComponent(pos++).toString());
		
		status.setStatusChangeDate(((ASNTime) sequence.getComponent(pos++)).getDate());
		status.setName(sequence.getComponent(pos++).toString());
		
		// A component tagged 0 here is the comment. The type-specific part starts after it.
		if (sequence.getComponentCount() > pos) {
			final ASNTagged edocId = (ASNTagged)sequence.getComponent(pos);
			if (edocId.getTagNumber() == 0) {
				status.setComment(edocId.getObject().toString());
				pos++;
			}
		}
		
		if (type == 0) {
			((FolderStatusHstry)status).setFolderId(Long.valueOf(
					((ASNInteger) sequence.getComponent(pos++)).getValue().longValue()));
			((FolderStatusHstry)status).setStatus(Integer.valueOf(
					((ASNInteger) sequence.getComponent(pos++)).getValue().intValue()));
			// The folder variant has a single optional target folder, tagged 2.
			if (sequence.getComponentCount() > pos) {
				final ASNTagged target = (ASNTagged) sequence.getComponent(pos);
				if (target.getTagNumber() == 2) {
					((FolderStatusHstry)status).setTargetFolderId(Long.valueOf(
							((ASNInteger) target.getObject()).getValue().longValue()));
				}
			}
		} else if (type == 1) {
			((DocStatusHstry)status).setDocumentId(Long.valueOf(
					((ASNInteger) sequence.getComponent(pos++)).getValue().longValue()));
			((DocStatusHstry)status).setFolderId(Long.valueOf(
					((ASNInteger) sequence.getComponent(pos++)).getValue().longValue()));
			((DocStatusHstry)status).setStatus(Long.valueOf(
					((ASNInteger) sequence.getComponent(pos++)).getValue().longValue()));
			// The document variant uses tag 2 for the source folder and tag 3 for the target
			// folder. pos advances after the source, so both can appear.
			if (sequence.getComponentCount() > pos) {
				final ASNTagged target0 = (ASNTagged) sequence.getComponent(pos);
				if (target0.getTagNumber() == 2) {
					((DocStatusHstry)status).setSourceFolderId(Long.valueOf(
							((ASNInteger) target0.getObject()).getValue().longValue()));
					pos++;
				}
			}
			
			
			if (sequence.getComponentCount() > pos) {
				final ASNTagged target1 = (ASNTagged) sequence.getComponent(pos);
				if (target1.getTagNumber() == 3) {
					((DocStatusHstry)status).setTargetFolderId(Long.valueOf(
							((ASNInteger) target1.getObject()).getValue().longValue()));
				}
			}
		}

		return status;
	}
	
	/**
	 * Encode a FolderStatus object.
	 * 
	 * @param status to encode
	 * @return the encoded representation of the object
	 */
	public static ASNSequence encodeFolderStatus (final FolderStatus status) {
		// Two untagged fields: last-modified time and status text.
		final ASNSequence result = new ASNSequence(true);
		
		result.addComponent(new ASNTime(status.getLastModified(), true));
		result.addComponent(new ASNUTF8String(status.getStatus()));
		
		return result;
	}
	
	/*
	 * Decode a FolderStatus object.
	 * 
	 * @param sequence the data to decode
	 * 
	 * @return the decoded object
	 */
	public static FolderStatus decodeFolderStatus (final ASNSequence sequence) {
		// Reads both fields by position without checking the count. pos is not advanced after the
		// second because nothing follows it.
		final FolderStatus status = new FolderStatus();
		int pos = 0;
		
		status.setLastModified(((ASNTime) sequence.getComponent(pos++)).getDate());
		status.setStatus(sequence.getComponent(pos).toString());
		
		return status;
	}

	/**
	 * Convert a user certificate object into ASN data.
	 * @param userCertificate the object to convert
	 * @return ASN data that represents the objects content
	 */
	public static ASNSequence encodeUserCertificate (UserCertificate userCertificate) {
		// Seven fixed fields with no optional part: type id, the validity start and end, serial
		// number, subject and issuer common names, and the certificate bytes.
		final ASNSequence result = new ASNSequence(true);
		
		result.addComponent(new ASNInteger(
				BigInteger.valueOf(userCertificate.getCertificateTypeId().longValue())));
		result.addComponent(new ASNTime(userCertificate.getValidNotBefore(), true));
		result.addComponent(new ASNTime(userCertificate.getValidNotAfter(), true));
		result.addComponent(new ASNUTF8String(userCertificate.getSerialNumber()));
		result.addComponent(new ASNUTF8String(userCertificate.getSubjectCommonName()));
		result.addComponent(new ASNUTF8String(userCertificate.getIssuerCommonName()));
		result.addComponent(new ASNOctetString(userCertificate.getCertificate()));
		
		return result;
	}

	/**
	 * Decode a sequence made by encodeUserCertificate.
	 * @param sequence the sequence
	 * @return the certificate
	 * @throws ParseException if the certificate octets cannot be read
	 */
	public static UserCertificate decodeUserCertificate (final ASNSequence sequence) throws ParseException {
		// Reads fixed indexes 0 to 6, the order encodeUserCertificate writes them in. A wrong
		// component type surfaces as ClassCastException.
		final UserCertificate result = new UserCertificate();
		result.setCertificateTypeId(Long.valueOf(((ASNInteger) sequence.getComponent(0)).getValue().longValue()));
		result.setValidNotBefore(((ASNTime) sequence.getComponent(1)).getDate());
		result.setValidNotAfter(((ASNTime) sequence.getComponent(2)).getDate());
		result.setSerialNumber(sequence.getComponent(3).toString());
		result.setSubjectCommonName(sequence.getComponent(4).toString());
		result.setIssuerCommonName(sequence.getComponent(5).toString());
		// Certificate octets that cannot be read raise ParseException, which carries the cause's
		// message.
		try {
			result.setCertificate(((ASNOctetString) sequence.getComponent(6)).getOctets());
		} catch (final IOException cause) {
			throw new ParseException("Can't decode the certificate: " + cause.getMessage(), 0);
		}
		return result;
	}
}
