/**
 * Stores a target string in the given holder, then returns the holder and counts the return, or
 * returns null when returnHolder is false. The target is stored in both cases. It also carries the
 * protectionDomain field that ClassResolver passes when it defines classes.
 */
final class ReporterFactory extends Base64Decoder
{
	ReporterFactory(int type) {
		super(type);
	}

	static int createdCount;

	/**
	 * holder must be an ErrorReporter or a subclass. A null holder or one of another type throws
	 * on the field store, and that failure is rethrown wrapped with returnHolder and markers for
	 * which arguments were null.
	 */
	static final StackTraceReporter createReporter(String target, boolean returnHolder, StackTraceReporter holder) {
		try {
			((ErrorReporter) holder).target = target;
			// The store above happens before this check, so a false flag still changes holder.
			if (!returnHolder) {
				return null;
			} else {
				++createdCount;
				return holder;
			}
		} catch (RuntimeException ex) {
			try {
				String targetState = (target == null) ? maskedStrings[2] : maskedStrings[0];
				throw ErrorUtil.wrap(ex, maskedStrings[1] + targetState + ',' + returnHolder + ',' + ((holder != null) ? maskedStrings[0] : maskedStrings[2]) + ')');
			} catch (RuntimeException rethrown) {
				throw rethrown;
			}
		}
	}

	private static final String[] maskedStrings
			= new String[]{
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf(""))};

	private static char[] maskedCharsOf(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '}';
		}
		return chars;
	}

	private static String unmaskToString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; ++i) {
			int key;
			switch (i % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 82;
					break;
				case 2:
					key = 45;
					break;
				case 3:
					key = 85;
					break;
				default:
					key = 125;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	Object protectionDomain;
}
