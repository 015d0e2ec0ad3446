/*
 * Serves a text file of a web application as an HTML page with numbered lines, and can highlight
 * one requested line. doGet takes the file name from the path info. A name ending in .java is
 * resolved against the generated-classes directory and must lie inside it. Any other name is
 * opened through the module's root directory handle. The stream is read by writeAsHtmlPre, which
 * also gets this servlet's own URI for building links, and is closed afterwards. setWebApplication
 * must be called before requests arrive, since the lookups and the page title read that field.
 */
package com.obnefen.eas.web.servlet;

import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.web.metamodel.impl.ContainerJSPComponent;
import com.obnefen.util.dir.FileHandle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class ShowFileServlet extends HttpServlet
{
	private static final Category log = Category.getInstance(ShowFileServlet.class);

	/**
	 * Set through setWebApplication. The non-.java branch casts it to J2EEModule.
	 */
	private WebConApplication webApplication;

	public void setWebApplication(WebConApplication webApplication)
	{
		this.webApplication = webApplication;
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		String contextPath = req.getContextPath();
		String servletPath = req.getServletPath();
		
		String path = req.getPathInfo();
		if (path == null)
		{
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "missing file path");
			return;
		}
		while (path.startsWith("/")) path = path.substring(1);
		
		// Cuts the name at the first '?', so "x.jsp?y" is looked up as "x.jsp".
		int idx = path.indexOf('?');
		if(idx != -1)
		{
			path = path.substring(0, idx);
		}
		
		// Base URI of this servlet; writeAsHtmlPre prefixes it to the links it builds to other
		// files.
		String uri = contextPath + servletPath;
		
		String warArchivePath = null;
		String genClassesPath = null;
		
		// Only a name ending in ".java" goes to the generated classes. Every other name, including
		// an empty one left after stripping, is looked up in the WAR.
		if (path.endsWith(".java")) 
		{
			genClassesPath = path;
		}
		else 
		{
			warArchivePath = path;
		}

		String line = req.getParameter("line");
		
		if (warArchivePath == null && genClassesPath == null)
		{
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "missing file path");
			return;
		}
		
		// A value of -1 means no line is highlighted. A missing or non-numeric line parameter
		// leaves it at -1, because the empty catch ignores the parse error.
		int lineNo = -1;

		if (line != null)
		{
			try
			{
				lineNo = Integer.parseInt(line);
			}
			catch (NumberFormatException e)
			{
			}
		}

		InputStream is;
		String name;

		if (genClassesPath != null) 
		{
			File genClassesDir = ContainerJSPComponent.getGenclassDir(webApplication);
			
			File javaFile = new File(genClassesDir, genClassesPath);
			// The containment check runs before the existence check. A name such as "../x.java"
			// that resolves outside the generated-classes directory gets the same 404 as a missing
			// file.
			if (!isWithinDirectory(genClassesDir, javaFile) || !javaFile.exists())
			{
				res.sendError(HttpServletResponse.SC_NOT_FOUND, "File "+javaFile+" does not exist");
				return;
			}
			
			is = new FileInputStream(javaFile);
			name = javaFile.getName();
		}
		
		else 
		{
			String warPath = warArchivePath.startsWith("/") ? warArchivePath.substring(1) : warArchivePath;
			
			// A null handle from the root directory means the file is absent, and the request gets
			// a 404.
			FileHandle handle = ((J2EEModule)webApplication).getRootDir().openFile(warPath);
			
			if(handle != null) 
			{
				name = warPath;
				is = handle.getInputStream();
			}
			else 
			{
				res.sendError(HttpServletResponse.SC_NOT_FOUND, "File " + warPath + " not found");
				return;
			}
		}
		
		// No charset is passed, so the file is decoded with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		try
		{
			PrintWriter out = res.getWriter();
			
			String applicationName = webApplication.getName();
			// For example, application "shop" and file "Foo.java" give the title "shop:Foo.java".
			String title = ((applicationName != null) ? applicationName + ":" + name : name);
				
			writeAsHtmlPre(title, in, out, lineNo, uri);
		}
		finally
		{
			// Closing in finally releases the file stream even when writing the page throws.
			in.close();
		}
	}

	/**
	 * Table layout: one row per line. Each row has a right-aligned number cell holding an anchor
	 * named after the line number, and a preformatted cell with the escaped text.
	 */
	protected void writeAsHtmlTable(String title, BufferedReader in, PrintWriter out) throws IOException
	{
		out.print("<HTML><HEAD><TITLE>");
		print(out, title);
		out.print("</TITLE></HEAD><BODY>");

		out.print("<H1>");
		print(out, title);
		out.print("</H1>");

		out.println("<TABLE border=\"0\">");
		int lineNumber = 0;

		while (true)
		{
			String line = in.readLine();

			if (line == null)
				break;

			lineNumber++;

			out.print("<TR>");
			out.print("<TD align=\"right\" nowrap>");
			out.print("<A NAME=\"");
			out.print(lineNumber);
			out.print("\">");
			out.print(lineNumber);
			out.print(":</TD>");

			out.print("<TD align=\"left\" nowrap><pre>");
			print(out, line);
			out.print("</pre></TD>");

			out.print("</TR>");
		}

		out.println("</TABLE>");
		out.print("</BODY></HTML>");
	}

	protected void writeAsHtmlPre(String title, BufferedReader in, PrintWriter out, int lineNo, String uri) throws IOException
	{
		out.print("<HTML><HEAD><TITLE>");
		print(out, title);
		out.print("</TITLE></HEAD><BODY>");

		out.print("<H1>");
		print(out, title);
		out.print("</H1>");

		out.println("<p><pre>");

		String leading = "    ";

		int lineNumber = 0;
		int lineNumberLength = 1;
		
		int anchorLine = lineNo - 7;
		if(anchorLine < 1) anchorLine = 1;
		
		while (true)
		{
			String line = in.readLine();

			if (line == null)
				break;

			lineNumber++;

			String ln = "" + lineNumber;

			if (ln.length() > lineNumberLength)
			{
				lineNumberLength++;

				if (leading.length() > 0)
				{
					leading = leading.substring(1);
				}
			}

			// This red bold tag is closed after the line text below.
			if (lineNo == lineNumber)
			{
				out.print("<b style=\"color:RED\">");
			}

			if (anchorLine == lineNumber)
			{
				out.print("<a name=\"");
				out.print(lineNo);
				out.print("\">");
			}

			out.print(leading);
			out.print(lineNumber);
			out.print(":");

			if (anchorLine == lineNumber)
			{
				out.print("</a>");
			}

			out.print(" ");

			line = escape(line);
			line = line.replaceAll("&nbsp;/\\*@([^:]+):(\\d+)\\*/&nbsp;", "<b style=\"color:BLUE\"><a href=\"" + uri + "/$1?line=$2#$2\">");
			line = line.replaceAll("&nbsp;/\\*@\\*/&nbsp;", "</a></b>");

			out.print(line);

			if (lineNo == lineNumber)
			{
				out.print("</b>");
			}

			out.println();
		}

		out.println("</pre><p>");
		out.print("</BODY></HTML>");
	}

	/**
	 * A separator is appended before the prefix test, so a sibling such as /gen2/x does not match
	 * /gen. The directory itself does not count as inside.
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
		{
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Writes the same escaping as escape straight to the writer. Only space, <, > and & are
	 * replaced.
	 */
	private void print(PrintWriter out, String path)
	{
		for (int i = 0; i < path.length(); i++)
		{
			char c = path.charAt(i);

			switch (c)
			{
				case ' ':
					out.print("&nbsp;");
					break;
				case '<':
					out.print("&lt;");
					break;
				case '>':
					out.print("&gt;");
					break;
				case '&':
					out.print("&amp;");
					break;

				default:
					out.print(c);
					break;
			}
		}
	}

	/**
	 * Returns the escaped text instead of writing it, so writeAsHtmlPre can run its marker
	 * replacements on the result.
	 */
	private String escape(String path)
	{

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < path.length(); i++)
		{
			char c = path.charAt(i);

			switch (c)
			{
				case ' ':
					sb.append("&nbsp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;

				default:
					sb.append(c);
					break;
			}
		}

		return sb.toString();
	}
}
