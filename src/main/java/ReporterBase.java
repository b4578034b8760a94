/**
 * Adds the classTable field that ClassResolver uses as its name-to-class cache, and builds a
 * bootstrap reporter through ReporterFactory at class load. Its maskedCharsOf and unmaskToString
 * helpers work the same way as the copies in the other classes but use their own key values.
 */
class ReporterBase extends Base64Encoder
{
	ReporterBase(int type) {
		super(type);
	}

	static StackTraceReporter bootstrapReporter = ReporterFactory.createReporter(unmaskToString(maskedCharsOf("")), true, new ErrorReporter(68));

	private static char[] maskedCharsOf(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '%';
		}
		return chars;
	}

	private static String unmaskToString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; ++i) {
			int key;
			switch (i % 5) {
				case 0:
					key = 21;
					break;
				case 1:
					key = 8;
					break;
				case 2:
					key = 28;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 37;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	Object classTable;
}
