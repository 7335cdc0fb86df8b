package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.tsp.PartialHashtree;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStamp;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStampGenerator;
import org.bouncycastle.tsp.ers.ERSData;
import org.bouncycastle.tsp.ers.ERSEvidenceRecord;
import org.bouncycastle.tsp.ers.ERSEvidenceRecordGenerator;

import welroren.bo.HashTreeEntry;

/**
 * <p>The hash tree archive (RFC 4998): it keeps the SHA-256 hashes of signatures, of signed
 * documents and of data belonging to signatures (OCSP responses, time stamps), each for its org.
 * When the evidence of a hash is asked for, the org's hashes not yet sealed are put into one hash
 * tree whose root is time stamped (the time stamp server of the settings); each hash then has an
 * evidence record, kept by the {@link EvidenceCache}. Evidence records brought from elsewhere are
 * kept too.
 */
public class HashTreeService extends BaseDao<HashTreeEntry>
{
	/** Hash types: a verified signature, its document, data belonging to it, its time stamp, an XML document with its signature. */
	public static final long SIGNATURE = 1L;
	/**
	 * These values are written into each entry and matched in find and count, so changing one cuts
	 * off entries stored with the old value.
	 */
	public static final long DOCUMENT = 2L;
	public static final long DATA = 3L;
	public static final long TIMESTAMP = 4L;
	public static final long XML_SIGNATURE = 5L;
	/** A hash over all signatures of a request. */
	public static final long ALL_SIGNATURES = 8L;
	/** A signature the server created. */
	public static final long CREATED_SIGNATURE = 11L;

