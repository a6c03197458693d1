package support;

import java.util.Arrays;

/**
 * Starts a main class of the program in this JVM with the dialogs answered:
 * AnsweringMain answer... -- MainClass arg...
 * The dialogs' texts are printed on standard output at exit, after "DIALOG:".
 */
public class AnsweringMain {

	public static void main(String[] args) throws Throwable {
		// The args must contain "--"; without it indexOf gives -1 and copyOfRange throws.
		int sep = Arrays.asList(args).indexOf("--");
		Dialogs.answer(Arrays.copyOfRange(args, 0, sep));
		// A shutdown hook prints the dialogs even if the main calls System.exit.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (String s : Dialogs.SEEN) {
				System.out.println("DIALOG:" + s);
			}
		}));
		// The main is static, so it is invoked on null, its arguments passed as one array.
		Class.forName(args[sep + 1]).getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOfRange(args, sep + 2, args.length));
	}
}
