/*
 * Maps query variable names to the ASTVarDeclaration nodes that declare them. Inserting an
 * existing name replaces its declaration, and lookup returns null for a name never inserted.
 */
package com.obnefen.eas.cmp.ejbql;

import com.obnefen.eas.cmp.ejbql.ast.ASTVarDeclaration;

import java.util.HashMap;

import org.apache.log4j.Category;

class Symtab {

    private static final Category log = Category.getInstance(Symtab.class);

    protected HashMap map = new HashMap();

    void insert(String key, ASTVarDeclaration value) {
        if (log.isDebugEnabled()) {
            log.debug(key + " --> " + value.getPathExpr());
        }
        map.put(key, value);
    }

    ASTVarDeclaration lookup(String key) {
        return (ASTVarDeclaration) map.get(key);
    }

}
