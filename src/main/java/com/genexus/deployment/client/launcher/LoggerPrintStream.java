/*
 * Collects text passed to print until a println arrives, then sends the whole line to the shared
 * runtime log as standard output or standard error, chosen by the flag fixed at construction. It
 * also writes that line with a CRLF ending to the wrapped stream. Only the String, Object and
 * no-argument overloads are overridden here.
 */
package com.genexus.deployment.client.launcher;

import java.io.OutputStream;
import java.io.PrintStream;

/////////////////////////////////////////////////////////////////////////////////////
// COPIES EVERY PRINTED LINE (STD OR ERR) TO THE RUNTIME LOG AND TO THE WRAPPED STREAM

class LoggerPrintStream extends PrintStream {
    MainLauncherRuntimeLog LOG;
    private boolean isStdOut;
    /**
     * Pending text from print calls, emptied only after a println has logged, written and flushed
     * it.
     */
    String buffer;

    LoggerPrintStream(OutputStream _stream, boolean _isStdOut) {
        super(_stream);
        LOG = MainLauncherRuntimeLog.log;
        buffer = "";
        isStdOut = _isStdOut;
    }

    public synchronized void print(String msg) {
        buffer += msg;
    }

    public synchronized void println(String msg) {
        try {
            buffer += msg;
            if (isStdOut)
                LOG.addStdOut(buffer);
            else
                LOG.addStdErr(buffer);
            // The CRLF is added only to the bytes written, not to the text sent to the log.
            out.write((buffer + "\r\n").getBytes());
            out.flush();
            // Reached only when every step above succeeds; on any exception the text stays in the
            // buffer and the next println sends it again.
            buffer = "";
        } catch (Throwable outEx) {
        }
    }

    public void println() {
        println("");
    }

    public void println(Object obj) {
        println(String.valueOf(obj));
    }
}
