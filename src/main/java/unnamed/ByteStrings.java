package unnamed;

/**
 * Turns binary data into text that can travel inside a chat stanza (Base64, RFC 4648 alphabet,
 * padded with '=').
 */
public final class ByteStrings
{
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private ByteStrings()
	{
	}

	/** Base64 text of the bytes; an empty array gives "". */
	public static String fromBytes(byte[] data)
	{
		// Four characters per started group of three bytes: 5 bytes give 8 characters.
		StringBuffer sb = new StringBuffer(((data.length + 2) / 3) * 4);
		int i = 0;
		while (i + 2 < data.length)
		{
			// Masking with 0xff stops negative bytes from sign-extending into the upper bits.
			int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
			sb.append(ALPHABET[(n >> 18) & 63]).append(ALPHABET[(n >> 12) & 63]).append(ALPHABET[(n >> 6) & 63]).append(ALPHABET[n & 63]);
			i += 3;
		}
		int rest = data.length - i;
		// One leftover byte gives two characters and "=="; two leftover bytes give three
		// characters and "=".
		if (rest == 1)
		{
			int n = (data[i] & 0xff) << 16;
			sb.append(ALPHABET[(n >> 18) & 63]).append(ALPHABET[(n >> 12) & 63]).append("==");
		}
		else if (rest == 2)
		{
			int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
			sb.append(ALPHABET[(n >> 18) & 63]).append(ALPHABET[(n >> 12) & 63]).append(ALPHABET[(n >> 6) & 63]).append('=');
		}
		return sb.toString();
	}
}
