package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.FileUtils;
import welroren.secsignerext.SignSettings;

/**
 * <p>Holds the data of a signature creation process and provides it for signing, encryption,
 * time stamping and verification.</p>
 *
 */
public class CreateSignatureProcess extends AbstractSignatureProcess implements VerificationDataProvider, SignProcessListener {

	private SignSettings                 settings;
	
	/**
	 * the callback interface to which the result of the signature creation shall be sent
	 */
	private MultiSignCallback                 callback;
	
	/**
	 * The sign options of the signature manager, read once on initialization.
	 */
	private SignOptions           signOptions;
	
	/**
	 * indicates whether the user has requested a timestamp.
	 */
	private boolean             timestampRequested;
	
	
	/**
	 * encryption public keys and certificates to use when encrypting documents and signatures as well
	 */
	private byte[][]            encryptionKeys;

	/**
	 * indicates whether all signed records are passed on to the record exporter after signing.
	 */
	private boolean             collectRecords;
	
	/**
	 * The signature type passed to the verification and used for time stamping.
	 */
	private int signatureType;

	/**
	 * Index of the record being currently processed.
	 */
	private int currentIndex;

	private CertificateData signerCertificate;
	
	private boolean keepSession;

	/**
	 * the data to process, i.e. the documents to create signatures on
	 */
	private SignatureRecord[] records;

	/**
	 * SignedData instances parsed from the signature object assigned to {@link #records}
	 */
	private SignedDataWrapper[] parsedSignatures;
	private boolean[] parsedMarks;
	
	private LinkedList<TimestampOption> timestampOptions;
	private TimestampOption selectedOption;
	private byte[] signatureData;
	private byte[] documentData;
	
	private boolean ocspRequested;
	private Date startDate;
	private boolean autoFinish;
	private boolean ocspAutomatic;

	/**
	 * <p>Creates the process with the given parent window.</p>
	 *
	 * @param parentFrame the parent window.
	 */
	public CreateSignatureProcess( Window parentFrame ) {
		super( parentFrame );
	}
	
	/**
	 * <p>Initializes the create signature process with all required data.</p>
	 *
	 * @param targetManager the signature manager this process is connected to.
	 * @param callback		the callback object to report signature creation events to.
	 * @param records		all the data to process, i.e. the documents to create signatures on.
	 * @param encryptionKeys encryption public keys and certificates to use when encrypting documents and signatures as well. or null if no encryption.
	 * @param signatureData	additional signature data.
	 * @param documentData	additional document data.
	 * @param interactiveParams parameters passed on to the signature manager or null.
	 * @throws ConfigException 
	 */
	public void initialize (
			SignatureManager targetManager,
			MultiSignCallback callback,
			SignatureRecord[] records,
			byte[][] encryptionKeys,
			byte[] signatureData,
			byte[] documentData,
			byte[][] interactiveParams )
			throws ConfigException {

		
		// The manager must be attached first, because getManager() provides the sign options read
		// on the next line.
		super.attach( targetManager );
		
		// load sign options
		this.signOptions = getManager().getSignOptions();

		// The start date is taken once per initialization and passed to every verification of this
		// process.
		this.startDate = new Date();
		
		// do quick test to avoid NULL pointer exceptions later:
		if( null == callback )
			throw new NullPointerException( "SecSignerCallbackInterfaceMultiSign not defined" );
		// An empty record array is rejected like a missing one, so all later
		// records[getCurrentIndex()] accesses can rely on at least one record right after
		// initialization.
		if( null == records || records.length == 0 )
			throw new NullPointerException( "DataToSign not defined" );
		
		// Backup given data for later usage
		this.callback = callback;
		this.records = records;
		setCurrentIndex( 0 );
		this.encryptionKeys = encryptionKeys;
		this.signatureData = signatureData;
		this.documentData = documentData;
		
		this.keepSession = signOptions.isKeepSession();
		
		if( null != interactiveParams )
			for( int i = 0; i < interactiveParams.length; ++i )
				getManager().addInteractiveParameter( interactiveParams[i] );
		

		setAutoFinish( signOptions.isAutoFinish() );
		this.ocspAutomatic = signOptions.isOcspAutomatic();
		this.collectRecords = signOptions.isCollectRecords();
	}
	

	// //////////////////////////////////////////////////////////////////////////
	// functions for verifying the record at getCurrentIndex()
	// //////////////////////////////////////////////////////////////////////////
 

	@Override
	public Integer getDocumentType()
	{
		// Use manual-provided document type if available
		Integer documentType = (null == records) ? null : records[getCurrentIndex()].getDocumentType();
		// A document type set on the record takes precedence over detection from the content.
		if( null!= documentType )
			return documentType;
		String docFileName = getDocumentExtension();
		return FileUtils.detectSignDataType( getDocumentBytes(), docFileName, null );
	}

	@Override
	public byte[] getTimestamp()
	{
		return records[getCurrentIndex()].getTimestamp();
	}
	
	
	private final void applyVerificationReports( List<VerificationReport> reports, int signatureType )
	{
		int idx = getCurrentIndex();
		if( null != records )
		{
			SignatureRecord rc = records[idx];
			if( null != rc )
			{
				// Store the number of signers and the reports in the record
				SignedDataWrapper sigObj = getParsedSignature();
				if( null != sigObj )
				{
					int signers = sigObj.getSignerCount();
					rc.setNumberOfSigners( signers );
		
					rc.setVerificationReports( signatureType, ReportFormatter.format( reports, signOptions.getLanguage() ) );
				}
			}
		}
	}
	
	/**
	 * @param reports the list of verification reports to store in the current record
	 * @return the formatted report or null
	 */
	@Override
	public String buildOverallVerificationReport( List<VerificationReport> reports )
	{
		String report = null;
		int idx = getCurrentIndex();
		if( null != records )
		{
			SignatureRecord rc = records[idx];
			if( null != rc && null != reports && !reports.isEmpty() )
			{
				report = ReportFormatter.format( reports, signOptions.getLanguage() );
				rc.setOverallVerificationReport( report );
			}
		}
		
		return report;
	}

	@Override
	public byte[] getOcspResponse( byte[] cert )
	{
		return records[getCurrentIndex()].getOcspResponse( cert );
	}

