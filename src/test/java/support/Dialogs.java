/*
 * Answers Swing dialogs from a daemon thread. answer queues the scripted answers and starts that
 * thread once; every 300 ms loop scans the showing dialogs, takes the next answer for each new
 * one, records its text and hands the click to act on the event dispatch thread. HANDLED stops a
 * dialog from taking a second answer while it stays open, but a + answer leaves it unmarked so it
 * takes another answer on a later scan.
 */
package support;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import belvadex.lib.i18n;

/**
 * Answers the program's dialogs as a user would, in the order they appear.
 * An answer is a button: its index among the dialog's buttons ("0"), or an i18n key
 * ("GUI_OKBUTTON"); "text>answer" types text into the dialog's first text field first;
 * "file:/path" chooses a file in a file chooser; "close" closes the dialog by its close box;
 * "+label" clicks the button so labelled (table cells too) that opens another dialog, and
 * leaves this one to be answered again. Every dialog's text is kept in SEEN.
 */
public final class Dialogs {

	/**
	 * The worker appends to this list while test threads clear or join it, hence the synchronized
	 * list; seen() locks it because joining iterates.
	 */
	public static final List<String> SEEN = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Consumed strictly in order, one answer per newly seen dialog, and guarded by its own monitor
	 * because answer and reset run on other threads.
	 */
	private static final LinkedList<String> ANSWERS = new LinkedList<String>();
	private static final Map<Window, Boolean> HANDLED = Collections.synchronizedMap(new IdentityHashMap<Window, Boolean>());
	private static Thread worker;

	private Dialogs() {
	}

	public static synchronized void answer(String... answers) {
		synchronized (ANSWERS) {
			Collections.addAll(ANSWERS, answers);
		}
		// Only the first call starts the worker; later calls just append to the queue it is
		// already reading.
		if (worker == null) {
			worker = new Thread(Dialogs::loop, "dialog-answerer");
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * HANDLED is not cleared, so a dialog still showing from an earlier test is not answered
	 * again.
	 */
	public static void reset() {
		synchronized (ANSWERS) {
			ANSWERS.clear();
		}
		SEEN.clear();
	}

	/** The dialogs seen so far, joined. */
	public static String seen() {
		synchronized (SEEN) {
			return String.join("\n----\n", SEEN);
		}
	}

	private static void loop() {
		while (true) {
			try {
				Thread.sleep(300);
				// a dialog shown again (the certificate choice after its details) is answered again
				HANDLED.keySet().removeIf(w -> !w.isShowing());
				for (Window w : Window.getWindows()) {
					if (!(w instanceof Dialog) || !w.isShowing() || HANDLED.containsKey(w)
							|| w.getClass().getName().equals("belvadex.gui.ProgressDialog")) {
						continue;
					}
					String answer;
					synchronized (ANSWERS) {
						answer = ANSWERS.poll();
					}
					// A dialog with no answer left is still marked, so its text is recorded once
					// and the dialog is left showing.
					if (answer == null || !answer.startsWith("+")) {
						HANDLED.put(w, Boolean.TRUE);
					}
					Thread.sleep(300);
					SEEN.add(text(w));
					// A + click opens a modal dialog, and its doClick does not return until that
					// dialog closes; invokeAndWait would then block this worker, the only thread
					// able to answer it.
					if (answer != null && answer.startsWith("+")) {
						SwingUtilities.invokeLater(() -> act(w, answer));
					} else if (answer != null) {
						SwingUtilities.invokeAndWait(() -> act(w, answer));
					}
				}
			} catch (Exception e) {
				// invokeAndWait wraps act's IllegalStateException for a missing button; it ends up
				// here, and the loop keeps running with that dialog still marked.
				e.printStackTrace();
			}
		}
	}

	private static void act(Window w, String answer) {
		JFileChooser chooser = find(w, JFileChooser.class).stream().findFirst().orElse(null);
		if (answer.startsWith("file:") && chooser != null) {
			chooser.setSelectedFile(new File(answer.substring(5)));
			chooser.approveSelection();
			return;
		}
		if (answer.equals("close")) {
			w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			return;
		}
		String button = answer.startsWith("+") ? answer.substring(1) : answer;
		// For example, "1234>GUI_OKBUTTON" types 1234 into the first editable text component and
		// then looks for the OK label.
		int gt = answer.indexOf('>');
		if (gt >= 0) {
			find(w, JTextComponent.class).stream().filter(JTextComponent::isEditable).findFirst()
					.ifPresent(t -> t.setText(answer.substring(0, gt)));
			button = answer.substring(gt + 1);
		}
		List<AbstractButton> buttons = find(w, AbstractButton.class);
		// Table cells are searched only for + answers, adding the buttons held in them.
		for (JTable t : answer.startsWith("+") ? find(w, JTable.class) : new ArrayList<JTable>()) {
			for (int r = 0; r < t.getRowCount(); r++) {
				for (int c = 0; c < t.getColumnCount(); c++) {
					if (t.getValueAt(r, c) instanceof AbstractButton) {
						buttons.add((AbstractButton) t.getValueAt(r, c));
					}
				}
			}
		}
		AbstractButton target = null;
		if (button.matches("\\d+") && !answer.startsWith("+")) {
			// Indices follow the depth-first order of find; an index past the end throws
			// IndexOutOfBoundsException.
			target = buttons.get(Integer.parseInt(button));
		} else {
			String label = button.startsWith("GUI_") ? i18n.get(button).translate() : button;
			// There is no break, so when several buttons share the label the last one found is
			// clicked.
			for (AbstractButton b : buttons) {
				if (label.equals(b.getText())) {
					target = b;
				}
			}
		}
		if (target == null) {
			throw new IllegalStateException("No button " + button + " in " + text(w));
		}
		target.doClick();
	}

	private static String text(Window w) {
		// The contents of password fields are left out of this text.
		StringBuilder sb = new StringBuilder(w instanceof Dialog ? ((Dialog) w).getTitle() + "\n" : "");
		for (Component c : find(w, Component.class)) {
			if (c instanceof JLabel && ((JLabel) c).getText() != null) {
				sb.append(((JLabel) c).getText()).append('\n');
			} else if (c instanceof JTextComponent && !(c instanceof javax.swing.JPasswordField)) {
				try {
					JTextComponent t = (JTextComponent) c;
					sb.append(t.getDocument().getText(0, t.getDocument().getLength())).append('\n');
				} catch (Exception e) {
					sb.append(e).append('\n');
				}
			} else if (c instanceof JOptionPane && ((JOptionPane) c).getMessage() instanceof String) {
				sb.append(((JOptionPane) c).getMessage()).append('\n');
			} else if (c instanceof JTable) {
				JTable t = (JTable) c;
				for (int r = 0; r < t.getRowCount(); r++) {
					for (int col = 0; col < t.getColumnCount(); col++) {
						Object v = t.getValueAt(r, col);
						sb.append(v instanceof JLabel ? ((JLabel) v).getText() : v instanceof AbstractButton ? ((AbstractButton) v).getText() : v).append(' ');
					}
					sb.append('\n');
				}
			}
		}
		return sb.toString();
	}

	/**
	 * A pre-order walk below root that excludes root itself, so components come out in container
	 * nesting order.
	 */
	private static <T> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}
}
