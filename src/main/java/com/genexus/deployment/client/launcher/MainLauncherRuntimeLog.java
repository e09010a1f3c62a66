/*
 * Shows one log window for all console output: runtimeLogger opens it once and routes System.out
 * and System.err through LoggerPrintStream objects that are handed the previous streams, while
 * closeAll restores those streams and disposes the window. Closing the window also runs closeAll.
 */
package com.genexus.deployment.client.launcher;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;

/////////////////////////////////////////////////////////////////////////////////////
// RUNTIME LOG WINDOW: SHOWS EVERY LINE PRINTED TO SYSTEM.OUT AND SYSTEM.ERR

class MainLauncherRuntimeLog extends Frame {
	static MainLauncherRuntimeLog log;
	private static PrintStream oldOut;
	private static PrintStream oldErr;

	TextArea text = new TextArea();

	private MainLauncherRuntimeLog() {
		super("MainLauncher runtime log");
		text.setEditable(false);
		add(text);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeAll();
			}
		});
		setSize(640, 400);
		setVisible(true);
	}

	/**
	 * Returns early while a window is open, so a second call never wraps the already replaced
	 * streams again.
	 */
	static synchronized void runtimeLogger() {
		if (log != null)
			return;
		log = new MainLauncherRuntimeLog();
		oldOut = System.out;
		oldErr = System.err;
		System.setOut(new LoggerPrintStream(oldOut, true));
		System.setErr(new LoggerPrintStream(oldErr, false));
	}

	void addStdOut(String line) {
		text.append(line + "\n");
	}

	void addStdErr(String line) {
		text.append("[err] " + line + "\n");
	}

	static synchronized void closeAll() {
		// Returns early when no window is open, so a second closeAll, such as the window listener
		// after an explicit close, does nothing.
		if (log == null)
			return;
		System.setOut(oldOut);
		System.setErr(oldErr);
		log.dispose();
		log = null;
	}
}
