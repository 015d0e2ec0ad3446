/*
 * Checks how Getopt handles single-dash long options as the command-line tools pass them. Each
 * getopt() call returns the short character of the next option, and getOptarg() returns its value,
 * until getopt() returns -1; getOtherArguments() then gives the remaining operands. The second
 * test expects IllegalArgumentException when an option that requires a value is the last argument.
 */
package com.obnefen.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class GetoptTest {

    // The options of "eas server wait", as the CLI tools define them.
    static final LongOpt[] OPTIONS = {
        new LongOpt("server", 1, null, 's'),
        new LongOpt("domain", 1, null, 'd'),
        new LongOpt("help", 0, null, 'h'),
        new LongOpt("timeout", 1, null, 't'),
        new LongOpt("interval", 1, null, 'i'),
    };

    @Test
    void parsesLongOptionsAsTheCommandLineToolsDo() {
        // The short option string mirrors OPTIONS: a colon after a letter marks an option that
        // takes a value, as has_arg 1 does in the long form.
        Getopt g = new Getopt("waitserver", new String[] {
            "-server", "srv1", "-domain=\"my dom\"", "-help", "-timeout", "-interval", "250", "app.ear"
        }, "s:d:ht:i:", OPTIONS);

        assertEquals('s', g.getopt());
        assertEquals("srv1", g.getOptarg());
        assertEquals('d', g.getopt());
        // The quotes around the value written after = are stripped.
        assertEquals("my dom", g.getOptarg());
        assertEquals('h', g.getopt());
        assertNull(g.getOptarg());
        // The next argument is an option, so -timeout gets no value and -interval still parses.
        assertEquals('t', g.getopt());
        assertNull(g.getOptarg());
        assertEquals('i', g.getopt());
        assertEquals("250", g.getOptarg());
        // app.ear is not an option, so parsing ends and it is kept as an operand.
        assertEquals(-1, g.getopt());
        assertArrayEquals(new String[] {"app.ear"}, g.getOtherArguments());
    }

    @Test
    void requiredArgumentMissingAtTheEnd() {
        Getopt g = new Getopt("waitserver", new String[] {"-domain"}, "s:d:ht:i:", OPTIONS);
        assertThrows(IllegalArgumentException.class, g::getopt);
    }
}
