/*
 * Packs dotted IPv4 strings into little-endian ints and prints MAC bytes as colon-separated
 * lowercase hex.
 */
package belrenor.libj;

/**
 * Conversions of network addresses.
 */
public final class Conv {
	/**
	 * "192.168.0.240" gives 0xF000A8C0: the first octet in the lowest byte.
	 */
	public static int ipv4StrToIntLE(String ip) {
		String[] octets = ip.split("\\.");
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Octet i fills bits 8i to 8i+7; fewer than four parts throws, and extra parts are
			// ignored.
			value |= (Integer.parseInt(octets[i]) & 0xFF) << (8 * i);
		}
		return value;
	}

	/**
	 * Six bytes give "aa:bb:cc:dd:ee:ff"; null gives null.
	 */
	public static String macBytesToStr(byte[] mac) {
		if (mac == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : mac) {
			if (sb.length() > 0) {
				sb.append(':');
			}
			// Masking turns byte 0xC3 into the int 195, so it prints as c3.
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
