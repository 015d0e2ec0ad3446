/*
 * Writes each log record to a PrintWriter as one line of XML-like markup. An element named after
 * the level holds the date, the message in CDATA and, when an exception is given, its stack trace.
 * Each write method builds the whole record in a StringBuffer, prints it with println and flushes
 * straight away. All instances share one static date formatter.
 */
package com.obnefen.eas.log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultLogWriter implements LogWriter {
    protected PrintWriter pw;


    public DefaultLogWriter(PrintWriter pw) {
        this.pw = pw;
    }


    /**
     * SimpleDateFormat is not thread-safe, and this single instance serves every writer and
     * thread, so getDate locks on it; the pattern gives two-digit day and month, a four-digit
     * year, then 24-hour time.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy:HH:mm:ss");


    protected String getDate() {
        synchronized (formatter) {
            return formatter.format(new Date());
        }
    }


    protected String getStackTrace(Throwable exception) {
        StringWriter sw = new StringWriter();
        // This local PrintWriter shadows the field, so closing it below closes only the in-memory
        // buffer and leaves the log stream open.
        PrintWriter pw = new PrintWriter(sw);
        pw.print("<![CDATA[");
        exception.printStackTrace(pw);
        pw.print("]]>");

        // The text is read before closing; StringWriter.close has no effect but declares
        // IOException, hence the empty catch.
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

        sb.append("<debug>");
        sb.append("<date>");
        sb.append(getDate());
        sb.append("</date>");
        sb.append("<msg>");
        sb.append("<![CDATA[");
        // A null msg is appended as the text null; for msg x and no exception the line is
        // <debug><date>…</date><msg><![CDATA[x]]> </msg></debug>.
        sb.append(msg);
        sb.append("]]> ");
        sb.append("</msg>");

        if (exception != null) {
            sb.append("<exception>");
            sb.append(getStackTrace(exception));
            sb.append("</exception>");
        }

        sb.append("</debug>");

        // PrintWriter never throws IOException, because a failed write only sets its error flag,
        // so these methods do not raise the declared exception themselves.
        pw.println(sb.toString());
        pw.flush();
    }


    public void writeError(String msg, Throwable exception) throws IOException {
        StringBuffer sb = new StringBuffer();

        sb.append("<error>");
        sb.append("<date>");
        sb.append(getDate());
        sb.append("</date>");
        sb.append("<msg>");
        sb.append("<![CDATA[");
        sb.append(msg);
        sb.append("]]> ");
        sb.append("</msg>");

        if (exception != null) {
            sb.append("<exception>");
            sb.append(getStackTrace(exception));
            sb.append("</exception>");
        }

        sb.append("</error>");

        pw.println(sb.toString());
        pw.flush();
    }

    public void writeEvent(String msg, Throwable exception) throws IOException {
        StringBuffer sb = new StringBuffer();

        sb.append("<event>");
        sb.append("<date>");
        sb.append(getDate());
        sb.append("</date>");
        sb.append("<msg>");
        sb.append("<![CDATA[");
        sb.append(msg);
        sb.append("]]> ");
        sb.append("</msg>");

        if (exception != null) {
            sb.append("<exception>");
            sb.append(getStackTrace(exception));
            sb.append("</exception>");
        }

        sb.append("</event>");

        pw.println(sb.toString());
        pw.flush();
    }

    public void writeWarning(String msg, Throwable exception) throws IOException {
        StringBuffer sb = new StringBuffer();

        sb.append("<warning>");
        sb.append("<date>");
        sb.append(getDate());
        sb.append("</date>");
        sb.append("<msg>");
        sb.append("<![CDATA[");
        sb.append(msg);
        sb.append("]]> ");
        sb.append("</msg>");

        if (exception != null) {
            sb.append("<exception>");
            sb.append(getStackTrace(exception));
            sb.append("</exception>");
        }

        sb.append("</warning>");

        pw.println(sb.toString());
        pw.flush();
    }


    public void close() throws IOException {
        pw.close();
    }
}
