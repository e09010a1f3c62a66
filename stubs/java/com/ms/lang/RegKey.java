// Stand-in for the Microsoft VM's com.ms.lang.RegKey, the Windows registry:
// here the keys and values are kept in java.util.prefs.
package com.ms.lang;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class RegKey {
	// HKEY_LOCAL_MACHINE & 0xFF
	private static final int LOCAL_MACHINE = 2;

	private Preferences root;
	private String path;

	public RegKey(int rootKey, String key, int access) {
		root = (rootKey == LOCAL_MACHINE) ? Preferences.systemRoot() : Preferences.userRoot();
		path = key.replace('\\', '/');
	}

	// The value, or null when the key or the value is missing
	public String getStringValue(String name) {
		try {
			if (!root.nodeExists(path))
				return null;
		} catch (BackingStoreException e) {
			return null;
		}
		return root.node(path).get(name, null);
	}

	public void close() {
	}
}
