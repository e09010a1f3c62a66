package com.genexus.deployment.client.launcher;

import java.applet.Applet;

/////////////////////////////////////////////////////////////////////////////////////
// LETS ANOTHER APPLET HAND ITS OWN PARAMETERS TO THE LAUNCHER

public interface ILauncher {
	void launchGXWS(Applet applet);
}
