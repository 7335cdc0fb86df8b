package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import welroren.secsignersigg.Certificate;
import welroren.secsignersigg.Log;

/**
 * <p>The certificates the client knows: of signers to choose from and of their CAs.
 */
public class CertificateStore
{
	private final List<Certificate> certificates;

	public CertificateStore(List<Certificate> certificates)
	{
		// The list is copied, so later changes to the caller's list do not reach the store.
		this.certificates = new ArrayList<>(certificates);
	}

	/**
	 * Reads the certificates (DER, *.cer, *.crt or *.der) of the directory; files that are no
	 * certificate are skipped. A directory that does not exist gives an empty store.
	 */
	public static CertificateStore fromDirectory(File directory)
	{
		List<Certificate> read = new ArrayList<>();
		// The extension match ignores case, so CA.CRT is read. listFiles returns null when the
		// directory is missing or unreadable.
		File[] files = directory.listFiles((dir, name) -> name.matches("(?i).*\\.(cer|crt|der)"));
		for (File file : null == files ? new File[0] : files)
		{
			try
			{
				// A file that cannot be read or parsed is logged and skipped, never thrown.
				read.add(new Certificate(Files.readAllBytes(file.toPath())));
			}
			catch (IOException | CertificateException e)
			{
				Log.warn("Skipped " + file + ", not a certificate: " + e.getMessage());
			}
		}
		return new CertificateStore(read);
	}

	public int size()
	{
		return certificates.size();
	}

	public Certificate get(int index)
	{
		// An index outside 0 to size() - 1 throws IndexOutOfBoundsException.
		return certificates.get(index);
	}
}
