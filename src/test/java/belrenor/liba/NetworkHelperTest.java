/*
 * Tests NetworkHelper's interface lookup and its Wi-Fi helpers. The first test runs against the
 * real interfaces of the machine running it and expects an eth0 and no Wi-Fi interface. It
 * recomputes eth0's packed IPv4 value itself. The second test uses Robolectric's WifiManager
 * shadow to check that the connection's BSSID comes back only once it is set.
 */
package belrenor.liba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {
	@Test
	public void findsEthInterfaceWithItsAddressAndMac() throws Exception {
		NetworkInterface eth = NetworkHelper.getNetInterfaceEth();
		assertEquals("eth0", eth.getName());
		assertEquals(eth, NetworkHelper.getNetInterface());
		assertNull(NetworkHelper.getNetInterfaceWifi());

		// Stays 0 if eth0 has no IPv4 address; the helper is expected to agree.
		int expected = 0;
		for (InetAddress inet : Collections.list(eth.getInetAddresses())) {
			if (inet instanceof Inet4Address) {
				expected = ByteBuffer.wrap(inet.getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
		assertEquals(expected, NetworkHelper.getLocalIpV4IntLEByNetInterface(eth));
		// 0 is expected both for the loopback interface and for null.
		assertEquals(0, NetworkHelper.getLocalIpV4IntLEByNetInterface(NetworkInterface.getByName("lo")));
		assertEquals(0, NetworkHelper.getLocalIpV4IntLEByNetInterface(null));

		// Six two-digit lowercase hex groups joined by colons, the format Conv.macBytesToStr
		// produces.
		assertTrue(NetworkHelper.getLocalMacAddressByNetInterface(eth).matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
		assertNull(NetworkHelper.getLocalMacAddressByNetInterface(null));
	}

	private static ScanResult scanResult(String bssid) {
		ScanResult result = new ScanResult();
		result.BSSID = bssid;
		return result;
	}

	@Test
	public void connectedWifiMacIsTheConnectionsBssid() {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = NetworkHelper.getWifiManager(context);
		// Scan results alone are not enough: while the connection info has no BSSID, the result is
		// expected to be null.
		shadowOf(wifi).setScanResults(Arrays.asList(scanResult("02:00:00:00:00:01"), scanResult("02:00:00:00:00:02")));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setConnectionInfo(info);
		assertNull(NetworkHelper.getConnectedWifiMacAddress(context));

		// Matches the second scan result's BSSID.
		shadowOf(info).setBSSID("02:00:00:00:00:02");
		assertEquals("02:00:00:00:00:02", NetworkHelper.getConnectedWifiMacAddress(context));
	}
}
