/*
 * Reads a request body from a ServletInputStreamImpl as buffered characters in a named encoding.
 */
package com.obnefen.eas.http;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Category;

class BufferedReaderImpl
      extends BufferedReader
{
   final static Category log = Category.getInstance(BufferedReaderImpl.class);

   InputStreamReader inStreamReader;
   ServletInputStreamImpl inputStream;

   /**
    * Creates a new instance of BufferedReaderImpl
    */
   BufferedReaderImpl(ServletInputStreamImpl inputStream, String charEncoding)
         throws UnsupportedEncodingException
   {
      // An unknown charEncoding name makes InputStreamReader throw UnsupportedEncodingException,
      // so the object is never created.
      super(new InputStreamReader(inputStream, charEncoding));
   }
}
