package com.genexus.deployment.client.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class MainLauncherTest {
	// Surefire runs in target/, where the build packs the server's GXWS.jar
	static final String TARGET = System.getProperty("user.dir");
	static final File SERVER_JAR = new File(TARGET, "server/GXWS.jar");

	// An empty folder of its own under target/launches
	static File folder(String name) {
		File dir = new File(TARGET, "launches/" + name);
		dir.mkdirs();
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
			files[i].delete();
		return dir;
	}

	@Test
	public void checkZipPassesAJarAndRefusesOtherFiles() throws Exception {
		File dir = folder("checkZip");
		File good = new File(dir, "good.jar");
		Files.copy(SERVER_JAR.toPath(), good.toPath());
		MainLauncher.checkZip(good);

		File empty = new File(dir, "empty.jar");
		empty.createNewFile();
		try {
			MainLauncher.checkZip(empty);
			fail("an empty file passed");
		} catch (IOException expected) {
		}

		File other = new File(dir, "other.jar");
		Files.write(other.toPath(), "not a zip at all".getBytes());
		try {
			MainLauncher.checkZip(other);
			fail("a file of other bytes passed");
		} catch (IOException expected) {
		}
		assertFalse(other.exists());
	}

	@Test
	public void runtimeLogShowsPrintedLinesAndKeepsTheOldStreams() {
		PrintStream surefireOut = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(printed, true);
		System.setOut(out);
		try {
			MainLauncherRuntimeLog.runtimeLogger();
			MainLauncherRuntimeLog log = MainLauncherRuntimeLog.log;
			MainLauncherRuntimeLog.runtimeLogger();
			assertSame(log, MainLauncherRuntimeLog.log);

			System.out.println("a line for the log");
			System.err.println("an error line");
			assertTrue(log.text.getText().contains("a line for the log"));
			assertTrue(log.text.getText().contains("[err] an error line"));
			assertTrue(printed.toString().contains("a line for the log"));

			MainLauncherRuntimeLog.closeAll();
			assertSame(out, System.out);
			assertFalse(log.isDisplayable());
		} finally {
			MainLauncherRuntimeLog.closeAll();
			System.setOut(surefireOut);
		}
	}
}
