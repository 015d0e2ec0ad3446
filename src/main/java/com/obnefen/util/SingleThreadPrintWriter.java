package com.obnefen.util;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter over a writer that only one thread uses at a time, such as the JspWriter of a
 * page handed to an included resource. Like any PrintWriter it reports write errors through
 * checkError instead of throwing them.
 */
public class SingleThreadPrintWriter extends PrintWriter
{
    public SingleThreadPrintWriter(Writer out)
    {
        super(out);
    }
}
