// Stand-in for the Microsoft VM's com.ms.win32.Ole32: win32.c allocates no item lists.
package com.ms.win32;

public class Ole32 {
	public static void CoTaskMemFree(int pv) {
	}
}
