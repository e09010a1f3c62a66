// Stand-in for the Microsoft VM's com.ms.wfc.io.File: changes the process's working
// directory (chdir in win32.c), which the VMs that it starts then inherit.
package com.ms.wfc.io;

public class File {
	static {
		System.loadLibrary("win32");
	}

	public static native void setCurrentDirectory(String path);
}
