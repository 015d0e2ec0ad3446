/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, gone from the JDK since Java 7; only the two
 * factories JPEGImageDataSource calls. The decoder and encoder hand on to javax.imageio's JPEG
 * reader and writer. The encoder flushes the stream it writes to, as the old one did, so a caller
 * that wraps its sink in a BufferedOutputStream finds the bytes there.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {

    public static JPEGImageDecoder createJPEGDecoder(final InputStream src) {
        return new JPEGImageDecoder() {
            public BufferedImage decodeAsBufferedImage() throws IOException {
                BufferedImage image = ImageIO.read(src);
                if (image == null)
                    throw new ImageFormatException("not a JPEG image");
                return image;
            }
        };
    }

    public static JPEGImageEncoder createJPEGEncoder(final OutputStream dest) {
        return new JPEGImageEncoder() {
            public void encode(BufferedImage bi) throws IOException {
                if (!ImageIO.write(bi, "jpeg", dest))
                    throw new ImageFormatException("no JPEG writer for this image");
                dest.flush();
            }
        };
    }
}
