/*
 * Signs document data for the user of a SecSign ID and keeps the signature for the caller to read.
 * execute takes the user id from the SecSign ID and calls createSignature. That method asks
 * SignatureService to sign a request holding one DocumentSig without a timestamp, and returns its
 * signature bytes. getSignature returns null until execute succeeds, and every failure becomes an
 * AuthException with code 500.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.DocumentHashCollection;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;

/**
 * An Action to sign a document for the user of a SecSign ID.
 */
public class SignDocumentAction
    implements SessionAction
{
  private byte[] documentData;
  private String hashAlgorithm;
  private byte[] signature;

  public byte[] getDocumentData()
  {
    return documentData;
  }

  public byte[] getSignature()
  {
    return signature;
  }

  public SignDocumentAction(byte[] documentData, String hashAlgorithm)
  {
    this.hashAlgorithm = hashAlgorithm;
    this.documentData = documentData;
  }

  @Override
  public String getDescription()
  {
    return "Sign document";
  }

  @Override
  public void execute(final SecSignID secSignId,
                      final RequestContext requestContext,
                      final EmailValidator emailValidator,
                      final Connection connection) throws AuthException
  {
    // The Long is unboxed inside the try below, so a null user id ends as an AuthException with
    // code 500, not an uncaught NullPointerException.
    Long userId = secSignId.getUserIdId();

    try
    {
      signature = createSignature(userId.intValue(), documentData, hashAlgorithm, requestContext, connection);
    }
    catch (Exception e)
    {
      throw new AuthException(e.getMessage(), 500, e);
    }
  }

  private static byte[] createSignature(final Integer userId, final byte[] data, final String hashAlgorithm,
                                        final RequestContext requestContext, final Connection dbConnection)
      throws ConfigException, SQLException, SignatureServiceException
  {
    // Create signature request
    ReqSign reqSign = new ReqSign();
    reqSign.setUserId(userId);

    DocumentSig docSig = new DocumentSig();
    docSig.setSignatureFormatType(0);

    DocumentHashCollectionImpl hashCollection = new DocumentHashCollectionImpl();
    // The hash algorithm name is resolved to its digest, and that digest's OID is stored together
    // with the data.
    hashCollection.add(HashAlgorithmFactory.get(hashAlgorithm).getDigest()
        .getOid(), data);
    docSig.setDocumentHashCollection((DocumentHashCollection) hashCollection);

    reqSign.setDocumentSig(new DocumentSig[] {
        docSig
    });
    reqSign.setGenerateTimestamp(false);

    // Create the signature
    SignatureService signResp = new SignatureService(requestContext, null);
    DocumentSig[] signatures = signResp.signDocuments(reqSign, dbConnection).getDocumentSigs();
    // Exactly one DocumentSig was sent, so exactly one must come back; a reply with two fails with
    // "length of 2 instead of 1".
    if (null == signatures)
    {
      throw new ConfigException("The created signatures array is null.");
    }
    else if (signatures.length != 1)
    {
      throw new ConfigException("The created signatures array has a length of " + signatures.length + " instead of 1.");
    }

    return signatures[0].getSignature();
  }

}
