/*
 * Returns a class by name for a reporter object that also serves as a class cache, a byte store, a
 * loader holder and a cipher holder. It checks the cache first, then bytes stored under the name
 * in the reporter's target table. If there are none, it reads the resource named after the class
 * and decrypts it with the held Cipher. It then defines the class through ClientClassLoader and
 * caches it. A missing resource falls back to loadFallback, and runtime failures are wrapped with
 * the index and which arguments were null.
 */
import java.io.IOException;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.Hashtable;

import javax.crypto.Cipher;

final class ClassResolver
{
	static int loadCount;

	/**
	 * rep must pass every cast below; a ReporterFactory does, since its superclass chain covers
	 * Base64Decoder, ReporterBase, Base64Encoder and ErrorReporter.
	 */
	static final Class loadClass(byte laidx, String name, StackTraceReporter rep) throws ClassNotFoundException {
		boolean trim = StackTraceReporter.trimFrames;
		Class loaded;
		try {
			++loadCount;
			// If (-43 - laidx) / 57 is zero, which happens for laidx from -99 to 13, this throws
			// ArithmeticException, and the catch below wraps it.
			int laidx2 = 33 / ((-43 - laidx) / 57);

			Class cached = (Class) ((Hashtable) ((ReporterBase) rep).classTable).get(name);
			if (null != cached) {
				return cached;
			}

			byte[] bt = (byte[]) ((Hashtable) ((ErrorReporter) rep).target).get(name);
			// Stored bytes are used only once, so a second request for the name is served from the
			// class cache or the resource.
			if (null != bt) {
				((Hashtable) ((ErrorReporter) rep).target).remove(name);
			}

			if (null == bt || trim) {
				// Dots become slashes and a constant suffix is appended, so a.b.C maps to a/b/C
				// plus that suffix.
				String resName = name.replace('.', '/') + maskedStrings[2];
				InputStream is = ((ClassLoader) ((Base64Decoder) rep).loader).getResourceAsStream(resName);
				if (null == is) {
					return ((ClientClassLoader) ((Base64Decoder) rep).loader).loadFallback(name, -5599);
				}

				// read the encrypted class resource and decrypt it
				byte[] buffer = new byte[5242880];
				int count = 0;

				// The buffer holds at most 5242880 bytes (5 MiB). Read errors are ignored and
				// whatever arrived so far is decrypted, and the stream is closed in every case.
				try {
					int read = is.read(buffer, count, buffer.length - count);
					while (read != -1) {
						count += read;
						read = is.read(buffer, count, buffer.length - count);
						if (trim) {
							break;
						}
					}
				} catch (IOException ignored) {
				} finally {
					try {
						is.close();
					} catch (IOException ignored) {
					}
				}

				// Copying to the exact length keeps unused buffer bytes out of doFinal.
				byte[] data = new byte[count];
				System.arraycopy(buffer, 0, data, 0, count);

				try {
					// The cipher field holds an ErrorReporter whose target is the Cipher. Checked
					// failures such as bad padding become a RuntimeException, which the outer
					// catch wraps.
					bt = ((Cipher) ((ErrorReporter) ((Base64Encoder) rep).cipher).target).doFinal(data);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}

			if (bt == null) {
				return ((ClientClassLoader) ((Base64Decoder) rep).loader).loadFallback(name, -5599);
			}

			// Defined classes go into the cache, so later calls return them at the first check.
			loaded = ((ClientClassLoader) ((Base64Decoder) rep).loader).defineFromBytes(0, name, bt.length, bt, (byte) 96, (ProtectionDomain) ((ReporterFactory) rep).protectionDomain);
			((Hashtable) ((ReporterBase) rep).classTable).put(name, loaded);
		} catch (RuntimeException ex) {
			String nameState = (name != null) ? maskedStrings[0] : maskedStrings[3];
			String repState = (rep != null) ? maskedStrings[0] : maskedStrings[3];
			throw ErrorUtil.wrap(ex, maskedStrings[1] + laidx + ',' + nameState + ',' + repState + ')');
		}

		// Only a successful define reaches this point; cached and fallback results return earlier
		// and leave trimFrames alone.
		if (Rs2Applet.stateFlag) {
			StackTraceReporter.trimFrames = !trim;
		}

		return loaded;
	}

	private static final String[] maskedStrings
			= new String[]{
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf("")),
			unmaskToString(maskedCharsOf(""))};

	private static char[] maskedCharsOf(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 'u';
		}
		return chars;
	}

	private static String unmaskToString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; ++i) {
			int key;
			switch (i % 5) {
				case 0:
					key = 24;
					break;
				case 1:
					key = 66;
					break;
				case 2:
					key = 28;
					break;
				case 3:
					key = 90;
					break;
				default:
					key = 117;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
