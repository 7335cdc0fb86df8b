package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

import welroren.bo.EvidenceRecordSet;

/**
 * <p>The evidence records kept for hashes of the hash tree archive: a set of records for a hash,
 * stored once.
 */
public class EvidenceCache extends BaseDao<EvidenceRecordSet>
{
	public EvidenceCache(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected EvidenceRecordSet newEntity()
	{
		return new EvidenceRecordSet();
	}

	/**
	 * The records of the set, or null if there is no set of the id.
	 */
	public byte[][] a(Long evidenceRecordSetId, Connection connection) throws SQLException, IOException
	{
		EvidenceRecordSet set = findById(evidenceRecordSetId, connection);
		// A set with no record bytes gives an empty array, not null.
		return null == set ? null : split(set.getRecords());
	}

	/**
	 * Keeps the records of the hash; the same records kept already are not kept again.
	 *
	 * @return the id of the set
	 */
	public Long a(byte[][] records, byte[] hash, Connection connection) throws SQLException, ConfigException, QueryException, IOException
	{
		// Records are joined back to back; split can cut them apart again only because each is one
		// complete ASN.1 encoding.
		byte[] joined = join(records);
		EvidenceRecordSet pattern = new EvidenceRecordSet();
		pattern.setHash(hash);
		// A set is reused only if both hash and joined bytes are equal, so the same records under
		// another hash are stored again.
		for (EvidenceRecordSet known : find(pattern, connection))
		{
			if (Arrays.equals(joined, known.getRecords()))
			{
				return known.getId();
			}
		}
		EvidenceRecordSet set = new EvidenceRecordSet();
		set.setHash(hash);
		set.setRecords(joined);
		insert(set, connection);
		return set.getId();
	}

	/**
	 * The ids of the sets of the hash.
	 */
	Long[] findIds(byte[] hash, Connection connection) throws SQLException
	{
		EvidenceRecordSet pattern = new EvidenceRecordSet();
		pattern.setHash(hash);
		List<Long> ids = new ArrayList<>();
		for (EvidenceRecordSet set : find(pattern, connection))
		{
			ids.add(set.getId());
		}
		// Empty array when no set has the hash.
		return ids.toArray(new Long[0]);
	}

	private static byte[] join(byte[][] records) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] record : records)
		{
			out.write(record);
		}
		return out.toByteArray();
	}

	private static byte[][] split(byte[] joined) throws IOException
	{
		List<byte[]> records = new ArrayList<>();
		try (ASN1InputStream in = new ASN1InputStream(joined))
		{
			for (ASN1Primitive record = in.readObject(); null != record; record = in.readObject())
			{
				// Each record comes back re-encoded as its own array, in stored order, until the
				// stream ends.
				records.add(record.getEncoded());
			}
		}
		return records.toArray(new byte[0][]);
	}
}
