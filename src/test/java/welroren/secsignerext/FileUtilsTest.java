/*
 * Derives the expected key itself with PBKDF2 over SHA-256, using 2048 iterations and 32 bytes,
 * and decrypts FileUtils's output with it. It compares repeated ciphertexts to tell random from
 * fixed IVs, then checks how headers and file names decide the sign data type.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import welroren.secsignersigg.CipherParams;
import welroren.secsignersigg.DecryptInputStream;
import welroren.secsignersigg.PasswordHasher;
import welroren.secsignersigg.Pbkdf2Spec;
import welroren.secsignersigg.SecSignerConstants;

/** File encryption by a password's PBKDF2 key, and the kinds of data to sign. */
class FileUtilsTest
{
	@Test
	void dataIsEncryptedWithThePasswordsKeyAndAShortPasswordRefused() throws Exception
	{
		byte[] data = "contract of sale".getBytes(StandardCharsets.UTF_8);
		byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// Same password, salt, 2048 iterations and 32-byte length that encryptData must use, or
		// the decryption below would not return the data.
		byte[] key = PasswordHasher.deriveKey(new Pbkdf2Spec(new Sha256Digest()), "secret-pw".getBytes(StandardCharsets.UTF_8), salt, 2048, 32);
		byte[] encrypted = FileUtils.encryptData(data, "secret-pw", salt);
		assertArrayEquals(data, new DecryptInputStream(new ByteArrayInputStream(encrypted), new CipherParams(key)).readAllBytes());
		// Two encryptions of the same input differ, while the NoRandomIv variant below gives
		// identical bytes each time.
		assertFalse(java.util.Arrays.equals(encrypted, FileUtils.encryptData(data, "secret-pw", salt)));
		assertArrayEquals(FileUtils.encryptDataNoRandomIv(data, "secret-pw", salt), FileUtils.encryptDataNoRandomIv(data, "secret-pw", salt));
		// A five-character password is refused with IOException, while the nine-character one
		// above is accepted.
		assertThrows(IOException.class, () -> FileUtils.encryptData(data, "short", salt));

		assertEquals(SecSignerConstants.SIGNDATATYPE_XML, FileUtils.detectSignDataType("<?xml version=\"1.0\"?><a/>".getBytes(), null, null));
		assertEquals(SecSignerConstants.SIGNDATATYPE_PDF, FileUtils.detectSignDataType("%PDF-1.7\n".getBytes(), "a.pdf", null));
		// The XML case needs no file name. Bytes with neither header and a .bin name count as
		// binary.
		assertEquals(SecSignerConstants.SIGNDATATYPE_BINARY, FileUtils.detectSignDataType(new byte[] { 0, 1, 2 }, "a.bin", null));
	}
}
