package com.obnefen.eas.servlet;

/**
 * Implemented by every servlet the JSP compiler generates. The container asks it for the files
 * the page included statically, to decide whether the page must be compiled again.
 */
public interface ObnefenGeneratedServlet {

    /**
     * Returns the names of the statically included files, relative to the web application root,
     * or null if none was recorded.
     */
    public String[] getStaticIncludedFiles();
}
