// Stand-in for the Microsoft VM's com.ms.security.PolicyEngine: this VM trusts the launcher.
package com.ms.security;

public class PolicyEngine {
	public static void assertPermission(PermissionID id) {
	}
}
