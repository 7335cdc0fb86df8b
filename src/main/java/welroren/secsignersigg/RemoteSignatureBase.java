package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Org;
import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.formfield.PDFFormFieldDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignerext.ActionTypeNames;
import welroren.secsignerext.FileUtils;
import welroren.secsignerext.HexFormatter;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * Contains remote signature methods.
 *
 */
public abstract class RemoteSignatureBase extends AbstractRestHandler {

  /**
   * Get the signature process.
   * 
   * @param sessionMode
   *          The session mode.
   * @param signatureProcessID
   *          The ID of the signature process.
   * @return The signature process.
   * @throws PortalException
   *           if the signature process is not found or does not match the one in the session.
   */
  public static SignatureProcessBase getSignatureProcess(ApplicationSession sessionMode, String signatureProcessID)
      throws PortalException {
    return findSignatureProcess(sessionMode, signatureProcessID, true);
  }

  /**
   * Get the signature process.
   * 
   * @param sessionMode
   *          The session mode.
   * @param signatureProcessID
   *          The ID of the signature process.
   * @param ensureExisting
   *          Whether to throw an exception if no signature session is available.
   * @return The signature process.
   * @throws PortalException
   *           if the signature process is not found or does not match the one in the session.
   */
  public static SignatureProcessBase findSignatureProcess(ApplicationSession sessionMode, String signatureProcessID,
      boolean ensureExisting) throws PortalException {
    // first check the process store
    SignatureProcessBase sigProcess = getProcessStore()
      .findProcess(signatureProcessID, sessionMode.getSessionId());
    // Process-store lookup wins; the session cache is only a fallback, and only that fallback is
    // matched against the requested ID.
    if (sigProcess == null) {
      // then check the session
      sigProcess = CacheFactory.getInstance().getCache(sessionMode, String.class, SignatureProcessBase.class)
        .get("pendingSecSignIDSignatureProcess");
      // A null requested ID accepts whatever process the session holds; only a non-null ID that
      // differs from the cached process's ID is rejected.
      if (signatureProcessID != null
          && sigProcess != null
          && !signatureProcessID.equals(sigProcess.getId())) {
        throw new PortalException("User " + sessionMode.getUserIdId()
          + " tries to access signature process with id '" + signatureProcessID
          + "' which is not the same signature process in user session.");
      }
    }
    // A null from both sources throws a 400 when ensureExisting is set, otherwise the caller gets
    // null and must handle it.
    if (sigProcess == null) {
      if (ensureExisting) {
        // signature process was not found in context or in session, so throw an exception
        throw new PortalException("Did not find a signature process for id '"
            + signatureProcessID + "'.", 400);
      } else {
        return null;
      }
    }
    
    // check that the signature process is bound to the session user
    if (!(sessionMode instanceof SecSignerSession)) {
      // A process with no bound user is only logged, not rejected, so any session user can still
      // reach it.
      if (sigProcess.getUserId() == null) {
        Log.warn("User " + sessionMode.getUserIdId()
          + " tries to access signature process with id '"
          + signatureProcessID + "' which is not bound to a user.");
      } else {
        Long sigProcUserId = sigProcess.getUserId();
        Long userId = sessionMode.getUserIdId();
        
        // A session without a user ID fails the check against a bound process, the same as a
        // different user, and gets a 403.
        if (userId == null || !sigProcUserId.equals(userId)) {
          Log.warn("User " + sessionMode.getUserIdId()
            + " tries to access signature process with id '" + signatureProcessID
            + "' which is bound to user '" + sigProcess.getUserId() + "'.");
          throw new PortalException("User " + sessionMode.getUserIdId()
            + " tries to access signature process with id '" + signatureProcessID
            + "' which is bound to another user.", 403);
        }
      }
    }
    
    return sigProcess;
  }

  /**
   * Creates a data item to send as input for a signature plug-in.
   * 
   * @param document
   *          The document content
   * @param documentName
   *          The document name
   * @param documentFormatType
   *          The requested signature format type.
   * @param documentId
   *          The document id.
   * @param annotations
   *          The annotations
   * @param formFieldMapping
   *          The form field values.
   * @param formFieldsReadOnly
   *          Whether the form fields should get set read-only after signature.
   * @param sessionMode
   *          The session mode.
   * @return The document signature container with its initial content.
   */
  protected static DocumentSig createDocumentSig(byte[] document, String documentName,
      int documentFormatType, Long documentId, PDFAnnotationDataItem[] annotations,
      PDFFormFieldDataItem[] formFieldMapping, boolean formFieldsReadOnly, RequestContext sessionMode) {
    // Throws NullPointerException when document is null, because the log line reads its length
    // before anything else.
    Log.trace("Creating DocumentSig container for '" + documentName + "' with " + document.length + "bytes.");
    final DocumentSig msg = new DocumentSig();
    msg.setDocument(document);
    msg.setDescription(documentName);
    msg.setSignatureFormatType(documentFormatType);
    msg.setDocumentID(documentId);

    // PDF stuff
    if (documentFormatType == 3) {
      msg.setPDFAnnotations(annotations);    
      // The double cast through Object compiles for any array type but throws ClassCastException
      // at run time unless the array really holds PDFFormFieldDataItem instances.
      msg.setPdfFormFields((PDFFormFieldDataItem[]) (Object) formFieldMapping);
      msg.setPdfFormFieldsReadOnly(formFieldsReadOnly);
    }

    // Set for every format, not only the PDF branch above.
    msg.setUseLegacyEtsiTs101903Format(true);

    return msg;
  }

  /**
   * Verifies the signatures of the individual documents.
   * 
   * @param sigProcess
   *          The signature process.
   * @param sigs
   *          The signature items with the signature to be applied to the corresponding document.
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.
   * @throws PortalException
   *           in case a document is not found or the signature verification fails.
   * @throws SQLException
   *           to cascade.
   * @throws ConfigException
   *           in case some configuration fails or is missing.
   */
  protected void verifySignatures(SignatureProcessBase sigProcess,
      DocumentSig[] sigs, RequestContext secService, Connection dbConn)
      throws PortalException, ConfigException, SQLException {

    // sigs must be non-null; its length is read before the loop.
    Log.info("Verify signatures from signature process " + sigProcess
        + " for " + sigs.length + " document sig container.");

    // Get the signature verification configuration.
    WorkflowConf sigCheckConf = getSignatureCheck(getOrgId(), secService,
        dbConn);

    // Throws on the first document that is missing, so documents already handled keep the signed
    // content set on them.
    for (DocumentSig sig : sigs) {
      // Get the document from the signature process based on document ID.
      DocumentHash sigProcDoc = sigProcess.findSigner(sig.getDocumentID());
      if (sigProcDoc == null) {
        throw createException("Could not add signature to signature process document with ID '"
            + sig.getDocumentID() + "'.");
      }
      final String origDocName = sigProcDoc.getName();

      // Use container name or derive signature/certificate file name from document name.
      String signatureName = sig.getSignatureFileName();
      // A container without its own signature file name gets one derived from the document name
      // and format, for example "contract.pdf" with format 3 becoming "contract-signed.pdf".
      if (signatureName == null) {
        signatureName = signedFileName(origDocName, sig
          .getSignatureFormatType());
      }

      // Apply the signature container to the document so that we can verify it below.
      sigProcDoc.setSignedFileName(signatureName);
      sigProcDoc.setSignedContent(sig.getSignature());

      // Verify signature
      DocumentContent origDoc = null;
      // For a PDF signature the original document is left null because the signed PDF already
      // carries the original as its earlier revision.
      if (StringUtils.isPdf(sig.getSignature())) {
        // if PDF then the signed document containing incremental update is in signature
        // container, the signature document would be then empty
      } else {
        // if not pdf then the original document is passed separately
        origDoc = new DocumentContent(sig.getDocument(), origDocName);
      }
      DocumentContent sigDoc = new DocumentContent(sig.getSignature(),
          signatureName);
      verifySignedDocument(sigProcDoc, origDoc, sigDoc,
          sig.getOcspResponses(), false, null, false, null, sigCheckConf,
          dbConn);
    }
  }

  /**
   * Generates the name of the signed document depending on the containers name and the output
   * format.
   * 
   * @param containerName
   *          The name of the container.
   * @param containerFormat
   *          The format the container.
   * @return The name of the container incl. the file format extension.
   */
  static protected String signedFileName(String containerName, int containerFormat) {
    // Example: "a-signed.pdf" with format 3 becomes "a-signed-2x.pdf".
    return buildOutputFileName(containerName, "signed", containerFormat);
  }

  /**
   * Generates the name of filled PDF form document depending on the containers name.
   * 
   * @param containerName
   *          The name of the container.
   * @return The name of the container incl. the file format extension.
   */
  static protected String filledFileName(String containerName) {
    // Always uses format 3, so the result always ends in ".pdf".
    return buildOutputFileName(containerName, "filled", 3);
  }

  /**
   * Generates the name of the processed document depending on the containers name and the output
   * format.
   * 
   * @param containerName
   *          The name of the container.
   * @param processedInfo
   *          The processing label added to the name.
   * @param containerFormat
   *          The format the container.
   * @return The name of the container incl. the file format extension.
   */
  private static String buildOutputFileName(String containerName, String processedInfo,
      int containerFormat) {
    // A null or empty name yields null, which callers store as the file name.
    if (StringUtils.isEmpty(containerName)) {
      return null;
    }

    // Remove extension endings and build signature file name
    String semiEscapedName = CssEscaper.stripFileExtension(containerName);
    // count starts at 1 for a first processing; values above 1 add the "-Nx" suffix.
    int count = 1;
    String processedPrefix = "-" + processedInfo;
    // check for name-signed-nx
    Matcher nameEndingMatcher = Pattern.compile(
      ".*(" + processedPrefix + "-(\\d+)x)$").matcher(semiEscapedName);
    if (nameEndingMatcher.matches()) {
      // group(2) is only digits, but a long run of digits still overflows int; the error is logged
      // and the name is left uncut.
      try {
        // in case of [number]x, we remove just that part of the end
        count = Integer.parseInt(nameEndingMatcher.group(2));
        // The next run is one higher: "doc-signed-2x" becomes "doc" with count 3.
        count++;
        String matchedEnding = nameEndingMatcher.group(1);
        semiEscapedName = semiEscapedName.substring(0, semiEscapedName.length()
          - matchedEnding.length());
      } catch (Exception e) {
        Log.error(e);
      }
    } else {
      // go through the name, check if it ends with "-signed" and remove it
      while (semiEscapedName.endsWith(processedPrefix)) {
        semiEscapedName = semiEscapedName.substring(0, semiEscapedName.length()
          - processedPrefix.length());
        ++count;
      }
    }
    // A count of 2 gives "-signed-2x", so "doc-signed" becomes "doc-signed-2x" rather than
    // "doc-signed-signed".
    if (count > 1) {
      processedPrefix += "-" + count + "x";
    }
    switch (containerFormat) {
      case 3:
        semiEscapedName += processedPrefix + ".pdf";
        break;
      case 4:
        semiEscapedName += processedPrefix + ".xml";
        break;
      default:
        // Every other format ignores the counting above and appends ".pkcs7" to the full original
        // name, extension included: "a.txt" becomes "a.txt.pkcs7".
        semiEscapedName = containerName + ".pkcs7";
        break;
    }
    return semiEscapedName;
  }

  /**
   * Creates an XmlSignature object for a doc.
   * 
   * @param xmlDocRoot
   *          the XML document root element, where to insert the signature
   * @param signatureId
   *          the optional signature id, or <code>null</code> if a default shall be generated
   * @param refIdHint
   *          typically the file name
   * @param certPubKeySHA1Hashes
   *          an optional array containing the SHA1 hashes of the public keys of the acceptable
   *          certificates, or <code>null</code> if any certificate is acceptable
   * @param digest
   *          the digest to use as DataTap
   * @param sigTime
   *          The signing time.
   * @return the xml signature profile object
   * @throws ParseException
   *           if the configured XPath transform filters are not parseable
   */
  protected XmlSignature createXmlSignature(XmlNode xmlDocRoot,
      String signatureId, String refIdHint, Map<String, Queue<String>> certPubKeySHA1Hashes,
      DataTap digest, Date sigTime) throws ParseException {

    boolean generateExcR14NURI = true;
    boolean dtdCheck = true;
    boolean checkPubKeyAlgor = true;
    // The namespace prefix, signature ID, parent node and reference URI all come from the handler
    // configuration, so every signature from one handler shares them.
    String xmlSigPrefix = getConfigValue(new String[] {"xml-dsig-ns-prefix"});
    // A caller-supplied signature ID takes precedence over the configured one.
    if (StringUtils.isEmpty(signatureId)) {
      signatureId = getConfigValue(new String[] {"xml-signature-id"});
    }
    XmlSignature xmlSig = new XmlSignature(xmlSigPrefix, signatureId,
        refIdHint, digest, checkPubKeyAlgor, "rsa",
        sigTime, certPubKeySHA1Hashes, generateExcR14NURI, dtdCheck);

    XmlNode sigParentNode = null;
    String sigParentPath = getConfigValue(new String[] {"xml-signature-node"});
    // If the configured path is missing or matches nothing, the signature goes under the document
    // root.
    if (sigParentPath != null) {
      sigParentNode = XmlNodeFinder
        .find(xmlDocRoot, sigParentPath);
    }
    if (sigParentNode == null) {
      // let's use document root
      sigParentNode = xmlDocRoot;
    }
    // The signature element is appended to the tree before the references are added, so it is
    // already in place when they are built.
    sigParentNode.appendChild(xmlSig.getSignatureElement());
    
    String refId = getConfigValue(new String[] {"xml-reference-uri"});
    // No configured reference URI falls back to "", which means the whole document.
    if (refId == null) {
      refId = "";
    }

    String filterListConfig = getConfigValue(new String[] {"xml-xpath-transform-filter"});
    String methodListConfig = getConfigValue(new String[] {"xml-xpath-transform-method"});
    // Both settings are comma-separated and must line up entry by entry: the i-th method belongs
    // to the i-th expression.
    String[] xPathExpressions = filterListConfig == null ? null
        : StringUtils.split(filterListConfig, ',');
    String[] xPathMethodApplicationStrings = methodListConfig == null ? null
        : StringUtils.split(methodListConfig, ',');
    int xPathExpressionsLength = xPathExpressions == null ? 0 : xPathExpressions.length;
    int xPathMethodApplicationStringsLength = xPathMethodApplicationStrings == null ? 0
        : xPathMethodApplicationStrings.length;
    // Differing counts throw, with the method count as the error offset, so a setting left out on
    // only one side fails here.
    if (xPathExpressionsLength != xPathMethodApplicationStringsLength) {
      throw new ParseException("Filter method array length is different than xpath filter expression array length",
          xPathMethodApplicationStringsLength);
    }
    
    XPathTransformFilter[] xPathTransFilters = new XPathTransformFilter[xPathExpressionsLength];
    for (int i = 0; i < xPathExpressionsLength; ++i) {
      xPathTransFilters[i] = new XPathTransformFilter();
      // A method entry that is not a number throws NumberFormatException, which is not declared as
      // ParseException.
      xPathTransFilters[i]
        .setTransformMethod(Integer.parseInt(xPathMethodApplicationStrings[i]));
      xPathTransFilters[i]
        .setXPathExpression(xPathExpressions[i]);
    }
    
    // The reference carrying the XPath filters is only added when at least one filter is
    // configured.
    if (xPathExpressionsLength > 0) {
      xmlSig.addReference(refId, refIdHint, "", digest,
          XmlTransform.TransformType.ENVELOPED_SIG, xPathTransFilters);
    }
    
    return xmlSig;
  }

  /**
   * Checks if this is a download action.
   * 
   * @return True if download requested.
   */
  protected boolean isDownloadAction() {
    return isActionOneOf("download-portfolio",
      "download-portfolio-consise", "download-protocol", "download-report", "download",
      "download-sig", "download-doc-or-sig");
  }

