package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import welroren.secsignerext.SignSettings;

/**
 * Example of the signature dialog: signs the documents given with a sign unit the user chooses in
 * the dialog (a signature card found in the card readers, or a soft key), each signature is
 * verified and, once the user confirmed the report, saved beside its document (.pkcs7).
 * Usage: DesktopSigner &lt;settings file&gt; &lt;document&gt;... The settings (Java properties) are the
 * signer's options and the dialog's settings; the settings file's directory is the user's data
 * directory.
 */
public class DesktopSigner
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("Usage: DesktopSigner <settings file> <document>...");
			System.exit(2);
		}
		SignOptions options = new SignOptions();
		SignSettings settings = new SignSettings();
		try (InputStream in = new FileInputStream(args[0]))
		{
			options.load(in);
		}
		try (InputStream in = new FileInputStream(args[0]))
		{
			settings.load(in);
		}
		File settingsFile = new File(args[0]).getAbsoluteFile();
		SignatureManager manager = new SignatureManager(options, settings, settingsFile.getParent(), new DialogFactory(), null, options.isOutputAsk());
		SignatureRecord[] records = new SignatureRecord[args.length - 1];
		for (int i = 1; i < args.length; i++)
		{
			records[i - 1] = new SignatureRecord();
			records[i - 1].setDocument(Files.readAllBytes(new File(args[i]).toPath()));
			records[i - 1].setDocumentFileName(new File(args[i]).getAbsolutePath());
		}
		CreateSignatureProcess process = new CreateSignatureProcess(null);
		process.initialize(manager, new MultiSignCallback()
		{
			@Override
			public void onSignaturesCreated(List<SignatureRecord> signed)
			{
				for (SignatureRecord record : signed)
				{
					System.out.println("Signed: " + record.getDocumentFileName() + " (" + record.getSignature().length + " bytes of signature)");
				}
				System.exit(0);
			}

			@Override
			public void onClose()
			{
				System.out.println("Cancelled.");
				System.exit(1);
			}
		}, records, null, null, null, null);
		SwingUtilities.invokeAndWait(() -> process.createSignDialog(null, null, null, null, true, false, false).open(process));
	}
}
