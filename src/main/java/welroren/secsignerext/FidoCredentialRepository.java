package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import welroren.mobile.bo.FidoCredential;
import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.BaseDao;
import welroren.secsignersigg.DbContext;
import welroren.secsignersigg.QueryException;
import welroren.secsignersigg.RequestContext;

/**
 * DAO for the FIDO2 credentials; a credential without credential id is a pending registration.
 */
public class FidoCredentialRepository extends BaseDao<FidoCredential>
{
	public FidoCredentialRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected FidoCredential newEntity()
	{
		return new FidoCredential();
	}

	/**
	 * The registered credentials of the SecSign ID for the relying party.
	 */
	public List<FidoCredential> findByRpId(Long secSignIdId, String rpId, Connection connection) throws SQLException
	{
		FidoCredential pattern = owned(secSignIdId, rpId);
		// NE leaves out pending rows, so only credentials that have a credential id are returned.
		condition(pattern, BaseConfig.NE);
		return find(pattern, connection);
	}

	/**
	 * The credential with the credential id, or null.
	 */
	public FidoCredential findByCredentialId(String credentialId, Connection connection) throws SQLException
	{
		FidoCredential pattern = newEntity();
		pattern.setCredentialId(credentialId);
		// A null id returns null without querying, rather than searching with the field unset.
		List<FidoCredential> found = credentialId == null ? List.of() : find(pattern, connection);
		// If several rows share the id, only the first one found is returned.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The pending registration of the SecSign ID for the relying party that was sent the
	 * challenge, or null.
	 */
	public FidoCredential findPendingRegistration(Long secSignIdId, String rpId, String challenge, Connection connection)
		throws SQLException
	{
		FidoCredential pattern = owned(secSignIdId, rpId);
		pattern.setLastSentChallenge(challenge);
		// EQ keeps only pending rows, so a completed registration never matches, even with the
		// same challenge.
		condition(pattern, BaseConfig.EQ);
		// A null challenge never matches, and no query is made.
		List<FidoCredential> found = challenge == null ? List.of() : find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Adds "credentialId op NULL" (EQ: pending, NE: registered).
	 */
	private static void condition(FidoCredential pattern, int operator) throws SQLException
	{
		try
		{
			pattern.addCondition("credentialId", operator, null);
		}
		catch (QueryException e)
		{
			// Rethrown as SQLException with message and cause kept, so callers catch only one
			// exception type.
			throw new SQLException(e.getMessage(), e);
		}
	}

	private FidoCredential owned(Long secSignIdId, String rpId)
	{
		FidoCredential pattern = newEntity();
		// Every owner-based query fails fast with a NullPointerException if the SecSignID's id is
		// null; rpId is set as given.
		pattern.setSecSignIdId(Objects.requireNonNull(secSignIdId, "The SecSign ID's id is null"));
		pattern.setRpId(rpId);
		return pattern;
	}
}
