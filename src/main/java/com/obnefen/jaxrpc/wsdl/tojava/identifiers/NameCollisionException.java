/*
 * Checked exception, without a message, thrown when a name repeats in IdentifierNameSpace.
 */
package com.obnefen.jaxrpc.wsdl.tojava.identifiers;

public class NameCollisionException
        extends Exception {
}
