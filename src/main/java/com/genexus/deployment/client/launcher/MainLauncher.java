/*
 * Applet that prepares and starts a separate Java client process: start calls launchGXWS, which
 * reads applet parameters, resolves an install directory, checks or replaces the local client JAR,
 * and then execs a VM with a quoted command line. The install directory lives in the static
 * GXWSLocation, which launchGXWS assigns from getGXWSLocation's result and which getClientDir also
 * writes in its all-users branch. An installed JAR is deleted when APPLICATIONS.INI suggests it
 * cannot handle a FILE or HTTPS server, or when checkZip cannot read every entry; a missing JAR is
 * then downloaded from the server. Progress goes to a label, the browser status line and standard
 * output.
 */
package com.genexus.deployment.client.launcher;

import com.ms.lang.RegKey;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.ms.wfc.app.SystemInformation;
import com.ms.win32.Ole32;
import com.ms.win32.User32;

import java.applet.Applet;
import java.awt.Font;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/////////////////////////////////////////////////////////////////////////////////////
// MAIN ENTRY POINT. It launchs GXWS.JAR with proper parameters

public class MainLauncher extends Applet implements ILauncher {

	/**
	 * Used as the local file name under the install directory, as the download path under
	 * serverName, and as the classpath entry that starts the command line.
	 */
	private static final String CLIENT_ARCHIVE = "GXWS.jar";
	/**
	 * Placed right after the JAR on the command line, so the VM runs this class with the JAR as
	 * classpath.
	 */
	private static final String CLIENT_CLASS = "com.genexus.deployment.client.GXWS";
	private static final String APPLICATIONS_INI = "APPLICATIONS.INI";
	/**
	 * Read through Properties for the FILE check; a missing key counts as the value 1.0.0.1.
	 */
	private static final String APPLICATIONS_INI_VERSION_ENTRY = "IniVersion";
	/**
	 * Line prefix found by a plain text scan of APPLICATIONS.INI for the HTTPS build check.
	 */
	public final static String GXWS_CURRENT_VERSION = "GXWSCurrentVersion";
	/**
	 * Compared to the trimmed GXWSLocation parameter ignoring case; a match asks for the registry
	 * lookup.
	 */
	public static final String GXWS_AUTO_LOCATION = "AUTO";
	public static final String GXWS_REGISTRY_ENTRY = "SOFTWARE\\ARTech\\GeneXus Web Start";
	public static final String GXWS_REGISTRY_LOCATION = "GXWSLocation";
	/**
	 * Buffer size in bytes for each read while downloading the JAR.
	 */
	private static final int CHUNK_SIZE = 2048;

	private Label lblLauncher = new Label();

	private Applet applet;
	private String serverName = "";

	/**
	 * Static, so launchGXWS must set it before getGXWSLocation runs, because that method's
	 * fallback reads it.
	 */
	private static boolean installInAllUsers = false;
	private static String GXWSLocation = null;

	/**
	 * Returns a base folder with a fixed subfolder appended. With installInAllUsers it asks the
	 * shell for the common application-data folder through a PIDL, then frees the PIDL, and falls
	 * back to special folder 1 when the path is empty; otherwise it uses special folder 1
	 * directly.
	 */
	protected static final String getClientDir() {
		
		String retVal;
		if (installInAllUsers) {
			int hOwner = User32.GetDesktopWindow();
			int iSpecialFolder = COMMON_APPDATA;
			// Out-parameter slot for the PIDL; -1 marks it as not yet filled.
			int[] pidl = new int[] { -1 };
			SHGetSpecialFolderLocation(hOwner, iSpecialFolder, pidl);
			StringBuffer folderLocation = new StringBuffer(1024);
			SHGetPathFromIDList(pidl[0], folderLocation);
			retVal = folderLocation.toString();
			
			// Released only after its path text has been copied into the buffer.
			Ole32.CoTaskMemFree(pidl[0]);
			
			if (retVal == null || retVal.trim().equals("")) {
				retVal = SystemInformation.getSpecialFolderPath(1).trim();
			} else {
				// Sets the static location only on this branch; launchGXWS later overwrites it
				// with the value this method returns.
				GXWSLocation = retVal + File.separator + "GeneXus Web Start";
			}
		} else {
			retVal = SystemInformation.getSpecialFolderPath(1).trim();
		}
		
		// Requires a drive letter form with ':' at index 1; empty, one-character or UNC results
		// fall back to C:, so a base of \\host\share yields C: plus the subfolder.
		if (retVal.equals("") || retVal.length() < 2 || retVal.charAt(1) != ':') {
			retVal = "C:";
		}
		return retVal +  File.separator + "GeneXus Web Start";
	}
	
