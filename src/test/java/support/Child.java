package support;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a child JVM on this display, with the project's classes and
 * libraries, the dialogs answered by {@link AnsweringMain}: exit code and output.
 */
public final class Child {

	public static final String CLASS_PATH = "target/test-classes" + File.pathSeparator + "target/classes"
			+ File.pathSeparator + "target/lib/*";

	public final int exit;
	public final String out;

	private Child(int exit, String out) {
		this.exit = exit;
		this.out = out;
	}

	/** main: the class to run; answers: see {@link Dialogs}; env and -D options may be null. */
	public static Child run(String main, List<String> answers, List<String> jvmOptions, Map<String, String> env,
			String... args) throws Exception {
		return run(null, main, answers, jvmOptions, env, args);
	}

	/** The same, with a folder before the class path (settings files under resources/, say). */
	public static Child run(String classPathPrefix, String main, List<String> answers, List<String> jvmOptions,
			Map<String, String> env, String... args) throws Exception {
		String cp = classPathPrefix == null ? CLASS_PATH : classPathPrefix + File.pathSeparator + CLASS_PATH;
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED",
				"--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED"));
		if (jvmOptions != null) {
			cmd.addAll(jvmOptions);
		}
		// JVM options must come before this class name, since java passes everything after it to
		// main. The answers come before "--", and the class to run and its arguments after it.
		cmd.add(AnsweringMain.class.getName());
		cmd.addAll(answers);
		cmd.add("--");
		cmd.add(main);
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (env != null) {
			pb.environment().putAll(env);
		}
		Process p = pb.start();
		byte[][] out = new byte[1][];
		// Reads on its own thread so a child that fills the pipe does not block and run into the
		// timeout.
		Thread reader = new Thread(() -> {
			try {
				out[0] = p.getInputStream().readAllBytes();
			} catch (Exception e) {
				out[0] = e.toString().getBytes(StandardCharsets.UTF_8);
			}
		});
		reader.start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		reader.join(5000);
		String text = new String(out[0] == null ? new byte[0] : out[0], StandardCharsets.UTF_8);
		// -999 means the child was still alive after the forced kill.
		return new Child(p.isAlive() ? -999 : p.exitValue(), text);
	}
}
