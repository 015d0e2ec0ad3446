package com.obnefen.eas.jspc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Category;

/**
 * A Reader which wraps an InputStream and allows setting
 * an encoding once, after reading has started.
 */
public class DynInputStreamReader extends Reader {
	private final static Category log = Category.getInstance(DynInputStreamReader.class.getName());
	
	/**
	 * Stays null until setEncoding is called. reader is non-null exactly when an encoding has been
	 * set.
	 */
	String encoding = null;
	InputStream inputStream;
	InputStreamReader reader;
	
	DynInputStreamReader(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	public void setEncoding(String encoding) throws UnsupportedEncodingException {
		if(reader != null) {
			// Repeating the same name, compared case-insensitively, does nothing; a different name
			// throws.
			if(!this.encoding.equalsIgnoreCase(encoding))
				throw new IllegalStateException("Encoding already set");
			else {
				return;
			}
		}
		// Built before the field is assigned, so an unsupported name throws and leaves both fields
		// unchanged.
		reader = new InputStreamReader(inputStream, encoding);
		this.encoding = encoding;
	}
	
	public String getEncoding() {
		if(reader == null) return null;
		// May report the canonical charset name rather than the name that was passed in.
		return reader.getEncoding();
	}
	
	/*
	 * Reader methods delegated to InputStreamReader.
	 * If no encoding is set, we do not expect any non-ASCII chars.
	 */
	public int read() throws IOException {
		// Without an encoding, each byte is returned as one char.
		if(this.reader == null)
			return this.inputStream.read();
		return this.reader.read();
	}
	
	public int read(char[] cbuf, int off, int len) throws IOException {
		if(this.reader == null) {
			// Bytes are cast to char with sign extension, so byte 0xE9 becomes char 0xFFE9; only
			// ASCII comes through unchanged. At end of stream count is -1, the loop is skipped and
			// -1 is returned.
			byte[] buf = new byte[len];
			int count = this.inputStream.read(buf, 0, len);
			for(int i=0; i<count; i++)
				cbuf[i+off] = (char) buf[i];
			return count;
		}
		return this.reader.read(cbuf, off, len);
	}
	
	public void close() throws IOException {
		this.inputStream.close();
	}
}
