/*
 * Tests the encrypted loading path end to end. Before any test, stubs/Game.java is compiled. Each
 * class file is then AES-encrypted with KEY and written, under its bare class name, into the test
 * classes directory, and its plain bytes are kept by name. start builds an Rs2Applet whose proxy
 * stub supplies the Base64 key and the main class name, then runs init. capture redirects standard
 * output and standard error to collect what a run prints.
 */
import static org.junit.Assert.*;

import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoaderTest
{
	/**
	 * Sixteen bytes make an AES-128 key, and the same bytes must decrypt on the applet side.
	 */
	static final byte[] KEY = "0123456789abcdef".getBytes();
	static final Map<String, byte[]> plain = new HashMap<>();
	static File resources;

	@BeforeClass
	public static void encryptGame() throws Exception {
		File out = Files.createTempDirectory("game").toFile();
		// An exit status of 0 means the compile succeeded and the class files are in the temporary
		// directory.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), "stubs/Game.java"));
		// The directory the test classes came from, where the loader looks up encrypted files by
		// name, as loadingRules relies on.
		resources = new File(LoaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		for (File f : out.listFiles()) {
			// For example, GameLoop.class is stored as GameLoop.
			String name = f.getName().replace(".class", "");
			plain.put(name, Files.readAllBytes(f.toPath()));
			Files.write(new File(resources, name).toPath(), cipher.doFinal(plain.get(name)));
		}
	}

	@After
	public void clear() {
		AppletHolder.applet = null;
	}

	static final AppletStub stub(URL codeBase, Map<String, String> params) {
		// Only getCodeBase and getParameter get real answers, and every other stub call returns
		// null.
		return (AppletStub) Proxy.newProxyInstance(LoaderTest.class.getClassLoader(), new Class[] {AppletStub.class},
				(p, m, a) -> m.getName().equals("getCodeBase") ? codeBase : m.getName().equals("getParameter") ? params.get(a[0]) : null);
	}

	static final String[] capture(Runnable r) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			r.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] {o.toString(), e.toString()};
	}

	static final Rs2Applet start(byte[] key, String main) {
		Rs2Applet applet = new Rs2Applet();
		Map<String, String> params = new HashMap<>();
		params.put("key", Base64.getEncoder().encodeToString(key));
		params.put("main", main);
		// The code base is null here because these tests only need parameters.
		applet.setStub(stub(null, params));
		applet.init();
		return applet;
	}

	@Test
	public void startsEncryptedProgram() {
		Rs2Applet applet = start(KEY, "Game");
		ClassLoader loader = applet.program.getClass().getClassLoader();
		assertTrue(loader instanceof ClientClassLoader);
		// GameLoop appears in the table even though only Game was named, because Game's
		// constructor pulls it in through the same loader.
		Hashtable classes = (Hashtable) ((ReporterFactory) ((ClientClassLoader) loader).holder).classTable;
		assertSame(loader, ((Class) classes.get("GameLoop")).getClassLoader());
	}

	@Test
	public void startFailuresAreReported() {
		// With the wrong key, decryption fails inside ClassResolver.loadClass. init catches this
		// and prints the trace, so program stays null.
		String[] printed = capture(() -> assertNull(start("fedcba9876543210".getBytes(), "Game").program));
		assertTrue(printed[0], printed[0].contains("ClassResolver.loadClass"));
		// An unknown main class is reported as ClassNotFoundException, and the applet is still
		// recorded.
		printed = capture(() -> assertSame(start(KEY, "NoSuchGame"), AppletHolder.applet));
		assertTrue(printed[0], printed[0].contains("java.lang.ClassNotFoundException: NoSuchGame"));
	}

	@Test
	public void loadingRules() throws Exception {
		ReporterFactory holder = Rs2Applet.createHolder(KEY, LoaderTest.class.getProtectionDomain());
		ClientClassLoader loader = (ClientClassLoader) holder.loader;

		((Hashtable) holder.target).put("Game", plain.get("Game"));
		Class game = loader.loadClass("Game");
		assertSame(loader, game.getClassLoader());
		assertTrue(((Hashtable) holder.target).isEmpty());
		// A second lookup returns the same Class object instead of defining it again.
		assertSame(game, loader.findClass("Game"));

		try {
			loader.loadClass("NoSuchGame");
			fail();
		} catch (ClassNotFoundException expected) {
		}

		// Five bytes are not a whole 16-byte AES block, so decryption fails.
		Files.write(new File(resources, "Garbled").toPath(), new byte[5]);
		try {
			loader.loadClass("Garbled");
			fail();
		} catch (ChainedException ex) {
			// The security exception arrives two levels down: it is the cause of the cause held by
			// ChainedException.
			assertTrue(ex.cause.getCause() instanceof GeneralSecurityException);
		}
	}
}
