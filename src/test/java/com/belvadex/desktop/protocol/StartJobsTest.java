/*
 * Runs the application's entry points from start to end: each test launches a main class in a
 * child JVM through support.Child with a custom-scheme address as its argument, answers its
 * dialogs from a script, and then reads back the transaction the local Server recorded. One Server
 * is shared by the class through @BeforeAll/@AfterAll, while the version tests start their own
 * Servers with version limits. Every child gets user.home set to the class's @TempDir, so settings
 * in the real home are not read. Recorder is a small forwarding HTTP proxy that shows requests
 * passed through a proxy that was fixed in settings or found automatically.
 */
package com.belvadex.desktop.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import support.Child;
import support.Server;

/**
 * The start jobs (JOBS.md 1, 2, 3, 7, 9, 10), run as the browser runs them: the program's
 * main in a child JVM with the idazki:// address, dialogs answered, results read from the
 * stand-in server.
 */
class StartJobsTest {

	static final String APP = DesktopApplication.class.getName();
	/**
	 * A transaction with actionMethod hash and one inline text input "hola", returned inline.
	 */
	static final String HASH = "{\"configuration\":{\"actionMethod\":\"hash\"},\"inputs\":{\"0\":{\"inType\":"
			+ "\"inline-text\",\"inContent\":\"hola\",\"outType\":\"inline\",\"inputConfig\":{}}}}";

	@TempDir
	static Path home;
	static Server server;

