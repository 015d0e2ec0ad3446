package com.obnefen.eas.jspc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Test if a given InputStream contains XML.
 * If so, then it must be a JSP Document and NOT a JSP Page.
 *
 * The stream is said to be XML if the first non-empty non-comment line,
 * after any DOCTYPE and XML declarations, starts with:
 * <jsp:root or <root xmlns:jsp
 *
 * hasDocType[0] is set if a DOCTYPE declaration occurs before that line.
 */
public class IsXML {

    public final static int READAHEAD = 1024;

    public static boolean isXML(InputStream in, boolean[] hasDocType) throws IOException {
        // Uses the platform default charset. The buffer reads ahead up to READAHEAD chars, so more
        // of the stream is consumed than the lines inspected.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in),READAHEAD);
        String line;
        // Reset first, so a reused array never keeps an earlier true.
        hasDocType[0] = false;
        while (true) {
            line = reader.readLine();
            if (line == null) return false;
            line = line.trim();
            // A comment may span several lines until "-->", and any text after it on the closing
            // line is still checked.
            int idx = line.indexOf("<!--");
            if (idx != -1) {
                while (line != null) {
                    int idx2 = line.indexOf("-->",idx);
                    if (idx2 != -1) {
                        line = line.substring(idx2+3).trim();
                        break;
                    }
                    line = reader.readLine();
                }
                // An unterminated comment means the stream is not XML.
                if (line == null) return false;
            }
            // Blank lines and lines left empty after a comment are skipped.
            if (line.length() == 0) continue;
            if (line.startsWith("<!DOCTYPE")) {
                hasDocType[0] = true;
                continue;
            }
            if (line.startsWith("<?xml")) {
                continue;
            }
            break;
        }
        // The match is case-sensitive and applies only at the start of the line.
        if (line.startsWith("<jsp:root")) {
            return true;
        } else if (line.startsWith("<root xmlns:jsp")) {
            return true;
        } else {
            return false;
        }
    }
}
