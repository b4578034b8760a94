/*
 * Builds an error report from a throwable's condensed trace and an optional message, and prints it
 * to standard output. When a base URL is known and key is -14823, it sends the report by opening a
 * URL under that base and reading one byte. The query carries two counters, a session identifier,
 * two system properties and the encoded report. Checked failures inside are printed rather than
 * thrown.
 */
import java.io.DataInputStream;
import java.net.URL;

class ErrorReporter extends StackTraceReporter
{
	static int errorCount;

	/**
	 * URL-safe alphabet that uses '-' and '_' as its last two symbols.
	 */
	private static char[] urlAlphabet = new char[64];

	static {
		int c;
		for (c = 0; c < 26; ++c) {
			urlAlphabet[c] = (char) ('A' + c);
		}

		for (c = 26; c < 52; ++c) {
			urlAlphabet[c] = (char) ('a' + (c - 26));
		}

		for (c = 52; c < 62; ++c) {
			urlAlphabet[c] = (char) ('0' + (c - 52));
		}

		urlAlphabet[63] = '_';
		urlAlphabet[62] = '-';
	}

	/**
	 * With key -14823, key ^ 0x3995 is -116 for the report and key ^ 0x399f is -122 for the
	 * identifier. The property values always use -119 and -116.
	 */
	static final void reportError(Throwable throwable, String message, int key) {
		boolean trim = trimFrames;

		try {
			++errorCount;
			String report = "";

			try {
				if (null != throwable) {
					report = StackTraceReporter.formatStackTrace(throwable, false);
				}

				if (null != message) {
					if (throwable != null) {
						// A constant separator joins the trace and the message only when both are
						// present.
						report = report + maskedStrings[12];
					}

					report = report + message;
				}

				String printed = report;
				// An empty separator would match at every index and keep inserting line breaks, so
				// it counts as not found.
				int index = maskedStrings[9].isEmpty() ? -1 : printed.indexOf(maskedStrings[9]);

				// replace every separator with a line break for console output
				while (index != -1) {
					printed = printed.substring(0, index) + "\n" + printed.substring(index + maskedStrings[9].length());
					// The search resumes just past the inserted newline, so replaced text is not
					// scanned again.
					index = printed.indexOf(maskedStrings[9], index + "\n".length());
					if (trim) {
						return;
					}
				}

				System.out.println(maskedStrings[11] + printed);
				// The report is encoded before the base URL is checked, so it is built even when
				// nothing is sent.
				String encodedReport = ErrorUtil.encode(key ^ 0x3995, report);
				URL base = null;
				// The applet's code base is preferred. Otherwise the active reporter path is
				// tried, and its exception lands in the catch below.
				if (AppletHolder.applet != null) {
					base = AppletHolder.applet.getCodeBase();
				} else if (Base64Encoder.activeReporter != null) {
					base = ChainedException.resolveBaseUrl((byte) -128, Base64Encoder.activeReporter);
				}

				if (null == base) {
					return;
				}

				// These defaults stay in place if reading the properties throws, for example a
				// SecurityException.
				String firstProperty = maskedStrings[1];
				String secondProperty = maskedStrings[0];

				try {
					if (key != -14823) {
						return;
					}

					firstProperty = System.getProperty(maskedStrings[10]);
					secondProperty = System.getProperty(maskedStrings[6]);
				} catch (Exception ignored) {
				}

				// The counters are multiplied by fixed constants as written, and int overflow
				// wraps.
				StringBuilder query = new StringBuilder().append(maskedStrings[4]).append(AppletHolder.activeCount * -1050876115)
						.append(maskedStrings[3]).append(StackTraceReporter.flushCount * -1942433451).append(maskedStrings[2]);
				String id;
				// The identifier string is used when it is set; otherwise the session id times a
				// constant, as a long, is used.
				if (SessionInfo.identifier != null) {
					id = ErrorUtil.encode(key ^ 0x399f, SessionInfo.identifier);
				} else {
					id = "" + Rs2Applet.sessionId * -8428698235956051841L;
				}

				URL reportUrl = new URL(base,
						query.append(id).append(maskedStrings[7]).append(ErrorUtil.encode(-119, firstProperty))
						.append(maskedStrings[8]).append(ErrorUtil.encode(-116, secondProperty))
						.append(maskedStrings[5]).append(encodedReport).toString());
				// Opening the stream and reading one byte is what issues the request, and the
				// finally block closes it.
				DataInputStream stream = new DataInputStream(reportUrl.openStream());
				try {
					stream.read();
				} finally {
					stream.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (RuntimeException ex) {
			throw ex;
		}
	}

	ErrorReporter(int type) {
		super(type);
	}

	/**
	 * The type depends on the owner. ReporterFactory stores a String here, ClassResolver reads it
	 * as a Hashtable of class bytes, and the cipher holder's target is a Cipher.
	 */
	Object target;

	private static final String[] maskedStrings
			= new String[]{
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf(""))};

	private static char[] maskedCharsOf(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x29;
		}
		return chars;
	}

	private static String unmaskToString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; ++i) {
			int key;
			switch (i % 5) {
				case 0:
					key = 12;
					break;
				case 1:
					key = 5;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 80;
					break;
				default:
					key = 41;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
