package com.obnefen.jaxrpc.util.xml;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * A helper which writes XML strings to an ouput stream.
 * This class automatically takes care of the encoding specified
 * for the Streamwriter
 *
 */
public class DefaultXMLWriterHelper implements XMLWriterHelper {

  protected BufferedWriter writer;

  protected boolean inElement = false; // true if "<" has been written, and not ">"
  protected boolean inAttribute = false; // true if an attribute has not been closed yet
  protected char currentQuoteChar; // can be both single and double quotes

  public DefaultXMLWriterHelper(OutputStreamWriter outputStreamWriter, boolean writeDeclaration) throws java.io.IOException {
    writer = new BufferedWriter(outputStreamWriter);
    inElement = false;
    inAttribute = false;
    setCurrentQuoteChar('"');
    String encoding = outputStreamWriter.getEncoding();
    // getEncoding returns the writer's internal charset names. These two are mapped to the names
    // written into the XML declaration.
    if (encoding.equals("UTF8")) {
      encoding = "UTF-8";
    } else if (encoding.equals("ASCII")) {
      encoding = "US-ASCII";
    }
    // The declaration goes out before any element, so it is the first line of the output.
    if (writeDeclaration) {
      writer.write(new StringBuffer("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>").toString());
      writer.newLine();
    }
  }

  public DefaultXMLWriterHelper(OutputStream outputStream, String encoding, boolean writeDeclaration) throws java.io.UnsupportedEncodingException, java.io.IOException {
    this(new OutputStreamWriter(outputStream, encoding), writeDeclaration);

  }

  public DefaultXMLWriterHelper(OutputStream outputStream, String encoding) throws java.io.UnsupportedEncodingException, java.io.IOException {
    this(new OutputStreamWriter(outputStream, encoding), true);
  }


  public DefaultXMLWriterHelper(OutputStream outputStream) throws java.io.UnsupportedEncodingException, java.io.IOException {
    // let UTF-8 be the default character set
    this(new OutputStreamWriter(outputStream, "UTF-8"), true);
  }


  /**
   * Creates a new element
   * If already in an element the current element will be closed ("&gt;" will be added first)
   * if attributes has been added to the existing element, they will be autmoatically closed
   * @param name the name of the element
   */
  public void startElement(String name) throws java.io.IOException {
    // close old element if there is one
    finishElement(false);
    // The start tag is left open without ">" so attributes can still be added. The next
    // finishElement or startElement closes it.
    writer.write(LESS_THAN);
    writer.write(name);
    inElement = true;
  }

  /**
   * Finishes the current element, if any
   * if there is a pending attribute it will be automatically closed
   * (the added value, if any, is added to the attribute)
   * writes "&gt;" to ouput
   * @param writeNewLine determines if a newline is written after "&gt;"
   */
  public void finishElement(boolean writeNewLine) throws java.io.IOException {
    if (inElement) {
      // A name was written without a value. The quote is closed first, so the attribute ends up
      // empty.
      if (inAttribute) {
        writer.write(currentQuoteChar);
      }

      writer.write(GREATER_THAN);

      if (writeNewLine) {
        writer.newLine();
      }
      inElement = false;
      inAttribute = false;
    }
  }

  /**
   * If there is a open tag the tag is finished. "/&gt;" is written if the element has no content
   * otherwise "&lt;/elementName&gt;" is written.
   * (open attributes are added as part of the tag and explicitly closed)
   * @param elementName the name of the element, used if a full end tag is needed
   * @param writeNewLine determines if a newline is written after "&gt;"
   */
  public void finishElement(String elementName, boolean writeNewLine) throws java.io.IOException {
    // The start tag is still open, so the element has no content and self-closes as "<name/>".
    // Otherwise a full end tag is written.
    if (inElement) {
      if (inAttribute) {
        writer.write(currentQuoteChar);
      }

      writer.write(SLASH);
      writer.write(GREATER_THAN);

      if (writeNewLine) {
        writer.newLine();
      }
      inElement = false;
      inAttribute = false;
    } else {
      writer.write(LESS_THAN);
      writer.write(SLASH);
      writer.write(elementName);
      writer.write(GREATER_THAN);
      if (writeNewLine) {
        writer.newLine();
      }
    }
  }

  /**
   * Adds an attribute to the current element.
   * @param prefix the prefix of the attribute name
   * @param elementName the name of the attribute
   * @param value the value of the attribute
   * @see addAttributeName(String prefix, String elementName)
   * @see addAttributeValue(String value)
   */
  public void addAttribute(String prefix, String elementName, String value) throws java.io.IOException {
    addAttributeName(prefix, elementName);
    addAttributeValue(value);
  }

  protected void addAttributeName(String name) throws java.io.IOException {
    if (!inElement) {
      throw new IllegalStateException(new StringBuffer("Tried to add attribute: ").append(name).append(" while the XMLWriter was not in an element").toString());
    }
    // An attribute left without a value is closed before the next one starts. For example, name a
    // then name b gives ` a="" b="`.
    if (inAttribute) {
      writer.write(currentQuoteChar);
      inAttribute = false;
    }
    writer.write(SPACE);
    writer.write(name);
    writer.write(EQUALS);
    writer.write(currentQuoteChar);
    inAttribute = true;
  }