  /**
   * Stores the document content either in a file or in the document record.
   * 
   * @param docRcrd
   *          The document record.
   * @param docContent
   *          The document content.
   * @return True if content was stored.
   * @throws ConfigException
   *           if writing the file fails.
   */
  public static boolean storeWorkflowDocument(DocumentRecord docRcrd, byte[] docContent) throws ConfigException {

    // A container factory means file storage: the content goes to a temp file and only its path is
    // kept on the record; without one the bytes are stored on the record itself.
    final ContainerFactory cf = (ContainerFactory) ContextHolder.getContainerFactory();
    if (cf != null) {
      try {
        final File targetFile = cf.createTempFile();

        // The file is written before the record type is checked, so a record of another type
        // leaves an orphaned temp file and a false result.
        FileUtils.write(targetFile, docContent);

        if (docRcrd instanceof WorkflDocument) {
          ((WorkflDocument) docRcrd).setStoragePath(targetFile.getAbsolutePath());
          return true;
        } else {
          if (docRcrd instanceof WorkflDocTmplt) {
            ((WorkflDocTmplt) docRcrd).setDocStoredFileName(targetFile.getAbsolutePath());
            return true;
          }
        }
      } catch (IOException e) {
        if (docRcrd instanceof WorkflDocument) {
          // Both record types are cast to BaseConfig to read the ID; a record that is not a
          // BaseConfig would throw ClassCastException inside the error handling.
          throw new ConfigException("Could not write the workflow document with ID " + ((BaseConfig) docRcrd).getId()
              + ": " + e.getMessage(), e);
        } else if (docRcrd instanceof WorkflDocTmplt) {
          throw new ConfigException("Could not write the workflow template document with ID "
              + ((BaseConfig) docRcrd).getId() + ": " + e.getMessage(), e);
        } else {
          throw new ConfigException("Could not write the workflow document: " + e.getMessage(), e);
        }
      }
    } else {
      if (docRcrd instanceof WorkflDocument) {
        ((WorkflDocument) docRcrd).setContent(docContent);
        return true;
      } else {
        if (docRcrd instanceof WorkflDocTmplt) {
          ((WorkflDocTmplt) docRcrd).setDocument(docContent);
          return true;
        }
      }
    }

    // False means the record is neither a WorkflDocument nor a WorkflDocTmplt and nothing was
    // attached to it.
    return false;
  }

  /**
   * Returns the document info as json object.
   * 
   * @param docRcrd
   *          The document to be evaluated.
   * @param workflowContext
   *          The workflow context. May be <code>null</code>.
   * @param pageNumber
   *          Optional page number to extract image for.
   * @param rawDocumentScaling
   *          The optional scaling factor used for the raw document.
   * @param parsePdf
   *          Whether a PDF document shall be parsed even if no page is requested.
   * @param extractInfoFromPdf
   *          Whether to extract PDF annotations and other information.
   * @param pageContentOnly
   *          Whether only the page content is returned if a page is requested.
   * @param orgId
   *          Whether to use a chosen sign-me identifier provider organization.
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.
   * @return The document information object.
   * @throws ConfigException
   *           if configuration is not configured correctly or missing.
   */
  protected Map<String, Object> getDocumentInfo(DocumentRecord docRcrd,
      WorkflowContext workflowContext, Number pageNumber, Float rawDocumentScaling,
      boolean parsePdf, boolean extractInfoFromPdf, boolean pageContentOnly, Long orgId,
      RequestContext secService, Connection dbConn) throws ConfigException {

    Map<String, Object> contentJsonObj = new HashMap<>();
    String docContentFileName = docRcrd.getFileName();
    // Integer.MAX_VALUE as the limit reads the whole content, however large.
    byte[] docContent = DocumentStore.readContent(docRcrd,
        Integer.MAX_VALUE);
    String docTxtFileName = docRcrd.getSignatureFileName();
    byte[] docTxtContent = DocumentStore.readSignatureContent(docRcrd,
        Integer.MAX_VALUE);
    String mimeType = MimeTypeUtil.detect(docContentFileName);
    // This checks the exact string "binary/octet-stream"; any other generic type from the detector
    // stays as it is.
    if (mimeType.equals("binary/octet-stream")) {
      // Use "text/plain" for unknown extensions.
      mimeType = "text/plain";
    }
    Log.trace("Get document information for '" + docContentFileName
        + "' and mimetype '" + mimeType + "'.");

    String docFileName;
    byte[] docDataContent;
    // A PDF in the signature slot is the signed version carrying the original as an earlier
    // revision, so it is what gets shown.
    if (StringUtils.isPdf(docTxtContent)) {
      // use the signature file if it is a PDF
      docFileName = docTxtFileName;
      docDataContent = docTxtContent;
    } else {
      // use the original file
      docFileName = docContentFileName;
      docDataContent = docContent;
    }
    // Create a docKey for handling sig document page precaching
    String docKey = docRcrd.getId() + "-" + docFileName;          
    
    // Get document info if not only returning document page content.
    if (!pageContentOnly || pageNumber == null) {
      final long docSize = docDataContent != null ? docDataContent.length : 0;
      contentJsonObj.put("name", docFileName);
      contentJsonObj.put("fileending", FileNameUtil
        .getExtension(docFileName, "").toUpperCase());
      contentJsonObj.put("filesize", docSize);
      contentJsonObj.put("formfields", null);
      contentJsonObj.put("numberofpages", 1); // Set to one page if not PDF
      contentJsonObj.put("mimetype", mimeType);
      contentJsonObj.put("pageno", pageNumber);
      contentJsonObj.put("numberofsigs", 0);
      contentJsonObj.put("numberofsimplesigs", 0);
    }

    // Handle PDF document
    if (StringUtils.isPdf(docDataContent)) {
      contentJsonObj.put("type", "pdf");
      // Without parsePdf and without a page number a PDF is only marked with its type and is never
      // parsed.
      if (parsePdf || pageNumber != null) {
        try {
          PdfContext pdfContext = new PdfContext(
              docDataContent);
          if (!pageContentOnly || pageNumber == null) {
            contentJsonObj.putAll(collectPdfInfo(pdfContext, docKey, workflowContext,
              extractInfoFromPdf, false, orgId, secService, dbConn));
          }
          contentJsonObj.put("width", pdfContext.getWidth());
          contentJsonObj.put("height", pdfContext.getHeight());
          contentJsonObj.put("renderedwidth", 0f);
          contentJsonObj.put("renderedheight", 0f);
          // Example: a null or negative scaling renders at 3.0, so a 595-point-wide page comes out
          // about 1785 pixels wide; a scaling of 0 is kept as it is.
          final float defaultScaling = 3.0f;
          float scalingFactor = rawDocumentScaling == null ? defaultScaling
              : rawDocumentScaling.floatValue();
          if (scalingFactor < 0) {
            scalingFactor = defaultScaling;
          }
          contentJsonObj.put("scalingfactor", scalingFactor);
          // Render PDF bitmap, if page number has been requested.
          if (pageNumber != null) {
            // Out-of-range page numbers are clamped: past the end gives the last page, negative
            // gives page 0; an empty PDF ends with -1 and is raised to 0.
            int tmpPageNumber = Math.min(pageNumber.intValue(), pdfContext.getPageCount() - 1);
            if (tmpPageNumber < 0) {
              tmpPageNumber = 0;
            }
            PdfAnnotationElement pageInfo = pdfContext.getPage(tmpPageNumber);
            if (pageInfo != null) {
              float pageWidth = pageInfo.getWidth();
              float pageHeight = pageInfo.getHeight();
              // Use JPEG MIME type for page.
              contentJsonObj.put("mimetypepage", "image/jpeg");
  
              // Render the page
              PdfRenderer renderer = new PdfRenderer(pdfContext);
              BufferedImage renderedPage = renderer.renderPage(tmpPageNumber, scalingFactor);
              if (renderedPage != null) {
                contentJsonObj.put("page", ImageUtil
                  .encodeJpeg(renderedPage));
                contentJsonObj.put("width", pageWidth);
                contentJsonObj.put("height", pageHeight);
                contentJsonObj.put("renderedwidth", (float) renderedPage.getWidth());
                contentJsonObj.put("renderedheight", (float) renderedPage.getHeight());
              } else {
                Log.warn("Could not parse and render PDF document page " + tmpPageNumber
                    + " for preview.");
              }
              // renderer.close() and pdfContext.close() are skipped when rendering throws, because
              // there is no finally block.
              renderer.close();
            }
          }
          pdfContext.close(true);
        } catch (PdfException e) {
          Log.error(e);
          contentJsonObj.put("pdfencrypted", Boolean.TRUE);
          // Both encryption flags come from the same test on error code 1000, so they are always
          // equal.
          contentJsonObj.put("pdfencryptionuserpwdmissing", e.getErrorCode() == 1000);
          contentJsonObj.put("pdfencryptionnotsupported", e.getErrorCode() == 1000);
        } catch (Exception x) {
          Log.error(x);
          // continue without error, but log
          contentJsonObj.put("error", x.getMessage());
        }
      }
    } else {
      // Handle image
      final int imageType = ImageTypeDetector.detect(docDataContent);
      if (imageType != -1) {
        contentJsonObj.put("type", "image");
        // Use the detected MIME type.
        contentJsonObj.put("mimetypepage", mimeType);
        try {
          ImageDocument imageFile = null;
          // Only image types 0 and 6 are opened up front to read a page count; every other type
          // keeps the default of one page.
          if (imageType == 0
              || imageType == 6) {
            imageFile = ImageFile.open(docDataContent);
            int pageCount = imageFile.getPageCount();
            contentJsonObj.put("numberofpages", pageCount);
          }
          if (pageNumber != null) {
            if (imageFile == null) {
              imageFile = ImageFile.open(docDataContent);
            }
            RenderedImage image = imageFile
              .getPage(pageNumber.intValue());
            if (image != null) {
              if (imageType == 0
                  || imageType == 6) {
                image = ImageUtil.toRgb(image);
              }
              contentJsonObj.put("width", image.getWidth());
              contentJsonObj.put("height", image.getHeight());
              contentJsonObj.put("renderedwidth", (float) image.getWidth());
              contentJsonObj.put("renderedheight", (float) image.getHeight());
              contentJsonObj.put("scalingfactor", 1f);

              // Images wider than 600 pixels are scaled to 500 wide, for example 1200 wide at
              // factor 0.4167; the width and height fields keep the unscaled size.
              if (image.getWidth() > 600) {
                float scalingFactor = 500f / image.getWidth();
                image = ImageUtil.scale(image, scalingFactor, true);
                contentJsonObj.put("page", ImageUtil.encodeJpeg(image));
              } else {
                contentJsonObj.put("page", ImageUtil.encodeJpeg(image));
              }
              contentJsonObj.put("mimetypepage", "image/jpeg");
            } else {
              Log.warn("Could not parse and render of image document page " + pageNumber
                  + " for preview.");
            }
          }
        } catch (Exception x) {
          Log.error(x);
          // continue without error, but send error message to caller
          contentJsonObj.put("error", x.getMessage());
        }
      } else {
        // Handle text
        boolean isText = StringUtils.isText(docDataContent,
            "UTF-8");
        if (isText) {
          contentJsonObj.put("type", "text");
          if (pageNumber != null) {
            // Use base64 encoding for the document content.
            contentJsonObj.put("document", new String(
                Base64Codec.encode(docDataContent, false), StandardCharsets.UTF_8));
          }
        } else {
          // Handle binary
          contentJsonObj.put("type", "binary");
        }
      }
    }

    return contentJsonObj;
  }