    /**
     * Opens the key with the root masked to its low byte, e.g. 0x80000002 & 0xFF = 2, reads one
     * string value and closes the key. It throws when the value is absent, so it only ever returns
     * non-null text.
     */
    public String getRegistryValue(int rootKey, String keyAndSubKey, String valueName) throws Exception{
        String retnStr = null;
        RegKey rKey = new RegKey(rootKey&0xFF, keyAndSubKey, 1);
        if (rKey != null) {
            retnStr = rKey.getStringValue(valueName);
            rKey.close();
        }
        if (retnStr == null)
            throw new Exception("Entry " + keyAndSubKey + "[" + valueName + "] not found!");
        return retnStr;
    }

	//Special Folder interface needs to be used
	private static native boolean SHGetPathFromIDList(
			int pidl,
			StringBuffer pszPath
			);
	
	/**
	 * A null parameter yields getClientDir. AUTO in any case, with surrounding spaces ignored,
	 * reads the registry and falls back to getClientDir on any Throwable. Any other text is used
	 * as given, trimmed.
	 */
	public String getGXWSLocation(String location) {
		if (location == null) {
			return getClientDir();
		} 
		
		String location_trim = location.trim();
		if (location_trim.equalsIgnoreCase(GXWS_AUTO_LOCATION)) {
			try {
				String locationAux = getRegistryValue(HKEY_LOCAL_MACHINE, GXWS_REGISTRY_ENTRY, GXWS_REGISTRY_LOCATION);
				if (locationAux != null) {
					return locationAux;
				} else {
					return getClientDir();
				}
			} catch (Throwable e) {
				e.printStackTrace();
				return getClientDir();
			}
		} else {
			System.err.println("GXWS Auto location: \"" + location_trim + "\"");
			return location_trim;
		}
	}

