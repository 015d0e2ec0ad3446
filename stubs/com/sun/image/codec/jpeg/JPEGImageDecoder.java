/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder, gone from the JDK since Java 7; only
 * the member JPEGImageDataSource calls. Made by JPEGCodec, which hands on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder {
    BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException;
}