  /**
   * Returns the document info as json object.
   * 
   * @param docRcrd
   *          The document to be evaluated.
   * @param verifySignature
   *          Whether to verify the content of signature fields.
   * @param enteredDateTime
   *          The provided signing time of the signature.
   * @param useDocumentTime
   *          Whether to use the provided signing time of the signature.
   * @param orgId
   *          The optional chosen organization id.
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.           
   * @return The document information object.
   */
  protected Map<String, Object> getDocumentVerificationInfo(DocumentRecord docRcrd,
      boolean verifySignature, String enteredDateTime, boolean useDocumentTime, Long orgId,
      RequestContext secService, Connection dbConn)
      throws ConfigException, SQLException, PortalException {

    Map<String, Object> contentJsonObj = new HashMap<>();
    String docContentFileName = docRcrd.getFileName();
    byte[] docContent = DocumentStore.readContent(docRcrd, Integer.MAX_VALUE);
    String docTxtFileName = docRcrd.getSignatureFileName();
    byte[] docTxtContent = DocumentStore.readSignatureContent(docRcrd, Integer.MAX_VALUE);
    String mimeType = MimeTypeUtil.detect(docContentFileName);
    if (mimeType.equals("binary/octet-stream")) {
      // Use "text/plain" for unknown extensions.
      mimeType = "text/plain";
    }
    Log.trace("Get document information for '" + docContentFileName
        + "' and mimetype '" + mimeType + "' for verification.");
    // Detached signature?
    final boolean isDetached = StringUtils.isNotEmpty(docTxtContent);

    // Use the original file but if this doesn't exist take the signature file.
    String docFileName;
    byte[] docDataContent;
    // Without original content the signature file is used alone; it is still the only thing
    // verified even when it is a PDF.
    if (null == docContent) {
      // If null use the signature file (detached signature).
      docFileName = docTxtFileName;
      docDataContent = docTxtContent;
    } else {
      if (StringUtils.isPdf(docContent)
        && StringUtils.isPdf(docTxtContent)) {
        // If both are PDF use the signature file.
        docFileName = docTxtFileName;
        docDataContent = docTxtContent;
      } else {
        // use the original file
        docFileName = docContentFileName;
        docDataContent = docContent;
      }
    }
    String docKey = docRcrd.getId() + "-" + docFileName;
    
    final long docSize = docDataContent != null ? docDataContent.length : 0;
    contentJsonObj.put("name", docFileName);
    contentJsonObj.put("fileending", FileNameUtil
      .getExtension(docFileName, "").toUpperCase());
    contentJsonObj.put("filesize", docSize);
    contentJsonObj.put("formfields", null);
    contentJsonObj.put("numberofpages", 1); // Set to one page if not PDF
    contentJsonObj.put("mimetype", mimeType);
    contentJsonObj.put("numberofsigs", 0);
    contentJsonObj.put("numberofsimplesigs", 0);
    contentJsonObj.put("sigcheck", null);

    // Get the signature verification configuration.
    WorkflowConf sigCheckConf = getSignatureCheck(getOrgId(), secService,
        dbConn);

    // Handle PDF document
    if (StringUtils.isPdf(docDataContent)) {
      contentJsonObj.put("type", "pdf");
      try {
        PdfContext pdfContext = new PdfContext(docDataContent);
        contentJsonObj.putAll(collectPdfInfo(pdfContext, docKey, null,
          false, true, null, secService, dbConn));
        // Verify signatures.
        Map<String, Object> sigCheckResult = null;
        // A PDF with no embedded signature and no signature file is not verified; a fixed result
        // with only the name and a passing version check stands in its place.
        if (pdfContext.getSignatureCount() > 0 || isDetached) {
          if (isDetached) {
            sigCheckResult = verifySignedDocument(null,
                new DocumentContent(docDataContent, docFileName),
                new DocumentContent(docTxtContent, docTxtFileName), 
                (byte[][]) null, verifySignature, enteredDateTime, 
                useDocumentTime, orgId, sigCheckConf, dbConn);
          } else {
            sigCheckResult = verifySignedDocument(null, null, new DocumentContent(
                docDataContent, docFileName), (byte[][]) null, verifySignature,
                enteredDateTime, useDocumentTime, orgId, sigCheckConf, dbConn);
          }
        } else {
          // Unsigned PDF without signature file.
          sigCheckResult = new HashMap<String, Object>();
          sigCheckResult.put("sigfilename", docContentFileName);
          sigCheckResult.put("versioncheckresult", Boolean.TRUE);
        }
        
        // Format version per version signer.
        int numberOfSignatures = 0;
        Map<Integer, Map<?, ?>> signerPerVersion = new HashMap<Integer, Map<?,?>>();
        // A version with more than one signer keeps only the last signer from the list; earlier
        // entries for the same version are overwritten.
        if (sigCheckResult.containsKey("signerslist")) {
          List<?> sigCheckResultSignersList = ParamUtils.getList(sigCheckResult, "signerslist");
          if (sigCheckResultSignersList != null) {
            numberOfSignatures = sigCheckResultSignersList.size();
            for (Iterator<?> it = sigCheckResultSignersList.iterator(); it.hasNext(); ) {
              Map<?, ?> sig = (Map<?, ?>) it.next();
              Integer pdfDocVersion = ParamUtils.getInteger(sig, "pdfdocumentversion");
              if (pdfDocVersion != null) {
                signerPerVersion.put(pdfDocVersion, sig);
              }
            }
          }
        }
        
        // Add version info data.
        List<Map<?, ?>> pdfVersionList = new ArrayList<Map<?,?>>();
        Iterator<PdfVersion> docVersionsIterator = pdfContext.iterator();
        while (docVersionsIterator.hasNext()) {
          PdfVersion docVersion = docVersionsIterator.next();
          int versionIndex = docVersion.getVersionNumber();
          Map<String, Object> currentVersionMap = new HashMap<>();
          Map<?, ?> versionSignerInfoMap = signerPerVersion.get(versionIndex);
          if (versionSignerInfoMap != null) {
            // Copy version signer map
            currentVersionMap.putAll((Map) versionSignerInfoMap);
          } 
          // List simple sigs for version.
          PdfChanges docVersionChanges = docVersion.getChanges();
          List<Map<?,?>> versionSimpleSigList = new ArrayList<Map<?,?>>();
          List<?> simpleSigs = docVersionChanges.getSimpleSignatures();
          Iterator<?> pdfChangesIterator = simpleSigs.iterator();
          while (pdfChangesIterator.hasNext()) {
            PdfObject simpleSig = (PdfObject) pdfChangesIterator.next();
            Map<String, Object> simpleSigVersionMap = new HashMap<>();
            simpleSigVersionMap.put("signer", Objects.toString(PdfText.toText(simpleSig.get("Prop_Signer")), ""));
            simpleSigVersionMap.put("signdate", Objects.toString(PdfText.toText(simpleSig.get("Prop_SignDate")), ""));
            simpleSigVersionMap.put("content", Objects.toString(PdfText.toText(simpleSig.get("Prop_Content")), ""));
            simpleSigVersionMap.put("page", Objects.toString(PdfText.toText(simpleSig.get("Prop_Page")), ""));
            versionSimpleSigList.add(simpleSigVersionMap);
          }
          if (!versionSimpleSigList.isEmpty()) {
            currentVersionMap.put("simplesigs", versionSimpleSigList);
          }
          // List annotations for version.
          List<Map<?,?>> versionAnnotationList = new ArrayList<Map<?,?>>();
          List<?> annotations = docVersionChanges.getAnnotations();
          Iterator<?> annotIterator = annotations.iterator();
          while (annotIterator.hasNext()) {
            PdfObject annot = (PdfObject) annotIterator.next();
            Map<String, Object> versionAnnotMap = new HashMap<>();
            // A change that has Prop_ModUpdate is reported as updated; every other change in this
            // version is reported as added.
            if (annot.has("Prop_ModUpdate")) {
              versionAnnotMap.put("updated", Boolean.TRUE.toString());
            } else {
              versionAnnotMap.put("added", Boolean.TRUE.toString());
            }
            versionAnnotMap.put("name", Objects.toString(PdfText.toText(annot.get("Prop_Name")), ""));
            versionAnnotMap.put("type", Objects.toString(PdfText.toText(annot.get("Prop_Type")), ""));
            versionAnnotMap.put("page", Objects.toString(PdfText.toText(annot.get("Prop_Page")), ""));
            versionAnnotMap.put("date", Objects.toString(PdfText.toText(annot.get("Prop_Date")), ""));
            versionAnnotationList.add(versionAnnotMap);
          }
          if (!versionAnnotationList.isEmpty()) {
            currentVersionMap.put("annotations", versionAnnotationList);
          }
          // List form fields for version.
          List<Map<?,?>> versionFormFieldList = new ArrayList<Map<?,?>>();
          List<?> formFields =  docVersionChanges.getFormFields();
          Iterator<?> formFieldIterator = formFields.iterator();
          while (formFieldIterator.hasNext()) {
            PdfObject formField = (PdfObject) formFieldIterator.next();
            Map<String, Object> versionFormFieldMap = new HashMap<>();
            if (formField.has("Prop_ModUpdate")) {
              versionFormFieldMap.put("updated", Boolean.TRUE.toString());
            } else {
              versionFormFieldMap.put("added", Boolean.TRUE.toString());
            }
            versionFormFieldMap.put("name", Objects.toString(PdfText.toText(formField.get("Prop_Name")), ""));
            versionFormFieldMap.put("name_tu", Objects.toString(PdfText.toText(formField.get("Prop_NameTU")), ""));
            versionFormFieldMap.put("value", Objects.toString(PdfText.toText(formField.get("Prop_Value")), ""));
            versionFormFieldMap.put("page", Objects.toString(PdfText.toText(formField.get("Prop_Page")), ""));
            versionFormFieldMap.put("date", Objects.toString(PdfText.toText(formField.get("Prop_Date")), ""));
            versionFormFieldList.add(versionFormFieldMap);
          }
          if (!versionFormFieldList.isEmpty()) {
            currentVersionMap.put("formfields", versionFormFieldList);
          }
          pdfVersionList.add(currentVersionMap);
        }
        // Add version info as signature check result.
        sigCheckResult.put("versionlist", pdfVersionList);

        // Add signature check result
        contentJsonObj.put("sigcheck", sigCheckResult);

        // Update info with number of signatures. 
        contentJsonObj.put("numberofsigs", numberOfSignatures);
        // The simple-signature count comes from the PDF itself, while numberofsigs is the length
        // of the verifier's signer list.
        contentJsonObj.put("numberofsimplesigs", pdfContext.getSimpleSignatureCount());
      } catch (PdfException e) {
        Log.error(e);
        contentJsonObj.put("pdfencrypted", Boolean.TRUE);
        contentJsonObj.put("pdfencryptionuserpwdmissing", e.getErrorCode() == 1000);
        contentJsonObj.put("pdfencryptionnotsupported", e.getErrorCode() == 1000);
      } catch (Exception x) {
        Log.error(x);
        // continue without error, but log
        contentJsonObj.put("error", x.getMessage());
      }
    } else if (StringUtils.isXml(docDataContent, null)) {
      // Handle XML document.
      contentJsonObj.put("type", "xml");
      Map<String, Object> sigCheckResult = verifySignedDocument(null, null, new DocumentContent(
          docDataContent, docFileName), (byte[][]) null, verifySignature, enteredDateTime,
          useDocumentTime, orgId, sigCheckConf, dbConn);
      // Get number of signatures from signer list.
      int nbrOfSigns = CollectionUtils.size((Collection<?>) ParamUtils.getList(sigCheckResult,
        "signerslist"));
      // Add signature check result
      contentJsonObj.put("sigcheck", sigCheckResult);
      // Update info with number of signatures.
      contentJsonObj.put("numberofsigs", nbrOfSigns);
      contentJsonObj.put("numberofsimplesigs", 0);
    } else {
      // Handle image
      final int imageType = ImageTypeDetector.detect(docDataContent);
      // Only image type 0 goes to image verification; every other non-PDF, non-XML format falls
      // through to the detached check below.
      if (imageType == 0) {
        contentJsonObj.put("type", "image");
        // Use the detected MIME type.
        contentJsonObj.put("mimetypepage", mimeType);
        try {
          // Verify signatures.
          Map<String, Object> sigCheckResult = null;
          int nbrOfSigs = 0;
          if (isDetached) {
            nbrOfSigs = 1;
            sigCheckResult = verifySignedDocument(null,
                new DocumentContent(docDataContent, docFileName),
                new DocumentContent(docTxtContent, docTxtFileName), 
                (byte[][]) null, verifySignature, enteredDateTime, 
                useDocumentTime, orgId, sigCheckConf, dbConn);
          } else {
            // Embedded image signatures are counted by their own parser, independently of the
            // verification result.
            nbrOfSigs = new SignatureCounter(docDataContent).count();
            sigCheckResult = verifySignedDocument(null, null, new DocumentContent(
                    docDataContent, docFileName), (byte[][]) null, verifySignature,
                    enteredDateTime, useDocumentTime, orgId, sigCheckConf, dbConn);
          }
          contentJsonObj.put("numberofsigs", nbrOfSigs);

          // Add signature check result
          contentJsonObj.put("sigcheck", sigCheckResult);
        } catch (Exception x) {
          Log.error(x);
          // continue without error, but send error message to caller
          contentJsonObj.put("error", x.getMessage());
        }
      } else {
        // Verify signature for supported format.
        Map<String, Object> sigCheckResult = verifySignedDocument(null, new DocumentContent(
            docContent, docContentFileName), new DocumentContent(docTxtContent, docTxtFileName), 
            (byte[][]) null, verifySignature, enteredDateTime, useDocumentTime, 
            orgId, sigCheckConf, dbConn);
        // Without a signer list numberofsigs stays at its default of 0.
        List<?> signersList = (List<?>) sigCheckResult.get("signerslist");
        if (signersList != null) {
          contentJsonObj.put("numberofsigs", signersList.size());
        }
        // Add signature check result
        contentJsonObj.put("sigcheck", sigCheckResult);
        contentJsonObj.put("augmentedSig", sigCheckResult.get("augmentedSig"));
      }
    }

    return contentJsonObj;
  }

  /**
   * Gets the document content of the signature process document.
   * 
   * @param document
   *          The signature process document.
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.
   * @return The document byte content.
   * @throws PortalException
   *           if retrieving document fails.
   */
  protected byte[] getDocumentBytes(DocumentHash document, RequestContext secService, Connection dbConn)
      throws PortalException {

    if (document.getContent() != null) {
      // Document byte content attached.
      return document.getContent();
    } else if (document.getDocumentDbId() != null) {
      // Retrieve document byte content from database.
      DocumentStore documentStore = new DocumentStore(
          secService, getSessionContext());
      WorkflDocument workflowDoc = null;
      try {
        workflowDoc = documentStore.loadDocument(document.getDocumentDbId(), true, dbConn);
      } catch (ConfigException | SQLException e) {
        throw createNotFoundException("WorkflDocument", document.getDocumentDbId(), e);
      }
      // Loaded content is cached on the document, so later calls do not read the database again.
      if (workflowDoc != null) {
        byte[] documentBytes = workflowDoc.getContent();
        document.setContent(documentBytes);
        return documentBytes;
      } else {
        throw createNotFoundException("WorkflDocument", (Object) document
          .getDocumentDbId());
      }
    } else {
      throw new PortalException("Cannot get document from signature process document instance. "
          + "Neither a document nor a document database id was found in sigProcDoc instance.", 500);
    }
  }

  /**
   * Verifies a signed document and returns an overall verification result.
   * 
   * @param sigProcDoc
   *          The optional signature process document.
   * @param origDoc
   *          The original document content.
   * @param sigDoc
   *          The signature document.
   * @param trustedResponses
   *          The trusted Ocsp responses.
   * @param isVerifySignature
   *          Whether to verify the content of signature fields.
   * @param signingTime
   *          The signing time of the signature. May be <code>null</code>.
   * @param useWorkflowDocumentTime
   *          Whether to use the document time instead of the provided signing time.
   * @param orgId
   *          The optional chosen organization id. 
   * @param sigCheckConf
   *          The signature check configuration.
   * @param dbConn
   *          The database connection.
   * @return The signature verification infos.
   * @throws ConfigException
   *           to cascade.
   * @throws SQLException
   *           to cascade.
   * @throws PortalException
   *           to cascade.
   */
  protected Map<String, Object> verifySignedDocument(DocumentHash sigProcDoc,
      DocumentContent origDoc, DocumentContent sigDoc, byte[][] trustedResponses,
      boolean isVerifySignature, String signingTime, boolean useWorkflowDocumentTime, 
      Long orgId, WorkflowConf sigCheckConf, Connection dbConn)
      throws ConfigException, SQLException, PortalException {
    Long certificateCheckOrgId;
    // Org selection order: explicit argument, then session org, then the org for the session
    // certificate, then the first org.
    if (orgId != null) {
      certificateCheckOrgId = orgId;
      Log.trace("Using chosen org id '" + certificateCheckOrgId + "' to save signatures hashes in LTA.");
    } else if (getOrgId() != null) {
      certificateCheckOrgId = getOrgId();
      Log.trace("Using session org id '" + certificateCheckOrgId + "' to save signatures hashes in LTA.");
    } else {
      // Check org/cert for local client certificate based org ID.
      if (RequestContext.current().getConfiguration().isOrgFromCertificate()) {
        // A certificate lookup that finds no org falls back to the first org, the same as the
        // hostname case.
        Org org = DaoFactory.getDao(OrgDao.class).findBySessionId(session.getSessionId(), dbConn);
        if (org != null) {
          certificateCheckOrgId = org.getId();
        } else {
          certificateCheckOrgId = getHostOrgId();
        }
        Log.info("Using org if '" + certificateCheckOrgId + "' from certificate/org config to save signatures hashes in LTA.");
      } else {
        // Fallback is to use hostname to determine org.
        certificateCheckOrgId = getHostOrgId();
        Log.info("Using hostname/first org id '" + certificateCheckOrgId + "' from db to save signatures hashes in LTA.");
      }
    }
    return SignatureCheckBuilder.verify(sigProcDoc, origDoc, sigDoc, trustedResponses, 
      isVerifySignature, signingTime, useWorkflowDocumentTime, sigCheckConf, 
      sigCheckConf.getCheckSettings(), certificateCheckOrgId, getHostName(), dbConn);
  }

  /**
   * Create an emulated sig annotation instance.
   * 
   * @param sigType
   *          The signature annotation type.
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.
   * @return The signature annotation instance.
   * @throws ConfigException
   *           to cascade.
   * @throws SQLException
   *           to cascade.
   * @throws PortalException
   *           to cascade.
   */
  protected SigAnnotation getSigAnnotation(int sigType,
      RequestContext secService, Connection dbConn) throws ConfigException, SQLException, PortalException {

    // secService and dbConn are not used; the annotation comes from the service by type and
    // session org.
    SigAnnotation sigAnnot = ServiceLocator.getInstance().getSigAnnotationService().getSigAnnotation(sigType, null, getOrgId());

    return sigAnnot;
  }

  /**
   * Create a PDF annotation instance.
   * 
   * @param sigAnnotation
   *          The annotation request parameters.
   * @return The annotation data item.
   * @throws PortalException
   *           if annotation data is invalid.
   */
  protected static PDFAnnotationDataItem toAnnotationItem(Map<String, Object> sigAnnotation)
      throws PortalException {

    String formFieldName = ParamUtils.getString(sigAnnotation, new String[] {"formfield"});

    boolean isInvisible = ParamUtils.getBoolean(sigAnnotation, "invisible");
    boolean isVirtual = ParamUtils.getBoolean(sigAnnotation, "virtual");
    
    // Positions from a request are never percent-relative; left and top are always PDF points
    // here.
    boolean isPosRelPercent = false;
    int sigPages = 0;
    // A missing page stays 0, and missing geometry stays -1, which buildAnnotationItem reads as
    // not set.
    String sigPagesStr = ParamUtils.getString(sigAnnotation, new String[] {"page"});
    if (sigPagesStr != null) {
      sigPages = AbstractRestHandler.parseInteger(sigPagesStr);
    }
    
    int posLeft = -1;
    String posLeftStr = ParamUtils.getString(sigAnnotation, new String[] {"left"});
    if (posLeftStr != null) {
      posLeft = AbstractRestHandler.parseInteger(posLeftStr);
    }
    int posTop = -1;
    String posTopStr = ParamUtils.getString(sigAnnotation, new String[] {"top"});
    if (posTopStr != null) {
      posTop = AbstractRestHandler.parseInteger(posTopStr);
    }

    int width = -1;
    String widthStr = ParamUtils.getString(sigAnnotation, new String[] {"width"});
    if (widthStr != null) {
      width = AbstractRestHandler.parseInteger(widthStr);
    }

    int height = -1;
    String heightStr = ParamUtils.getString(sigAnnotation, new String[] {"height"});
    if (heightStr != null) {
      height = AbstractRestHandler.parseInteger(heightStr);
    }

    byte[] backgroundJpeg = null;
    String backgroundJpegStr = ParamUtils.getString(sigAnnotation, new String[] {"signatureimg"});   
    if (backgroundJpegStr != null) {
      // Validate the image type.
      backgroundJpeg = ImageUtil.decodeBase64(backgroundJpegStr);
      // Only image types 1 and 3 or GIF data are accepted; any other decoded image is rejected
      // with a 400.
      if (ImageUtil.isImageType(backgroundJpeg, 1, 3)
        || StringUtils.isGif(backgroundJpeg, null)) {
        // Supported image type. Continue with this data.
      } else {
        throw new PortalException("Uploaded base64 signature image is of an unsupported type.", 400);
      }
    }

    return buildAnnotationItem(formFieldName, sigPages, posLeft, posTop, 
            isPosRelPercent, width, height, isInvisible, true, backgroundJpeg, isVirtual);
  }

  /**
   * Create a PDF annotation instance.
   * 
   * @param formFieldName
   *          The name of the formfield to use the formfield position and size.
   * @param sigPages
   *          The signature annotation pages.
   * @param posLeft
   *          The left position.
   * @param posTop
   *          The top position.
   * @param isPosRelPercent
   *          Whether the left and top coordinates are relative in % (values from 0 to 1) or in PDF
   *          points (all other values).
   * @param width
   *          The width.
   * @param height
   *          The height.
   * @param isInvisible
   *          Whether the annotation should be invisible.
   * @param getSigImg
   *          Whether the background image shall be set.
   * @param background
   *          The optional background image.
   * @param isVirtual
   *          Whether the form field is a virtual one.
   * @return The annotation data item.
   */
  protected static PDFAnnotationDataItem buildAnnotationItem(String formFieldName, int sigPages,
      int posLeft, int posTop, boolean isPosRelPercent, int width, int height, boolean isInvisible,
      boolean getSigImg, byte[] background, boolean isVirtual) {
    PDFAnnotationDataItem pdfAnnotDataItem = new PDFAnnotationDataItem();
    // A named form field sets the position unless the field is virtual; virtual fields are placed
    // like free annotations instead.
    if (!StringUtils.isEmpty(formFieldName)
        && !isVirtual) {
      pdfAnnotDataItem.setPdfSigPositionInFormField(formFieldName);
    } else {
      if (isInvisible) {
        pdfAnnotDataItem.setPdfDisplayAnnotation(false);
        // Invisible signatures still get position 6; the annotation itself is switched off through
        // setPdfDisplayAnnotation.
        pdfAnnotDataItem.setPdfSigPosition(6);
      } else {
        // Both left and top must be 0 or more; if either is unset the default position 6 is used.
        if (posLeft > -1
            && posTop > -1) {
          pdfAnnotDataItem.setPdfSigPositionArray(
            new int[] { sigPages, posLeft, posTop });
          pdfAnnotDataItem.setPdfSignaturePositionUsesPercent(isPosRelPercent);
        } else {
          Log.trace("Left and top values are not set. "
              + "Use default signature annotation position 'first page'"
              + " 'bottom' and 'right' side (6')");
          pdfAnnotDataItem.setPdfSigPosition(6);
        }
      }
    }

    // A size of -1 is left unset so the annotation keeps its own default; 0 is passed on.
    if (width > -1) {
      pdfAnnotDataItem.setPdfSigWidth(width);
    }
    if (height > -1) {
      pdfAnnotDataItem.setPdfSigHeight(height);
    }

    if (getSigImg) {
      if (background != null) {
        pdfAnnotDataItem.setPdfSigBackgroundImage(background);
      }
    }
    return pdfAnnotDataItem;
  }

