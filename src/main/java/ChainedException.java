/*
 * A runtime exception that keeps its own cause and message. StackTraceReporter.formatStackTrace
 * unwraps these so that the message prefixes the cause's condensed trace. resolveBaseUrl returns
 * null for every index except -128. For -128 it raises an IllegalStateException, which is rethrown
 * wrapped with a context string built from the constant table.
 */
import java.net.URL;

final class ChainedException extends RuntimeException
{
	Throwable cause;
	String detailMessage;

	ChainedException(Throwable cause, String message) {
		try {
			this.detailMessage = message;
			this.cause = cause;
			// The standard cause is set as well, so the cause also shows in printStackTrace
			// output.
			initCause(cause);
		} catch (RuntimeException ex) {
			throw ex;
		}
	}

	static int throwCount;

	/**
	 * ErrorReporter calls this with -128, so its base-URL lookup always ends in an exception,
	 * which that caller catches.
	 */
	static final URL resolveBaseUrl(byte laidx, StackTraceReporter rep) {
		try {
			if (laidx == -128) {
				++throwCount;
				throw new IllegalStateException();
			} else {
				return null;
			}
		} catch (RuntimeException ex) {
			try {
				// Index 2 opens the context text, and indexes 0 and 1 record whether rep was
				// non-null.
				String repState = (rep != null) ? maskedStrings[0] : maskedStrings[1];
				throw ErrorUtil.wrap(ex, maskedStrings[2] + laidx + ',' + repState + ')');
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
			chars[0] ^= '\031';
		}
		return chars;
	}

	private static String unmaskToString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; ++i) {
			int key;
			switch (i % 5) {
				case 0:
					key = 46;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 71;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 25;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