  /**
   * Adds an attribute to the current element. A prefix is omitted
   * @param name the name of the attribute (omittin the prefix)
   * @param value the value of the attribute
   * @see addAttributeName(String name)
   * @see addAttributeValue(String value)
   */
  public void addAttribute(String name, String value) throws java.io.IOException {
    addAttributeName(name);
    addAttributeValue(value);
  }


  protected void addAttributeName(String prefix, String elementName) throws java.io.IOException {
    if (!inElement) {
      throw new IllegalStateException(new StringBuffer("Tried to add attribute: ").append(prefix).append(":").append(elementName).append(" while the XMLWriter was not in an element").toString());
    }
    if (inAttribute) {
      writer.write(currentQuoteChar);
      inAttribute = false;
    }
    writer.write(SPACE);
    writer.write(prefix);
    writer.write(COLON);
    writer.write(elementName);
    writer.write(EQUALS);
    writer.write(currentQuoteChar);
    inAttribute = true;
  }


  /**
   * Only legal right after addAttributeName. It writes the escaped value and the closing quote,
   * which ends the attribute.
   */
  protected void addAttributeValue(String value) throws java.io.IOException {
    if (!inAttribute) {
      throw new IllegalStateException(new StringBuffer("Tried to add attribute value: ").append(value).append(" while the XMLWriter had not written the attribute name").toString());
    }
    writeEscaped(value);
    writer.write(currentQuoteChar);
    inAttribute = false;
  }

  /**
   * Writes out the content directly to the writer. Taking care
   * to close the current element (if any)
   * @param characters the text to write
   */
  public void writeCData(String characters) throws java.io.IOException {
    // in case attributes were to be added
    finishElement(false);
    // Escapes the text only. Null input fails here, so callers must pass a string, as
    // XMLWriterImpl does by mapping null to "".
    writeEscaped(characters);
  }

  /**
   * Does not close a pending start tag. Call it before the first element.
   */
  public void doctype(String name, String systemName) throws java.io.IOException {
    writer.write(new StringBuffer("<!DOCTYPE ").append(name).append(" SYSTEM ").append(currentQuoteChar).toString());
    writeEscaped(systemName);
    writer.write(new StringBuffer(String.valueOf(currentQuoteChar)).append(">").toString());
    writer.newLine();
  }

  /**
   * Writes out the content directly to the writer.
   *
   * @param characters the text to write, escaping any that needs escaping
   */
  protected void writeEscaped(String characters) throws java.io.IOException {
    // Fast path: if none of the five special characters occur, the string is written unchanged in
    // one call.
    if (characters.indexOf(AMP) != -1 ||
        characters.indexOf(LESS_THAN) != -1 ||
        characters.indexOf(GREATER_THAN) != -1 ||
        characters.indexOf(SINGLE_QUOTE) != -1 ||
        characters.indexOf(DOUBLE_QUOTE) != -1) {
      // we need to escape data
      for (int i = 0; i < characters.length(); i++) {
        writeEscaped(characters.charAt(i));
      }
    } else {
      writer.write(characters);
    }
  }

  /**
   * Writes out the character directly to the writer.
   *
   * @param ch the character to add, escaping it if needed
   */
  protected void writeEscaped(char ch) throws java.io.IOException {
    switch (ch) {
    case DOUBLE_QUOTE:
      // Only the quote currently used to delimit attributes is escaped. With '"', the text it's
      // "x" becomes it's &quot;x&quot;.
      if (currentQuoteChar == ch) {
        writer.write("&quot;");
        break;
      } else {
        writer.write(ch);
        break;
      }
    case SINGLE_QUOTE:
      if (currentQuoteChar == ch) {
        writer.write("&apos;");
        break;
      } else {
        writer.write(ch);
        break;
      }
    case AMP:
      writer.write("&amp;");
      break;
    case LESS_THAN:
      writer.write("&lt;");
      break;
    case GREATER_THAN:
      writer.write("&gt;");
      break;
    default:
      writer.write(ch);
      break;
    }
  }

  /**
   * Sets the quotes chars that will be used when writing attributes
   * The chars are flagged as escaped when used in attributes, where as
   * other quotes are not escaped (they are UTF-8 values)
   * Use DEFAULT_QUOTE_CHAR to reset to standard behaviour ("DOUBLE_QUOTE")
   * @param quoteChar  either SINGLE_QUOTE or DOUBLE_QUOTE is accepted
   * @throws IllegalArgumentException if quoteChar is neither
   */
  public void setCurrentQuoteChar(char quoteChar) {
    // The closing quote of an open attribute is read from this field. Change it only when no
    // attribute is open, or the quotes will not match.
    if (quoteChar == DOUBLE_QUOTE || quoteChar == SINGLE_QUOTE) {
      currentQuoteChar = quoteChar;
    } else {
      throw new IllegalArgumentException(new StringBuffer("Illegal quote character: ").append(quoteChar).toString());
    }

  }


  public void flush() throws java.io.IOException {
    writer.flush();
  }

  public void close() throws java.io.IOException {
    // Closing the BufferedWriter also closes the wrapped stream.
    flush();
    writer.close();
  }

}