	@BeforeAll
	static void start() throws Exception {
		server = new Server();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** main of the class in a child JVM, its home a temporary folder; it must end by itself. */
	static Child run(String cpPrefix, Map<String, String> env, String main, List<String> answers, String... args)
			throws Exception {
		// The child's output c.out is the failure message, so a failed check shows what the child
		// printed.
		Child c = Child.run(cpPrefix, main, answers, List.of("-Duser.home=" + home), env, args);
		assertNotEquals(-999, c.exit, c.out);
		return c;
	}

	static Child run(String main, List<String> answers, String... args) throws Exception {
		// No class-path prefix and no extra environment for the plain case.
		return run(null, null, main, answers, args);
	}

	static String dialogs(Child c) {
		// Keeps the output from the first "DIALOG:" marker on; with no marker indexOf gives -1,
		// which max turns into 0, so the whole output is returned.
		return c.out.substring(Math.max(0, c.out.indexOf("DIALOG:")));
	}

	/** Runs the hash transaction through main: the transaction as the server holds it then. */
	static JsonNode hash(Server s, String main, String... answers) throws Exception {
		// The transaction is created first so that its token can go into the address given to the
		// child.
		String token = s.create(HASH);
		run(main, List.of(answers), s.address(token));
		return s.get(token);
	}

	static void assertVersionWindow(Child c) {
		// The expected text starts with the version and this JVM's OS and data model, e.g. "3.6.1
		// (Linux, 64 bit"; the Basque line continues with ") behar…" and the Spanish one with "s)
		// está…", giving "64 bits)".
		String text = dialogs(c), sys = "3.6.1 (" + System.getProperty("os.name") + ", "
				+ System.getProperty("sun.arch.data.model") + " bit";
		int eu = text.indexOf(sys + ") behar bezala instalatuta dago"), es = text.indexOf(sys + "s) está instalado");
		// Both languages must appear, the Basque line before the Spanish one.
		assertTrue(eu >= 0 && es > eu, text);
	}

	@Test
	void aboutShowsTheVersionWindowInBasqueAndSpanish() throws Exception {
		// Starting with no argument and starting with the about address must both show the window;
		// OK closes it.
		assertVersionWindow(run(APP, List.of("GUI_OKBUTTON")));
		assertVersionWindow(run(APP, List.of("GUI_OKBUTTON"), "idazki://about"));
	}

	@Test
	void helloPostsTheVersionsAndGreets() throws Exception {
		String token = server.create("{}");
		// "/hello" is added after the transaction address; no answers are queued because no dialog
		// is expected.
		Child c = run(APP, List.of(), server.address(token) + "/hello");
		JsonNode tx = server.get(token);
		assertEquals("SIGN_SAY_HELLO_FROM_DESKTOP", tx.get("status").asText(), c.out);
		// actionOutput is a JSON string inside the JSON, so it is parsed a second time.
		JsonNode out = new ObjectMapper().readTree(tx.get("actionOutput").asText());
		assertEquals(System.getProperty("java.version"), out.get("JVM").asText());
		assertEquals("3.6.1", out.get("idazkiVersion").asText());
		assertFalse(c.out.contains("DIALOG:"), c.out);
	}

	@Test
	void idleEndsAfterFiveSeconds() throws Exception {
		long t = System.currentTimeMillis();
		Child c = run(APP, List.of(), "idazki://idle");
		t = System.currentTimeMillis() - t;
		// The elapsed wall time must be at least 5000 ms and under 30000 ms, which allows for JVM
		// start.
		assertTrue(t >= 5000 && t < 30000, "took " + t);
		assertFalse(c.out.contains("DIALOG:"), c.out);
	}

	@Test
	void versionCheckOffersUpdateRefusesTooNewAndTooOld() throws Exception {
		// Each Server gets its own version options, and try-with-resources closes all three.
		try (Server updateable = new Server("--last", "9.0"); Server tooNew = new Server("--max", "3.0");
				Server tooOld = new Server("--min", "4.0", "--last", "4.0")) {
			JsonNode tx = hash(updateable, APP, "GUI_CONTINUEBUTTON");
			assertEquals("SIGN_EXECUTED", tx.get("status").asText());
			// Continue goes on with the job, which posts exactly one signature.
			assertEquals(1, tx.get("signatureList").size());
			// download opens the browser (java.awt.Desktop; unsupported here: no hang) and ends
			assertEquals("[\"ERR_UPDATED\"]", hash(updateable, APP, "GUI_DOWNLOADBUTTON").get("errors").toString());
			assertEquals("[\"ERR_UPDATED\"]", hash(updateable, APP, "close").get("errors").toString());
			// A maximum of 3.0 is below the app's 3.6.1, which gives the incompatible-client
			// error.
			assertEquals("[\"ERR_APP_CLIENTINCOMPATIBLE\"]",
					hash(tooNew, APP, "GUI_CANCELBUTTON").get("errors").toString());
			// A minimum of 4.0 is above 3.6.1; even after Cancel the job ends as ERR_UPDATED with
			// status SIGN_EXECUTED_ERROR.
			tx = hash(tooOld, APP, "GUI_CANCELBUTTON");
			assertEquals("[\"ERR_UPDATED\"]", tx.get("errors").toString());
			assertEquals("SIGN_EXECUTED_ERROR", tx.get("status").asText());
		}
	}

	@Test
	void errorsShowTheErrorWindowOrReachTheServer() throws Exception {
		// The answer "0" closes the error window that a malformed address opens.
		assertTrue(dialogs(run(APP, List.of("0"), "idazki:malformed")).contains("Error: "));
		int closed;
		// A port is bound and then released, so no listener is left on it and the connection is
		// refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		assertTrue(dialogs(run(APP, List.of("0"), "idazki://127.0.0.1:" + closed + "/idazki/h/abc"))
				.contains("Server URL is not accesible"));
		// An actionMethod the program does not know goes back to the server as ERR_INTERNALERROR.
		String token = server.create("{\"configuration\":{\"actionMethod\":\"nada\"}}");
		run(APP, List.of(), server.address(token));
		JsonNode tx = server.get(token);
		assertEquals("[\"ERR_INTERNALERROR\"]", tx.get("errors").toString());
		assertEquals("SIGN_EXECUTED_ERROR", tx.get("status").asText());
	}

