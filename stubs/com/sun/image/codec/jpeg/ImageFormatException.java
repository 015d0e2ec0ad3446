/*
 * Stand-in for com.sun.image.codec.jpeg.ImageFormatException, gone from the JDK since Java 7.
 * Part of the small JPEG codec that jaxrpc.util.activation.JPEGImageDataSource calls; the codec
 * hands on to javax.imageio. Thrown when data cannot be read or written as a JPEG image.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
    public ImageFormatException(String s) {
        super(s);
    }
}
