/*
 * Tests error reporting and trace formatting. When AppletHolder.applet has a code base,
 * reportError sends one request whose decoded path holds the exception class, message and context,
 * and prints the same text to standard output. With no applet, standard error stays empty. With an
 * unreachable code base, the send failure is printed to standard error instead of being thrown.
 * Each test clears the shared applet afterwards so later tests start without one.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ErrorReporterTest
{
	@After
	public void clear() {
		AppletHolder.applet = null;
	}

	/**
	 * The stub answers getCodeBase with the given URL and has no parameters.
	 */
	static final Applet appletAt(URL codeBase) {
		Applet applet = new Applet();
		applet.setStub(LoaderTest.stub(codeBase, Collections.emptyMap()));
		return applet;
	}

	@Test
	public void reportReachesCodeBase() throws Exception {
		List<String> paths = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back to build the code base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			paths.add(ex.getRequestURI().getRawPath());
			ex.sendResponseHeaders(200, 1);
			ex.getResponseBody().write('0');
			ex.close();
		});
		server.start();
		try {
			AppletHolder.applet = appletAt(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
			String[] printed = LoaderTest.capture(() -> ErrorReporter.reportError(new IllegalStateException("boom"), "in frame", -14823));
			assertEquals(1, paths.size());
			// The report arrives URL-encoded in the path, so it is decoded before searching for
			// the parts.
			String sent = URLDecoder.decode(paths.get(0), StandardCharsets.UTF_8);
			for (String part : new String[] {"java.lang.IllegalStateException", "boom", "in frame"}) {
				assertTrue(sent, sent.contains(part));
				assertTrue(printed[0], printed[0].contains(part));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failuresStayInReporter() throws Exception {
		String[] printed = LoaderTest.capture(() -> ErrorReporter.reportError(new IllegalStateException("boom"), null, -14823));
		assertTrue(printed[0].contains("boom"));
		assertEquals("", printed[1]);

		// Binding and then closing a socket gives a port that is most likely unused, so the
		// connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		AppletHolder.applet = appletAt(new URL("http://127.0.0.1:" + port + "/"));
		printed = LoaderTest.capture(() -> ErrorReporter.reportError(new IllegalStateException("boom"), null, -14823));
		assertTrue(printed[1], printed[1].contains("ConnectException"));
	}

	@Test
	public void condensedStackTrace() throws Exception {
		IllegalStateException ex = new IllegalStateException("boom");
		String plain = StackTraceReporter.formatStackTrace(ex, false);
		assertTrue(plain, plain.contains("ErrorReporterTest.condensedStackTrace"));
		// The condensed trace lists the calling frames first and ends with the exception's own
		// toString.
		assertTrue(plain, plain.endsWith("java.lang.IllegalStateException: boom"));

		String wrapped = StackTraceReporter.formatStackTrace(ErrorUtil.wrap(ex, "ctx"), false);
		// The context is prefixed to the cause's trace with no separator.
		assertEquals("ctx" + plain, wrapped);
	}
}