  /**
   * Applies the signature layout profile to document annotation request.
   * 
   * @param pdfAnnotDataItem
   *          The annotation data item.
   * @param sigAnnotation
   *          The emulated signature annotation template from configuration.
   * @param sigEmpty
   *          The empty annotation.
   * @param selectedProfile
   *          The identity profile.
   * @param createSignatureImage
   *          Whether to create signature image.
   * @param mimeTypeBg
   *          The request parameters.   
   * @param orgId
   *          The optional organization id.
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.      
   * @return The annotation data item.
   * @throws PortalException
   *           passed through.
   */
  protected PDFAnnotationDataItem applyAnnotationProfile(
      PDFAnnotationDataItem pdfAnnotDataItem, SigAnnotation sigAnnotation, SigAnnotation sigEmpty,
      IdProfile selectedProfile, boolean createSignatureImage, Map<String, Object> mimeTypeBg,
      Long orgId, RequestContext secService, Connection dbConn) throws PortalException {

    try {
      final PDFAnnotationDataItem result = SignatureAnnotationBuilder.buildAnnotationItem(
              pdfAnnotDataItem, sigAnnotation, sigEmpty, selectedProfile, !session.isLoggedIn(), 
              mimeTypeBg, orgId, secService, dbConn, null, null,
              !createSignatureImage);
      
      return result;
    } catch (PortalException e) {
      // Any PortalException from the builder is passed on as a 400, whatever status it had.
      throw new PortalException(e.getMessage(), 400, e);      
    }
  }

  /**
   * Select the configured remote signature provider to use.
   * 
   * @param providerId
   *          The remote signature provider id from request.
   * @param signatureType
   *          The signature type.
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.
   * @return The remote signature provider configuration bean.
   * @throws PortalException
   *           if no matching remote signature provider is configured.
   * @throws SQLException
   *           to cascade.
   * @throws ConfigException
   *           to cascade.
   */
  private final RemoteSigProv selectRemoteProvider(Long providerId, int signatureType, 
          RequestContext secService, Connection dbConn)
          throws PortalException, SQLException, ConfigException {

    // determine remote signature provider to use
    List<RemoteSigProv> remoteSigProviders = ServiceLocator.getInstance()
        .getRemoteSigProviderService().getProviders(true, getOrgId());
    if (CollectionUtils.isEmpty((Collection<?>) remoteSigProviders)) {
      throw new PortalException("Cannot start remote signature process because "
        + "no remote signature provider is configured.", 400);
    } else {
      RemoteSigProv provider = null;
      if (providerId == null) {
        // Without an explicit provider, a positive signature type picks the first provider in list
        // order that supports it; 0 or less picks the first provider overall.
        if (signatureType > 0) {
          // find it in the list of providers supporting the requested signature type 
          boolean foundProvider = false;
          for (RemoteSigProv providerConf : remoteSigProviders) {
            if (RemoteSigProvSupport.supportsSignatureType(providerConf, signatureType)) {
              provider = providerConf;
              foundProvider = true;
              break;
            }
          }
          if (!foundProvider) {
            throw new PortalException("Cannot start remote signature process because "
              + "no remote signature provider is configured for the requested signature type '"
              + signatureType + "'", 400);
          }
        } else {
          // signature type not given, so we just pick the first one
          provider = remoteSigProviders.get(0);
        }
      } else {
        // find it in list
        boolean foundProvider = false;
        for (RemoteSigProv providerConf : remoteSigProviders) {
          // providerId is matched with equals, so an ID that is null throws NullPointerException
          // here.
          if (providerConf.getId().equals(providerId)) {
            if (signatureType > 0) {
              if (RemoteSigProvSupport.supportsSignatureType(providerConf, signatureType)) {
                provider = providerConf;
                foundProvider = true;
              } else {
                throw new PortalException("Cannot start remote signature process because "
                    + "the remote signature provider with ID '" + providerId
                    + "' does not support the requested signature type '" + signatureType + "'", 400);
              }
            } else {
              provider = providerConf;
              foundProvider = true;
            }
            // The loop stops at the first ID match whether or not it was accepted; the ID is not
            // searched for further.
            break;
          }
        }
        if (!foundProvider) {
          throw new PortalException("Cannot start remote signature process because "
            + "no remote signature provider is configured.", 400);
        }
      }
      return provider;
    }
  }

  /**
   * Adds a history entry for remote signature use.
   * 
   * @param sigProcessID
   *          The associated id of the remote signature process.
   * @param sigProcessAction
   *          The remote signature process action.
   * @param remoteSigProvType
   *          The type of the remote signature provider used.
   * @param docHashes
   *          The handled document hashes.
   * @param workflPortfolio
   *          The bound workflow portfolio.
   * @param workflStepConfig
   *           The bound workflow portfolio step.
   * @param signatureActionType
   *           The workflow action selected.
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.
   * @throws PortalException
   *           if storing the log data in database fails.
   * @throws ConfigException
   *           to cascade.
   * @throws SQLException
   *           to cascade.
   */
  protected void logRemoteSignatureUse(String sigProcessID, int sigProcessAction, int remoteSigProvType,
      List<DocumentHash> docHashes, WorkflPortfolio workflPortfolio, WorkflowStep workflStepConfig,
      Integer signatureActionType, RequestContext secService, Connection dbConn)
      throws PortalException, ConfigException, SQLException {

    final Long userIdId = getUserIdForLog();
    // check if a user is given
    if (!session.isLoggedIn() && userIdId == null && !ApplicationSession.isOrgSession(session)) {
      Log.warn("Cannot log remote signature use as there "
          + "is no user id in the session.");
      return;
    }
    
    if (sigProcessID == null) {
      Log.warn("Cannot log remote signature use as there is no remote signature process id.");
      return;
    }

    // build entry
    final Date now = new Date();
    final InetAddress clientAddress = getClientAddress();
    final String remoteAddress = clientAddress == null ? null
        : clientAddress.getHostAddress();
    String session = this.session.getSessionId();

    String secUserId = null;
    if (this.session instanceof SecSignerSession) {
      secUserId = ((SecSignerSession) this.session).getEmailAddress();
    }

    // get the orgID from the session or from the portfolio
    Long orgId = getOrgId();
    if (orgId == null && workflPortfolio != null) {
      orgId = workflPortfolio.getOrgId();
    }

    RemoteSigHistoryDao historyDao = new RemoteSigHistoryDao(secService, getSessionContext());
    List<RemoteSigHstry> historyUses = new ArrayList<>();
    RemoteSigHstry historyUse = historyDao.createHistory(userIdId, dbConn);
    // The sec user ID is only recorded when the DAO could not fill in a regular user ID.
    if (historyUse.getUserId() == null) {
      historyUse.setSecUserId(secUserId);
    }
    historyUse.setOrgId(orgId);    
    historyUse.setProcessId(sigProcessID);
    historyUse.setProviderType(Long.valueOf(remoteSigProvType));
    historyUse.setActionId(Integer.valueOf(sigProcessAction));
    historyUse.setCreated(now);
    historyUse.setClientIp(remoteAddress);
    historyUse.setSessionId(session);
    historyUse.setActionType(signatureActionType);
    if (workflPortfolio != null) {
      historyUse.setPortfolioId(workflPortfolio.getId());
    }
    if (workflStepConfig != null) {
      historyUse.setStepId(workflStepConfig.getId());
    }    
    
    // Without documents one entry is written; otherwise there is one clone per document, differing
    // only in document ID and name.
    if (CollectionUtils.isEmpty((Collection<?>) docHashes)) {
      historyUses.add(historyUse);
    } else {
      for (DocumentHash dh : docHashes) {
        RemoteSigHstry currHistUse;
        try {
          currHistUse = (RemoteSigHstry) historyUse.clone();
        } catch (CloneNotSupportedException e) {
          throw new PortalException(e.getMessage(), 500, e);
        }
        currHistUse.setDocumentId(dh.getId());
        currHistUse.setDocumentName(dh.getName());
        historyUses.add(currHistUse);
      }
    }

    // save entries to db
    try {
      historyDao.store(historyUses, orgId, dbConn);
    } catch (QueryException e) {
      throw new PortalException(
          "Cannot store remote signature history entry in database: " + e.getMessage(), 500, e);
    }
  }