	/**
	 * Each failure path shows a message, beeps and returns early. So the RuntimeLogAtEnd and
	 * AutoClose steps at the end are reached only after an exec call has returned without an
	 * IOException.
	 */
	public void launchGXWS(Applet _applet) {
		// The applet whose parameters drive the launch.
		applet = _applet;

		try {
			// Asserted first, before any file, registry, native or process call below.
			PolicyEngine.assertPermission(PermissionID.SYSTEM);

			lblLauncher.setFont(new Font("Verdana", Font.BOLD, 16));
			applet.add(lblLauncher);
			msgWrite("Loading MainLauncher");

			String appName = applet.getParameter("appName");
			serverName = applet.getParameter("serverName");
			String mainName = applet.getParameter("mainName");
			String mainDesc = applet.getParameter("mainDesc");

			// Arguments forwarded to GXWS.JAR
			Vector gxwsArgs = new Vector();
			Vector applicationArgs = new Vector();
			String UNHIDE = applet.getParameter("UNHIDE");

			String RuntimeLog = applet.getParameter("RuntimeLog");
			// Must come before getGXWSLocation, whose fallback reads it; only the text TRUE, in
			// any case, enables it.
			installInAllUsers = (applet.getParameter("installInAllUsers") != null && applet.getParameter("installInAllUsers").equalsIgnoreCase("TRUE"));
			GXWSLocation = getGXWSLocation(applet.getParameter("GXWSLocation"));
			// Local copy used for every file path below; GXWSLocation itself goes into the
			// command-line property.
			String customGXWSLocation = GXWSLocation;
			File clientFile = new File(customGXWSLocation + File.separator + CLIENT_ARCHIVE);

			if (!clientFile.isFile())
				if (RuntimeLog != null && RuntimeLog.equalsIgnoreCase("TRUE"))
					MainLauncherRuntimeLog.runtimeLogger();

			// A missing VM value, or any value other than MICROSOFT or SUN after upper-casing and
			// trimming, becomes ANY.
			String vm = ((applet.getParameter("VM") == null) ? "ANY" : applet.getParameter("VM").toUpperCase().trim());
			if (!vm.equals("MICROSOFT") && !vm.equals("SUN"))
				vm = "ANY";

			System.out.println("Appname= " + appName);
			System.out.println("ServerName= " + serverName);
			System.out.println("MainName=" + mainName);
			System.out.println("VM= " + vm);
			if (customGXWSLocation != null)
				System.out.println("customGXWSLocation = " + customGXWSLocation);
			// Un-numbered GXWSArgs or applicationArgs parameters are never read; they only trigger
			// this hint and a beep.
			if (applet.getParameter("GXWSArgs") != null || applet.getParameter("applicationArgs") != null) {
				System.out.println();
				System.out.println("See documentation on how to pass arguments to GXWS: GXWSArgsXX & ApplicationArgsXX");
				beep();
			}

			// Get array of "GXWSArgsXX" values (if any, no checks on names)
			String retrievedArg;
			// Numbering starts at 1 and stops at the first gap, so GXWSArgs1 and GXWSArgs3 without
			// GXWSArgs2 yield only the first.
			for (int i = 1; (retrievedArg = applet.getParameter("GXWSArgs" + i)) != null; i++) {
				gxwsArgs.addElement(retrievedArg);
				System.out.println("GXWS Arg " + i + ": " + retrievedArg);
			}

			// Get array of "applicationArgsXX" values (if any, no checks on names)
			for (int i = 1; (retrievedArg = applet.getParameter("applicationArgs" + i)) != null; i++) {
				applicationArgs.addElement(retrievedArg);
				System.out.println("ApplicationArgs " + i + ": " + ((UNHIDE != null && UNHIDE.equalsIgnoreCase("TRUE")) ? retrievedArg : "## Hidden ##"));
			}

			// Do we have critical parameters ?
			if (appName == null || serverName == null || mainName == null) {
				// appName, serverName and mainName are required; a missing mainDesc is later
				// passed as an empty quoted argument.
				msgWrite("Cannot launch GeneXus Web Start: Missing parameters");
				beep();
				return;
			}

			// Check if we can use GXWS.JAR

			if (serverName.toUpperCase().startsWith("FILE")) {
				String uncServerName = "";
				// Restore the spaces at the paths instead of %20
				int oldIdx = 0;
				int newIdx = 0;
				while ((newIdx = serverName.indexOf("%20", oldIdx)) != -1) {
					uncServerName += serverName.substring(oldIdx, newIdx) + " ";
					oldIdx = newIdx +3;
				}
				uncServerName += serverName.substring(oldIdx);

				serverName = uncServerName;

				// If added FILE:// should check if a UNC is being used
				if (serverName.indexOf(':', 7) == -1) {
					// The first letter or digit after the prefix starts the possible UNC path
					for (int i = 7; i < serverName.length(); i++) {
						if (Character.isLetterOrDigit(serverName.charAt(i))) { // Just on 1st instance
							String possUNCServerName = "\\\\" + serverName.substring(i);
							if (new File(possUNCServerName).isDirectory()) { // Real UNC then ?
								serverName = "file://" + possUNCServerName;
								System.out.println("GXWS has detected that the serverName corresponds to a Shared Network Driver");
								System.out.println("GXWS will use '" + serverName + "' as the serverName");
							}
							break;
						}
					}
				}

				try {
					Properties GXWSIni = new Properties();
					FileInputStream appIni = new FileInputStream(customGXWSLocation + File.separator + APPLICATIONS_INI);
					GXWSIni.load(appIni);
					appIni.close();
					String strIniVersion = GXWSIni.getProperty(APPLICATIONS_INI_VERSION_ENTRY, "1.0.0.1");
					if (strIniVersion.equalsIgnoreCase("1.0.0.1")) {
						System.out.println();
						System.out.print("GXWS Launcher has detected that the currently installed version of GXWS is incompatible with the protocol used (FILE)");
						System.out.println(" therefore it will preemptively delete the currently installed version of GXWS.");

						// Removing the JAR makes the download step below fetch a fresh copy.
						clientFile.delete(); // remove it

						// If still exists...
						if (clientFile.isFile()) {
							System.out.println("GXWS Launcher could not delete the previous version!");
						}
						beep();

						// If still exists, ask the user to restart
						if (clientFile.isFile()) {
							System.out.println("GXWS Launcher could not delete the previous version!");
							System.out.println("File might be in use. Please restart your PC and try again");
							msgWrite("Please restart your PC and try again");
							return;
						}
					}

					beep();
				} catch (IOException e) {
				}
			}

			// Installed GXWS builds older than 179 are incompatible with HTTPS
			if (serverName.toUpperCase().startsWith("HTTPS")) {
				try {
					LineNumberReader ln = new LineNumberReader(new FileReader(customGXWSLocation + File.separator + APPLICATIONS_INI));
					String line = ln.readLine();
					String oldCurrentVersion = "";
					while (line != null) {
						if (line.trim().startsWith(GXWS_CURRENT_VERSION)) {
							oldCurrentVersion = line.substring(line.indexOf('=')).trim();
							break;
						}
						line = ln.readLine();
					}
					ln.close();
					// An empty version, meaning no matching line, skips deletion; a non-numeric
					// tail throws and the catch below leaves the JAR in place.
					if (!oldCurrentVersion.equals("") && (new Integer(oldCurrentVersion.substring(oldCurrentVersion.lastIndexOf('.') + 1)).intValue() < 179)) {
						System.out.println();
						System.out.print("GXWS Launcher has detected that the currently installed version of GXWS is incompatible with the protocol used (HTTPS)");
						System.out.println(" therefore it will preemptively delete the currently installed version of GXWS.");
						clientFile.delete(); // remove it
						// If still exists...
						if (clientFile.isFile()) {
							System.out.println("GXWS Launcher could not delete the previous version!");
							System.out.println("File might be in use. Please restart your PC and try again");
							msgWrite("Please restart your PC and try again");
							return;
						}
					}
				} catch (Exception e) { // File error => GXWS.JAR and APPLICATIONS.INI won't exist
				}
			}


			if (clientFile.isFile()) {
				try {
					checkZip(clientFile);
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println();
					System.out.print("GXWS Launcher has detected that the currently installed version of GXWS is corrupted");
					System.out.println(" therefore it will preemptively delete the file '" + customGXWSLocation + File.separator + CLIENT_ARCHIVE + "'");

					// Needed when checkZip failed in its first, sequential pass, which throws
					// without deleting; after a failed second pass the file is already gone.
					clientFile.delete(); // remove it

					beep();

					// If still exists, ask the user to restart
					if (clientFile.isFile()) {
						System.out.println("GXWS Launcher could not delete the previous version!");
						System.out.println("File might be in use. Please restart your PC and try again");
						msgWrite("Please restart your PC and try again");
						return;
					}
				}
			}

			// If GXWS.JAR is absent, download it
			if (!clientFile.isFile()) {
				// Create the directory to copy GXWS.JAR

				new File(customGXWSLocation).mkdirs();

				// A failed mkdirs is only reported; opening the output file below then fails, and
				// the outer catch returns.
				if (!new File(customGXWSLocation).isDirectory()) {
					System.err.println("ERROR: Couldn't create directory:'" + customGXWSLocation + "'");
					if (new File(customGXWSLocation).isFile())
						System.err.println("The path corresponds to a file!!!");
				}

				msgWrite("Retrieving GeneXus Web Start Client...");

				// Copy GXWS.JAR from the server to the GXWS directory
				try {
					// The JAR is fetched from serverName plus /GXWS.jar in CHUNK_SIZE pieces,
					// writing only the dataIn bytes each read returned.
					URL urlGXWSJar = new URL(serverName + "/" + CLIENT_ARCHIVE);
					FilterInputStream fis = new BufferedInputStream(urlGXWSJar.openStream());
					FileOutputStream fos = new FileOutputStream(customGXWSLocation + File.separator + CLIENT_ARCHIVE);

					int dataIn;
					byte dataByte[] = new byte[CHUNK_SIZE];

					try {
						while ((dataIn = fis.read(dataByte)) != -1)
							fos.write(dataByte, 0, dataIn);
						fis.close();
						fos.close();
					} catch (IOException e) {
						msgWrite("ERROR: " + e);
						System.err.println("An ERROR occurred when copying  " + CLIENT_ARCHIVE + " to '" + customGXWSLocation + File.separator + CLIENT_ARCHIVE + "'");
						System.err.println(getStackTraceAsString(e));
						beep();
						fos.close();
						// The partial copy is deleted so no truncated JAR stays at the install
						// path.
						new File(customGXWSLocation + File.separator + CLIENT_ARCHIVE).delete();
						fis.close();
						return;
					}
				} catch (Exception e) {
					// Covers failures before the copy loop, such as a bad URL, an unreachable
					// server or an output file that cannot be opened.
					System.err.println("An ERROR occurred when copying  " + CLIENT_ARCHIVE + " to '" + customGXWSLocation + File.separator + CLIENT_ARCHIVE + "'");
					msgWrite("ERROR: " + e);
					System.err.println(getStackTraceAsString(e));
					beep();
					return;
				}
			}

			// Build the command lines: "/d:" and "/cp:p" for jview, "-D" and "-cp" for java
			String jviewCPFlag = "";
			String customLocationProperty = "";
			if (GXWSLocation != null) {
				customLocationProperty = quoteArg("/d:GXWSLocation=" + GXWSLocation) + " "; 
				jviewCPFlag = quoteArg("-DGXWSLocation=" + GXWSLocation) + " ";
			}
			
			customLocationProperty += "/cp:p ";
			String cpFlag = jviewCPFlag + "-cp ";

			String execCmdLine = CLIENT_ARCHIVE + " " + CLIENT_CLASS + " " + quoteArg(serverName)
					+ " " + quoteArg(appName) + " " + quoteArg(mainName) + " " + quoteArg((mainDesc == null) ? "" : mainDesc);

			for (Enumeration e = gxwsArgs.elements(); e.hasMoreElements();)
				execCmdLine += " " + quoteArg((String) e.nextElement());
			// Application arguments get /A: inside the quotes, so x becomes "/A:x".
			for (Enumeration e = applicationArgs.elements(); e.hasMoreElements();)
				execCmdLine += " " + quoteArg("/A:" + e.nextElement());

			// Japanese message for Japanese locales
			if (!"ja".equalsIgnoreCase(System.getProperty("user.language", "en")))
				msgWrite("Launching GeneXus Web Start Client...");
			else
				msgWrite("\u30af\u30e9\u30a4\u30a2\u30f3\u30c8Genexus Web Start\u7740\u624b\u4e2d");

			System.out.println("GXWS Location: " + customGXWSLocation);
			
			System.err.println("Launching parameters: " + customLocationProperty + execCmdLine + "'");

			// Run the client VM from the GXWS directory.
			com.ms.wfc.io.File.setCurrentDirectory(customGXWSLocation);

			// Each exec that throws IOException falls through to the next executable, and the
			// first that starts ends the chain. exec does not wait for the process, so only a
			// failure to start is seen here.
			if (vm.equals("ANY")) {
				// Try the Microsoft VM first, then the Sun VM
				try {
					Runtime.getRuntime().exec("wjview.exe " + customLocationProperty + execCmdLine);
				} catch (IOException exxx) {
					try {
						Runtime.getRuntime().exec("jview.exe " + customLocationProperty + execCmdLine);
					} catch (IOException exx) {
						try {
							Runtime.getRuntime().exec("javaw.exe " + cpFlag + execCmdLine);
						} catch (IOException ex) {
							try {
								Runtime.getRuntime().exec("java.exe " + cpFlag + execCmdLine);
							}

							catch (IOException exc) {
								// Only the ANY chain starts the runtime logger when every VM
								// fails.
								MainLauncherRuntimeLog.runtimeLogger();
								msgWrite("Cannot find VM to start GeneXus Web Start");
								beep();
								return;
							}
						}
					}
				}
			}

			if (vm.equals("MICROSOFT")) {
				// Try to run with msjview
				try {
					Runtime.getRuntime().exec("wjview.exe " + customLocationProperty + execCmdLine);
				} catch (IOException exx) {
					try {
						Runtime.getRuntime().exec("jview.exe " + customLocationProperty + execCmdLine);
					} catch (IOException ex) {
						msgWrite("Cannot find VM to start GeneXus Web Start");
						beep();
						return;
					}
				}
			}

			if (vm.equals("SUN")) {
				try {
					Runtime.getRuntime().exec("javaw.exe " + cpFlag + execCmdLine);
				} catch (IOException ex) {
					try {
						Runtime.getRuntime().exec("java.exe " + cpFlag + execCmdLine);
					} catch (IOException exc) {
						msgWrite("Cannot find VM to start GeneXus Web Start");
						beep();
						return;
					}
				}
			}
		}

		catch (UnsatisfiedLinkError e) {
			// Reached when a native method such as the shell folder calls cannot be linked; other
			// exceptions are not caught here and leave launchGXWS.
			MainLauncherRuntimeLog.runtimeLogger();
			msgWrite("Cannot launch GeneXus Web Start from this applet");
			System.err.println(getStackTraceAsString(e));
			beep();
			return;
		}

		// Because every error path above returns first, the log is closed here only after a
		// launch.
		if (applet.getParameter("RuntimeLogAtEnd") != null && applet.getParameter("RuntimeLogAtEnd").equalsIgnoreCase("TRUE")) {
			MainLauncherRuntimeLog.closeAll();
		}

		if (applet.getParameter("AutoClose") != null && applet.getParameter("AutoClose").equalsIgnoreCase("TRUE")) {
			try {
				System.err.println("Closing browser window...");
				// JSObject is reached by reflection, so nothing here depends on that class at load
				// time; getWindow and then eval of self.close() ask the page to close its window,
				// and any error is only printed.
				Object window = Class.forName("netscape.javascript.JSObject").getDeclaredMethod("getWindow", new Class[] { Applet.class }).invoke(null, new Object[] { applet });
				Class.forName("netscape.javascript.JSObject").getMethod("eval", new Class[] { String.class }).invoke(window, new Object[] { "self.close();" });
			} catch (InvocationTargetException ee) {
				System.err.println("Attempt to close explorer window failed: ");
				ee.getTargetException().printStackTrace();
			} catch (Throwable ee) {
				ee.printStackTrace();
			}
		}
	}

