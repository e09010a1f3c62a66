// Stand-in for the browser's JavaScript bridge, netscape.javascript.JSObject: the window
// is the applet's top-level AWT window, and the only script it runs is "self.close();".
package netscape.javascript;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Window;

public class JSObject {
	private Window window;

	private JSObject(Window _window) {
		window = _window;
	}

	public static JSObject getWindow(Applet applet) {
		Component c = applet;
		while (c != null && !(c instanceof Window))
			c = c.getParent();
		return new JSObject((Window) c);
	}

	public Object eval(String script) {
		if (!script.equals("self.close();"))
			throw new RuntimeException("No JavaScript engine to run: " + script);
		window.dispose();
		return null;
	}
}
