// Stand-in for the web browser that hosts the launcher applet: it reads the page's
// <applet code="..."> and <param name="..." value="..."> tags, runs the applet in a
// Frame as a browser does, and shows the applet's status in a line under it.
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class Browser implements AppletStub, AppletContext {
	public Frame frame = new Frame("Browser");
	public Label status = new Label();
	private Applet applet;
	private Hashtable params;

	// Hosts the applet with the page's parameters: init() then start()
	public Browser(Applet _applet, Hashtable _params) {
		applet = _applet;
		params = new Hashtable();
		for (Enumeration e = _params.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			params.put(name.toLowerCase(), _params.get(name));
		}
		applet.setStub(this);
		frame.add(applet, BorderLayout.CENTER);
		frame.add(status, BorderLayout.SOUTH);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				frame.dispose();
			}
		});
		frame.setSize(640, 240);
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
	}

	public static void main(String[] args) throws Exception {
		FileInputStream in = new FileInputStream(args[0]);
		byte[] page = new byte[in.available()];
		in.read(page);
		in.close();
		String html = new String(page, "UTF-8");
		String code = null;
		Hashtable pageParams = new Hashtable();
		for (int start = html.indexOf('<'); start != -1; start = html.indexOf('<', start + 1)) {
			String tag = html.substring(start + 1, Math.max(start + 1, html.indexOf('>', start)));
			String tagName = tag.trim().toLowerCase();
			if (tagName.startsWith("applet"))
				code = attribute(tag, "code");
			else if (tagName.startsWith("param"))
				pageParams.put(attribute(tag, "name"), attribute(tag, "value"));
		}
		if (code.endsWith(".class"))
			code = code.substring(0, code.length() - 6);
		new Browser((Applet) Class.forName(code).newInstance(), pageParams);
	}

	// The double-quoted value of an attribute of a tag
	private static String attribute(String tag, String name) {
		int idx = tag.toLowerCase().indexOf(name + "=\"");
		if (idx == -1)
			return "";
		idx += name.length() + 2;
		return tag.substring(idx, tag.indexOf('"', idx));
	}

	public String getParameter(String name) {
		return (String) params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void showStatus(String msg) {
		status.setText(msg);
	}

	public boolean isActive() {
		// Always true here, even before start() or after the frame is disposed, whereas a browser
		// reports an applet as active only between start() and stop().
		return true;
	}

	public URL getDocumentBase() {
		// Gives null here, whereas a browser's applet stub returns the URL of the page holding the
		// applet.
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration getApplets() {
		// Gives null here, whereas an AppletContext is meant to return an Enumeration of the
		// page's applets.
		return null;
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return null;
	}
}
