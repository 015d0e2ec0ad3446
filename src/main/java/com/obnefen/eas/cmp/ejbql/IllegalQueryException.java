package com.obnefen.eas.cmp.ejbql;

/**
 * This class is thrown when something in the parse tree is found to not
 * make sense, such as when a nonexistent field is referenced.
 */
public class IllegalQueryException extends Exception {

    IllegalQueryException() {
    }

    IllegalQueryException(String str) {
        super(str);
    }

}
