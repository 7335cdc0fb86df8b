/*
 * Writes signature records into one timestamped ZIP in the options' output directory, with one
 * entry for each document and each signature that is present. Entry names are the records' file
 * names without directories, or default names. A shared name set renames a clash by prefixing the
 * record's 1-based position. An IO failure becomes a ConfigException; a success is logged.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>Exports signed records together: one ZIP file in the output directory of the options
 * (signed-records-&lt;time&gt;.zip) with each record's document and signature.
 */
public class RecordExporter
{
	private final SignOptions options;

	private final SignatureManager manager;

	public RecordExporter(SignOptions options, SignatureManager manager)
	{
		this.options = options;
		this.manager = manager;
	}

	/**
	 * @return the ZIP file written
	 * @throws ConfigException if it cannot be written
	 */
	public File export(SignatureRecord[] records) throws ConfigException
	{
		File zip = new File(options.getOutputFile(), "signed-records-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip");
		Set<String> names = new HashSet<>();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (int i = 0; i < records.length; i++)
			{
				SignatureRecord record = records[i];
				// Only the last part of the file name is kept; a record without a name gets
				// document-N, with N counting from 1.
				String name = null == record.getDocumentFileName() ? "document-" + (i + 1) : new File(record.getDocumentFileName()).getName();
				// A clash gets one prefix: a second a.pdf at index 2 becomes 3-a.pdf.
				if (!names.add(name))
				{
					name = (i + 1) + "-" + name;
					names.add(name);
				}
				if (null != record.getDocument())
				{
					entry(out, name, record.getDocument());
				}
				if (null != record.getSignature())
				{
					// A signature without its own name takes the document entry's name plus
					// .pkcs7, even when the record has no document.
					String signatureName = null == record.getSignatureFileName() ? name + ".pkcs7" : new File(record.getSignatureFileName()).getName();
					if (!names.add(signatureName))
					{
						signatureName = (i + 1) + "-" + signatureName;
						names.add(signatureName);
					}
					entry(out, signatureName, record.getSignature());
				}
			}
		}
		catch (IOException e)
		{
			throw new ConfigException(2021, "Cannot export the signed records to " + zip + ": " + e.getMessage(), e);
		}
		Log.info((manager.isArchiveClient() ? "Archive client" : "Signer") + " exported " + records.length + " record(s) to " + zip + ".");
		return zip;
	}

	/**
	 * Each entry is opened, filled and closed before the next one, because ZipOutputStream writes
	 * its entries one after another.
	 */
	private static void entry(ZipOutputStream out, String name, byte[] data) throws IOException
	{
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		out.closeEntry();
	}
}