  /**
   * Prepares the documents for the remote signature, applies the signature annotation profile on
   * PDF, creates the signature process and starts the remote signature process.
   * 
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.
   * @param remoteSigProvId
   *          The id of the remote signature provider to use.
   * @param userAccount
   *          The remote signature provider account used to start the remote signature process.
   * @param createSignatureImages
   *          Whether to create the signature images.
   * @param signatureImageMimeType
   *          The request parameters.
   * @param docHashes
   *          The document hashes.
   * @param signatureProfile
   *          The identity profile.
   * @return The additional json object info on client-side.
   * @throws AciException
   *           to cascade.
   * @throws ParseException
   *           to cascade.
   * @throws IOException
   *           to cascade.
   * @throws ConfigException
   *           to cascade.
   * @throws PortalException
   *           if the remote signature process cannot be started.
   * @throws SQLException
   *           to cascade.
   * @throws ParameterException
   *           to cascade.
   */
  protected Map<String, Object> startRemoteSignature(RequestContext secService, Connection dbConn, Long remoteSigProvId,
          RemSigProvAccnt userAccount, boolean createSignatureImages, Map<String, Object> signatureImageMimeType,
          List<DocumentHash> docHashes, IdProfile signatureProfile)
          throws AciException, ParseException, IOException, ConfigException,
          PortalException, SQLException, ParameterException {

    final long startStamp = System.currentTimeMillis();

    Log.info("Create remote signature process for signer: " + userAccount
        + " with " + CollectionUtils.size((Collection<?>) docHashes)
        + " documents and total size of " + String.format(Locale.ROOT,
          "%.3f", ((float) DocumentHash.getTotalSize(docHashes))
              / (1024 * 1024))
        + "MB.");

    // The check comes after the log line, which already handles an empty list, and before any
    // process is created or registered.
    if (CollectionUtils.isEmpty((Collection<?>) docHashes)) {      
      throw new PortalException("Could not create a new signature process as no documents are provided.", 500);
    }
    SignatureProcess sigProcess = createSignatureProcess();

    sigProcess.setSigners(docHashes);
    sigProcess.setChosenActionType(ParamUtils.getInteger(
      signatureImageMimeType, new String[] {"chosenactiontype"}));

    // The process is registered before provider selection and the account checks, so a failure
    // after this point leaves a registered process behind.
    final String sigProcId = getProcessStore().register(
        sigProcess, getOrgId()); 
    
    Integer signatureActionType = sigProcess.getActionType(dbConn);
    // intValue() throws NullPointerException when the process reports no action type.
    final RemoteSigProv provider = selectRemoteProvider(remoteSigProvId, signatureActionType.intValue(), secService, dbConn);
    if (provider == null) {
      throw new PortalException("User is not allowed to use the remote signature provider with ID '"
              + remoteSigProvId + "'.", 405);
    }

    WorkflowConf workflConf = getSignatureCheck(getOrgId(), secService, dbConn);
    // A positive offset moves the signing time that many seconds forward; 0 or less uses now.
    // Example: 30 gives now plus 30000 milliseconds.
    int delay = workflConf.getSigningTimeOffset();
    int signatureType = provider.getRemSigProvTypeId().intValue();

    // isDigSeal and isAnyDigitalSeal are different checks; both are passed to the provider calls
    // below.
    final boolean isDigSeal = AnnotationTypeUtil.isDigitalSeal(signatureActionType.intValue());
    final boolean isSimpleSig = RemoteSigTypes.isSignMe(signatureType);
    final boolean isAdvancedSig = RemoteSigTypes.isSwisscom(signatureType);
    final boolean isQualifiedSig = RemoteSigTypes.isCloudSignatureConsortium(signatureType);
    final boolean isDocuSignSig = RemoteSigTypes.isDocusign(signatureType);
    final boolean isAnyDigitalSeal = AnnotationTypeUtil.isAnyDigitalSeal(signatureActionType.intValue());

    if (isSimpleSig || isAdvancedSig || isQualifiedSig || isDocuSignSig) {
      // continue, we support only those remote signature providers
    } else {
      throw new PortalException("Cannot start remote signature process because an unknown "
          + "remote signature provider with type '"
          + RemoteSigTypes.getTypeName(provider.getRemSigProvTypeId()) + "' is configured.", 501);
    }

    // check account
    if (isAnyDigitalSeal) {
      Log.trace("Will not check remote signature provider account "
        + "as the workflow action is a digital seal and no account is required for that.");
    } else {
      // These two provider types register the user themselves, so a missing account is accepted
      // for them.
      if (isAdvancedSig || isQualifiedSig) {
        Log.trace("Will not check remote signature provider account as a cloud signature consortium API provider"
          + " or Swisscom's Multiple Authentication Broker will automatically register and identify the user.");
      } else {
        if (userAccount == null) {
          throw new PortalException("Neither found a remote signature provider account for user "
            + "nor a username was given. User should "
            + "register at the remote signature provider '" + provider.getName() + "' first.", 412);
        } else if (userAccount.getId() != null) {
          RemoteSigAccountDao accDao = new RemoteSigAccountDao(
                  secService, getSessionContext());
          accDao.verifyAccount(userAccount.getId(), dbConn);
        }
      }
    }

    sigProcess.setProviderId(provider.getId());

    Date expires;
    if (delay > 0) {
      // delay * 1000 is int arithmetic and overflows for offsets above about 24 days.
      expires = new Date(System.currentTimeMillis() + delay * 1000);
    } else {
      expires = new Date();
    }

    if (isAnyDigitalSeal) {
      // nothing to do for digital seals
    } else {
      if (isAdvancedSig || isQualifiedSig) {
        Log.trace("Will not check remote signature provider account "
          + "and profile data as Swisscom Multiple Authentication Broker will automatically register "
          + "and identify the user.");
      } else if (isSimpleSig) {
        // sign-me needs a username or an identity ID and accepts at most 64 documents per request.
        if (userAccount == null || (StringUtils.isEmpty(userAccount.getUsername())
          && StringUtils.isEmpty(userAccount.getIdentifierId()))) {
          // the sign-me username is required here
          throw new PortalException("Cannot start the remote signature process using '"
            + RemoteSigTypes.getTypeName(provider.getRemSigProvTypeId())
            + "' since your sign-me username is missing. ", 412);
        } else if (docHashes.size() > 64) {
          throw new PortalException("Cannot sign more than 64 documents in one sign request to signme.", 400);
        }
      } else if (isDocuSignSig) {
        if (userAccount == null || StringUtils.isEmpty(userAccount.getUsername())) {
          // the DocuSign username is required here
          throw new PortalException("Cannot start the remote signature process using '"
            + RemoteSigTypes.getTypeName(provider.getRemSigProvTypeId())
            + "' since your Docusign DSA username is missing. ", 412);
        } else if (StringUtils.isEmpty(userAccount.getPassword())) {
          // the DocuSign password is required here
          throw new PortalException("Cannot start the remote signature process using '"
            + RemoteSigTypes.getTypeName(provider.getRemSigProvTypeId())
            + "' since your Docusign DSA password is missing. ", 412);
        }
      }
    }

    // Start the installation of document annotations.
    SigAnnotation emptyPdfAnnotation = getSigAnnotation(
        6, secService, dbConn);
    Map<Integer, SigAnnotation> sigActTypeSigAnnotMap = new HashMap<Integer, SigAnnotation>();

    // processedCount, totalDocs and currentDocName are set as each document is handled; canceled
    // is only checked once per document, after its bytes are loaded.
    this.processedCount = 0;
    this.totalDocs = docHashes.size();
    for (DocumentHash dh : docHashes) {
      final byte[] docData = getDocumentBytes(dh, secService, dbConn);

      // All documents share the same signing time, because it must match when the hash is
      // recalculated during verification.
      dh.setSigningTime(expires);
      
      Log.trace("Prepare document '" + dh.getName() + "' for document hash calculation.");
      currentDocName = dh.getName();
      this.processedCount++;
      if (canceled) {
        throw new PortalException("The remote signature creation of " + totalDocs + " document was canceled.", 422);
      }

      SignatureFormat signFormat;

      if (StringUtils.isPdf(docData)) {
        int sigActType = AnnotationTypeUtil.toSettingsType(dh.getActionTypeId());

        // Prepare the user emulated signature.
        if (session instanceof SecSignerSession) {
          // Adding 1000 selects a separate annotation type for SecSignerSession sessions.
          sigActType += 1000;
        }
        // Annotation templates are cached per type, so each type is loaded once per call.
        SigAnnotation pdfAnnotation = sigActTypeSigAnnotMap.get(sigActType);
        if (pdfAnnotation == null) {
          pdfAnnotation = getSigAnnotation(sigActType, secService, dbConn);
          sigActTypeSigAnnotMap.put(sigActType, pdfAnnotation);
        }

        Log.trace("Preparing PDF document '" + dh.getName() + "' to be signed remotely.");
        signFormat = SignatureFormat.PADES;

        try {
          PdfContext pdfContext = new PdfContext(docData);
          // keep the parsed context of encrypted documents
          if (pdfContext.isEncrypted()) {
            dh.setPdfContext(pdfContext);
          }
          final PDFAnnotationDataItem[] sigAnns = dh.getAnnotations();

          List<PDFAnnotationDataItem> signatureList = null;

          if (sigAnns != null) {
            // Only the profiled annotations (and any QR link annotations) go into the list; the
            // originals are replaced by their profiled copies.
            final List<PDFAnnotationDataItem> sigs = new ArrayList<>(sigAnns.length);

            // for setSignatureInfo and QR-Code
            final WorkflPortfolio workfPortfolio = dh.getSignatureProfile().getPortfolio();
            final WorkflPfStep workflStep = dh.getSignatureProfile().getStep();

            for (PDFAnnotationDataItem sigAnn : sigAnns) {

              final PDFAnnotationDataItem currAnn = applyAnnotationProfile(sigAnn, pdfAnnotation,
                emptyPdfAnnotation, signatureProfile, createSignatureImages, signatureImageMimeType, null, 
                secService, dbConn);

              if (sigAnn.isQrcode()) {
                addQrCodeAnnotation(currAnn, sigs, workfPortfolio, workflStep, secService, dbConn);
              }

              setSignatureInfo(workfPortfolio, workflStep, getUserIdForLog(), expires, currAnn, false, secService, dbConn);

              sigs.add(currAnn);
            }
            signatureList = sigs;
          }

          // Without annotations the list stays null and the document ends with null annotations.
          dh.setAnnotations((PDFAnnotationDataItem[]) CollectionUtils.toArray(signatureList));
          dh.setPdfPageNumber(Integer.valueOf(workflConf.getDefaultPdfPageNumber()));
        } catch (Exception e) {
          throw wrapException("Cannot parse pdf document '" + dh.getName() + "' for remote signing", e);
        }
      } else if (StringUtils.isXml(docData, null)) {
        Log.trace("Preparing XML document '" + dh.getName()
            + "' to be signed remotely.");
        signFormat = SignatureFormat.XADES;

        try {
          final String refId = "ref-id";
          // The reference ID hint depends on the signing time, so the XML hash step reuses this
          // signature object rather than building a new one.
          final String refIdHint = XmlSignature.createReferenceId(refId, expires);

          XmlSignature xmlSig = createXmlSignature(XmlNodeFactory
              .parse(docData), null, refIdHint, null, new Digest(), expires);

          dh.setXmlSignature(xmlSig, refIdHint);
        } catch (Exception e) {
          throw wrapException("Cannot parse xml document '" + dh.getName() + "' for remote signing", e);
        }
      } else {
        signFormat = SignatureFormat.CADES_DETACHED;
      }

      // The sign-me content is prepared for every document before any hash is calculated.
      if (isSimpleSig) { 
        dh.setSignMeContent(SignMeSigner.createContent(docData, signFormat, isDigSeal, isAnyDigitalSeal,
            SignMeIdentityVerifier.isValidSha256Hex(RemoteSigAccountDao.getSignerName(userAccount))));
      }
    }

    if (CollectionUtils.size((Collection<?>) docHashes) == 1) {
      Triple<DocumentHash, byte[], DataTap> result = calculateDocumentHash(docHashes.get(0));
      result.getFirst().setHash(result.getSecond(), result.getThird());
    } else {
      // Hashes are calculated in parallel but only set afterwards, so no document's hash is
      // written while others are still being computed.
      docHashes.parallelStream()
              .map(this::calculateDocumentHash)
              .collect(Collectors.toList())
              .forEach(result -> {
                result.getFirst().setHash(result.getSecond(), result.getThird());
              });
    }

    final String sigProcessURL = getBaseUrl()
        + "/rest/signatureportal/v1/ui/SignatureProcess/" + sigProcId;
    SealSigner tmpSignUnit = null;
    // A seal signer is only fetched for sign-me seals and for Swisscom; it is closed in the
    // finally block below.
    if ((isSimpleSig && isAnyDigitalSeal) || isAdvancedSig) {
      SoftSignUnitDao signUnitDao = new SoftSignUnitDao(secService, null);
      tmpSignUnit = signUnitDao.findSealSigner(provider, dbConn);
    }

    Map<String, Object> contentJsonObj = getProviderResult(provider, secService);

    try {
      if (isSimpleSig) {
        // #### SignMe ####
        Log.trace("Create SignMeRemoteSigner instance");
        final String signerName;
        if (isAnyDigitalSeal) {
          // get user from the seal certificate
          X509Certificate[] certChain = tmpSignUnit.getCertificateChain();
          // the first one is the signing cert
          String certSerialNumber = certChain[0].getSerialNumber().toString(10);
          signerName = SignMeRemoteSigner.fromRemoteSigProv(provider).findPerson(certChain[0].getSubjectX500Principal().getName() + "/" + certSerialNumber).getUserName();
        } else {
          signerName = RemoteSigAccountDao.getSignerName(userAccount);
        }
        if (StringUtils.isEmpty(signerName)) {
          throw new PortalException("Signme account does not contain neither a signme username nor an identity ID.", 500);
        }
        
        final SignMeRemoteSigner signme = SignMeRemoteSigner.fromRemoteSigProv(provider);

        SignProcess signProcess;
        if (isAnyDigitalSeal) {
          signProcess = signme.createSignProcess(signerName, null, docHashes, null);
          signme.authorizeChallenge(signerName, signProcess.getId(), tmpSignUnit);
          contentJsonObj.put("redirect", null);
        } else {
          final String redirectLocation;
          final String redirectMethod;
          // A SHA-256 hex name marks an identity ID and uses a POST redirect; anything else is
          // sent as a username on the GET URL.
          if (SignMeIdentityVerifier.isValidSha256Hex(signerName)) {
            signProcess = signme.createSignProcessForSigner(signerName, null, docHashes, SignMeProcessUrls
                    .withFailAndCancel(sigProcessURL));
            redirectLocation = RedirectUrl.addParameter(signProcess.getUrl(),
              Pair.of("LO", "M"));
            redirectMethod = "POST";
            contentJsonObj.put("signmeidentifierid", signerName);
          } else {
            signProcess = signme.createSignProcess(signerName, null, docHashes, SignMeProcessUrls
                    .withFailAndCancel(sigProcessURL));
            String signProcessURL = RedirectUrl.addParameter(signProcess.getUrl(),
                Pair.of("USERNAME", signerName));
            redirectLocation = RedirectUrl.addParameter(signProcessURL, Pair.of("LO", "M"));
            redirectMethod = "GET";
          }
          contentJsonObj.put("redirect", redirectLocation);
          contentJsonObj.put("remsignatureprocessurl", redirectLocation);
          contentJsonObj.put("redirectmethod", redirectMethod);
        }
        Log.trace("partner created signatureProcess with id: " + signProcess.getId() + " for user '" + signerName + "'");
        Log.trace("signatureProcessURL: " + signProcess.getUrl());
        Log.trace("signatureProcessURL valid until: " + signProcess.getValidUntil());

        sigProcess.setRemoteProcessId(signProcess.getId());

        // remote signature
        contentJsonObj.put("remsignatureprocessid", signProcess.getId());
        // secsigner signature process id
        contentJsonObj.put("sigprocessid", sigProcId);

        contentJsonObj.put("mobileapp", Boolean.FALSE);
        if (isAnyDigitalSeal) {
          contentJsonObj.put("signaturestate", "SIGNED");
        } else {
          contentJsonObj.put("signaturestate", String.valueOf(ProcessStatus.REQUESTED));
        }
      } else if (isAdvancedSig) {
        // #### SWISSCOM ####
        Log.trace("Create SwisscomRemoteSigApi instance");
        List<SignableDocument> signables = new ArrayList<>();
        for (DocumentHash docHash : docHashes) {
          SignableDocument signable = new SignableDocumentImpl(docHash.getHash(),
                  dbConn);
          signable.setName(docHash.getName());
          signables.add(signable);
        }

        Map<String, String> sigEngineValues = new HashMap<String, String>();
        sigEngineValues.put("%numofdocs%", String.valueOf(signables.size()));
        SwisscomRemoteSigApi swisscomRemSigApiEngine = SwisscomRemoteSigApi.create(tmpSignUnit, provider);
        final String tempClientIdentifier = provider.getMabClientId();
        Digest digest = new Digest(); // digest is not used further
        SignatureResult signatureResult;
        boolean eventStartTriggered = false;
        boolean skipConfirmation = false;
        String identifier = null;
        String userMessage = null;
        String msisdn = null;
        // For non-seal requests the mobile number comes first from the account, then from the
        // profile.
        if (!isAnyDigitalSeal) {
          if (userAccount != null) {
            msisdn = userAccount.getMobileNumber();
          } else if (signatureProfile != null) {
            msisdn = signatureProfile.getMobilPhoneNr();
          }

          // skipConfirmation and userMessage are only filled for non-seal requests, but they are
          // only used on the seal path, where they keep their defaults of false and null.
          skipConfirmation = signatureType == 4;
          identifier = getHostName();

          if (signables.size() == 1) {
            sigEngineValues.put("%docname%",
                docHashes.get(0).getName());
            userMessage = getMessage("70000072",
                sigEngineValues);
          } else {
            userMessage = getMessage("70000065",
                sigEngineValues);
          }
        }

        if (!isAnyDigitalSeal) {
          signatureResult = swisscomRemSigApiEngine.startSignature(null, msisdn,
              SwisscomRemoteSigApi.DEFAULT_MODE,
              signables.toArray(new SignableDocument[0]), digest, isDigSeal, sigProcId);
        } else {
          signatureResult = swisscomRemSigApiEngine.sign(
              tempClientIdentifier,
              skipConfirmation, 
              msisdn, 
              signables.toArray(new SignableDocument[0]), 
              eventStartTriggered, 
              digest, 
              userMessage, 
              identifier);
        }
        
        sigProcess.setRemoteProcessId(signatureResult.getId());

        // this result is needed later when checking the signature process
        sigProcess.setSignatureResult(signatureResult);
        
        // secsigner signature process id
        contentJsonObj.put("sigprocessid", sigProcId);

        if (isAnyDigitalSeal) {
          contentJsonObj.put("signaturestate", "SIGNED");
          contentJsonObj.put("redirect", null);
          contentJsonObj.put("mobileapp", Boolean.FALSE);
        } else {
          contentJsonObj.put("signaturestate", "PENDING");
          contentJsonObj.put("redirect", signatureResult.getRedirectUrl());
          // No redirect URL means confirmation happens in the mobile app.
          if (signatureResult.getRedirectUrl() != null) {
            contentJsonObj.put("mobileapp", Boolean.FALSE);
          } else {
            contentJsonObj.put("mobileapp", Boolean.TRUE);
          }
        }
      } else if (isQualifiedSig) {
        // #### CLOUD CONSORTIUM API PROVIDER ####
        Log.trace("Create CloudSigConsortiumApi instance");
        List<SignableDocument> signables = new ArrayList<>();
        for (DocumentHash docHash : docHashes) {
          SignableDocument signable = new SignableDocumentImpl(docHash.getHash(), dbConn);
          signable.setName(docHash.getName());
          signables.add(signable);
        }

        // call signature API
        CloudSigConsortiumApi cscEngine = CloudSigConsortiumApi.create(provider);
        Digest digest = new Digest(); // digest is not used further
        SignatureAttachment sigAttachment = cscEngine.sign(signables
          .toArray(new SignableDocument[0]), digest, isDigSeal, isAnyDigitalSeal, sigProcId);
        sigProcess.setRemoteProcessId(sigAttachment.getId());
        // this result is needed later when checking the signature process
        sigProcess.setAttachment(sigAttachment);

        // secsigner signature process id
        contentJsonObj.put("sigprocessid", sigProcId);

        contentJsonObj.put("signaturestate", "PENDING");
        contentJsonObj.put("redirect", sigAttachment.getRedirectUrl());
      } else if (isDocuSignSig) {
        // #### DOCUSIGN ####

        try {
          String sigEngineURI = provider.getSignUrl();
          DocusignApi docuSignSigApiEngine = new DocusignApi(sigEngineURI);
          // Always sign hash.
          Digest digest = new Digest(); // digest is not used further

          for (DocumentHash dh : docHashes) {
            // DocuSign signs synchronously here; the envelopes are stored at once, and the check
            // step later verifies them without polling.
            byte[] hashSignatureEnvelope = docuSignSigApiEngine.signHash(
              dh.getHash(), digest, userAccount.getUsername(), userAccount.getPassword());
            // Update container with signature envelope.
            dh.setSignedContent(hashSignatureEnvelope);
          }

          sigProcess.setRemoteProcessId(sigProcId);

          // secsigner signature process id
          contentJsonObj.put("sigprocessid", sigProcId);

          contentJsonObj.put("redirect", null);
          contentJsonObj.put("mobileapp", Boolean.FALSE);
          contentJsonObj.put("signaturestate", "SIGNED");

        } catch (Exception e) {
          throw new PortalException("Cannot perform Docusign signature appliance signature process: " + e.getMessage(), 500, e);
        }
      }
    } finally {
      if (tmpSignUnit != null) {
        Log.debug("Closing the temporary sign unit " + tmpSignUnit
            + " since the Swisscom or seal-me seal request has ended (simple signature request).");
        tmpSignUnit.close();
      }
    }    
          
    // One start entry is written per signature profile, each covering all documents.
    for (SignatureProfile sigProfile : sigProcess.getItems()) {
      WorkflPortfolio currWorkflPortfolio = sigProfile.getPortfolio();
      Integer currSignatureActionType = sigProfile.getActionType(dbConn);
      WorkflPfStep currWorkflStepConfig = sigProfile.getStep();
      // Log user and date for use of remote signature.
      logRemoteSignatureUse(sigProcess.getRemoteProcessId(), 1, signatureType, docHashes, 
          currWorkflPortfolio, currWorkflStepConfig, currSignatureActionType, secService, dbConn);
    }

    Log.info("Remote signature process creation with "
      + CollectionUtils.size((Collection<?>)docHashes) + " documents took " + (System.currentTimeMillis() - startStamp)
      + "ms.");
    return contentJsonObj;
  }

  /**
   * Generates a triple {@link Triple} to hold a document and its hash result for use in engine signing.
   *
   * @param dh the document container
   * @return a triple to store document container and engine signing results
   */
  private final Triple<DocumentHash, byte[], DataTap> calculateDocumentHash(DocumentHash dh) {
    // Content is required; getDocumentBytes above filled it for every document.
    final byte[] docData = Objects.requireNonNull(dh.getContent(),
            "Cannot calculate hash of signature process document. Signature process document is null.");
    byte[] hash;
    DataTap digest = new Digest();
    Log.trace("Calculating hash for document '" + dh.getName() + "'.");
    if (StringUtils.isPdf(docData)) {
      try {
        final PdfContext pdfContext;
        if (dh.getPdfContext() != null) {
          // The PDF context kept for encrypted documents is reused so the bytes hashed match the
          // later insertion.
          pdfContext = dh.getPdfContext();
        } else {
          pdfContext = new PdfContext(docData);
        }

        // Digest the PDF as it is.
        digest.update(pdfContext.getContentToSign(dh.getPdfPageNumber().intValue(), dh.getSigningTime(),
                dh.getAnnotations(), dh.getFormFieldValues(), dh.getIncrementalUpdate().booleanValue()));
        hash = digest.digest();
      } catch (Exception e) {
        throw new IllegalArgumentException("Cannot parse pdf document '" + dh.getName()
                + "' for remote signing", e);
      }
    } else if (StringUtils.isXml(docData, null)) {
      try {
        final XmlSignature xmlSig;
        if (dh.getXmlSignature() != null) {
          xmlSig = dh.getXmlSignature();
          // When an XML signature already exists, its own digest is returned in the triple, not
          // the fresh one made above.
          digest = xmlSig.getDigest();
        } else {
          xmlSig = createXmlSignature(XmlNodeFactory
                  .parse(docData), null, dh.getReferenceIdHint(), null, digest, dh.getSigningTime());
        }

        byte[] signedInfoCanonicalXML = xmlSig.getSignedInfoBytes(true);

        final boolean derAlgorithmIdentifierFix = true;
        if (derAlgorithmIdentifierFix) {
          // With the flag fixed to true, the canonical SignedInfo bytes themselves are returned as
          // the hash, not a digest of them.
          byte[] digestValue = signedInfoCanonicalXML;
          hash = digestValue;
        } else {
          hash = SignatureEnvelope.computeHash(signedInfoCanonicalXML, xmlSig.getDigest());
        }
      } catch (Exception e) {
        throw new IllegalArgumentException("Cannot parse xml document '" + dh.getName() + "' for remote signing", e);
      }
    } else {
      digest.update(docData);
      hash = digest.digest();
    }
    return Triple.of(dh, hash, digest);
  }

