// Stand-in for the Microsoft VM's com.ms.wfc.app.SystemInformation: the special folder
// is the user's application-data folder, APPDATA when it is set, else the home folder.
package com.ms.wfc.app;

public class SystemInformation {
	public static String getSpecialFolderPath(int folder) {
		String appData = System.getenv("APPDATA");
		return (appData != null) ? appData : System.getProperty("user.home");
	}
}
