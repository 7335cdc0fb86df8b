package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.WorkflowConf;

/**
 * <p>Seals documents (by their hashes) with the org's seal at a remote signature provider: a
 * provider of the Cloud Signature Consortium API signs the hashes at once with the org's seal
 * credential (see {@link CloudSigConsortiumApi}); the other kinds of providers need a signer.
 */
public class RemoteSealClient implements RemoteSigRequest
{
	/**
	 * One id per client, sent with its signing request; a client that is used again sends the same
	 * id again.
	 */
	private final String requestId = UUID.randomUUID().toString();
	/**
	 * Set by sealDocuments and null before; it stays set even when a later check fails.
	 */
	private RemoteSigProv provider;

	@Override
	public String getRequestId()
	{
		return requestId;
	}

	@Override
	public RemoteSigProv getProvider()
	{
		return provider;
	}

	/**
	 * The seals (detached CMS signatures) of the items' hashes, in their order; each item also
	 * gets its seal.
	 *
	 * @param suppressConfig whether the org's workflow config is not asked whether it allows remote
	 *                       signatures
	 * @throws PortalException (404) if the org has no such active provider, (400) if it does not
	 *         seal, (403) if the config does not allow remote signatures, (501) if its kind cannot
	 *         seal without a signer
	 * @throws ConfigException if the provider fails
	 */
	public List<byte[]> sealDocuments(List<SignableDocument> items, Long providerId, Long orgId, Boolean suppressConfig, Connection connection)
		throws ConfigException, SQLException, PortalException
	{
		provider = ServiceLocator.getInstance().getRemoteSigProviderService().find(providerId, true, orgId);
		if (provider == null)
		{
			throw new PortalException("The org has no active remote signature provider with ID '" + providerId + "'.", 404);
		}
		// 17 is the remote seal type in RemoteSigProvSupport.
		if (!RemoteSigProvSupport.supportsSignatureType(provider, 17))
		{
			throw new PortalException("The remote signature provider '" + provider.getKey() + "' does not seal documents.", 400);
		}
		// A null flag counts as false, so the config is asked unless true is passed.
		if (!Boolean.TRUE.equals(suppressConfig))
		{
			WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getConfig(orgId);
			// Only an explicit false refuses; a null setting lets remote signatures through.
			if (Boolean.FALSE.equals(conf.getRemoteSignaturesAllowed()))
			{
				throw new PortalException("Remote signatures are not allowed by the workflow config of org " + orgId + ".", 403);
			}
		}
		// Checked after the config, so an org that forbids remote signatures gets 403 before 501.
		if (!RemoteSigTypes.isCloudSignatureConsortium(provider.getRemSigProvTypeId().intValue()))
		{
			throw new PortalException("The remote signature provider '" + provider.getKey() + "' of type "
				+ RemoteSigTypes.getTypeName(provider.getRemSigProvTypeId()) + " cannot seal without a signer.", 501);
		}
		SignatureAttachment attachment;
		try
		{
			// The provider signs the items in place; each item gets its signature, which is read
			// back below.
			attachment = CloudSigConsortiumApi.create(provider).sign(items.toArray(new SignableDocument[0]), new Digest(), true, true, requestId);
		}
		catch (IOException | ParseException e)
		{
			throw new ConfigException("The remote signature provider '" + provider.getKey() + "' did not seal the documents: " + e.getMessage(), e);
		}
		// An answer that is not finished counts as a failure even without an error.
		if (attachment.getError() != null || !attachment.isFinished())
		{
			throw new ConfigException("The remote signature provider '" + provider.getKey() + "' did not seal the documents: " + attachment.getError());
		}
		// One seal per item, read from the items in their order.
		List<byte[]> seals = new ArrayList<>();
		for (SignableDocument item : items)
		{
			seals.add(item.getSignature());
		}
		return seals;
	}
}
