/*
 * Applet entry point that starts a program named by its parameters. init builds a holder with an
 * AES decrypter, two empty tables, the applet's protection domain and a ClientClassLoader bound to
 * that holder. It then loads the "main" class through that loader and calls its no-argument
 * constructor. Any failure along the way goes to ErrorReporter, and program stays null.
 */
import java.applet.Applet;
import java.security.GeneralSecurityException;
import java.security.ProtectionDomain;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Rs2Applet extends Applet
{
	static boolean stateFlag;
	static long sessionId;

	Object program;

	static final ReporterFactory createHolder(byte[] key, ProtectionDomain domain) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		ErrorReporter decrypter = new ErrorReporter(68);
		decrypter.target = cipher;
		ReporterFactory holder = new ReporterFactory(68);
		holder.cipher = decrypter;
		holder.target = new Hashtable();
		holder.classTable = new Hashtable();
		holder.protectionDomain = domain;
		holder.loader = new ClientClassLoader(holder);
		return holder;
	}

	public final void init() {
		try {
			// Set before anything can throw, so the applet stays recorded even when start fails,
			// as the loader tests check.
			AppletHolder.applet = this;
			// The "key" parameter is Base64 text, and its decoded bytes become the AES key.
			ReporterFactory holder = createHolder(Base64Decoder.decode(getParameter("key")), getClass().getProtectionDomain());
			program = ((ClassLoader) holder.loader).loadClass(getParameter("main")).getConstructor().newInstance();
		} catch (Throwable t) {
			ErrorReporter.reportError(t, null, -14823);
		}
	}
}