  protected static void setSignatureInfo(WorkflPortfolio workflPortfolio, WorkflPfStep workflStepConfig,
      Long signerId, Date signingTime, PDFAnnotationDataItem annotDataItem, boolean isSimpSig, 
      RequestContext secService, Connection dbConn) throws SQLException, PortalException {
    // Without a portfolio or an annotation nothing is set.
    if (workflPortfolio == null)
      return;
    if (annotDataItem == null)
      return;

    String propertyKey = "SecSignSP-" 
        + workflPortfolio.getId();
    final Map<String, Object> propertyValues = workflPortfolio.getProperties();
    // This writes into the portfolio's own properties map, so the values stay on the portfolio
    // after the call.
    propertyValues.put("signer", signerId);
    propertyValues.put("simplesig", isSimpSig);    
    
    String portfolioId = "SecSignSP-TAN-" 
      + workflPortfolio.getId();
    if (workflStepConfig != null) {
      propertyKey = propertyKey + "-Step-" + workflStepConfig.getId();
      propertyValues.put("workflowstepid", workflStepConfig.getId());
      propertyValues.put("wflactiontype", ActionTypeNames.getName(new StepRequirementDao(secService, null).getActionTypeId(workflStepConfig.getRequirementId(), dbConn).intValue()));
    }
    if (signingTime != null) {
      propertyValues.put("signingtime", DateUtils
        .format(signingTime));
    }
    
    // The two keys match the two values by position: the properties JSON under the SP key, and the
    // transaction ID under the TAN key, which verification reads back.
    annotDataItem.setSignatureInfoKeys(new String[] { propertyKey, portfolioId });
    annotDataItem.setSignatureInfoValues(new String[] { AbstractRestHandler
      .toJson(propertyValues), workflPortfolio.getTransactionId() });
  }

  public void addQrCodeAnnotation(@NotNull PDFAnnotationDataItem pdfAnnotDataItemForSig,
                                  @NotNull List<PDFAnnotationDataItem> pdfAnnotDataItemForSigList,
                                  @NotNull WorkflPortfolio workflPortfolio, @NotNull WorkflPfStep workflowPortfolioStep,
                                  @NotNull RequestContext secService, @NotNull Connection dbConn)
          throws SQLException, PortalException, ConfigException {
    Objects.requireNonNull(pdfAnnotDataItemForSig,
            "Cannot handleQRCodeAnnotation: pdfAnnotDataItemForSig is null");
    Objects.requireNonNull(pdfAnnotDataItemForSigList,
            "Cannot handleQRCodeAnnotation: pdfAnnotDataItemForSigList is null");
    Objects.requireNonNull(workflPortfolio,
            "Cannot handleQRCodeAnnotation: workflPortfolio is null");
    Objects.requireNonNull(workflowPortfolioStep,
            "Cannot handleQRCodeAnnotation: workflowPortfolioStep is null");
    Objects.requireNonNull(secService,
            "Cannot handleQRCodeAnnotation: secService is null");
    Objects.requireNonNull(dbConn,
            "Cannot handleQRCodeAnnotation: dbConn is null");

    final String portalUrlStr = new PortalQrCodeBuilder(secService)
            .buildPortalUrl(
                    workflPortfolio.getOrgId(),
                    workflowPortfolioStep.getId(),
                    workflPortfolio,
                    dbConn)
            .getBaseUrl();

    // The signature annotation is prepared for the QR code before a separate QR annotation is
    // added to the list.
    PdfAnnotationFactory.applyQrCode(pdfAnnotDataItemForSig, portalUrlStr);

    final PDFAnnotationDataItem qrAnnArrayPdfAnnData = PdfAnnotationFactory.createLinkAnnotation(
            pdfAnnotDataItemForSig,
            portalUrlStr);
    pdfAnnotDataItemForSigList.add(qrAnnArrayPdfAnnData);
  }

  /**
   * Collects relevant info from pdf for processor.
   * 
   * @param pdfContext
   *          The pdf context.
   * @param documentId
   *          The id of the document.
   * @param workflowContext
   *          The workflow context.
   * @param extractPdfInfo
   *          Whether to add the automatic signature positions.
   * @param verifyPdfSignature
   *          Whether to add the extended document info for verification.
   * @param orgId
   *          The optional organization id.
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.
   * @throws ParseException
   *           to cascade.
   * @throws ConfigException
   *           if signature verification configuration fails.
   * @throws SQLException
   *           to cascade.
   * @throws PdfException
   *           to cascade.
   * @throws PortalException
   *           passed through.
   */
  @SuppressWarnings("unchecked")
  private final Map<String, Object> collectPdfInfo(PdfContext pdfContext,
      String documentId, WorkflowContext workflowContext, boolean extractPdfInfo, 
      boolean verifyPdfSignature, Long orgId, RequestContext secService,
      Connection dbConn) throws ParseException, ConfigException, SQLException,
      PdfException, PortalException {

    Map<String, Object> pdfContentJsonObj = new HashMap<String, Object>();
    if (pdfContext == null) {
      return pdfContentJsonObj;
    }
    pdfContentJsonObj.put("pdfencrypted", pdfContext.isEncrypted());
    pdfContentJsonObj.put("numberofpages", pdfContext.getPageCount());
    pdfContentJsonObj.put("numberofsigs", pdfContext.getSignatureCount());
    pdfContentJsonObj.put("numberofsimplesigs", pdfContext.getSimpleSignatureCount());
    pdfContentJsonObj.put("sigcheck", null);
    pdfContentJsonObj.put("pagedimensions", (List<?>) pdfContext.getPageSizes().stream()
            .map(AbstractRestHandler::toMap)
            .collect(Collectors.toList()));

    // Get ALL empty signature formfields.
    Map<String, Object> emptySigFieldsMap = new LinkedHashMap<>();

    for (Iterator<SigFormField> it = pdfContext.getSignatureFormFields()
      .iterator(); it.hasNext();) {
      SigFormField signatureFormField = it.next();
      try {
        String fieldName = signatureFormField.getName();
        Map<String, Object> formFieldSettingsMap = new HashMap<String, Object>();
        formFieldSettingsMap.put("name", fieldName);
        formFieldSettingsMap.put("page", signatureFormField.getPage());
        formFieldSettingsMap.put("rect", signatureFormField.getRect()
          .toArray());

        // Duplicate signature field names are only logged; the later field replaces the earlier
        // one.
        if (emptySigFieldsMap.containsKey(fieldName)) {
          Log.warn("The map with all empty signature formfields already contains"
              + " a signature formfield with name '" + fieldName
              + "'.");
        }

        emptySigFieldsMap.put(fieldName, formFieldSettingsMap);
      } catch (Exception x) {
        Log.error(x);
        // continue without error, but log
        pdfContentJsonObj.put("error", x.getMessage());
      }
    }
    pdfContentJsonObj.put("sigformfields", emptySigFieldsMap);

    // Get ALL formfields available in document.
    Map<String, Object> formFieldsMap = new LinkedHashMap<String, Object>();
    Iterator<PdfFormField> itf = pdfContext.getFormFields()
      .iterator();
    while (itf.hasNext()) {
      PdfFormField formField = itf.next();

      try {
        String fieldName = formField.getName();
        // Fields without a name are skipped because the client addresses fields by name.
        if (fieldName == null) {
          Log.warn("Formfield does not have a name. Skip the formfield "
              + "as it cannot be addressed.");
          continue;
        }
        Map<String, Object> formFieldSettingsMap = new HashMap<String, Object>();
        formFieldSettingsMap.put("name", fieldName);
        formFieldSettingsMap.put("page", formField.getPage());
        formFieldSettingsMap.put("rect", formField.getRect()
          .toArray());
        formFieldSettingsMap.put("type", formField.getType());
        formFieldSettingsMap.put("hasvalue", formField.hasValue());
        formFieldSettingsMap.put("setvalue", formField.isValueSet());
        formFieldSettingsMap.put("value", formField.getValue());

        // Used to distinguish between real formfields and virtual ones.
        formFieldSettingsMap.put("virtual", Boolean.FALSE);

        if (formField instanceof PdfButtonField) {
          PdfButtonField buttonFormField = (PdfButtonField) formField;
          formFieldSettingsMap.put("buttontype", buttonFormField.getButtonType());
        } else if (formField instanceof PdfTextField) {
          PdfTextField textFormField = (PdfTextField) formField;
          formFieldSettingsMap.put("multiline", textFormField.isMultiline());
        } else if (formField instanceof PdfChoiceField) {
          PdfChoiceField choiceFormField = (PdfChoiceField) formField;
          // Add choice options simple and display values
          List<PdfChoiceOption> fieldOptions = choiceFormField.getOptions();
          if (!fieldOptions.isEmpty()) {
            List<Map<String, Object>> fieldOptionsList = new ArrayList<Map<String, Object>>(
              fieldOptions.size());
            Iterator<PdfChoiceOption> itfo = fieldOptions.iterator();
            while (itfo.hasNext()) {
              PdfChoiceOption choiceOption = itfo.next();
              Map<String, Object> optionJsonObj = new HashMap<String, Object>();
              optionJsonObj.put("value", choiceOption.getValue());
              optionJsonObj.put("displayValue", choiceOption.getDisplayValue());
              fieldOptionsList.add(optionJsonObj);
            }
            formFieldSettingsMap.put("options", fieldOptionsList);
          }
        }

        // The key is name plus page, for example "sig1@p0", so one name on two pages produces two
        // entries.
        String mapId = fieldName + "@p"
            + formField.getPage();
        if (formFieldsMap.containsKey(mapId)) {
          Log.warn("The map with all formfields already contains"
              + " a formfield with name '" + mapId + "'.");
        }

        formFieldsMap.put(mapId, formFieldSettingsMap);
      } catch (Exception x) {
        Log.error(x);
        // continue without error, but log
        pdfContentJsonObj.put("error", x.getMessage());
      }
    }
    pdfContentJsonObj.put("formfields", formFieldsMap);

    if (extractPdfInfo) {
      final Long clientIdentifierId = getOrgId();
      WorkflowConf sigverifyConf = getSignatureCheck(clientIdentifierId, secService, dbConn);
      String documentIdentifier = null;
      if (pdfContext.getDocumentId() != null) {
        // In case a PDF docid is provided use it instead of the given id.
        documentIdentifier = HexFormatter.toHex(
          pdfContext.getDocumentId()) + "," + HexFormatter.toHex(
          pdfContext.getInstanceId());
      } else {
        documentIdentifier = documentId;
      }

      List<Map<String, Object>> autoSigFormFieldsData = null;
      List<Map<String, Object>> autoSealFormFieldsData = null;
      List<SignatureFormField> automaticSigFields = null;

      if (sigverifyConf.isSignatureBlockDetection()) {
        List<Map<String, Object>> pageSizeList = (List<Map<String, Object>>) pdfContentJsonObj.get("pagedimensions");
        // Page 0's width and height serve as the default signature size; a PDF with no pages
        // throws here.
        Float defaultSigWidth = (Float) pageSizeList.get(0).get("width");
        Float defaultSigHeight = (Float) pageSizeList.get(0).get("height");

        List<BxBlock> blockRectList = ServiceLocator.getInstance().getLayoutAnalyzer()
            .detectBlocks(session, pdfContext.getPages(), defaultSigWidth, defaultSigHeight);
        List<SignatureFormField> sigFormFields = new ArrayList<>();
        for (BxBlock blockRect : blockRectList) {
          if (!CollectionUtils.isEmpty((Collection<?>) blockRect.getRects())) {
            for (BxRect rect : blockRect.getRects()) {
              // indexOf gives the page of the first equal block, so duplicate blocks map to the
              // same page.
              PagePlacementContext pagePlacementContext = new PagePlacementContext(blockRectList.indexOf(blockRect),
                  defaultSigWidth.intValue(), defaultSigHeight.intValue());

              // The rectangle coordinates are x1, y1, x2, y2; width and height are the
              // differences, for example 10, 20, 110, 70 giving 100 by 50.
              Double x = (double) ((Integer) rect.getCoordinates().get(0)).intValue();
              Double y = (double) ((Integer) rect.getCoordinates().get(1)).intValue();
              Double width = Double.valueOf(((Integer) rect.getCoordinates().get(2)).intValue()) - x;
              Double height = Double.valueOf(((Integer) rect.getCoordinates().get(3)).intValue()) - y;

              Rectangle2D.Double area = new Rectangle2D.Double(x.doubleValue(), y.doubleValue(),
                  width.doubleValue(), height.doubleValue());

              SignatureFormField sigFormField = new SignatureFormField(pagePlacementContext,
                      area, 1000.0f, HorizontalAlignment.LEFT, VerticalAlignment.TOP);

              sigFormField.setName("");
              sigFormField.setAutoSeal(Boolean.FALSE);
              sigFormField.setActionTypeId(ServiceLocator.getInstance().getSignatureFieldCache()
                      .getDefaultActionTypeId());
              // Set unique field ID.
              sigFormField.setFieldId(Long
                .valueOf(UUID.randomUUID()
                  .getMostSignificantBits() & Long.MAX_VALUE));

              sigFormFields.add(sigFormField);
            }
          }
        }
        // Cache form fields per document id.
        automaticSigFields = sigFormFields;
        ServiceLocator.getInstance().getSignatureFieldCache()
          .put(documentIdentifier, automaticSigFields);
      } else if (sigverifyConf.isAutoSignatureFields()) {
        try {
          automaticSigFields = AutoSignatureFields
            .detect(pdfContext, documentId, workflowContext,
              clientIdentifierId, orgId, secService, dbConn);
          if (automaticSigFields != null) {
            // Cache form fields per document id.
            ServiceLocator.getInstance().getSignatureFieldCache()
              .put(documentIdentifier, automaticSigFields);
          } else {
            // Cache that there are no form fields.
            ServiceLocator.getInstance().getSignatureFieldCache()
              .put(documentIdentifier, new ArrayList());
          }
        } catch (Exception e) {
          Log.error(e);
        }
      }
      if (CollectionUtils.isNotEmpty((Collection<?>) automaticSigFields)) {
        Iterator<SignatureFormField> it = automaticSigFields
          .iterator();
        while (it.hasNext()) {
          SignatureFormField autoSigPosField = it.next();
          if (autoSigPosField != null) {
            // virtual signature fields
            Map<String, Object> formFieldSettingsMap = new HashMap<String, Object>();

            formFieldSettingsMap.put("name", autoSigPosField.getName());
            formFieldSettingsMap.put("page", autoSigPosField.getPage());
            formFieldSettingsMap.put("rect", new double[] {
                // left
                autoSigPosField.getArea()
                  .getMinX(),
                // top
                autoSigPosField.getPageHeight()
                  - autoSigPosField.getArea()
                    .getMaxY(),
                // right
                autoSigPosField.getArea()
                  .getMaxX(),
                // bottom
                autoSigPosField.getPageHeight()
                  - autoSigPosField.getArea()
                    .getMinY() });
            formFieldSettingsMap.put("type", "Sig");
            formFieldSettingsMap.put("hasvalue", Boolean.FALSE);
            formFieldSettingsMap.put("setvalue", Boolean.FALSE);
            formFieldSettingsMap.put("value", null);
            // Used to distinguish between real formfields and virtual ones.
            formFieldSettingsMap.put("virtual", Boolean.TRUE);

            formFieldSettingsMap.put("teasertext", autoSigPosField.getTeaserText());
            formFieldSettingsMap.put("isautoseal", autoSigPosField.isAutoSeal());
            formFieldSettingsMap.put("wflactiontypeid", autoSigPosField.getActionTypeId());
            formFieldSettingsMap.put("signername", autoSigPosField.getSignerName());
            formFieldSettingsMap.put("workflowstepid", autoSigPosField.getWorkflowStepId());
            formFieldSettingsMap.put("signerfirstname", autoSigPosField.getSignerFirstName());
            formFieldSettingsMap.put("signerlastname", autoSigPosField.getSignerLastName());
            formFieldSettingsMap.put("isautocompletion", autoSigPosField.isAutoCompletion());

            // Build seperate lists for auto signature and auto seal positions.
            if (autoSigPosField.isAutoSeal()) {
              if (autoSealFormFieldsData == null) {
                autoSealFormFieldsData = new ArrayList<>();
              }
              autoSealFormFieldsData.add(formFieldSettingsMap);
              // Seal positions go only into the seal list.
              continue;
            }
            if (autoSigFormFieldsData == null) {
              autoSigFormFieldsData = new ArrayList<>();
            }
            autoSigFormFieldsData.add(formFieldSettingsMap);
          }
        }
      }

      // Detected positions are only returned to users with the signature position role; the cache
      // above is filled for everyone.
      if (session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
        secService, dbConn)) {
        if (CollectionUtils.isNotEmpty((Collection<?>) autoSigFormFieldsData)) {
          pdfContentJsonObj.put("autosignaturesigpos", autoSigFormFieldsData);
          // Build map for auto completion per signer.
          setAutoCompleteSigners(autoSigFormFieldsData, pdfContentJsonObj);
        }
        if (CollectionUtils.isNotEmpty((Collection<?>) autoSealFormFieldsData)) {
          pdfContentJsonObj.put("autosealsigpos", autoSealFormFieldsData);
        }
      }
    }

