// Stand-in for the client that the launcher starts (the real one can't be had here):
// it writes GXWS.log in its working directory, the GXWSLocation property on the first
// line, then each argument on a line of its own.
package com.genexus.deployment.client;

import java.io.FileOutputStream;

public class GXWS {
	public static void main(String[] args) throws Exception {
		StringBuffer log = new StringBuffer(System.getProperty("GXWSLocation") + "\n");
		for (int i = 0; i < args.length; i++)
			log.append(args[i] + "\n");
		FileOutputStream out = new FileOutputStream("GXWS.log");
		out.write(log.toString().getBytes("UTF-8"));
		out.close();
	}
}
