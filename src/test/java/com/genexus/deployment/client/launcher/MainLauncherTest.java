/*
 * Drives MainLauncher end to end: each test builds a page's parameter table, hosts the launcher
 * through Browser so that init and start run, then checks the GXWS.log that the started GXWS
 * client wrote in its folder, or which archive ended up there. The helpers share target/ as the
 * working directory: folder empties a subfolder, params fills the parameters, launch resets the
 * current directory, and clientLog polls for the log. The server archive is
 * target/server/GXWS.jar, served through a file: URL or through a local HTTP server.
 */
package com.genexus.deployment.client.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import browser.Browser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MainLauncherTest {
	// Surefire runs in target/, where the build packs the server's GXWS.jar
	static final String TARGET = System.getProperty("user.dir");
	static final File SERVER_JAR = new File(TARGET, "server/GXWS.jar");
	/**
	 * Used as serverName: a file: URL of the folder that holds GXWS.jar, that is, file: followed
	 * by the path of target/server.
	 */
	static final String FILE_SERVER = "file:" + SERVER_JAR.getParent();

	// An empty folder of its own under target/
	static File folder(String name) {
		File dir = new File(TARGET, name);
		dir.mkdirs();
		// Only the direct entries are deleted, and a name with slashes, such as the ProgramData
		// one below, makes nested folders under target/.
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
			files[i].delete();
		return dir;
	}

	// The page's parameters: a launch into dir (none given: the client folder), then pairs
	static Hashtable params(File dir, String serverName, String... pairs) {
		Hashtable params = new Hashtable();
		params.put("appName", "Sales");
		params.put("serverName", serverName);
		params.put("mainName", "SalesMain");
		// With dir null, GXWSLocation is left out and the launcher must choose the client folder
		// on its own.
		if (dir != null)
			params.put("GXWSLocation", dir.getPath());
		// Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException at
		// the last name.
		for (int i = 0; i < pairs.length; i += 2)
			params.put(pairs[i], pairs[i + 1]);
		return params;
	}

	// Hosts MainLauncher as browser.Browser does, so that start() launches
	static Browser launch(Hashtable params) {
		try {
			// The Browser constructor calls init() and start() itself, so the launcher's start()
			// work is done when this returns. The started client may still be running, which is
			// why clientLog polls.
			return new Browser(new MainLauncher(), params);
		} finally {
			// The launch entered the client folder
			com.ms.wfc.io.File.setCurrentDirectory(TARGET);
		}
	}

	// What the started client wrote in its folder
	static List clientLog(File dir) throws Exception {
		File log = new File(dir, "GXWS.log");
		// Waits at most 300 × 100 ms = 30 s for any output. If no log ever appears, readAllLines
		// throws NoSuchFileException, and an empty log gives an empty list.
		for (int i = 0; i < 300 && log.length() == 0; i++)
			Thread.sleep(100);
		return Files.readAllLines(log.toPath());
	}

	// A valid client archive that is not the server's, with its APPLICATIONS.INI
	static File oldClient(File dir, String ini) throws IOException {
		Files.write(new File(dir, "APPLICATIONS.INI").toPath(), ini.getBytes());
		File jar = new File(dir, "GXWS.jar");
		// One empty entry, old.txt, makes a well-formed zip whose bytes differ from the server's
		// archive.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
		zip.putNextEntry(new ZipEntry("old.txt"));
		zip.close();
		return jar;
	}

	@Test
	public void checkZipPassesAJarAndRefusesOtherFiles() throws Exception {
		File dir = folder("checkZip");
		File good = new File(dir, "good.jar");
		Files.copy(SERVER_JAR.toPath(), good.toPath());
		// A byte copy of the server archive must pass without an exception.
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
		// A refused file is expected to be deleted by checkZip.
		assertFalse(other.exists());
	}

	@Test
	public void runtimeLogShowsPrintedLinesAndKeepsTheOldStreams() {
		// Surefire's stream is kept for the finally block, and out is installed before
		// runtimeLogger so that it becomes the old stream that closeAll must put back.
		PrintStream surefireOut = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(printed, true);
		System.setOut(out);
		try {
			MainLauncherRuntimeLog.runtimeLogger();
			MainLauncherRuntimeLog log = MainLauncherRuntimeLog.log;
			// A second call must leave the same window in place.
			MainLauncherRuntimeLog.runtimeLogger();
			assertSame(log, MainLauncherRuntimeLog.log);

			System.out.println("a line for the log");
			System.err.println("an error line");
			assertTrue(log.text.getText().contains("a line for the log"));
			assertTrue(log.text.getText().contains("[err] an error line"));
			new Exception("a traced failure").printStackTrace();
			// Each line of the stack trace needs its own [err] prefix, so the error stream must
			// split what it receives at line ends.
			assertTrue(log.text.getText().contains("[err] java.lang.Exception: a traced failure\n[err] \tat "));
			// Printed lines must still reach the previous System.out as well as the window.
			assertTrue(printed.toString().contains("a line for the log"));

			MainLauncherRuntimeLog.closeAll();
			assertSame(out, System.out);
			assertFalse(log.isDisplayable());
		} finally {
			MainLauncherRuntimeLog.closeAll();
			System.setOut(surefireOut);
		}
	}

	@Test
	public void launchDownloadsTheClientOverHttpAndStartsItInItsFolder() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/GXWS.jar", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] jar = Files.readAllBytes(SERVER_JAR.toPath());
				exchange.sendResponseHeaders(200, jar.length);
				exchange.getResponseBody().write(jar);
				exchange.close();
			}
		});
		server.start();
		try {
			File dir = folder("launch-http");
			String serverName = "http://127.0.0.1:" + server.getAddress().getPort();
			launch(params(dir, serverName, "mainDesc", "Sales and invoices", "GXWSArgs1", "-debug", "applicationArgs1", "say \"hi\" there"));
			// The first line is the GXWSLocation system property the client received. The rest are
			// its arguments in order: serverName, appName, mainName, mainDesc and GXWSArgs1, each
			// kept whole despite blanks, then applicationArgs1 prefixed by /A: with its quotes
			// kept.
			assertEquals(Arrays.asList(dir.getPath(), serverName, "Sales", "SalesMain", "Sales and invoices", "-debug", "/A:say \"hi\" there"), clientLog(dir));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void missingAppNameIsShownAndNothingIsDownloaded() {
		File dir = folder("launch-missing");
		Hashtable params = params(dir, FILE_SERVER);
		params.remove("appName");
		Applet page = new Applet();
		// A plain Applet is hosted, so init and start do nothing. launchGXWS then reads this
		// page's parameters and shows its status in this Browser.
		Browser browser = new Browser(page, params);
		ILauncher launcher = new MainLauncher();
		launcher.launchGXWS(page);
		assertTrue(browser.status.getText().contains("Missing parameters"));
		assertFalse(new File(dir, "GXWS.jar").exists());
	}

	@Test
	public void oldOrDamagedClientsAreReplacedByTheServers() throws Exception {
		byte[] serverJar = Files.readAllBytes(SERVER_JAR.toPath());
		File damaged = folder("launch-damaged");
		// Bytes that are not a zip stand for a damaged client, which must be overwritten with the
		// server's bytes.
		Files.write(new File(damaged, "GXWS.jar").toPath(), "damaged".getBytes());
		launch(params(damaged, FILE_SERVER));
		assertArrayEquals(serverJar, Files.readAllBytes(new File(damaged, "GXWS.jar").toPath()));

		// A file: server with %20 for a blank, and a client of the old INI version
		File blank = folder("file server");
		Files.copy(SERVER_JAR.toPath(), new File(blank, "GXWS.jar").toPath());
		File old = folder("launch-ini-version");
		oldClient(old, "IniVersion=1.0.0.1");
		// The launcher must turn %20 back into a blank to find the archive in target/file server,
		// and it must also replace the client because of its INI version.
		launch(params(old, "file:" + blank.getPath().replace(" ", "%20")));
		assertArrayEquals(serverJar, Files.readAllBytes(new File(old, "GXWS.jar").toPath()));

		// An https: server and a client build under 179
		File https = folder("launch-https");
		File jar = oldClient(https, "GXWSCurrentVersion=1.0.0.170");
		// No server is started for this address, yet the old archive is expected to be gone after
		// the launch.
		launch(params(https, "https://127.0.0.1:1"));
		assertFalse(jar.exists());
	}

	@Test
	public void sunVmReachesTheClientThroughJavaOptions() throws Exception {
		File dir = folder("launch-sun");
		launch(params(dir, FILE_SERVER, "VM", "SUN"));
		// Only the first line is checked: with VM=SUN, GXWSLocation must still arrive as a system
		// property of the started VM.
		assertEquals(dir.getPath(), clientLog(dir).get(0));
	}

	@Test
	public void clientFolderComesFromTheRegistryOrProgramData() throws Exception {
		// The test's system root (where it is missing, java.util.prefs takes the JDK's)
		new File(TARGET, "prefs/.systemPrefs").mkdirs();

		// AUTO: the registry value, else the client folder
		MainLauncher launcher = new MainLauncher();
		// Backslashes become slashes to turn the registry path into a preferences node path, the
		// same mapping RegKey uses when the launcher reads it.
		Preferences key = Preferences.systemRoot().node(MainLauncher.GXWS_REGISTRY_ENTRY.replace('\\', '/'));
		key.put("GXWSLocation", "/opt/clients");
		// Surrounding blanks and letter case must not matter: both " auto " and "AUTO" select the
		// registry lookup.
		assertEquals("/opt/clients", launcher.getGXWSLocation(" auto "));
		key.removeNode();
		// Once the node is removed, the lookup must fall back to getClientDir().
		assertEquals(MainLauncher.getClientDir(), launcher.getGXWSLocation("AUTO"));

		// installInAllUsers: the client folder under PROGRAMDATA (D:/ProgramData)
		String clientDir = "D:/ProgramData/" + new File(MainLauncher.getClientDir()).getName();
		File dir = folder(clientDir);
		launch(params(null, FILE_SERVER, "installInAllUsers", "TRUE"));
		// The first log line must be the ProgramData path the launcher built, not the path under
		// target/ where the log is read.
		assertEquals(clientDir, clientLog(dir).get(0));
	}

	@Test
	public void autoCloseDisposesTheBrowserWindow() {
		Browser browser = launch(params(folder("launch-autoclose"), FILE_SERVER, "AutoClose", "TRUE"));
		// AutoClose must dispose the frame that hosts the applet, which is the top-level window
		// the page runs in.
		assertFalse(browser.frame.isDisplayable());
	}

	@Test
	public void runtimeLogShowsTheLaunchAndClosesAtItsEnd() {
		launch(params(folder("launch-log"), FILE_SERVER, "RuntimeLog", "TRUE"));
		MainLauncherRuntimeLog log = MainLauncherRuntimeLog.log;
		// By the time launch returns, the window must be open and must show the parameters the
		// launcher printed.
		assertTrue(log.text.getText().contains("Appname= Sales"));

		launch(params(folder("launch-log-at-end"), FILE_SERVER, "RuntimeLog", "TRUE", "RuntimeLogAtEnd", "TRUE"));
		// The second launch, with RuntimeLogAtEnd, must close the window that the first launch
		// opened and clear the static field.
		assertFalse(log.isDisplayable());
		assertEquals(null, MainLauncherRuntimeLog.log);
	}
}
