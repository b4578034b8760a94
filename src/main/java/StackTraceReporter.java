/*
 * Condenses a throwable's printed stack trace into one line. Each frame becomes its method name
 * plus part of its parenthesized location, and the frames are joined by spaces and followed by a
 * constant separator and the trace's first line. A ChainedException is unwrapped first, so its
 * message prefixes the cause's frames. The class also holds the shared trimFrames flag and
 * counters that ErrorReporter and ClassResolver read.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

class StackTraceReporter
{
	static StackTraceReporter defaultReporter
			= ReporterFactory.createReporter(unmaskToString(maskedCharsOf("")), true, new ErrorReporter(68));

	/**
	 * Standard alphabet ending in '+' and '/'; a call with resetAlphabet set replaces it with
	 * null.
	 */
	private static char[] base64Alphabet = new char[64];

	static {
		int c;
		for (c = 0; c < 26; ++c) {
			base64Alphabet[c] = (char) ('A' + c);
		}

		for (c = 26; c < 52; ++c) {
			base64Alphabet[c] = (char) ('a' + (c - 26));
		}

		for (c = 52; c < 62; ++c) {
			base64Alphabet[c] = (char) ('0' + (c - 52));
		}

		base64Alphabet[63] = '/';
		base64Alphabet[62] = '+';
	}

	/**
	 * The type argument is ignored here; subclasses pass it through unchanged.
	 */
	StackTraceReporter(int type) {
	}

	static int flushCount;
	static int reportCount;
	public static boolean trimFrames;

	static final String formatStackTrace(Throwable throwable, boolean resetAlphabet) throws IOException {
		boolean trim = trimFrames;

		try {
			++reportCount;
			String preface = "";
			if (throwable instanceof ChainedException) {
				ChainedException chain = (ChainedException) throwable;
				// The chain's own message plus a separator leads the output, and then the cause's
				// trace is processed in place of the wrapper.
				preface = chain.detailMessage + maskedStrings[2];
				throwable = chain.cause;
				if (trim) {
					boolean toggled;
					try {
						toggled = !Rs2Applet.stateFlag;
					} catch (RuntimeException ex) {
						throw ex;
					}

					Rs2Applet.stateFlag = toggled;
					preface = "";
				}
			}

			try {
				if (resetAlphabet) base64Alphabet = null;
			} catch (RuntimeException ex) {
				throw ex;
			}

			StringWriter traceWriter = new StringWriter();
			PrintWriter pw = new PrintWriter(traceWriter);
			throwable.printStackTrace(pw);
			pw.close();
			BufferedReader reader = new BufferedReader(new StringReader(traceWriter.toString()));
			// The first line holds the exception class and message, and it is appended last.
			String firstLine = reader.readLine();

			// condense each stack frame to its method name plus the text inside the parentheses
			while (true) {
				String thisLine = reader.readLine();
				// The end of the trace returns the collected frames, then the separator, then the
				// first line.
				if (null == thisLine && !trim) {
					return preface + maskedStrings[1] + firstLine;
				}

				// For "\tat p.C.run(C.java:42)", the text before '(' is trimmed and cut after its
				// last space, which gives "p.C.run". A line without '(', such as "... 3 more",
				// contributes its last word, here "more".
				int parenIndex = thisLine.indexOf('(');
				int parenClose = thisLine.indexOf(')', parenIndex + 1);
				String head = parenIndex == -1 ? (trim ? thisLine.substring(0, parenIndex) : thisLine) : thisLine.substring(0, parenIndex);
				String trimmed = head.trim();
				String method = trimmed.substring(trimmed.lastIndexOf(' ') + 1);
				// A frame that has no space but is tab-indented still loses its leading tab here.
				method = method.substring(method.lastIndexOf('\t') + 1);
				preface = preface + method;
				if (parenIndex != -1 && parenClose != -1) {
					// When the constant marker appears after '(', the text from five characters
					// past the marker's start up to ')' is appended to the method name.
					int idx = thisLine.indexOf(maskedStrings[0], parenIndex);
					if (idx >= 0) {
						preface = preface + thisLine.substring(idx + 5, parenClose);
					}
				}

				preface = preface + ' ';
				if (trim) {
					break;
				}

			}

			preface = preface + maskedStrings[1] + firstLine;
			return preface;
		} catch (RuntimeException ex) {
			throw ex;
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
			chars[0] ^= 'e';
		}
		return chars;
	}

	private static String unmaskToString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; ++i) {
			int key;
			switch (i % 5) {
				case 0:
					key = 112;
					break;
				case 1:
					key = 98;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 87;
					break;
				default:
					key = 101;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
