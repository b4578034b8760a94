/**
 * Holds a 64-symbol alphabet of A-Z, a-z and 0-9, then '*' and '-'. It also carries the cipher
 * field that ClassResolver reads and a static reporter slot that ErrorReporter checks.
 */
class Base64Encoder extends ErrorReporter
{
	private static char[] encodeAlphabet = new char[64];

	static {
		int c;
		for (c = 0; c < 26; ++c) {
			encodeAlphabet[c] = (char) ('A' + c);
		}

		for (c = 26; c < 52; ++c) {
			encodeAlphabet[c] = (char) ('a' + (c - 26));
		}

		for (c = 52; c < 62; ++c) {
			encodeAlphabet[c] = (char) ('0' + (c - 52));
		}

		encodeAlphabet[63] = '-';
		encodeAlphabet[62] = '*';
	}

	Base64Encoder(int type) {
		super(type);
	}

	Object cipher;

	static StackTraceReporter activeReporter;

}
