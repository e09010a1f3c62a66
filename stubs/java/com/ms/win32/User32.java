// Stand-in for the Microsoft VM's com.ms.win32.User32. Loading it loads win32.c's library,
// which also holds the shell functions that MainLauncher declares native.
package com.ms.win32;

public class User32 {
	static {
		System.loadLibrary("win32");
	}

	// There is no desktop window handle here
	public static int GetDesktopWindow() {
		return 0;
	}
}
