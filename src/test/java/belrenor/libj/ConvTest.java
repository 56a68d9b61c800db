/*
 * Unit tests for Conv that pin the octet order of packed IPv4 values and the lowercase,
 * colon-joined MAC format, including null passing through as null.
 */
package belrenor.libj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConvTest {
	@Test
	public void addressHasFirstOctetInLowestByte() {
		assertEquals(0xF000A8C0, Conv.ipv4StrToIntLE("192.168.0.240"));
	}

	@Test
	public void macIsLowerCaseWithColonsAndNullStaysNull() {
		assertEquals("0a:1b:ff:00:c3:7e", Conv.macBytesToStr(new byte[] {0x0a, 0x1b, (byte) 0xff, 0x00, (byte) 0xc3, 0x7e}));
		assertNull(Conv.macBytesToStr(null));
	}
}