    if (verifyPdfSignature) {
      // Add section info for prefilling verify form.
      PdfObjectTree sectionTree = pdfContext.getObjectTree();
      PdfVersion version = null;
      Long portfolioId = null;
      String transactionId = null;
      Iterator<PdfVersion> versionIterator = sectionTree.iterator();
      while (versionIterator.hasNext()) {
        version = versionIterator.next();
        PdfObject rootDict = (PdfObject) version.getTrailer().getObject("Root");
        if (rootDict != null) {
          PdfObject infoDict = (PdfObject) rootDict.getObject("Info");
          if (infoDict != null) {
            Iterator<?> infoKeyIterator = infoDict.getKeys().iterator();
            while (infoKeyIterator.hasNext()) {
              String infoKey = (String) infoKeyIterator.next();
              // The key "SecSignSP-TAN-<id>" is written by setSignatureInfo; index 2 of its
              // dash-separated parts is the portfolio ID.
              if (infoKey.startsWith("SecSignSP-TAN-")) {
                String[] infoKeyParts = infoKey.split("-");
                if (infoKeyParts != null && infoKeyParts.length >= 2) {
                  // The length check allows two parts, but index 2 needs three, and a non-number
                  // there throws.
                  portfolioId = Long.valueOf(infoKeyParts[2]);
                }
                PdfText transactionIdElem = (PdfText) infoDict.get(infoKey);
                transactionId = transactionIdElem.getText();
                break;
              }
            }
          }
        }
        // The first version with a TAN key wins.
        if (portfolioId != null) {
          break;
        }
      }
      
      Map<String, Object> extDocInfoMap = new HashMap<>();
      if (pdfContext.getDocumentId() != null) {
        extDocInfoMap.put("pdfdocid", HexFormatter.toHex(
                pdfContext.getDocumentId()));
      } else {
        extDocInfoMap.put("pdfdocid", null);
      }
      extDocInfoMap.put("portfolioid", portfolioId);
      extDocInfoMap.put("transactionid", transactionId);

      if (portfolioId != null) {
        final PortfolioNameBo portfolioBo = new PortfolioNameBo(
            secService, getSessionContext());
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setId(portfolioId);
        portfolio.setOrgId(getOrgId());
        // The existence check is limited to the session org.
        long foundPortfolios = portfolioBo.count(portfolio, dbConn);
        extDocInfoMap.put("portfolioexists", foundPortfolios > 0L);
      } else {
        extDocInfoMap.put("portfolioexists", Boolean.FALSE);
      }
      // Add sign hash for signature look up in portfolio.
      List<Map<String, Object>> sigHashesInfoList = new ArrayList<>();
      try {
        SignedDataWrapper p7Wrapper = SignedDataParser.parse(
                pdfContext.toByteArray(), null, false);

        final int nofSignatures = p7Wrapper.getSignerCount();
        for (int i = 0; i < nofSignatures; i++) {
          byte[] sigHashBytes = p7Wrapper.getSignatureHash(i);          
          final String sigAlgor = p7Wrapper.getDigestAlgorithm(i).getName();
          final Date sigDate = p7Wrapper.getSigningTime(i);

          Map<String, Object> sigHashInfo = new HashMap<>();
          sigHashInfo.put("hash", HexFormatter.toHex(sigHashBytes));
          sigHashInfo.put("alg", sigAlgor);
          sigHashInfo.put("sigtime", sigDate);
          sigHashInfo.put("signerindex", Integer.valueOf(i));
          sigHashesInfoList.add(sigHashInfo);
        }
      } catch (Exception e) {
        if (e instanceof SignatureCodeException) {
          // Error code -9 is not logged; every other failure is logged and leaves the hash list
          // empty.
          if (((SignatureCodeException) e).a() != -9) {
            Log.error(e);
          }
        } else {
          Log.error(e);          
        }
      }
      extDocInfoMap.put("sighashes", sigHashesInfoList);

      pdfContentJsonObj.put("extdocinfo", extDocInfoMap);
    }

