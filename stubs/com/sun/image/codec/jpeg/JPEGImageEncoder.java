/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, gone from the JDK since Java 7; only
 * the member JPEGImageDataSource calls. Made by JPEGCodec, which hands on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {
    void encode(BufferedImage bi) throws IOException, ImageFormatException;
}
