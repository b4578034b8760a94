/**
 * Decodes base64 text into bytes through a 128-entry lookup table that the static initializer
 * fills once. The table reads both the standard '+' and '/' symbols and the '*' and '-' pair from
 * Base64Encoder's alphabet. At class load it also builds a shared reporter through
 * ReporterFactory. It carries a loader field that ClassResolver casts to a class loader.
 */
class Base64Decoder extends ReporterBase
{
	Base64Decoder(int type) {
		super(type);
	}

	static StackTraceReporter sharedReporter = ReporterFactory.createReporter(unmaskToString(maskedCharsOf("")), true, new ErrorReporter(68));

	/**
	 * A one-character input is XORed with a fixed key, and any other length passes through
	 * unchanged before unmaskToString runs its five-key cycle over it.
	 */
	private static char[] maskedCharsOf(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x12;
		}
		return chars;
	}

	private static String unmaskToString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; ++i) {
			int key;
			switch (i % 5) {
				case 0:
					key = 22;
					break;
				case 1:
					key = 97;
					break;
				case 2:
					key = 71;
					break;
				case 3:
					key = 123;
					break;
				default:
					key = 18;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static int[] decodeTable;

	static {
		// Every slot starts at -1 and only alphabet characters are overwritten, so decode indexes
		// the table directly by char code below 128.
		decodeTable = new int[128];

		int c;
		for (c = 0; c < decodeTable.length; ++c) {
			decodeTable[c] = -1;
		}

		for (c = 'A'; c <= 'Z'; ++c) {
			decodeTable[c] = c - 'A';
		}

		for (c = 'a'; c <= 'z'; ++c) {
			decodeTable[c] = 26 + (c - 'a');
		}

		for (c = '0'; c <= '9'; ++c) {
			decodeTable[c] = 52 + (c - '0');
		}

		// '+' and '*' both map to 62, and '/' and '-' both map to 63.
		decodeTable['+'] = 62;
		decodeTable['*'] = 62;
		decodeTable['/'] = 63;
		decodeTable['-'] = 63;
	}

	static final byte[] decode(String text) {
		int len = text.length();
		// Trailing '=' padding is dropped so only real symbols count, and "TQ==" becomes length 2
		// with a 1-byte output.
		while (len > 0 && text.charAt(len - 1) == '=') {
			--len;
		}

		// Each symbol adds 6 bits, so len symbols give len*3/4 whole bytes.
		byte[] out = new byte[len * 3 / 4];
		int acc = 0;
		int bits = 0;
		int pos = 0;
		for (int i = 0; i < len; ++i) {
			// A byte is emitted whenever 8 bits are pending. Tracing "TWFu": 'T','W','F','u' are
			// 19, 22, 5 and 46, and they give 1238>>4=77, 79237>>2 low byte 97, and 5071214 low
			// byte 110. Int overflow only drops high bits that the byte cast discards.
			acc = acc << 6 | decodeTable[text.charAt(i)];
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out[pos++] = (byte) (acc >> bits);
			}
		}
		return out;
	}


	Object loader;
}