	@Test
	void proxyFixedOrFoundByProxyVoleCarriesTheRequests() throws Exception {
		try (Recorder proxy = new Recorder()) {
			String hostPort = "127.0.0.1:" + proxy.socket.getLocalPort();
			// Two settings are tried: a fixed proxy host:port, and automatic discovery.
			for (String settings : List.of("proxy=" + hostPort, "proxyAuto=true")) {
				// Each setting gets a fresh folder given as the class-path prefix, holding the
				// proxy properties file the child reads.
				Path prefix = Files.createTempDirectory(home, "cp");
				Files.createDirectories(prefix.resolve("resources"));
				Files.writeString(prefix.resolve("resources/izenpesigner-proxy.properties"), settings + "\n");
				String token = server.create(HASH);
				// proxy-vole finds the proxy in http_proxy (no Firefox or desktop settings in this home)
				run(prefix.toString(), settings.startsWith("proxyAuto")
						? Map.of("http_proxy", "http://" + hostPort, "no_proxy", "") : null, APP, List.of(), server.address(token));
				assertEquals("SIGN_EXECUTED", server.get(token).get("status").asText(), settings);
				// The proxy sees the absolute URL of the output-add POST, followed by a space
				// before the HTTP version.
				String output = "POST " + server.base + "/transactions/" + token + "/action/output/add ";
				assertTrue(proxy.seen.toString().contains(output), settings + "\n" + proxy.seen);
			}
		}
	}

	@Test
	void macEntryPointOffAMacDoesAboutHelloAndATransaction() throws Exception {
		// The macOS entry point is run here on whatever OS the tests use, and must behave like the
		// main one.
		String mac = DesktopApplicationMAC.class.getName();
		assertVersionWindow(run(mac, List.of("GUI_OKBUTTON"), "idazki://about"));
		String token = server.create("{}");
		run(mac, List.of(), server.address(token) + "/hello");
		assertEquals("SIGN_SAY_HELLO_FROM_DESKTOP", server.get(token).get("status").asText());
		JsonNode tx = hash(server, mac);
		assertEquals("SIGN_EXECUTED", tx.get("status").asText());
		assertEquals(1, tx.get("signatureList").size());
	}

	/** An HTTP proxy on 127.0.0.1: forwards each connection and records what the client sends. */
	static final class Recorder implements AutoCloseable {
		/**
		 * Backlog 50 on loopback, since the child may open several connections at once.
		 */
		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		/**
		 * A StringBuffer because each forwarded connection appends from its own thread.
		 */
		final StringBuffer seen = new StringBuffer();

		Recorder() throws Exception {
			// The accept loop runs in its own thread; closing the socket makes accept throw, which
			// daemon swallows, ending the loop.
			daemon(() -> {
				while (true) {
					Socket c = socket.accept();
					daemon(() -> forward(c));
				}
			});
		}

		/**
		 * Reads the request line byte by byte up to '\n' (a trailing '\r' stays in the line),
		 * takes its second token as the absolute target URI, then connects to that host and port.
		 */
		void forward(Socket client) throws Exception {
			InputStream in = client.getInputStream();
			StringBuilder line = new StringBuilder();
			for (int b; (b = in.read()) != '\n' && b >= 0;) {
				line.append((char) b);
			}
			URI target = new URI(line.toString().split(" ")[1]);
			try (client; Socket server = new Socket(target.getHost(), target.getPort())) {
				// The replies from the target are copied back to the client on another thread
				// while this one sends the request.
				daemon(() -> server.getInputStream().transferTo(client.getOutputStream()));
				OutputStream out = server.getOutputStream();
				byte[] buf = new byte[8192];
				seen.append(line).append('\n');
				// ISO-8859-1 maps each byte to one char and back, so the request line and body
				// pass through unchanged and can be recorded as text.
				out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
				// The loop ends when the client stops sending; leaving the try then closes both
				// sockets.
				for (int n; (n = in.read(buf)) > 0;) {
					seen.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
					out.write(buf, 0, n);
				}
			}
		}

		/**
		 * Unlike Runnable, this lets the lambdas throw checked exceptions.
		 */
		interface Body {
			void run() throws Exception;
		}

		/**
		 * Daemon threads do not keep the JVM alive, and any exception ends the thread quietly.
		 */
		static void daemon(Body body) {
			Thread t = new Thread(() -> {
				try {
					body.run();
				} catch (Exception e) {
					// connection or proxy closed
				}
			});
			t.setDaemon(true);
			t.start();
		}

		@Override
		public void close() throws Exception {
			// Closing the listening socket stops the accept loop; connections already open end on
			// their own.
			socket.close();
		}
	}
}
