/*
 * Holds an image and moves it between that form and base64 text of JPEG bytes. Built from a
 * stream, it reads all the text, base64-decodes it and decodes the JPEG into the image; built from
 * an Image, it just keeps it. getInputStream runs the other way: it encodes the image to JPEG,
 * then to base64, and returns the text as a new stream on each call. ImageOutputStream is the
 * in-memory sink that both gathers the incoming text and catches the encoder's output.
 */
package com.obnefen.jaxrpc.util.activation;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.obnefen.jaxrpc.util.Base64;
import com.obnefen.jaxrpc.util.ByteArray;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class JPEGImageDataSource extends AbstractDataSource implements DataSource
{
	/**
	 * Output stream that keeps everything written to it in a ByteArray; close and flush do
	 * nothing, so the bytes stay readable afterwards through getBytes.
	 */
	private static class ImageOutputStream extends OutputStream
	{
		ByteArray bytes;
		final JPEGImageDataSource owner;
	
		public ImageOutputStream (JPEGImageDataSource owner)
		{
			this.owner = owner;
			
			bytes = new ByteArray();
		}
	
		public void close() throws IOException
		{ }
	
		public void flush() throws IOException
		{ }
	
		public void write(byte[] b, int off, int len) throws IOException
		{
			// Copies len bytes starting at off, one append each.
			for (int count = 0; count < len; count++)
			{
				bytes.append(b[count+off]);
			}
		}
	
		public void write(byte[] b) throws IOException
		{
			write(b,0,b.length);
		}
	
		public void write(int b) throws IOException
		{
			bytes.append((byte)b);
		}
	
		public byte[] getBytes ()
		{
			return bytes.getBytes();
		}
	
	}

    private Image image;

    public JPEGImageDataSource (Image image)
    {
        this.image = image;
    }
    
    public JPEGImageDataSource (InputStream stream) throws IOException
    {
        // Read encoded base64 data.
        
        ImageOutputStream o = new ImageOutputStream(this);
        
        for (int next = stream.read(); next != -1; next = stream.read())
        {
            o.write(next);
        }
        
        // The gathered bytes become a String in the platform default charset before base64
        // decoding.
        byte[] bytes = Base64.base64ToByteArray(new String(o.getBytes()));
        
        ByteArrayInputStream byte_in = new ByteArrayInputStream(bytes);
        
        JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(byte_in);
        
        // A decoding failure leaves image null instead of failing the constructor.
        try
        {
            BufferedImage buffered_image = decoder.decodeAsBufferedImage();
            
            image = (Image)buffered_image;
            
        }
        catch (ImageFormatException ifex)
        {
            image = null;
        }
        catch (IOException ioex)
        {
            image = null;
        }
    }

	public String getContentType()
	{
		return "image/jpeg";
	}

	public InputStream getInputStream() throws IOException
	{
	    ImageOutputStream out = new ImageOutputStream(this);
		BufferedOutputStream bufferedOut = new BufferedOutputStream(out);
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bufferedOut);
        
        BufferedImage buffered_image;
        
        // The encoder takes a BufferedImage, so any other Image is drawn at its own size into a
        // new RGB one.
        if (!(image instanceof BufferedImage))
        {
            buffered_image = new BufferedImage(image.getWidth(null),
                                               image.getHeight(null),
                                               BufferedImage.TYPE_INT_RGB);
            
            Graphics graphics = buffered_image.createGraphics();
            
            graphics.drawImage(image, 0, 0, null);
        }
        else
        {
            buffered_image = (BufferedImage)image;
        }
        
        encoder.encode(buffered_image);
        
		byte[] bytes = out.getBytes();
		
		String base64data = Base64.byteArrayToBase64(bytes);
		
		// The base64 text is turned back into bytes with the platform default charset.
		return new ByteArrayInputStream(base64data.getBytes());
	}

    public String getName ()
    {
        return getClass().getName();
    }

	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException(getClass().getName() + ", getOutputStream not supported");
	}

    public Object getData ()
    {
        return image;
    }

}
