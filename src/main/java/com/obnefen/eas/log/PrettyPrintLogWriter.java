/*
 * Writes each log record to a PrintWriter as a readable text block: a header with the level and
 * date, the message, an optional plain stack trace and a closing marker. Like the XML writer, it
 * builds the block first, prints it and flushes once per record. It locks a shared static date
 * formatter.
 */
package com.obnefen.eas.log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrettyPrintLogWriter implements LogWriter {
    protected PrintWriter pw;
    protected String newLine;


    public PrettyPrintLogWriter(PrintWriter pw) {
        // The platform line separator is read once here and used inside each block; println adds
        // its own separator after the block.
        newLine = System.getProperty("line.separator");
        this.pw = pw;
    }


    static SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy:HH:mm:ss");


    protected String getDate() {
        // The lock is needed because SimpleDateFormat is not thread-safe and this one static
        // instance is shared by all writers and threads.
        synchronized (formatter) {
            return formatter.format(new Date());
        }
    }


    protected String getStackTrace(Throwable exception) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Unlike the XML writer, the trace is raw text with no CDATA; the local pw shadows the
        // field, so closing it leaves the log stream open.
        exception.printStackTrace(pw);

        String result = sw.toString();

        pw.close();

        try {
            sw.close();
        }
        catch (IOException ignored) {
        }

        return result;
    }


    public void writeDebug(String msg, Throwable exception) throws IOException {
        StringBuffer sb = new StringBuffer();

        sb.append("[ DEBUG -- ");
        sb.append(getDate());
        sb.append(" ------------------------------");
        sb.append(newLine);
        sb.append(msg);
        sb.append(newLine);

        if (exception != null) {
            sb.append(getStackTrace(exception));
            sb.append(newLine);
        }

        // For msg x and no exception the block is the header "[ DEBUG -- date
        // ------------------------------", a line x and a line "-]", then a blank line, because
        // the text already ends with newLine and println adds another.
        sb.append("-]");
        sb.append(newLine);

        pw.println(sb.toString());
        pw.flush();
    }


    public void writeError(String msg, Throwable exception) throws IOException {
        StringBuffer sb = new StringBuffer();

        sb.append("[ ERROR -- ");
        sb.append(getDate());
        sb.append(" ------------------------------");
        sb.append(newLine);
        sb.append(msg);
        sb.append(newLine);

        if (exception != null) {
            sb.append(getStackTrace(exception));
            sb.append(newLine);
        }

        sb.append("-]");
        sb.append(newLine);

        pw.println(sb.toString());
        pw.flush();
    }

    public void writeEvent(String msg, Throwable exception) throws IOException {
        StringBuffer sb = new StringBuffer();

        sb.append("[ EVENT -- ");
        sb.append(getDate());
        sb.append(" ------------------------------");
        sb.append(newLine);
        sb.append(msg);
        sb.append(newLine);

        if (exception != null) {
            sb.append(getStackTrace(exception));
            sb.append(newLine);
        }

        sb.append("-]");
        sb.append(newLine);

        pw.println(sb.toString());
        pw.flush();
    }

    public void writeWarning(String msg, Throwable exception) throws IOException {
        StringBuffer sb = new StringBuffer();

        sb.append("[ WARNING -- ");
        sb.append(getDate());
        sb.append(" ------------------------------");
        sb.append(newLine);
        sb.append(msg);
        sb.append(newLine);

        if (exception != null) {
            sb.append(getStackTrace(exception));
            sb.append(newLine);
        }

        sb.append("-]");
        sb.append(newLine);

        pw.println(sb.toString());
        pw.flush();
    }


    public void close() throws IOException {
        pw.close();
    }
}
