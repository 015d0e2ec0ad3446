package com.obnefen.eas.servlet;

/**
 * Implemented by every tag handler the JSP compiler generates from a tag file.
 */
public interface ObnefenGeneratedTag {

    /**
     * Returns the names of the files the tag file included statically, or null.
     */
    public String[] getStaticIncludedFiles();
}
