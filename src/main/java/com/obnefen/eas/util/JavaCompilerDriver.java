package com.obnefen.eas.util;

public interface JavaCompilerDriver {

    /**
     * Compile with the given arguments.
     *
     * @return whether compilation succeeded
     */
    boolean compile(String[] args); 
}
