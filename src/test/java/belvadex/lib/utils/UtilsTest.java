package belvadex.lib.utils;

import static org.junit.jupiter.api.Assertions.*;

import belvadex.lib.Parameter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class UtilsTest {

	private static HttpServer server(int status, String body, AtomicReference<String> seenUri) throws IOException {
		// Port 0 makes the OS choose a free port, and a backlog of 0 lets HttpServer use the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			// A null seenUri turns recording off, as most callers need no URI.
			if (seenUri != null) {
				seenUri.set(ex.getRequestURI().toString());
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length sent is the UTF-8 byte count, so "fallo" is sent as a fixed 5-byte body
			// with the given status.
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		return server;
	}

	private static String url(HttpServer server, String path) {
		// getAddress() returns the bound address, so this is the real port and not the 0 passed to
		// create.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	void answerOtherThan2xxThrowsAndIsNotAccessible() throws Exception {
		HttpServer ok = server(200, "hola", null);
		HttpServer error = server(500, "fallo", null);
		try {
			// The ok server answers every path with 200, so "/x" and "/version/info/get" both
			// succeed.
			assertEquals("hola", new String(Utils.getHttp(url(ok, "/x")), StandardCharsets.UTF_8));
			assertTrue(Utils.isURLAccesible(url(ok, "/version/info/get")));

			// Every helper must turn a 500 into an IOException rather than return the body
			// "fallo".
			assertThrows(IOException.class, () -> Utils.getHttp(url(error, "/x")));
			assertThrows(IOException.class, () -> Utils.postHttp(url(error, "/x")));
			assertThrows(IOException.class,
					() -> Utils.postFormHttp(url(error, "/x"), "*", Collections.singletonMap("a", "b")));
			assertFalse(Utils.isURLAccesible(url(error, "/version/info/get")));
		} finally {
			ok.stop(0);
			error.stop(0);
		}
	}

	@Test
	void requestsGoThroughTheProxyParameter() throws Exception {
		AtomicReference<String> seen = new AtomicReference<String>();
		HttpServer proxy = server(200, "por el proxy", seen);
		try {
			// PROXY takes host:port; from here on Utils should send requests to this server and
			// not to the target host.
			Parameter.set(Parameter.PROXY, "127.0.0.1:" + proxy.getAddress().getPort());
			// nada escucha en el puerto 1: solo responde el proxy
			byte[] answer = Utils.getHttp("http://127.0.0.1:1/version/info/get");
			assertEquals("por el proxy", new String(answer, StandardCharsets.UTF_8));
			// A request sent through a proxy carries the full URL as its target, so the recorded
			// URI is the absolute address and not only the path.
			assertEquals("http://127.0.0.1:1/version/info/get", seen.get());
		} finally {
			// Setting PROXY back to empty lets other tests connect directly.
			Parameter.set(Parameter.PROXY, "");
			proxy.stop(0);
		}
	}

	@Test
	void pinCacheExpiresAfterMaxPinSession() throws Exception {
		Path cache = Paths.get(Parameter.CACHE_PROPERTY_FILEPATH);
		// Any cache file already there is kept as bytes so the finally block can write it back.
		byte[] saved = Files.exists(cache) ? Files.readAllBytes(cache) : null;
		long savedMax = Parameter.MAX_PIN_SESSION;
		try {
			// The session limit goes through the same clamp the program uses; the next line
			// expects any value above the cap to come back as MAX_PIN_SESSION_ALLOWED.
			Parameter.MAX_PIN_SESSION = Utils.getMaxPinSessionAllowed(60000L);
			assertEquals(Parameter.MAX_PIN_SESSION_ALLOWED, Utils.getMaxPinSessionAllowed(Long.MAX_VALUE));

			String password = CifradoUtils.generatePassword();
			// The cache stores the PIN encrypted with a freshly generated password together with
			// that password.
			Utils.createCachePropertyFile(new CifradoUtils(password).encrypt("1234"), password);
			assertFalse(Utils.isPinSessionExpired());

			// lo que lee PasswordCallbackHandler: pin cifrado y password en base64
			Properties p = new Properties();
			try (InputStream is = new FileInputStream(cache.toFile())) {
				p.load(is);
			}
			// The password property is Base64 of the password text; decoding it and decrypting
			// "pin" must give back "1234".
			String read = new String(java.util.Base64.getDecoder().decode(p.getProperty("password")), StandardCharsets.UTF_8);
			assertEquals("1234", new CifradoUtils(read).decrypt(p.getProperty("pin")));

			File file = cache.toFile();
			// Moving the file's modification time back 120000 ms puts it past the 60000 ms limit,
			// so the session counts as expired.
			assertTrue(file.setLastModified(System.currentTimeMillis() - 120000L));
			assertTrue(Utils.isPinSessionExpired());

			Utils.deleteCachePropertyFile();
			assertFalse(file.exists());
			// Once the file is gone the session also reads as expired.
			assertTrue(Utils.isPinSessionExpired());
		} finally {
			Parameter.MAX_PIN_SESSION = savedMax;
			if (saved != null) {
				// The earlier cache file comes back byte for byte; if there was none, the one this
				// test made is deleted.
				Files.write(cache, saved);
			} else {
				Files.deleteIfExists(cache);
			}
		}
	}
}
