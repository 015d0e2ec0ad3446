package com.obnefen.eas.jspc;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter that understands the notion of indentation and newlines.
 * The println method signals a pending newline rather than immediately
 * writing one.  The newline is written if further data is written
 * after the pending flag has been set.  This behavior helps eliminate
 * excess whitespace.
 */
public class  FormattingPrintWriter extends PrintWriter
{
	/**
	 * Each level indents four spaces.
	 */
	int indent = 0;
    String lineSeparator;
    String newlineAndIndent;
    boolean pendingNewline = false;

	public FormattingPrintWriter(Writer out) {
		super(out);
        lineSeparator = System.getProperty("line.separator");
        calcNewlineAndIndent();
	}

    // Replaces the chained writer inherited from PrintWriter.
    public void setWriter(Writer writer) {
        // out is the Writer that PrintWriter writes through. Replacing it redirects all later
        // output, including a newline that is still pending.
        this.out = writer;
    }

    public Writer getWriter() {
        return out;
    }

	public void incr() {
		indent++;
        calcNewlineAndIndent();
	}

	public void decr() {
		// There is no lower bound. Below zero the loop adds no spaces, so the indent is simply
		// empty.
		indent--;
        calcNewlineAndIndent();
	}

    private void calcNewlineAndIndent() {
        StringBuffer sb = new StringBuffer();
        sb.append(lineSeparator);
        // For example, indent 2 gives the line separator followed by 8 spaces.
        for (int i=0; i<indent*4; i++) {
            sb.append(' ');
        }
        newlineAndIndent = sb.toString();
    }

	/**
	 * Consecutive println calls each emit one newline except the last, which stays pending and is
	 * dropped unless more output follows.
	 */
	public void println() {
        writePendingNewline();
        pendingNewline = true;
	}

	public void write(int c) {
        // Every write path emits the pending newline first, using the indent in force at that
        // moment, so incr or decr after println affects the next line.
        writePendingNewline();
        super.write(c);
	}

	public void write(char[] buf, int off, int len) {
        writePendingNewline();
        super.write(buf, off, len);
	}

	public void write(String s, int off, int len) {
        writePendingNewline();
        super.write(s,off,len);
	}

    public void close() {
        writePendingNewline();
        super.close();
    }

    private void writePendingNewline() {
        if (pendingNewline) {
            pendingNewline = false;
            try {
                // Writes to out directly, bypassing this class's write methods, which would check
                // the pending flag again.
                out.write(newlineAndIndent);
            }catch(IOException e) {
                // The error is reported through checkError, as PrintWriter does.
                setError();
            }
        }
    }
}