	// Wraps a value in double quotes for a Windows command line, escaping
	// embedded quotes and the backslashes that precede them
	private static String quoteArg(String s) {
		StringBuffer sb = new StringBuffer("\"");
		int backslashes = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				backslashes++;
			} else {
				// Backslashes are copied as they come, and before a quote backslashes+1 more are
				// added, e.g. a, backslash, quote, b becomes a, three backslashes, quote, b.
				if (c == '"') {
					for (int j = 0; j <= backslashes; j++)
						sb.append('\\');
				}
				backslashes = 0;
			}
			sb.append(c);
		}
		// Trailing backslashes are doubled so the closing quote stays a delimiter, e.g. C:\dir\
		// becomes "C:\dir\\".
		for (int j = 0; j < backslashes; j++)
			sb.append('\\');
		sb.append('"');
		return sb.toString();
	}

	/**
	 * Shows one message on the label, on the browser status line and on System.out; applet must
	 * already be set, which launchGXWS does first.
	 */
	private void msgWrite(String msg) {
		lblLauncher.setText(msg);
		applet.showStatus(msg);
		System.out.println(msg);
	}

	private void beep() {
		Toolkit.getDefaultToolkit().beep();
		Toolkit.getDefaultToolkit().beep();
		Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Reads every entry fully twice, first as a stream and then through ZipFile; an empty file or
	 * any read error throws IOException. Only a failure in the second pass truncates and deletes
	 * the file.
	 */
	public static void checkZip(File f) throws IOException {

		// Zero-length JARs are invalid
		if (f.length() == 0L)
			throw new IOException(f.getName() + " is not a valid JAR file");
		// First pass: read every entry sequentially
		FileInputStream zin = new FileInputStream(f);
		try {
			ZipInputStream zis = new ZipInputStream(zin);
			DataInputStream ins = new DataInputStream(new BufferedInputStream(zis));
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				// Entries whose size is unknown while streaming are skipped here and read only in
				// the ZipFile pass.
				if (ze.getSize() < 0) { // if size of entry is unknown
					zis.closeEntry();
					continue;
				}
				byte[] ba = new byte[(int) ze.getSize()];
				// readFully throws EOFException when an entry yields fewer bytes than its declared
				// size, which is how a truncated archive is caught.
				ins.readFully(ba);
				zis.closeEntry();
			}
			zis.close();
			ins.close();
		} finally {
			zin.close();
		}

		// Second pass: read every entry through ZipFile; on failure the file is
		// truncated and deleted
		ZipFile zout = null;
		try {
			zout = new ZipFile(f);
			Enumeration en = zout.entries();
			while (en.hasMoreElements()) {
				ZipEntry ze = (ZipEntry) en.nextElement();
				byte[] ba = new byte[(int) ze.getSize()];
				DataInputStream ins = new DataInputStream(new BufferedInputStream(zout.getInputStream(ze)));
				ins.readFully(ba);
				ins.close();
			}
			zout.close();
		} catch (IOException e) {
			if (zout != null)
				zout.close();
			// Force delete so we can re-download
			FileOutputStream fos = new FileOutputStream(f);
			fos.write("".getBytes()); // Truncate the file before deleting it
			fos.close();
			f.delete();
			// Rethrown so launchGXWS reports the corruption and checks whether the file is gone.
			throw e;
		}
	}

	///////////////////////////////////////////////////////////////
	// Applet true starting point

	public void start() {
		// Runs the full launch on every applet start.
		launchGXWS(this);
	}

	public static String getStackTraceAsString(Throwable x) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The autoflushing PrintWriter pushes the trace into the byte buffer, so toString holds
		// the full text, decoded with the default charset.
		PrintWriter p = new PrintWriter(o, true);
		x.printStackTrace(p);
		return o.toString();
	}

	private static native boolean SHGetSpecialFolderLocation(
			int hOwner,
			int nFolder,
			int[] pidl
			);

	public static final int COMMON_APPDATA = 0x23;

	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

}