	public HashTreeService(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected HashTreeEntry newEntity()
	{
		return new HashTreeEntry();
	}

	/**
	 * Puts the hash into the org's archive; a hash of the type the archive holds already is not
	 * put in again.
	 *
	 * @return the id of its entry
	 */
	public long a(byte[] hash, Long orgId, long type, Connection connection) throws SQLException, ConfigException
	{
		// Added with no link and not stored; for a hash held already, see add.
		return add(hash, orgId, type, null, false, connection);
	}

	private long add(byte[] hash, Long orgId, long type, Long linkId, boolean stored, Connection connection) throws SQLException, ConfigException
	{
		HashTreeEntry pattern = new HashTreeEntry();
		pattern.setHash(hash);
		pattern.setOrgId(orgId);
		pattern.setHashType(type);
		// An entry matches on hash, org and type together; the same hash under another type gets
		// its own entry.
		List<HashTreeEntry> known = find(pattern, connection);
		if (!known.isEmpty())
		{
			// The first match's id is returned unchanged, so the linkId and stored flag of this
			// call are dropped for a held hash.
			return known.get(0).getId();
		}
		HashTreeEntry entry = new HashTreeEntry();
		entry.setHash(hash);
		entry.setOrgId(orgId);
		entry.setHashType(type);
		entry.setLinkId(linkId);
		entry.setStored(stored);
		entry.setSealed(Boolean.FALSE);
		try
		{
			insert(entry, connection);
		}
		catch (QueryException e)
		{
			// Code 4041 also marks an evidence record that names no hash.
			throw new ConfigException(4041, "Cannot put a hash into the hash tree archive: " + e.getMessage(), e);
		}
		return entry.getId();
	}

	/**
	 * Puts a verified signature into the archive: the hash of the signature, and, linked to it, the
	 * hashes of its document, of the data belonging to it and of its time stamp.
	 *
	 * @param isXml              whether the signature is an XML document with its signature
	 * @param treatExistingAsError whether a signature the archive holds already is an error
	 * @param stored             whether the signature is stored with its entry's id (SecSignature)
	 * @param withData           whether the data hashes are put in (else only signature and document)
	 * @return the ids of the signature's entries (one)
	 * @throws ConfigException with code 4040 for a signature held already where that is an error
	 */
	public long[] a(byte[] signature, boolean isXml, byte[] documentHash, byte[][] dataHashes, byte[] timestampHash, boolean treatExistingAsError,
		Long orgId, boolean stored, Connection connection, boolean withData) throws SQLException, ConfigException
	{
		if (null == signature)
		{
			// Without a signature only the document hash is put in, as an unlinked DOCUMENT entry;
			// the result holds 0 or 1 ids.
			return null == documentHash ? new long[0] : new long[] { a(documentHash, orgId, DOCUMENT, connection) };
		}
		byte[] signatureHash = hash(signature);
		long type = isXml ? XML_SIGNATURE : SIGNATURE;
		HashTreeEntry pattern = new HashTreeEntry();
		pattern.setHash(signatureHash);
		pattern.setOrgId(orgId);
		pattern.setHashType(type);
		// Checked before add, because add returns a held entry's id instead of failing.
		if (treatExistingAsError && count(pattern, connection) > 0)
		{
			throw new ConfigException(4040, "The signature is in the hash tree archive already.");
		}
		long id = add(signatureHash, orgId, type, null, stored, connection);
		if (null != documentHash)
		{
			// A document hash the org holds already keeps its earlier link and is not relinked to
			// this signature.
			add(documentHash, orgId, DOCUMENT, id, false, connection);
		}
		if (withData)
		{
			// A null array counts as no data hashes.
			for (byte[] dataHash : null == dataHashes ? new byte[0][] : dataHashes)
			{
				add(dataHash, orgId, DATA, id, false, connection);
			}
			if (null != timestampHash)
			{
				add(timestampHash, orgId, TIMESTAMP, id, false, connection);
			}
		}
		return new long[] { id };
	}

	/**
	 * Keeps an evidence record brought from elsewhere, for each hash its first partial hash tree
	 * holds (the data it proves is one of them).
	 */
	public void a(EvidenceRecord record, Connection connection) throws SQLException, ConfigException, QueryException, IOException
	{
		EvidenceCache cache = new EvidenceCache(requestContext, dbContext);
		List<ArchiveTimestamp> timestamps = record.getArchiveTimestamps();
		// Only the first archive timestamp is read; an empty list or an empty reduced hash tree
		// ends in 4041.
		PartialHashtree[] tree = timestamps.isEmpty() ? new PartialHashtree[0] : timestamps.get(0).getReducedHashTree();
		if (tree.length == 0)
		{
			throw new ConfigException(4041, "The evidence record names no hash it proves.");
		}
		// Every hash of the first partial hash tree gets the whole record, so a lookup by any of
		// them finds it.
		for (byte[] hash : tree[0].getValues())
		{
			cache.a(new byte[][] { record.getEncoded() }, hash, connection);
		}
	}

	/**
	 * The ids of the evidence record sets kept for the signature.
	 */
	public Long[] a(byte[] signature, Long orgId, Connection connection) throws SQLException
	{
		// The lookup uses the signature's hash alone; orgId plays no part in it.
		return null == signature ? new Long[0] : new EvidenceCache(requestContext, dbContext).findIds(hash(signature), connection);
	}

	/**
	 * The evidence records of the requested hash: the ones kept, else the org's unsealed hashes are
	 * sealed now (time stamped together) and the new record of the hash is given.
	 *
	 * @return status 0 with the records, 1 if the archive holds the hash for the org not, 2 if they
	 *         cannot be made
	 */
	public TimeStampResult a(TimeStampRequest request, Long orgId, Connection connection) throws SQLException
	{
		byte[] hash = request.getHash();
		EvidenceCache cache = new EvidenceCache(requestContext, dbContext);
		try
		{
			// A kept record wins over sealing; of several kept ids only the first is given.
			Long[] kept = cache.findIds(hash, connection);
			if (kept.length > 0)
			{
				return new TimeStampResult(0, "OK", cache.a(kept[0], connection), hash);
			}
			HashTreeEntry pattern = new HashTreeEntry();
			pattern.setHash(hash);
			pattern.setOrgId(orgId);
			// Counted over all hash types; any entry of the org with this hash leads to sealing.
			if (count(pattern, connection) == 0)
			{
				return new TimeStampResult(1, "The hash tree archive of org " + orgId + " does not hold the hash.", null, hash);
			}
			// Sealing covers every unsealed hash of the org, not only the requested one, under a
			// single time stamp.
			seal(orgId, cache, connection);
			kept = cache.findIds(hash, connection);
			return kept.length == 0 ? new TimeStampResult(2, "No evidence record was made for the hash.", null, hash)
				: new TimeStampResult(0, "OK", cache.a(kept[0], connection), hash);
		}
		catch (IOException | ConfigException | QueryException | org.bouncycastle.tsp.TSPException | org.bouncycastle.tsp.ers.ERSException e)
		{
			return new TimeStampResult(2, "The evidence record cannot be made: " + e.getMessage(), null, hash);
		}
	}

	/**
	 * Time stamps the root of the hash tree over the org's unsealed hashes and keeps each hash's
	 * evidence record.
	 */
	private void seal(Long orgId, EvidenceCache cache, Connection connection) throws SQLException, IOException, ConfigException, QueryException,
		org.bouncycastle.tsp.TSPException, org.bouncycastle.tsp.ers.ERSException
	{
		HashTreeEntry pattern = new HashTreeEntry();
		pattern.setOrgId(orgId);
		pattern.setSealed(Boolean.FALSE);
		List<HashTreeEntry> entries = find(pattern, connection);
		DigestCalculator sha256;
		try
		{
			sha256 = new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
		}
		catch (org.bouncycastle.operator.OperatorCreationException e)
		{
			throw new IOException("SHA-256 is not available: " + e.getMessage(), e);
		}
		ERSArchiveTimeStampGenerator generator = new ERSArchiveTimeStampGenerator(sha256);
		List<byte[]> hashes = new ArrayList<>();
		for (HashTreeEntry entry : entries)
		{
			// A hash held under several types is added as one leaf; all its entries are still
			// marked sealed below.
			if (hashes.stream().noneMatch(h -> Arrays.equals(h, entry.getHash())))
			{
				hashes.add(entry.getHash());
				generator.addData(leaf(entry.getHash()));
			}
		}
		org.bouncycastle.tsp.TimeStampRequest timeStampRequest = generator.generateTimeStampRequest(new TimeStampRequestGenerator());
		TimestampToken token = new SignatureService(requestContext, dbContext).requestTimestamp(null, timeStampRequest.getMessageImprintDigest());
		// The token is wrapped in a granted response because the generator builds archive
		// timestamps from a TimeStampResponse.
		TimeStampResponse response = new TimeStampResponse(new TimeStampResp(new PKIStatusInfo(PKIStatus.granted),
			token.getToken().toCMSSignedData().toASN1Structure()));
		List<ERSArchiveTimeStamp> archiveTimestamps = generator.generateArchiveTimeStamps(response);
		List<ERSEvidenceRecord> records;
		try
		{
			records = new ERSEvidenceRecordGenerator(new JcaDigestCalculatorProviderBuilder().build()).generate(archiveTimestamps);
		}
		catch (org.bouncycastle.operator.OperatorCreationException e)
		{
			throw new IOException("No digest provider: " + e.getMessage(), e);
		}
		for (ERSEvidenceRecord record : records)
		{
			for (byte[] hash : hashes)
			{
				// Each hash is stored with every record that contains it, checked as of now.
				if (record.isContaining(leaf(hash), new java.util.Date()))
				{
					cache.a(new byte[][] { record.getEncoded() }, hash, connection);
				}
			}
		}
		HashTreeEntry values = new HashTreeEntry();
		values.setSealed(Boolean.TRUE);
		// Marked sealed only after all records are cached; a failure before this leaves the
		// entries unsealed.
		for (HashTreeEntry entry : entries)
		{
			HashTreeEntry where = new HashTreeEntry();
			where.setId(entry.getId());
			// One update per entry, matched by id.
			update(values, where, connection);
		}
		Log.info("Sealed " + hashes.size() + " hashes of the hash tree archive of org " + orgId + " with a time stamp of " + token.getGenTime() + ".");
	}

	/**
	 * A hash of the archive as the data of a hash tree: the hash is the leaf itself.
	 */
	private static ERSData leaf(byte[] hash)
	{
		return new ERSData()
		{
			@Override
			public byte[] getHash(DigestCalculator digestCalculator, byte[] previousChainHash)
			{
				// Without a previous chain hash the leaf is the archive hash itself, not hashed
				// again.
				if (null == previousChainHash)
				{
					return hash.clone();
				}
				byte[][] pair = { hash, previousChainHash };
				// Sorted as unsigned bytes, so the digest does not depend on which of the two
				// comes first.
				Arrays.sort(pair, Arrays::compareUnsigned);
				try (OutputStream out = digestCalculator.getOutputStream())
				{
					out.write(pair[0]);
					out.write(pair[1]);
				}
				catch (IOException e)
				{
					// Rethrown unchecked because getHash declares no checked exception.
					throw new IllegalStateException("Cannot hash: " + e.getMessage(), e);
				}
				return digestCalculator.getDigest();
			}
		};
	}

	private static byte[] hash(byte[] data)
	{
		Digest digest = new Digest();
		digest.update(data);
		return digest.getHash();
	}
}
