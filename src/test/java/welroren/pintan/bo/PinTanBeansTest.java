/*
 * Inserts a PIN row for user id 4 in organisation 1. It checks that findPin locates the row by
 * that user and organisation pair, and that the same user in organisation 2 yields null.
 */
package welroren.pintan.bo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.BeanTestServer;
import welroren.secsignersigg.PinRepository;

class PinTanBeansTest
{
	@Test
	void pinOfAUserIdIsFoundInItsOrganisation(@TempDir Path dir) throws Exception
	{
		try (Connection c = BeanTestServer.start(dir))
		{
			PinRepository pins = new PinRepository(null, null);
			Pin pin = new Pin();
			pin.setUserIdId(4L);
			pin.setOrgId(1L);
			pin.setExtAccountName("acct-4");
			pins.insert(pin, c);
			assertEquals("acct-4", pins.findPin(4L, 1L, c).getExtAccountName());
			assertNull(pins.findPin(4L, 2L, c));
		}
	}
}
