/*
 * Package-private Error whose only constructor passes an empty message.
 */
package dk.allavan.corba.core;

class CreateExceptionReplyFailedException extends Error {
    CreateExceptionReplyFailedException() {
        super("");
    }
}