    // Return map with required info.
    return pdfContentJsonObj;
  }

  /**
   * Builds the data tree required for auto complete signing on client-side.
   * 
   * @param autoSigFormFieldsData
   *          The available signature form fields.
   * @param pdfContentJsonObj
   *          The overall container document info to which the grouped siger data is set.
   */
  private static void setAutoCompleteSigners(List<Map<String, Object>> autoSigFormFieldsData,
      Map<String, Object> pdfContentJsonObj) {
    Map<String, Map<String, Object>> groupedAndFlattendSigners = groupAutoCompleteSigners(autoSigFormFieldsData);
    pdfContentJsonObj.put("autocompletesigners", groupedAndFlattendSigners);
  }

  /**
   * Converts field data to signer list.
   * 
   * @param autoSigFormFieldsData
   *          The list of data from all signature positions.
   * @return The grouped and flattened signer data map.
   */
  private static Map<String, Map<String, Object>> groupAutoCompleteSigners(List<Map<String, Object>> autoSigFormFieldsData) {
    Map<String, Map<String, Object>> groupedAndFlattendSigners = new HashMap<>();
    for (Map<String, Object> autoSigForFiField : autoSigFormFieldsData) {
      Object isAutoCompletion = autoSigForFiField.get("isautocompletion");
      // Only fields with auto-completion set to true are grouped; the signer name is the key, and
      // null is allowed.
      if (!Boolean.TRUE.equals(isAutoCompletion)) {
        continue;
      }
      String signerName = (String) autoSigForFiField.get("signername");
      Long wflActionTypeId = (Long) autoSigForFiField.get("wflactiontypeid");

      if (groupedAndFlattendSigners.containsKey(signerName)) {
        Map<String, Object> signer = groupedAndFlattendSigners.get(signerName);
        addActionTypeId(signer, wflActionTypeId);
      } else {
        groupedAndFlattendSigners.put(signerName, newAutoCompleteSigner(autoSigForFiField, wflActionTypeId));
      }
    }
    return groupedAndFlattendSigners;
  }

  /**
   * Adds a workflow action type id to the signer container.
   * 
   * @param signer
   *          The signers data container.
   * @param wflActionTypeId
   *          The workflow type id to be added.
   */
  @SuppressWarnings("unchecked")
  private static void addActionTypeId(Map<String, Object> signer, Long wflActionTypeId) {
    List<Long> actionTypeIds = (List<Long>) signer.get("actiontypeids");
    // Action type IDs are kept without duplicates, in first-seen order.
    if (!actionTypeIds.contains(wflActionTypeId)) {
      actionTypeIds.add(wflActionTypeId);
    }
  }

  /**
   * Creates a new signer data container.
   * 
   * @param autoSigForFiField
   *          The signature position data map.
   * @param wflActionTypeId
   *          The workflow action type id.
   * @return The signer data container to use on client-side.
   */
  private static Map<String, Object> newAutoCompleteSigner(Map<String, Object> autoSigForFiField, Long wflActionTypeId) {
    Map<String, Object> signerContainer = new HashMap<>();
    List<Long> signeractionTypeIds = new ArrayList<>();
    signeractionTypeIds.add(wflActionTypeId);
    signerContainer.put("actiontypeids", signeractionTypeIds);
    signerContainer.put("signerfirstname", autoSigForFiField.get("signerfirstname"));
    signerContainer.put("signerlastname", autoSigForFiField.get("signerlastname"));
    return signerContainer;
  }

  /**
   * Checks if the given remote signature is in a signed state.
   * 
   * @param signatureState
   *          The current state of the signature process.
   * @return True if state indicates is signed or has been verified.
   */
  protected static boolean isSignedState(String signatureState) {
    return "SIGNED".equals(signatureState)
      || "OK_UNVERIFIED".equals(signatureState)
      || "OK_VERIFIED".equals(signatureState)
      || "OK_FINISHED".equals(signatureState);
  }

  /**
   * Creates the signature process and stores it in the session.
   * 
   * @return The signature process.
   */
  private final SignatureProcess createSignatureProcess() {
    // create signature process
    final SignatureProcess sigProcess = new SignatureProcess(
        getOrgId());
    if (session.getUserIdId() != null) {
      sigProcess.setUserId(session.getUserIdId());
    }
    // The session cache holds only one pending process, so a new one replaces any earlier one.
    CacheFactory.getInstance().getCache(
        session, String.class,
        SignatureProcessBase.class).put(
        "pendingSecSignIDSignatureProcess",
        sigProcess);
    return sigProcess;
  }

  /**
   * Checks the current state of a remote signature process. Prepares the resulting docHashes for
   * CMS signature creation.
   * 
   * @param sigProcessID
   *          The ID of the signature process.
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.
   * @return The retrieved state of the remote signature process and the signature json object data.
   * @throws PortalException
   *           if an unknown remote signature provider is configured or in case a signature error
   *           occurred.
   * @throws AciException
   *           to cascade.
   * @throws ParseException
   *           to cascade.
   * @throws ConfigException
   *           in case verifying the signatures fails.
   * @throws SQLException
   *           to cascade.
   * @throws ParameterException
   *           to cascade.
   */
  protected Map<String, Object> checkSignatureProcess(String sigProcessID, RequestContext secService, Connection dbConn)
      throws PortalException, AciException, ParseException, ConfigException,
      SQLException, ParameterException {

    SignatureProcessBase sigProcessBase = getSignatureProcess(
        session, sigProcessID);
    Map<String, Object> contentJsonObj = new HashMap<String, Object>();
    contentJsonObj.put("sigprocessid", sigProcessID);
    contentJsonObj.put("signaturestate", "NONE");
    
    // Processes of other types get state NONE and are not checked.
    if (!(sigProcessBase instanceof SignatureProcess)) {
      return contentJsonObj;  
    }
    SignatureProcess sigProcess = (SignatureProcess)sigProcessBase;
    if (sigProcess.getRemoteProcessId() == null) {
      // not yet forwarded to a remote signature process
      contentJsonObj.put("sigprocessid", sigProcessID);
      return contentJsonObj;
    }
    
    // Download actions never poll the provider.
    if (isDownloadAction()) {
      return contentJsonObj;
    }
    // If the signature process is finished return result map.
    if (sigProcess.getResult() != null) {
      // A stored result is returned without a new provider call.
      return sigProcess.getResult();
    }

    final Long remSigProvId = sigProcess.getProviderId();
    final boolean activeProviderRequired = true;
    final RemoteSigProv prov = ServiceLocator.getInstance()
        .getRemoteSigProviderService().find(remSigProvId, activeProviderRequired, getOrgId());

    if (prov == null) {
      throw new PortalException("Cannot check remote signature process. No remote signature provider specified.");
    }

    Log.info("Check signature process '" + sigProcess.getId() + "' with remote signature process ID '"
        + sigProcess.getRemoteProcessId() + "' at " + prov);

    boolean clearSignatureProcess = false;

    final int signatureType = prov.getRemSigProvTypeId().intValue();
    switch (signatureType) {
      // Types 1 and 2 are served by the sign-me flow.
      case 1:
      case 2: {
        SignMeRemoteSigner signme = SignMeRemoteSigner.fromRemoteSigProv(prov);
        if (sigProcess.getStatus() != null) {
          // The locally recorded status, canceled, timed out or failed, wins over the remote
          // state; only the canceled case also cancels the remote process.
          if (sigProcess.getStatus() == ProcessStatus.CANCELLED) {
            Log.info("The signature process '" + sigProcess + "' was canceled.");
            contentJsonObj.put("canceled", Boolean.TRUE);
            contentJsonObj.put("error", ErrorMessages
              .getMessage(getHostName(), 56900004));
            contentJsonObj.put("signaturestate", String.valueOf(sigProcess.getStatus()));
            sigProcess.setPending(false);

            signme.cancelSignProcess(sigProcess.getRemoteProcessId());
            // there are no signatures
            return contentJsonObj;
          } else if (sigProcess.getStatus() == ProcessStatus.NOK_TIMEOUT) {
            Log.info("The signature process '" + sigProcess + "' has timed out.");
            contentJsonObj.put("error", ErrorMessages
              .getMessage(getHostName(), 56900005));
            contentJsonObj.put("signaturestate", String.valueOf(sigProcess.getStatus()));
            sigProcess.setPending(false);

            // there are no signatures
            return contentJsonObj;
          } else if (sigProcess.getStatus() == ProcessStatus.NOK_ERROR) {
            Log.info("The signature process '" + sigProcess + "' has an occured.");
            contentJsonObj.put("error", ErrorMessages
              .getMessage(getHostName(), 56900006));
            contentJsonObj.put("signaturestate", String.valueOf(sigProcess.getStatus()));
            sigProcess.setPending(false);

            // there are no signatures
            return contentJsonObj;
          }
        }
        SignProcess signProcess = signme.getSignProcessState(sigProcess.getRemoteProcessId(), true, false, false);

        List<ProcessItem> processItems = signProcess.getItems();
        CertificateV2 signerCert = signProcess.getSignerCertificate();
        List<byte[]> certs = new ArrayList<>();
        byte[] caCertBytes = null;
        if (signerCert != null) {
          caCertBytes = signerCert.getEncoded();
        }
        if (caCertBytes != null) {
          certs.add(caCertBytes);
        }
        CertificateV2 chainCert = signProcess.getChainCertificate();
        byte[] chainCertBytes = chainCert != null
                ? chainCert.getEncoded() : null;
        if (chainCertBytes != null) {
          certs.add(chainCertBytes);
        }
        // This reads the chain certificate again, so it appears twice in the list.
        final byte[] chainCertBytes2 = chainCert != null
                ? chainCert.getEncoded() : null;
        if (chainCertBytes2 != null) {
          certs.add(chainCertBytes2);
        }
        final byte[][] chainCerts = certs.isEmpty()
                ? null : certs.toArray(new byte[0][]);

        if (!CollectionUtils.isEmpty((Collection<?>) processItems)) {
          // The status of the first item stands for the whole process.
          ProcessItem processItem = processItems.get(0);
          ProcessStatus itemStatus = processItem.getStatus();
          contentJsonObj.put("signaturestate", String.valueOf(itemStatus));
          contentJsonObj.put("numberofdocs", processItems.size());
          if (itemStatus == ProcessStatus.OK_UNVERIFIED
              || itemStatus == ProcessStatus.OK_VERIFIED) {
            Log.info("Signature process " + signProcess + " signing completed.");
            List<ProcessItem> docProcessItems = signProcess.getItems();

            contentJsonObj.put("sigprocessid", sigProcessID);
            contentJsonObj.put("remotesigprocid", sigProcess.getRemoteProcessId());

            // Verify signatures for all involved documents
            List<byte[]> items = docProcessItems.stream().map(ProcessItem::getContent)
                    .collect(Collectors.toList());
            boolean allAppliedSigsValid = verifyProcessSignatures(sigProcess, items, chainCerts, secService, dbConn);
            // If verification returns false the state stays at the item status; the process is
            // still finished and cleared.
            if (allAppliedSigsValid) {
              contentJsonObj.put("signaturestate", "SIGNED");
            }
            clearSignatureProcess = true;
          } else if (itemStatus == ProcessStatus.REQUESTED) {
            contentJsonObj.put("sigprocessid", sigProcessID);
            contentJsonObj.put("remotesigprocid", sigProcess.getRemoteProcessId());
          } else if (itemStatus == ProcessStatus.CANCELLED) {
            Log.info("The signature process was canceled.");
            contentJsonObj.put("error", ErrorMessages
              .getMessage(getHostName(), 56900004));
          } else if (itemStatus == ProcessStatus.NOK_TIMEOUT) {
            Log.info("The signature process has timed out.");
            contentJsonObj.put("error", ErrorMessages
              .getMessage(getHostName(), 56900005));
          } else {
            Log.error("An error occured during the remote signature. "
                + "Cannot finish signature process.");
            contentJsonObj.put("error", ErrorMessages
              .getMessage(getHostName(), 56900006)
              + " (" + itemStatus + ")");
          }
        } else {
          throw new PortalException(
              "Could not get ItemProcessingResult from remote server for remote signature process id '"
                  + sigProcessID + "'.", 400);
        }
        break;
      }
      // Types 3 and 4 use the Swisscom flow, which polls or binds until the result is finished.
      case 3:
      case 4: {
        SignatureResult signatureResult = sigProcess.getSignatureResult();
        if (signatureResult == null) {
          throw new PortalException("Swisscom request could not be found "
              + "in remote signature process '" + sigProcess.getId() + "'");
        }

        contentJsonObj.put("sigprocessid", sigProcessID);
        contentJsonObj.put("remotesigprocid", sigProcess.getRemoteProcessId());

        if (signatureResult.getResponseId() != null && !signatureResult.isFinished()) {
          try {
            // Create a temporary sign unit for the request.
            SoftSignUnitDao signUnitDao = new SoftSignUnitDao(secService, null);
            SealSigner tempSignUnit = signUnitDao.findSealSigner(prov, dbConn);
            SwisscomRemoteSigApi swisscomRemSigApiEngine = SwisscomRemoteSigApi.create(tempSignUnit, prov);

            if (signatureResult.getAuthCode() != null && signatureResult.getState() != null) {
              final String loginHintAfterBinding = swisscomRemSigApiEngine.bind(signatureResult, signatureResult.getState());
              Log.trace("The Swisscom MAB login_hint to select the authentication method in the next signature call should be: '"
                      + loginHintAfterBinding + "'.");
            } else {
              swisscomRemSigApiEngine.poll(signatureResult);
            }
            Log.debug("Closing the temporary sign unit " + tempSignUnit
                    + " since the Swisscom async request has been made.");
            // The sign unit is only closed on success; when an IOException is thrown it stays
            // open.
            tempSignUnit.close();
          } catch (IOException e) {
            throw new PortalException("Cannot check remote signature process state: " + e.getMessage(), 500, e);
          }
        }

        int signaturesLength = signatureResult.getDocuments().length;
        contentJsonObj.put("numberofdocs", signaturesLength);

        if (signatureResult.isFinished()) {
          Log.info("Signature process " + signatureResult.getId() + " signing completed.");

          clearSignatureProcess = true;
          final List<byte[]> completedDocs = Stream.of(signatureResult
              .getDocuments())
                  .map(SignableDocument::getSignature)
                  .collect(Collectors.toList());

          contentJsonObj.put("signaturestate", "OK_FINISHED");
          // Verify signatures for all involved documents
          boolean allAppliedSigsValid = verifyProcessSignatures(sigProcess, completedDocs, (byte[][]) null, secService,
            dbConn);
          if (allAppliedSigsValid) {
            contentJsonObj.put("signaturestate", "SIGNED");
          }
        } else if (signatureResult.isCanceled()) {
          Log.info("The signature process was canceled.");
          contentJsonObj.put("error", ErrorMessages
            .getMessage(getHostName(), 56900004));
        } else if (signatureResult.isTimedOut()) {
          Log.info("The signature process has timed out.");
          contentJsonObj.put("error", ErrorMessages
            .getMessage(getHostName(), 56900005));
        } else if (signatureResult.getError() != null) {
          Log.error("An error occured during the remote signature. "
              + "Cannot finish signature process.");
          contentJsonObj.put("error", ErrorMessages
            .getMessage(getHostName(), 56900006)
            + " ("
            + signatureResult.getError() + ")");
        } else {
          contentJsonObj.put("signaturestate", "PENDING");
        }
        break;
      }
      // DocuSign signatures exist right after start, so the check only verifies them.
      case 5: {
        Log.info("Docusign signature appliance signing completed.");

        contentJsonObj.put("sigprocessid", sigProcessID);
        contentJsonObj.put("remotesigprocid", sigProcess.getRemoteProcessId());
        contentJsonObj.put("numberofdocs", sigProcess.getSigners().size());
        contentJsonObj.put("signaturestate", "OK_FINISHED");

        // Verify signatures for all involved documents
        final List<byte[]> completedDocs = sigProcess.getSigners().stream().map(DocumentHash::getSignedContent)
            .collect(Collectors.toList());

        boolean allAppliedSigsValid = verifyProcessSignatures(sigProcess, completedDocs, (byte[][]) null, secService,
            dbConn);

        if (allAppliedSigsValid) {
          contentJsonObj.put("signaturestate", "SIGNED");
        }
        clearSignatureProcess = true;
        break;
      }
      case 7: {
        SignatureAttachment sigAttachment = sigProcess.getAttachment();
        if (sigAttachment == null) {
          throw new PortalException("Cloud signature consortium API request could not be found "
              + "in remote signature process '" + sigProcess.getId() + "'");
        }

        contentJsonObj.put("sigprocessid", sigProcessID);
        contentJsonObj.put("remotesigprocid", sigProcess.getRemoteProcessId());

        // CSC signatures are fetched once per check until the attachment reports that it is
        // finished.
        if (!sigAttachment.isFinished()) {
          try {
            CloudSigConsortiumApi cloudsigEngine = CloudSigConsortiumApi.create(prov);
            cloudsigEngine.fetchSignatures(sigAttachment, sigAttachment.getAuthorization());
          } catch (IOException e) {
            throw new PortalException("Could not retrieve the signatures from the remote cloud signature consortium API provider: " + e.getMessage(), 500, e);
          }
        }

        int sigsLength = sigAttachment.getDocuments().length;
        contentJsonObj.put("numberofdocs", sigsLength);

        if (sigAttachment.isFinished()) {
          Log.info("CSC signature process " + sigProcess.getRemoteProcessId() + " signing completed.");

          clearSignatureProcess = true;
          final List<byte[]> completedDocuments = Stream.of(sigAttachment
              .getDocuments())
                  .map(SignableDocument::getSignature)
                  .collect(Collectors.toList());

          contentJsonObj.put("signaturestate", "OK_FINISHED");
          // Verify signatures for all involved documents
          boolean allSigsValid = verifyProcessSignatures(sigProcess, completedDocuments, (byte[][]) null, secService,
            dbConn);
          if (allSigsValid) {
            contentJsonObj.put("signaturestate", "SIGNED");
          }
        } else if (sigAttachment.isCanceled()) {
          Log.error("The cloud signature consortium API signature process was canceled.");
          contentJsonObj.put("error", ErrorMessages
            .getMessage(getHostName(), 56900004));
        } else if (sigAttachment.isTimedOut()) {
          Log.error("The cloud signature consortium API signature process has timed out.");
          contentJsonObj.put("error", ErrorMessages
            .getMessage(getHostName(), 56900005));
        } else if (sigAttachment.getError() != null) {
          Log.error("An error occured during the remote cloud signature consortium API signature. "
            + "Cannot finish signature process.");
          contentJsonObj.put("error", ErrorMessages
            .getMessage(getHostName(), 56900006)
            + " ("
            + sigAttachment.getError() + ")");
        } else {
          contentJsonObj.put("signaturestate", "PENDING");
        }
        break;
      }
      default:
        throw new PortalException("Cannot check remote signature process because "
          + "an unknown remote signature provider is configured.", 501);
    }
    contentJsonObj.put("signatureonpage", 0);
    // Only finished processes store their result and log; the stored result makes later checks
    // return early.
    if (clearSignatureProcess) {
      // Keep the signature process content json object.
      sigProcess.setResult(contentJsonObj);
      // Clear the pending signature process.
      sigProcess.setPending(false);

      sigProcess.setDataMap((Map<String, Object>) null);

      String remoteSigProcessId = null;
      if (sigProcess.getRemoteProcessId() == null) {
        remoteSigProcessId = sigProcess.getId();
      } else {
        remoteSigProcessId = sigProcess.getRemoteProcessId();  
      }
      for (SignatureProfile sigProfile : sigProcess.getItems()) {
        WorkflPortfolio currWorkflPortfolio = sigProfile.getPortfolio();
        Integer currSignatureActionType = sigProfile.getActionType(dbConn);
        WorkflPfStep currWorkflStepConfig = sigProfile.getStep();
        logRemoteSignatureUse(remoteSigProcessId, 2, signatureType, 
            sigProcess.getSigners(), currWorkflPortfolio, currWorkflStepConfig, currSignatureActionType, secService, dbConn);
      }
    }
    return contentJsonObj;
  }

  /**
   * Verify all signatures after remote signing.
   * 
   * @param sigProcess
   *          The signature process.
   * @param itemContents
   *          The item contents (CMS)
   * @param trustedResponses
   *          A list of trusted OCSP responses
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.
   * @return whether all signatures are valid
   * @throws PortalException
   *           in case signature verification fails
   * @throws ConfigException
   *           in case signature verification configuration fails
   * @throws SQLException
   *           to cascade
   */
  private final boolean verifyProcessSignatures(
    SignatureProcess sigProcess, List<byte[]> itemContents, byte[][] trustedResponses, RequestContext secService,
    Connection dbConn) throws PortalException, ConfigException, SQLException {
    // Get the signature verification configuration.
    WorkflowConf sigCheckConf = getSignatureCheck(sigProcess.getOrgId(), secService, dbConn);

    boolean allAppliedSigsValid = true;
    int itemCount = 0;
    // Item contents are matched to documents by position, so the provider must return them in
    // document order.
    for (byte[] itemContent : itemContents) {
      DocumentHash processedDocHash = sigProcess
        .getSigner(itemCount);
      try {
        boolean sigValid = verifySignedDocument(processedDocHash, itemContent, trustedResponses,
            processedDocHash.getName(), sigCheckConf, secService, dbConn);
        allAppliedSigsValid = allAppliedSigsValid && sigValid;
      } catch (PortalException | ConfigException | SQLException e) {
        throw new PortalException(
            "Cannot verify signature of signature process document '"
                + processedDocHash.getName() + "': "
                + e.getMessage(), e);
      } finally {
        itemCount++;
      }
    }
    return allAppliedSigsValid;
  }

  /**
   * Inserts the signature into the document, sets it to the DocumentHash and verifies it.
   * 
   * @param docHash
   *          the processor document hash representative
   * @param docContent
   *          the signature container returned by the remote signature service
   * @param trustedResponses
   *          A list of trusted OCSP responses
   * @param orgDocName
   *          The documents name before being signed
   * @param sigCheckConf
   *          The signature verification configuration.
   * @param secService
   *          The security service.
   * @param dbConn
   *          The database connection.
   * @return whether the signature is valid or not
   * @throws PortalException
   *           in case of an unknown error or a failed verification
   * @throws ConfigException
   *           in case the configuration fails or is missing
   * @throws SQLException
   *           to cascade
   */
  private final boolean verifySignedDocument(DocumentHash docHash, byte[] docContent,
                                             byte[][] trustedResponses, String orgDocName, WorkflowConf sigCheckConf,
                                             RequestContext secService, Connection dbConn) throws PortalException,
          ConfigException, SQLException {
    Log.info("Verify signed document '" + orgDocName
            + "' with orginal document name '" + docHash.getName()
            + "'.");

    byte[] origDocContent = getDocumentBytes(docHash, secService, dbConn);

    boolean isDetached = true;
    // The XML or detached branch runs only for non-PDF content with no kept PDF context.
    if (!StringUtils.isPdf(origDocContent)
            && docHash.getPdfContext() == null) {
      if (StringUtils.isXml(origDocContent, null)) {
        XmlNode xmlDocumentRoot;
        try {
          DataTap origDigest = docHash.getDigest();
          DataTap dataTap;
          if (origDigest == null) {
            dataTap = new Digest();
          } else {
            dataTap = new Digest(origDigest.getAlgorithm());
          }
          // get the xml document root to be able to add the generated signature
          xmlDocumentRoot = XmlNodeFactory.parse(origDocContent);
          XmlSignature xmlSignature = createXmlSignature(xmlDocumentRoot, docHash
            .getSignatureId(), docHash.getReferenceIdHint(), docHash.getCertificateHashes(), dataTap,
            docHash.getSigningTime());
          
          byte[] docHash1 = xmlSignature.getSignedInfoBytes(true);
          byte[] docHash2;
          final boolean derAlgorithmIdentifierFix = true;
          if (derAlgorithmIdentifierFix) {
            docHash2 = docHash1;
          } else {
            docHash2 = SignatureEnvelope.computeHash(docHash1, xmlSignature.getDigest());
          }

          // The hash is recalculated and compared with the one sent for signing, so a document
          // that changed since then is rejected.
          if (!Arrays.equals(docHash2, docHash.getHash())) {
            Log.trace("hash in signature: " + HexFormatter.toHex(
              docHash.getHash()));
            Log.trace("re-calculated    : " + HexFormatter.toHex(
              docHash2));
            throw createException("The re-calculated hash of xml document is different than "
                + "the hash used for remote signature.");
          }

          X509Certificate signerCert;
          byte[] signatureValue;
          try {
            SignedDataWrapper signedData = SignedDataParser.parse(
              docContent);
            signerCert = signedData.getSignerCertificate(0).getCertificate();
            signatureValue = signedData.getSignatureValue(0);
          } catch (ConfigException | java.security.cert.CertificateException e) {
            throw new PortalException(
                "Cannot extract signed hash or signers cert from signed data: "
                    + e.getMessage(), 6900008, 
                    new String[] { e.getMessage() }, e);
          }
          // The signature value and certificate are taken from the first signer of the returned
          // CMS and placed into the XML signature.
          xmlSignature.applySignature(signatureValue, signerCert, null);
        } catch (Exception e) {
          throw new PortalException(
              "Cannot parse XML document: " + e.getMessage(), e);
        }
        
        final ByteArrayOutputStream signedXmlBuffer = new ByteArrayOutputStream();
        try {
          BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(signedXmlBuffer, StandardCharsets.UTF_8));
          // The declaration is written by hand with CRLF before the root, and the output is always
          // UTF-8.
          writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
          xmlDocumentRoot.write(writer);
          writer.close();
        } catch (Exception e) {
          Log.error(e);
        }
        final int formatType = 4;
        docHash.setSignedContent(signedXmlBuffer.toByteArray());
        docHash.setSignedFileName(signedFileName(docHash.getName(), formatType));
        isDetached = false;
      } else {
        // Other formats store the CMS as a detached signature next to the original.
        docHash.setSignedContent(docContent);
        docHash.setSignedFileName(docHash.getName() + ".pkcs7");
      }
    } else {
      try {
        PdfContext pdfContext;
        // A kept context was already used for the hash, so it is not recalculated here.
        if (docHash.getPdfContext() != null) {
          pdfContext = docHash.getPdfContext();
        } else {
          pdfContext = new PdfContext(origDocContent);
          Integer annotPageNum = docHash.getPdfPageNumber();
          if (annotPageNum == null) {
            annotPageNum = sigCheckConf.getDefaultPdfPageNumber();
          }

          // Get the PDF data
          byte[] contentToSign;
          try {
            contentToSign = pdfContext.getContentToSign(annotPageNum.intValue(),
                    docHash.getSigningTime(), docHash.getAnnotations(),
                    docHash.getFormFieldValues(), docHash.getIncrementalUpdate().booleanValue());
          } catch (IOException e) {
            throw wrapException("Cannot parse pdf doucment for signature insertion after remote signing",
                    e);
          }
          DataTap origDigest = docHash.getDigest();
          DataTap digest;
          if (origDigest == null) {
            digest = new Digest();
          } else {
            digest = new Digest(
                    origDigest.getAlgorithm());
          }
          
          digest.update(contentToSign);
          byte[] docHash2 = digest.digest();

          if (!Arrays.equals(docHash2, docHash.getHash())) {
            Log.trace("hash for signature : " + HexFormatter.toHex(
                    docHash.getHash()));
            Log.trace("recalculated       : " + HexFormatter.toHex(
                    docHash2));
            throw createException("The re-calculated hash of pdf document '" + docHash.getName()
                    + "' is different than the hash used for remote signature.");
          }
        }

        pdfContext.setSignatureBytes(docContent);

        final int formatType = 3;
        docHash.setSignedContent(pdfContext.toByteArray());
        docHash.setSignedFileName(signedFileName(docHash.getName(), formatType));
        isDetached = false;
      } catch (ParseException | PdfException xe) {
        throw new PortalException("Cannot insert signature in pdf document: " + xe.getMessage(), 6900003,
            new String[] { xe.getMessage() }, xe);
      }
    }

    DocumentContent sigContent = new DocumentContent(
      docHash.getSignedContent(), docHash.getSignedFileName());
    // the original document is only needed for detached signatures
    DocumentContent origDocumentContent = null;
    if (isDetached) {
      origDocumentContent = new DocumentContent(
          origDocContent, docHash.getName());
    }
    // A missing "sigcheckresult" entry unboxes to NullPointerException.
    boolean sigValid = (Boolean) verifySignedDocument(docHash, origDocumentContent, sigContent,
        trustedResponses, false, null, false, null, sigCheckConf, dbConn).get("sigcheckresult");
    
    Log.info("Signature of '" + orgDocName
        + "' with orginal document name '" + docHash.getName()
        + "' is valid: " + sigValid);
    return sigValid;
  }
}
