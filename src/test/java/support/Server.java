package support;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belvadex.lib.utils.Utils;

/**
 * The stand-in Idazki server of stubs/, run as the README runs it, on a free port of
 * 127.0.0.1; its options as IdazkiServer takes them (--min, --max, --last, --revoked...).
 */
public final class Server implements AutoCloseable {

	private final Process process;
	public final int port;
	/** The server base URL, as the program derives it from an idazki:// address. */
	public final String base;

	public Server(String... options) throws Exception {
		// Port 0 makes the server pick a free port. The java launcher runs the single source file
		// directly.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes:target/lib/*", "stubs/IdazkiServer.java", "0"));
		cmd.addAll(Arrays.asList(options));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line = out.readLine();
		// Blocks until the ready line. null means the process ended first.
		while (line != null && !line.startsWith("IdazkiServer ready on port ")) {
			line = out.readLine();
		}
		if (line == null) {
			throw new IllegalStateException("IdazkiServer did not start");
		}
		// "IdazkiServer ready on port 40123 {min=...}" splits to "40123" at index 4.
		port = Integer.parseInt(line.split(" ")[4]);
		base = "http://127.0.0.1:" + port + "/idazki/api/v1";
		// Keeps reading the per-request lines so a full pipe never stalls the server.
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** A transaction seeded from its JSON (IdazkiProtocolTransactionVO's form): its token. */
	public String create(String transactionJson) throws Exception {
		return new String(Utils.postHttp(base + "/transactions/add", "application/json", null,
				transactionJson.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/** The idazki:// address that runs the transaction. */
	public String address(String token) {
		return base.replaceFirst("http", "idazki") + "/h/" + token;
	}

	/** The transaction as the server holds it. */
	public JsonNode get(String token) throws Exception {
		return new ObjectMapper().readTree(Utils.getHttp(base + "/transactions/" + token + "/get"));
	}

	/** The document of a url input, to be served at inputfile/{idx}/get. */
	public void upload(String token, int idx, byte[] document) throws Exception {
		Utils.postHttp(base + "/transactions/" + token + "/inputfile/" + idx + "/add", "application/octet-stream", null,
				document);
	}

	@Override
	public void close() {
		// Does not wait for the process to end.
		process.destroy();
	}
}