	@Override
	public void setOcspResponse( CertificateData cert, byte[] ocspResponse )
	{
		if( null != cert && null != ocspResponse )
		{
			records[getCurrentIndex()].setOCSPResponse( cert.getEncoded(), ocspResponse );
		}
	}
	
	@Override
	public Certificate[] getCertificates()
	{
		return null;
	}

	
	/**
	 * Sets whether the user wants a time stamp or not.
	 * @param ts whether the user wants a time stamp or not.
	 * @see #isTimestampRequested()
	 */
	public void setTimestampRequested( boolean ts )
	{
		this.timestampRequested = ts;
	}
	
	/**
	 * @return indicates whether the user has requested a timestamp.
	 * @see #setTimestampRequested(boolean)
	 */
	public boolean isTimestampRequested()
	{
		return this.timestampRequested;
	}
	
	public boolean isKeepSession()
	{
		return keepSession;
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// Record data access
	// ////////////////////////////////////////////////////////////////////////// 

	@Override
	public SignatureRecord[] getRecords()
	{
		return records;
	}

	/**
	 * Lookup order: the new signature, then the old signature, and for format types 3, 4 and 6 the
	 * document itself, since for those formats the signature is carried in the document.
	 */
	@Override
	public byte[] getSignatureBytes()
	{
		SignatureRecord rc = records[getCurrentIndex()];
		byte[] result = rc.getSignature();
		if( null != result )
			return result;
		
		// if there is an old signature, use this:
		result = rc.getOldSignature();
		if( null != result )
			return result;
		
		// for the format types 3, 4 and 6 the document bytes are returned instead:
		boolean useDocAsSignature = (rc.getSignatureFormatType() == 3 ||
				rc.getSignatureFormatType() == 4 ||
				rc.getSignatureFormatType() == 6);
		if( useDocAsSignature )
			return rc.getDocument();
		
		return null;
	}

	public int getSignatureFormatType() {
		return records[getCurrentIndex()].getSignatureFormatType();
	}
	
	@Override
	public byte[] getCipheredSignature()
	{
		return records[getCurrentIndex()].getSignatureCiphered();
	}
	
	@Override
	public String getSignatureFileName()
	{
		return records[getCurrentIndex()].getSignatureFileName();
	}
	
	@Override
	public String getDocumentFileName()
	{
		// Let the user overwrite the file name if needed:
		String result = (null == records) ? null : records[getCurrentIndex()].getDocumentFileName();
		if( null != result )
			return result;
		
		String url = getManager().getSourceUrl();
		if( null == url )
			return null;
		
		// Extract the plain file name (keep only what follows the last / \ = or &)
		int cut = Math.max( url.lastIndexOf('/'), url.lastIndexOf('\\') );
		int cut2 = url.lastIndexOf('=');
		int cut3 = url.lastIndexOf('&');
		cut = Math.max( cut, cut2 );
		cut = Math.max( cut, cut3 );
		result = url.substring(cut+1);
		
		return result;
	}
	
	@Override
	public byte[][] getEvidenceRecords()
	{
		return records[getCurrentIndex()].getEvidenceRecords();
	}

	public String getAnnotationLabel()
	{
		return null;
	}

	public byte[][] getEncryptionKeys()
	{
		return this.encryptionKeys;
	}
	
	/**
	 * The array is replaced by a copy one entry longer on every call, so a caller holding the old
	 * array from getEncryptionKeys does not see the new key.
	 */
	public void addEncryptionKey( byte[] key )
	{
		int currLen = (null == encryptionKeys) ? 0 : encryptionKeys.length;
		byte[][] newArr = new byte[currLen+1][];
		if( currLen > 0 )
			System.arraycopy( encryptionKeys, 0, newArr, 0, currLen );
		newArr[currLen] = key;
		
		encryptionKeys = newArr;
	}
	
	/**
	 * rem must lie between 0 and length-1; the key array must not be null and must hold at least
	 * one key, otherwise array creation or copying fails. Example: removing index 1 of 3 keys
	 * copies key 0, then key 2 into slot 1.
	 */
	public void removeEncryptionKey( int rem )
	{
		int currLen = encryptionKeys.length;
		byte[][] newArr = new byte[currLen-1][];
		System.arraycopy( encryptionKeys, 0, newArr, 0, rem );
		if( rem < (currLen-1) )
			System.arraycopy( encryptionKeys, rem+1, newArr, rem, currLen-rem-1 );
		encryptionKeys = newArr;
	}


	// //////////////////////////////////////////////////////////////////////////
	// Signature Creation
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * <p>Creates a sign request from the data and options of the given signature record.</p>
	 *
	 * @param sigDoc the record holding the document and the signature options
	 * @return the sign request or null if no record was given.
	 * @throws ConfigException if neither document nor document stream is supplied
	 */
	private final SignRequest createSignRequest( SignatureRecord sigDoc ) throws ConfigException
	{
		if( null == sigDoc )
			return null;
		
		SignRequest request = null;
		
		
		// Copy in data and configuration into sign request
		byte[] doc = sigDoc.getDocument();
		DocumentStream docOut = sigDoc.getDocumentStream();
		if( null != doc )
			request = new SignRequest( doc, (Connection) null );
		else if( null != docOut )
			request = new SignRequest( docOut, (Connection) null );
		else
			throw new ConfigException( "Cannot create SignRequest: Neither document nor document stream supplied." );
		
		
		request.setOldSignature( sigDoc.getOldSignature() );
		request.setDocumentFileName( sigDoc.getDocumentFileName() );
		request.setSignatureFileName( sigDoc.getSignatureFileName() );
		request.setHashAlgorithm( sigDoc.getHashAlgorithm() );
		request.setPssPadding( sigDoc.isPssPadding() );
		
		Boolean inclSignerCert = sigDoc.getIncludeSignersCertificate();
		if( inclSignerCert != null )
			request.setIncludeSignersCertificate( inclSignerCert.booleanValue() );
		request.setCertificate( sigDoc.getCertificate() );
		// Format type 5 is signalled to the signer as the P7M flag rather than by the format type
		// alone.
		request.setP7mFormat( sigDoc.getSignatureFormatType() == 5 );
		Boolean inclSignInsPDF = sigDoc.getIncludeSignatureIntoPDF();
		if( null != inclSignInsPDF )
			request.setIncludeSignatureIntoPDF( inclSignInsPDF.booleanValue() );
		request.setSignatureFormatType( sigDoc.getSignatureFormatType() );
		request.setVerifyOnly( false );
		request.setSignatureID( sigDoc.getSignatureID() );
		request.setXmlDSigReferenceUri( sigDoc.getXmlDSigReferenceUri() );
		request.setXmlDSigNameSpaceName( sigDoc.getXmlDSigNameSpaceName() );
		request.setXmlDSigNodePath( sigDoc.getXmlDSigNodePath() );
		request.setXmlDSigTransformFilter( sigDoc.getXmlDSigTransformFilter() );
		request.setXmlDSigTransformType( sigDoc.getXmlDSigTransformType() );
		if( null != sigDoc.getPDFAnnotation() )
		{
			PDFAnnotationDataItem annot = sigDoc.getPDFAnnotation();
			request.setPDFAnnotations( new PDFAnnotationDataItem[] {annot} );
		}
		
		
		request.setApplicationName( (getManager().isArchiveClient() ? "SecArchiveClient" : "SecSigner") );
		
		request.setApplicationVersion( ProductInfo.getName() + " " + SignatureManager.getVersion() );
		
		// Return command to sign the document
		return request;
	}
	
	/**
	 * <p>Takes over the relevant result fields from the <code>request</code> into
	 * the <code>record</code>.</p>
	 * @param request contains the signature result
	 * @param record will be augmented by the signature and its options
	 * @throws ConfigException if the request or the record is null
	 */
	private final void copySignRequestToRecord( SignRequest request, SignatureRecord record )
	throws ConfigException
	{
		if( null == record || null == request )
			throw new ConfigException( "sigDoc or signRequest null" );

		// signature
		record.setDocument( request.getDocument() );
		record.setDocumentStream( request.getDocumentStream() );
		record.setSignature( request.getSignature() );
		
		// options
		record.setDocumentFileName( request.getDocumentFileName() );
		record.setSignatureFileName( request.getSignatureFileName() );
		List<VerificationReport> reports = request.getVerificationReports();
		if( null != reports )
			record.addVerificationReports( ReportFormatter.format( reports, this.signOptions.getLanguage() ) );
		record.setHashAlgorithm( request.getHashAlgorithm() );
		record.setIncludeSignersCertificate( request.getIncludeSignersCertificate() );
		record.setCertificate( request.getCertificate() );
		record.setIncludeSignatureIntoPDF( request.getIncludeSignatureIntoPDF() );
		int currSigFormat = request.getSignatureFormatType();
		// A P7M request is stored back as format type 5, matching the mapping in
		// createSignRequest, so the record's format type survives a sign round trip.
		currSigFormat = request.isP7mFormat() ? 5 : currSigFormat;
		record.setSignatureFormatType( currSigFormat );
		record.setSignatureID( request.getSignatureID() );
		record.setXmlDSigNameSpaceName( request.getXmlDSigNameSpaceName() );
		record.setXmlDSigNodePath( request.getXmlDSigNodePath() );
		record.setXmlDSigTransformFilter( request.getXmlDSigTransformFilter() );
		// Only the first PDF annotation of the request goes back into the record, since a record
		// holds a single annotation.
		if( ArrayHelper.sizeOf( request.getPDFAnnotations() ) > 0 )
			record.setPDFAnnotation( request.getPDFAnnotations()[0] );	// PDF-annotation
	}

	
	public void signDocuments( SignUnitDocuments[] signUnits ) throws ConfigException
	{
		Objects.requireNonNull( signUnits, "signUnitDocuments is " + "null" );
		
		LinkedList<SignUnitThread> threads = new LinkedList<SignUnitThread>();
		LinkedList<SignatureRecord> sigRecs = new LinkedList<SignatureRecord>();
		// All sign units run in parallel, one thread each; the records are collected before
		// signing, but the arrays hold the same record objects the threads update, so the export
		// sees the signed results.
		for( SignUnitDocuments signUnit : signUnits )
		{
			SignUnitThread thread = new SignUnitThread( signUnit, signUnits, this );
			thread.start();
			threads.add( thread );
			
			if( collectRecords )
				sigRecs.addAll( Arrays.asList(signUnit.getRecords()) );
		}
		// Threads are joined in start order, and the first stored error is thrown at once, so
		// later threads are not joined and the export is skipped.
		for( SignUnitThread thread : threads )
			thread.awaitCompletion();
		
		if( collectRecords )
			new RecordExporter( signOptions, getManager() ).export( sigRecs.toArray(new SignatureRecord[0]) );
	}
	
	@Override
	public SignDialog createSignDialog(
			Certificate cert,
			Integer sigFormat,
			Integer page,
			String captchat,
			boolean sign,
			boolean encrypt,
			boolean importSurName )
	{
		return getManager().getDialogFactory().createSignDialog( getManager().getParentComponent(), cert, sigFormat, page, captchat, sign, encrypt, importSurName );
	}
	
	@Override
	public MessageDialog createMessageDialog( String title, String message )
	{
		return getManager().getDialogFactory().createMessageDialog( getManager().getParentComponent(), title, message );
	}

	
	private final void finishCallback()
	{
		if( null != callback )
		{
			callback.onClose();
			reset();
		}
		
	}
	
	
	/**
	 * Encrypts the set of sign records by the already provided encryption keys and calls the callback 
	 * function with the encrypted values.
	 * @throws ConfigException In case of settings error or ciphering error.
	 */
	public void encryptAndStore() throws ConfigException
	{
		closeDialogs();
		
		// Without encryption keys the records are passed on as they are; with keys, encryption
		// must be enabled in the sign options or a ConfigException is raised before any record is
		// changed.
		boolean hasEncKeys = null != encryptionKeys && encryptionKeys.length > 0; 
		
		if( !hasEncKeys )
			callback.onSignaturesCreated( new ArrayList<SignatureRecord>( Arrays.asList(records) ) );
		else
		{
			if( !signOptions.isEncryptionAfterSignatureEnabled() )
				throw new ConfigException( "Encryption after signature is not enabled" );
			
			int encMode = signOptions.getEncryptionMode();
			// Document and signature are encrypted separately with the same keys; a record lacking
			// either part only gets the part it has.
			for( SignatureRecord sigDoc : records )
			{
				byte[] doc = sigDoc.getDocument();
				if( null != doc )
				{
					byte[] docCiph = DocumentEncryptor.encrypt( doc, encryptionKeys, getManager().getCryptoProvider(), encMode );
					sigDoc.setDocumentCiphered( docCiph );
				}
				byte[] sig = sigDoc.getSignature();
				if( null != sig )
				{
					byte[] sigCiph = DocumentEncryptor.encrypt( sig, encryptionKeys, getManager().getCryptoProvider(), encMode );
					sigDoc.setSignatureCiphered( sigCiph );
				}
			}
			
			callback.onSignaturesCreated( new ArrayList<SignatureRecord>( Arrays.asList(records) ) );
		}
		// reset clears callback, keys and records, so this process must be initialized again
		// before the next run.
		reset();
	}
	
	/**
	 * <p>Resets this class so that it can be used for the next signature creation process.</p>
	 */
	@Override
	public void reset()
	{
		// With auto-close on, the whole manager is closed, not just this process.
		if( this.isAutoClose() )
		{
			Log.info( "Closing SecSigner (autoclose on)" );
			getManager().close();
		}
		callback = null;
		encryptionKeys = null;
		records = null;
		closeDialogs();
	}
	
	@Override
	public void autoClose()
	{
		finishCallback();
	}
	
	@Override
	public String getErrorMessage( int ecode )
	{
		return ErrorMessages.getMessage( ecode );
	}
		
	@Override
	public VerificationResult verify( boolean asWord, boolean validateCertsWithSignatureDate )
	{
		SignedDataWrapper sigObj = getParsedSignature();
		return verify(
				getSignatureBytes(),
				sigObj,
				getDocumentBytes(),
				getDocumentStream(),
				getDocumentFileName(),
				getEvidenceRecords(),
				records[getCurrentIndex()],
				validateCertsWithSignatureDate,
				getSignatureType(),
				(asWord) ? getAnnotationLabel() : null,
				getCertificates() );
	}
	
	private final VerificationResult verify(
			byte[] signature,
			SignedDataWrapper signatureObject,
			byte[] document,
			DocumentStream documentStream,
			String documentFileName,
			byte[][] evidenceRecords,
			SignatureData sigDoc,
			boolean validateCertsWithSignatureDate,
			int signatureFormat,
			String samlAnnotationLabel,
			Certificate[] xmldsigCert )
	{
		
		VerificationResult result = getManager().verify(
				signature,
				signatureObject,
				null,
				document,
				documentStream,
				documentFileName,
				null,
				null,
				evidenceRecords,
				sigDoc,
				validateCertsWithSignatureDate,
				signatureFormat,
				samlAnnotationLabel,
				xmldsigCert, this.startDate );
		
		// Store the verification reports in the current record:
		List<VerificationReport> reports = result.getReports();
		if( null != reports )
			applyVerificationReports( reports, signatureFormat );
		
		return result;
	}
	
	

	@Override
	public String getDocumentUrl()
	{
		return (null == records) ? null : records[getCurrentIndex()].getDocumentUrl();
	}

	@Override
	public SignedDataWrapper getParsedSignature()
	{
		byte[] signature = getSignatureBytes();
		if (null == signature)
			return null;

		try {
			// The cache is rebuilt whenever its length differs from the record count, so replacing
			// the records with a different number of them discards stale parses; a replacement of
			// the same length keeps the old entries.
			if (parsedSignatures == null
					|| parsedSignatures.length != getRecordCount()) {
				parsedSignatures = new SignedDataWrapper[getRecordCount()];
				parsedMarks = new boolean[getRecordCount()];
			}

			int docIdx = getCurrentIndex();
			// parsedMarks records that a parse was attempted, so a signature that fails to parse
			// or parses to null is not parsed again on every call for the same index.
			if (parsedSignatures[docIdx] == null && !parsedMarks[docIdx]) {
				// The mark is set before parsing so that an exception thrown by the parser still
				// counts as an attempt.
				parsedMarks[docIdx] = true;
				boolean strict = false;
				parsedSignatures[docIdx] = SignedDataParser.parse(signature,
						records[docIdx].getCharset(), strict);
			}
			return parsedSignatures[docIdx];
		}
		catch (Exception ex) {
			Log.info("There is no previous signature or it is not parsable: "
					+ ex.getMessage());
			return null;
		}
	}

	@Override
	public byte[] getDocumentBytes() {
		return (null==records)? null : records[getCurrentIndex()].getDocument();
	}
     

	public DocumentStream getDocumentStream() {
		return (null == records) ? null : records[getCurrentIndex()].getDocumentStream();
	}

	public String getCharset() {
		return (null == records) ? null : records[getCurrentIndex()].getCharset();
	}

	public PDFAnnotationDataItem createPdfAnnotationItem() {

		PDFAnnotationDataItem pdfAnnotItem = new PDFAnnotationDataItem();
		pdfAnnotItem.setPdfDisplayAnnotation(signOptions.getPdfDisplayAnnotation());
		pdfAnnotItem.setPdfSigPosition(signOptions.getPdfSigPosition());
		pdfAnnotItem.setPdfSigPositionInFormField(signOptions.getPdfSigPositionInFormField());
		pdfAnnotItem.setPdfSigWidth(signOptions.getPdfSigWidth());
		pdfAnnotItem.setPdfSigHeight(signOptions.getPdfSigHeight());
		pdfAnnotItem.setPdfSigPadding(signOptions.getPdfSigPadding());
		pdfAnnotItem.setPaddingLeft(signOptions.getPaddingLeft());
		pdfAnnotItem.setPaddingTop(signOptions.getPaddingTop());
		pdfAnnotItem.setPaddingRight(signOptions.getPaddingRight());
		pdfAnnotItem.setPaddingBottom(signOptions.getPaddingBottom());
		pdfAnnotItem.setPdfSigLocation(signOptions.getPdfSigLocation());
		pdfAnnotItem.setPdfSigReason(signOptions.getPdfSigReason());
		pdfAnnotItem.setPdfTransparentBackground(signOptions.getPdfTransparentBackground());
		pdfAnnotItem.setPdfSigShowDate(signOptions.isPdfSigShowDateTime());
		pdfAnnotItem.setPdfSigShowTime(signOptions.isPdfSigShowDateTime());
		pdfAnnotItem.setPdfSigAnnotLabels(signOptions.getPdfSigAnnotLabels());
		pdfAnnotItem.setPdfSigFontSize(signOptions.getPdfSigFontSize());
		pdfAnnotItem.setPdfSigAnnotContactInfoTypeId(signOptions.getPdfSigAnnotContactInfoTypeId());
		pdfAnnotItem.setPdfShowSignerIcon(signOptions.getPdfShowSignerIcon());
		
		if(signOptions.getPdfSignerIconPath()!=null && !signOptions.getPdfSignerIconPath().isEmpty()){
			try {
				pdfAnnotItem.setPdfSignatureSignerIcon( StorageReader.read( signOptions.getPdfSignerIconPath() ) );
			} catch (Exception e) {
				Log.error(e, "Cannot load signers icon '" +signOptions.getPdfSignerIconPath() +"'");
			}
		}				

		if (signOptions.getPdfSigBackgroundImagePath() != null) {
			try {
				pdfAnnotItem.setPdfSigBackgroundImage( StorageReader.read( signOptions.getPdfSigBackgroundImagePath()  ));
			} catch (Exception e) {
				Log.error(e, "Cannot load background image '" + signOptions.getPdfSigBackgroundImagePath() + "'");
			}
		}
		return pdfAnnotItem;
	}

	
	@Override
	public int getSignatureType() {
		return signatureType;
	}

	@Override
	public void setSignatureType(int signatureType) {
		this.signatureType = signatureType;
	}
	
	@Override
	public void onSignatureStart() {
		
	}

	@Override
	public void onSignatureEnd() {
		
	}

	@Override
	public CertificateData getSignerCertificate() {
		
		return this.signerCertificate;
	
	}
	
	@Override
	public boolean isSigningAborted()
	{
		return false;
	}
	
	public SignSettings getSettings() {
		return settings;
	}

	
	/**
	 * Returns the file extension of the current document, taken from its file name or URL
	 * or detected from its content.
	 */
	public String getDocumentExtension()
	{				
		return detectFileExtension( getDocumentFileName(), getDocumentUrl(), getDocumentBytes() );
	}
	

	
	/**
	 * Detect the file extension from the file name, the URL or the document's data
	 * @param doc The document's file name
	 * @param url The document's URL
	 * @param document The document's data
	 * @return Returns the detected document extension or null.
	 */
	public static String detectFileExtension( String doc, String url, byte[] document )
	{
		String docExt = CssEscaper.getFileExtension( doc );
		if( null == docExt )
			docExt = CssEscaper.getFileExtension( url );

		// Content sniffing is used only when neither the file name nor the URL has an extension;
		// an unknown image type falls through and returns null.
		if( null == docExt && null != document )
		{
			if( StringUtils.isXml(document,null) )
				return ".xml";	// text/xml
			if( StringUtils.isHtml(document,null) )
				return ".html";	// text/html
			if( StringUtils.isPdf(document) )
				return ".pdf";
			if( StringUtils.isZip(document) )
				return ".zip";
			if( StringUtils.isRtf(document,null) )
			{
				return ".rtf";
			}
			else
			{
				int imgType = ImageTypeDetector.detect( document );
				switch( imgType )
				{
				case 0:
					return ".tif";
				case 1:
					return ".jpg";
				case 2:
					return ".gif";
				case 3:
					return ".png";
				}
			}
		}
				
		return docExt;
	}
	
	/**
	 * Tries to save the documents and signatures to the files configured by the user.
	 * @param parent The parent window to show an error dialog on
	 */
	protected void saveSignatures( Window parent )
	{
		try
		{
			String outFile = signOptions.getOutputFile();
			String sigFmtExt = ".pkcs7";	// by default we have detached CMS signatures
			int cnRcs = records.length;
			for( int sigRcIdx=0; sigRcIdx < cnRcs; ++sigRcIdx )
			{
				SignatureRecord sigRc = records[ sigRcIdx ];
				
				// Document
				String docFileOut = sigRc.getDocumentUrl();
				if( null == docFileOut )
					docFileOut = sigRc.getDocumentFileName();
				if( null == docFileOut )
					docFileOut = CssEscaper.concatPath( outFile, sigRcIdx + detectFileExtension( null, null, sigRc.getDocument() ) );
				
				if( null != docFileOut && RedirectUrl.isRedirect(docFileOut) )
					docFileOut = (new RedirectUrl(docFileOut)).resolve();
				
				File docFile = new File( docFileOut );
				
				boolean docWritten = false;
				if( !docFile.exists() )
				{
					// Only a single record may ask the user for a document location; with several
					// records a missing document file is written directly to its computed path.
					if( cnRcs == 1 )
					{
						String docDirMsg = getErrorMessage( 10350001 );
						String effDocFileOut = docFileOut;
						docFileOut = getManager().chooseFile( docFileOut, docDirMsg );
						if( null != docFileOut )
						{
							docWritten = true;
							FileUtils.writeFile( docFileOut, sigRc.getDocument() );
						}
						else
							docFileOut = effDocFileOut;
					}
					else
						FileUtils.writeFile( docFile, sigRc.getDocument() );
				}
				
				// Signature
				String sigFileOut = sigRc.getSignatureUrl();
				if( null == sigFileOut )
					sigFileOut = sigRc.getSignatureFileName();
				if( null == sigFileOut )
				{
					// Use hyphen as an additional marker of the signed document
					if( sigRc.getSignatureFormatType() == 4 ||
							sigRc.getSignatureFormatType() == 3 ||
							sigRc.getSignatureFormatType() == 6 )
					{
						String ext = CssEscaper.getFileExtension( docFileOut );
						if( ext == null )
							ext = "";
						sigFileOut = CssEscaper.stripFileExtension( docFileOut ) + "-signed" + ext;
					}
					else
						sigFileOut = docFileOut + sigFmtExt;
				}
				
				if( RedirectUrl.isRedirect(sigFileOut) )
					sigFileOut = (new RedirectUrl(sigFileOut)).resolve();
				
				File sigFile = new File( sigFileOut );
				// If the document was written after the user chose a file, the signature goes
				// straight to its computed path; otherwise the user is asked where to save it.
				if( !docWritten )
				{
					String sigDirMsg = getErrorMessage( 10350002 );
					String effSigFileOut = getManager().chooseFile( sigFileOut, sigDirMsg );
					if( null != effSigFileOut && null != docFileOut )
						FileUtils.writeFile( effSigFileOut, sigRc.getSignature() );
				}
				else
					FileUtils.writeFile( sigFile, sigRc.getSignature() );
			}
		}
		catch( Exception ex )
		{
			getManager().getDialogFactory().createErrorDialog( parent, getErrorMessage( 90000006 ) + ex.getMessage() ).setVisible( true );
		}
	}


	
	protected void loadTimestampOptions()
	{
		// The options are loaded only once per process; later changes to the sign options are not
		// picked up.
		if( null == timestampOptions )
		{
			timestampOptions = new LinkedList<TimestampOption>();
			
			// Time stamp servers are read by consecutive index until the first index without a
			// URL, so a gap in the numbering ends the list.
			int optIdx = 0;
			String currUrl = signOptions.getTimestampServerUrl( optIdx );
			while( null != currUrl )
			{
				TimestampOption option = new TimestampOption();
				option.serverUrl = currUrl;
				String curSrvEx = signOptions.getTimestampServerLabel( optIdx );
				// A server without a label is shown by its URL.
				option.label = (null == curSrvEx) ? currUrl : curSrvEx;
				option.username = signOptions.getTimestampServerUser( optIdx );
				option.password = signOptions.getTimestampServerPassword( optIdx );
				option.certificate = signOptions.getTimestampServerCertificate( optIdx );
				option.minTlsVersion = signOptions.getTimestampServerMinTlsVersion( optIdx );
				option.policyOid = signOptions.getTimestampServerPolicyOid( optIdx );
				option.maxTlsVersion = signOptions.getTimestampServerMaxTlsVersion( optIdx );
				option.requiresTlsAuth = signOptions.isTimestampServerTlsAuthRequired( optIdx, false );

				timestampOptions.add( option );
				
				currUrl = signOptions.getTimestampServerUrl( ++optIdx );
			}
		}
	}
	
	protected String[] getTimestampOptionNames()
	{
		final String[] names = new String[null == timestampOptions ? 0 : timestampOptions.size()];
		// timestampOptions is a linked list, so get(i) walks the list for every name; fine for the
		// small number of configured servers.
		Arrays.setAll( names, i -> timestampOptions.get( i ).label );
		return names;
	}
	
	protected void selectTimestampOption( int idx )
	{
		this.selectedOption = timestampOptions.get( idx );
	}
	
	
	/**
	 * Requests one time stamp for each signature created before and elongates the signatures.
	 * @param validationReports The validation reports will be put into this list.
	 * @return Returns "OK" if all signatures were processed, an error message if a verification failed.
	 * @see #selectTimestampOption(int)
	 * @throws ConfigException if no option is selected or the time stamps could not be requested or inserted
	 */
	public String requestTimestamps( List<VerificationReport> validationReports )
	throws ConfigException
	{
		if( null == selectedOption )
			throw new ConfigException( "Choose an option first!" );
		
		try
		{
			TlsKeyConfig authConf = null;
			
			if( selectedOption.certificate != null ) {
				String policyOid = selectedOption.policyOid;
				String[] policyOids = null;
				if (policyOid != null) {
					policyOids = new String[]{ policyOid };
				}
				authConf = new TlsKeyConfig( policyOids,
						selectedOption.certificate,
						selectedOption.maxTlsVersion,
						selectedOption.minTlsVersion,
						new SecureRandom() );
			}
			
			ConnectionFactory rootConnsFac = null;
			
			// With a certificate and TLS authentication required, no connection factory is
			// created, so the time stamp client gets null for it.
			if (null != authConf) {
				if (selectedOption.requiresTlsAuth) {
					Log.info("Time stamp request signature not implemented yet.");
				}
				else {
					// Use the key configuration for TLS client authentication
					Log.info("Will authenticate the TLS connection if requested by the TSP server.");
					rootConnsFac = new ConnectionFactory( new RandomSource(new SecureRandom()) );
					rootConnsFac.setCertKeyReader( new CertKeyReader(authConf) );
				}
			}
			else {
				rootConnsFac = new ConnectionFactory( new RandomSource(new SecureRandom()) );
			}

			int maxTReqPerDay = signOptions.getTimestampSendRequestsMaxPerDay();
			// A negative daily limit counts as no limit and gives no warning; zero or above is
			// logged and passed to the client.
			if (0 <= maxTReqPerDay)
				Log.warning("SecSigner will not send more than " + maxTReqPerDay + " time stamp requests per day.");
			int cnRcs = records.length;
			TimestampClient timeStamper = new HttpTimestampClient(
					null,
					selectedOption.serverUrl,
					rootConnsFac,
					getManager().getSignOptions().getTlsMinVersionMinor(),
					getManager().getSignOptions().getTlsMaxVersionMinor(),
					new RandomSource( new SecureRandom() ),
					maxTReqPerDay,
					selectedOption.username,
					selectedOption.password,
					getManager().getSignOptions() );
			Log.info( "Reqesting " + cnRcs + " time stamp(s) from " + selectedOption.serverUrl );
			String err = "";
			int prevIdx = getCurrentIndex();
			
			for( int sigRcIdx=0; sigRcIdx < cnRcs; ++sigRcIdx )
			{
				// Parse out the relevant data from the signature
				SignatureRecord sigRc = records[ sigRcIdx ];

				// Each record is parsed afresh from its current signature instead of the cache,
				// since the cache is tied to the current index.
				SignedDataWrapper sd = SignedDataParser.parse( sigRc.getSignature(), null, false );
				int tsAt = getSignatureType();
				byte[] signatureBytes = null;
				try
				{
					signatureBytes = sd.getBytesToTimestamp( tsAt );
				} catch( Exception ex ) {
					throw new ConfigException(
							2016, "Could not get the bytes to be timestamped from the verified signature: " + ex.getMessage(), ex );
				}
				TimestampToken tst = timeStamper.requestTimestamp(
						signatureBytes,
						null);
						
				// Insert another unsigned attribute with the time stamp and write out the signature
				try
				{
					sd.addTimestamp( tst, tsAt );
					sigRc.setSignature( sd.getEncoded() );
				} catch( Exception ex ) {
					throw new ConfigException(
							2016, "Cannot insert the signature timestamp just received into the verified signature: " + ex, ex );
				}
				
				// Reverify the signature; the document is only passed for format type 0
				boolean withDocument = sigRc.getSignatureFormatType() == 0;
				setCurrentIndex( sigRcIdx );
				VerificationResult verRes = verify(
						sigRc.getSignature(),
						null,
						withDocument ? sigRc.getDocument() : null,
						sigRc.getDocumentStream(),
						sigRc.getDocumentFileName(),
						(byte[][])null,
						sigRc,
						false,
						tsAt,
						sigRc.getXmlDSigNodePath(),
						getCertificates() );
				setCurrentIndex( prevIdx );
				validationReports.addAll( verRes.getReports() );
				
				// The first record that does not verify with status 1 stops the loop; records
				// before it already carry their new time stamp, later ones are left unchanged.
				if( verRes.getStatus() != 1 )
					return getErrorMessage( 10280027 );
				
				// err stays the empty string when there are no records, and becomes "OK" once a
				// record passes.
				err = "OK";
				
				requestOcspAfterTimestamp( sigRc );
			}

			return err;
		}
		catch( Exception ex )
		{
			Log.error(ex);
			String msg = "Error when attempting to request time stamp from server: " + ex;
			Log.info( msg );
			throw new ConfigException( msg );
		}
	}

	public void requestOcspAfterTimestamp( SignatureRecord sigRc )
	{
		if( !isOcspAutomatic() )
		{
			Log.info( "No automatic OCSP requests for created signatures enabled in the properties file." );
			return;
		}

		SignatureManager context = getManager();
		SignedDataWrapper signature;
		try
		{
			signature = SignedDataParser.parse( sigRc.getSignature(), null, false );
		}
		catch( Exception ex )
		{
			Log.error( ex, "Could not parse the signature to do OCSP requests after timestamping" );
			return;
		}
		// Each signer is handled independently, but a signer certificate that cannot be read ends
		// the whole method without writing any OCSP response back into the record.
		for( int i = 0; i < signature.getSignerCount(); i++ )
		{
			// Re-get all certificates and create OCSP requests again after timestamping for each  
			Certificate signerCert;
			try
			{
				signerCert = signature.getSignerCertificate( i );
			}
			catch( Exception ex )
			{
				Log.error( ex, "Could not read the signer's certificate from the signature after timestamping" );
				return;
			}
			
			// Build the certificate path of the signer:
			ChainValidator chain = context.getCertificatePathValidator();
			boolean verifyCrls = true;
			boolean requestCrl = true;
			boolean checkCerts = false;
			boolean allowInvalidDates = false;
			Date signatureDate = new Date();
			List caPath = new ArrayList();
			chain.validate( signerCert, signatureDate, new ArrayList(), new ArrayList(), caPath, new ArrayList(),
					verifyCrls, requestCrl, checkCerts, allowInvalidDates );
			
			OcspChecker ocspChecker = new OcspChecker(context.getOcspResponders(),
					context.getHttpConfig(),
					context.getSignOptions().getOcspConnectTimeout(),
					context.getSignOptions().getOcspReadTimeout(),
					context.getSignOptions() );
			
			if( !caPath.isEmpty() ) {
				// caPath runs from the certificate towards the root; each entry is checked against
				// the next one as its issuer, and a self-issued pair ends the walk since the root
				// cannot be checked this way.
				for( int k=0; k < caPath.size()-1; k++ ) {
					CertificateData cert = (CertificateData)caPath.get( k );
					Certificate issuer = (Certificate)caPath.get( k+1 );
					
					if( cert.equals(issuer) )
						break;		// no OCSP request possible for the root certificate
					
					OcspCheckResult ocspReceipt = new OcspCheckResult( signatureDate );
					try
					{
						ocspChecker.checkCertificate(
								cert,
								issuer,
								true,
								ocspReceipt,
								null,
								false,
								chain );
						signature.addOcspResponse( ocspReceipt.getEncodedResponse(), i );
					}
					catch( Exception ex ) {
						Log.error( "OCSP request after timestamping for certificate SN=" + cert.getSerialNumber() + " issued by " + cert.getIssuer().getDistinguishedName() + " of signer " + i + " failed: " + ex.getMessage() );
						Log.error( ex );
					}
				}
			}
			else {
				Log.error( "OCSP request after timestamping for signer " + i + " not possible since no matching CA certificate is known." );
			}
		}
		
		// Responses already added are written back once at the end; if encoding fails, the record
		// keeps its previous signature.
		try
		{
			sigRc.setSignature( signature.getEncoded() );
		}
		catch( Exception ex )
		{
			Log.error( ex, "Could not augment the signature after timestamping with received OCSP responses" );
		}
	}
	

	class TimestampOption
	{
		String label;
		String serverUrl;
		String username;
		String password;
		String certificate;
		String policyOid;
		String minTlsVersion;
		String maxTlsVersion;
		boolean requiresTlsAuth;
	}

	
	/**
	 * Asks the user for input with the given message.
	 * @param message the message to show
	 * @param parentFrame the parent component of the dialog
	 * @return the user's input
	 */
	@Override
	public String askForInput( String message,
			Component parentFrame )
	{
		return InputDialogs.askForInput( message, parentFrame );
	}
	
	@Override
	public boolean isSilent()
	{
		return false;
	}

	@Override
	public int getSignatureCount() {
		return (null == records) ? 0 : records.length;
	}

	@Override
	public boolean isInteractive() {
		return false;
	}
	
	@Override
	public int getRecordCount()
	{
		return (null == records) ? 0 : records.length;
	}

	
	class SignUnitThread extends Thread
	{
		private SignUnitDocuments signUnit;
		private SignUnitDocuments[] allSignUnits;
		private ConfigException error;
		private SignProcessListener owner;
		
		public SignUnitThread( SignUnitDocuments signUnit, SignUnitDocuments[] allSignUnits, SignProcessListener owner )
		{
			this.signUnit = signUnit;
			this.allSignUnits = allSignUnits;
			this.owner = owner;
			
			SignUnit signer = signUnit.getSignUnit();
			this.setName( this.getName() + "-su-" + (signer == null ? 0L : signer.getId()) );
		}
		
		@Override
		public void run()
		{
			// Initialize
			SignUnit signer = signUnit.getSignUnit();
			SignatureRecord[] records = signUnit.getRecords();
			int cnRcs = (null == records) ? 0 : records.length;
			
			// Skip records without data if the option is enabled
			boolean[] dataPresent = new boolean[cnRcs];
			int nRcs = 0;
			if( signOptions.isNoDataNoSignature() )
			{
				for(int i=0; i < cnRcs; ++i)
				{
					dataPresent[i] =
							(null != records[i].getDocument()) ||
							(null != records[i].getDocumentStream());
					if( dataPresent[i] )
						++nRcs;
				}
			}
			else
			{
				Arrays.fill( dataPresent, true );
				nRcs = cnRcs;
			}
			SignRequest[] reqs = new SignRequest[nRcs];

			try {
				int pos = 0;
				for(int i=0;i<cnRcs;++i)
				{
					// Copy in data and configuration into request object
					if( dataPresent[i] )
					{
						// With encryption keys set, every record is forced to format type 5, which
						// createSignRequest turns into the P7M flag, before the request is built;
						// the record keeps this format type afterwards.
						if( null != encryptionKeys )
							records[i].setSignatureFormatType( 5 );
						reqs[pos] = CreateSignatureProcess.this.createSignRequest( records[i] );
						++pos;
					}
					else
						Log.warning( "No data has been submitted for signature record "+i+"." );
				}

				
				// If a SecPKI seal client is available, it signs instead of the sign unit
				SecPkiSealClient client = getManager().getSecPkiSealClient();
				Certificate[] signerCerts = null;
				// When a SecPKI seal client exists it replaces the sign unit's signer, and
				// signerCerts stays null so the seal client supplies the certificate instead of
				// the sign unit.
				if( null != client )
				{
					// Replace the signer of the sign unit with an instance that calls SecPKI:
					SignContext ctx = new SignContext(
							getManager().getTrustStore(),
							getManager().getCertificateStore(),
							null );
					signer = new SecPkiSigner( client, ctx );
				}
				else
					signerCerts = signer.getSignerCertificates();

				
				// Create the signatures
				signer.sign(
						reqs,
						signUnit.getSignParameters(),
						signerCerts,
						signUnit,
						false );
				
				
				// Copy data from request into signature objects
				int rcIdx = 0;
				for(int i=0;i<cnRcs;++i)
				{
					if( dataPresent[i] )
					{
						copySignRequestToRecord( reqs[rcIdx], records[i] );
						++rcIdx;
					}
				}
			}
			catch (ConfigException ec) {
				this.error = ec;
				this.reportSignUnitError( ec, signer );
			}
			catch (Throwable e) {
				this.error = new ConfigException( e.toString() );
				this.reportSignUnitError( e, signer );
			}
		}
		
		
		/**
		 * Cancels all other sign units after an error in the given one.
		 * @param t The throwable causing the signing abortion.
		 * @param currSignUnit The currently running sign unit.
		 */
		private final void reportSignUnitError( Throwable t, SignUnit currSignUnit )
		{
			long currSuId = null == currSignUnit ? -1L : currSignUnit.getId();
			Log.info( "Error in sign unit " + currSuId  + ": " + t.getMessage() );
			Log.error(t);
			
			// Stop all threads immediately
			for( SignUnitDocuments otherSignUnitDocs : allSignUnits )
			{
				SignUnit signUnitProc = otherSignUnitDocs.getSignUnit();
				// Every other sign unit is cancelled so that one failure stops the whole batch;
				// the failing unit is identified by id, and nothing is cancelled when the failing
				// signer is null.
				if( (null != currSignUnit) && (currSignUnit.getId() != signUnitProc.getId()) )
				{
					currSuId = currSignUnit.getId();
					long otherSuId = signUnitProc.getId();
					Log.info( "Sign unit " + currSuId  + " is canceling sign unit " + otherSuId );
					signUnitProc.cancel();
				}
			}
		}

		
		public void awaitCompletion() throws ConfigException
		{
			try {
				Log.info( "Joining sign thread " + getName() );
				this.join();
			}
			catch (InterruptedException ex) {
				throw new ConfigException( "Interrupted while joining the sign thread.", ex );
			}
			if (this.error != null)
				throw this.error;
		}
	}

	public byte[] getSignatureData()
	{
		return signatureData;
	}

	public byte[] getDocumentData()
	{
		return documentData;
	}

	@Override
	public boolean isAutoFinish()
	{
		return autoFinish;
	}
	
	@Override
	public void setAutoFinish( boolean autoFinish ) {
		this.autoFinish = autoFinish;
	}

	public boolean isOcspAutomatic() {
		return ocspAutomatic;
	}
	
	public boolean isOcspRequested() {
		return ocspRequested;
	}
	
	public void setOcspRequested( boolean ocspRequested ) {
		this.ocspRequested = ocspRequested;
	}
	
	@Override
	public Date getStartDate()
	{
		return startDate;
	}
	
	public void setRecords(SignatureRecord[] records) {
		this.records = records;
	}


	@Override
	public int getCurrentIndex()
	{
		return currentIndex;
	}


	@Override
	public void setCurrentIndex( int currentIndex )
	{
		// Only an upper bound is checked, so a negative index is stored and fails later on the
		// first records[...] access; an index equal to the record count is rejected.
		if( currentIndex < getRecordCount() )
		{
			this.currentIndex = currentIndex;
			// Every cached parse is dropped, not only the one for the new index, because the cache
			// is tied to whatever records were current; file-backed parses are closed here to
			// release their storage before the references are lost.
			if( null != parsedSignatures )
			{
				for( int i = 0; i < parsedSignatures.length; ++i )
				{
					if( null != parsedSignatures[i] )
					{
						if( parsedSignatures[i] instanceof FileBackedSignedData )
							parsedSignatures[i].close();
					}
					parsedSignatures[i] = null;
				}
			}
			parsedSignatures = null;
			parsedMarks = null;
		}
		else
			throw new IndexOutOfBoundsException( "Index "+currentIndex+" too large: No more than "+getRecordCount()+" provided." );
	}

	public boolean hasNoAnnotations()
	{
		if( !signOptions.isAnnotationCheckDisabled() )
		{
			int cnRc = getRecordCount();
			for( int i = 0; i < cnRc; ++i )
			{
				if( null != records[i].getPDFAnnotation() )
					return false;
			}
		}
		return true;
	}

	@Override
	public void logNoOcspCheck()
	{
		Log.info( "No automatic OCSP check in CreateSignatureProcessMgr." );
	}
}
