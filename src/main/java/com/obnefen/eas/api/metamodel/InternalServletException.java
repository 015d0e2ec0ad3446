/*
 * Servlet unavailability exception whose message is the optional text followed by the cause's
 * stack trace, with angle brackets escaped for HTML, and which keeps the cause as its chained
 * cause.
 */
package com.obnefen.eas.api.metamodel;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.servlet.UnavailableException;

public class InternalServletException extends UnavailableException
{
	public InternalServletException(String errorMessage) {
		this(errorMessage, null);	
	}
	
	public InternalServletException(Throwable ex) {
		this(null, ex);	
	}
	
	public InternalServletException(String msg, Throwable ex)
	{
		// The 10 is the UnavailableException seconds argument, marking the failure as temporary.
		super(makeString(msg, ex), 10);
		
		initCause(ex);
	}
	
	static String makeString(String msg, Throwable ex)
    {
		// A null message becomes empty; the message itself is never escaped, only the stack trace
		// below is.
		String messageHtml = (msg == null ? "" : msg);
		
		if (ex == null)
			return messageHtml;
		
        CharArrayWriter carr = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(carr);
        ex.printStackTrace(pw);
        pw.close();
        
        return messageHtml + convertHtml(carr.toString());
    }

    /**
     * Only < and > are replaced; for example List<String> becomes List&lt;String&gt; while &
     * passes through unchanged.
     */
    static String convertHtml(String html)
    {
        StringBuffer res = new StringBuffer();
        
        for (int i = 0; i < html.length(); i++) {
            if (html.charAt(i) == '<')
                res.append("&lt;");
            else if (html.charAt(i) == '>')
                res.append("&gt;");
            else
                res.append(html.charAt(i));
        }
        
        return res.toString();
    }
}
