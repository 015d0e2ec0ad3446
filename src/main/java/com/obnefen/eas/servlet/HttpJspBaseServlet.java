package com.obnefen.eas.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * Superclass of the servlets generated from JSP pages. The servlet life cycle is handed on to
 * the JSP life cycle: init to jspInit, destroy to jspDestroy and service to _jspService.
 */
public abstract class HttpJspBaseServlet extends HttpServlet implements HttpJspPage {

    public final void init(ServletConfig config) throws ServletException {
        super.init(config);
        jspInit();
    }

    /**
     * Pages may override this in a declaration.
     */
    public void jspInit() {
    }

    public final void destroy() {
        jspDestroy();
    }

    /**
     * Pages may override this in a declaration.
     */
    public void jspDestroy() {
    }

    public final void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        _jspService(request, response);
    }

    public abstract void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;
}
