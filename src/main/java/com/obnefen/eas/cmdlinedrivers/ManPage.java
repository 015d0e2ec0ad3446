/*
 * Renders a command's XML user documentation, read from the classpath resource /doc/<text after
 * the last dot of packageName>.xml, as plain text wrapped at 75 columns on standard output.
 * printManPage walks the root's "section" children: sections titled name or synopsis (any case) go
 * to printSimpleSection, and all others go to printComplexSection, which handles title, para and
 * itemizedlist children. All output passes through insertText, insertSpace(s), insertBullet and
 * insertNewLine, which share outputBuffer, currentLineWrapCount (the column on the current line)
 * and currentIndent (the spaces written after each newline). Nothing is printed until the whole
 * document has been buffered.
 */
package com.obnefen.eas.cmdlinedrivers;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

public class ManPage {

	protected static Category log;

	static {
		log = Category.getInstance(ManPage.class.getName());
	}

	/**
	 * Only the part of packageName after its last dot is used, to name the resource; for example
	 * "a.b.ServerTool" selects "/doc/ServerTool.xml".
	 */
	public ManPage(String packageName, boolean requiresRunningServer) {
		this.packageName = packageName;
		this.requiresRunningServer = requiresRunningServer;
	}

	public void printManPage() {
		Document xmlManPage = getXmlDocument();
		// getXmlDocument gives null when packageName is null, when the resource is absent, or when
		// reading or parsing it fails.
		if (xmlManPage == null) {
			System.out.println("No user documentation available for this command");
			return;
		}

		Element rootElement = xmlManPage.getRootElement();
		List sections = rootElement.getChildren("section");
		Iterator iter = sections.iterator();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			printSection(element);
		}
		System.out.println(outputBuffer);
	}

	/**
	 * Starts the next line at column currentIndent; with an indent of 6, six spaces are written
	 * and the column count becomes 6.
	 */
	protected void insertNewLine() {
		outputBuffer.append(NEWLINE);
		currentLineWrapCount = 0;
		for (int i = 0; i < currentIndent; i++) {
			outputBuffer.append(" ");
			currentLineWrapCount++;
		}
	}

	/**
	 * Text that fits on the line (column + length < 75) is appended whole. Otherwise it is split
	 * on spaces only, with one space between words and a new line before any word that would pass
	 * column 75. For example, at column 70 the word "option" (6 characters) gives 76 > 75, so it
	 * moves to the next line. The fit test uses >= but the per-word test uses >, so text ending
	 * exactly at column 75 is still split, while a single word ending there stays on the line.
	 */
	protected void insertText(String text) {
		int textLength = text.length();
		if (currentLineWrapCount + textLength >= LINEWRAP) {
			boolean first = true;
			StringTokenizer tokenizer = new StringTokenizer(text, " ");
			while (tokenizer.hasMoreTokens()) {
				String word = tokenizer.nextToken().trim();
				char lastChar = word.charAt(word.length() - 1);
				int removeNr = 0;
				if (lastChar == '\n') {
					removeNr = 1;
					word.charAt(word.length() - 2);
					if (lastChar == '\r')
						removeNr = 2;
				}
				if (lastChar == '\r')
					removeNr = 1;
				if (removeNr != 0)
					word = word.substring(0, word.length() - removeNr);
				int wordLength = word.length();
				if (!first)
					insertSpace();
				if (currentLineWrapCount + wordLength > LINEWRAP)
					insertNewLine();
				outputBuffer.append(word);
				currentLineWrapCount += wordLength;
				first = false;
			}
		} else {
			outputBuffer.append(text);
			currentLineWrapCount += textLength;
		}
	}

	/**
	 * At the wrap limit a newline stands in for the space, so no line starts with an extra blank
	 * beyond the indent.
	 */
	protected void insertSpace() {
		if (currentLineWrapCount + 1 > LINEWRAP)
			insertNewLine();
		else {
			outputBuffer.append(" ");
			currentLineWrapCount++;
		}
	}

	/**
	 * Unlike insertSpace, the spaces are still written after a wrap, so they follow the indent.
	 */
	protected void insertSpaces(int nrOfSpaces) {
		if (currentLineWrapCount + nrOfSpaces > LINEWRAP)
			insertNewLine();
		for (int i = 0; i < nrOfSpaces; i++)
			outputBuffer.append(" ");
		currentLineWrapCount += nrOfSpaces;
	}

	/**
	 * bulletLevelNr must be 1 or 2, the only two ITEMIZE_BULLETS entries. The indent grows by the
	 * bullet's width so wrapped lines line up under the item text; at level 1 the indent goes from
	 * 3 to 5.
	 */
	protected void insertBullet(int bulletLevelNr) {
		if (currentLineWrapCount + (ITEMIZE_BULLETS[bulletLevelNr - 1]).length() > LINEWRAP)
			insertNewLine();
		outputBuffer.append(ITEMIZE_BULLETS[bulletLevelNr - 1]);
		currentLineWrapCount += ITEMIZE_BULLETS[bulletLevelNr - 1].length();
		currentIndent += ITEMIZE_BULLETS[bulletLevelNr - 1].length();
	}

	/**
	 * The title comparison ignores case, so "Synopsis" and "SYNOPSIS" both take the simple layout.
	 */
	protected void printSection(Element section) {
		String sectionTitle = section.getChildTextTrim("title");
		if (sectionTitle.equalsIgnoreCase("name") || sectionTitle.equalsIgnoreCase("synopsis"))
			printSimpleSection(section);
		else
			printComplexSection(section);
	}

	/**
	 * Children other than title, para and itemizedlist are skipped. Titles here are printed with
	 * an indent of 0.
	 */
	private void printComplexSection(Element section) {
		List elements = section.getChildren();
		Iterator iter = elements.iterator();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			if (element.getName().equalsIgnoreCase("title"))
				printSectionTitle(element, 0);
			else if (element.getName().equalsIgnoreCase("para")) {
				insertNewLine();
				printPara(element);
				insertNewLine();
			} else if (element.getName().equalsIgnoreCase("itemizedlist")) {
				printItemizedList(element, 1);
				insertNewLine();
			}
		}
	}

	/**
	 * counter counts every content node, including the first. A space goes before every piece
	 * except the first one and any piece starting with ".", so "see" followed by "." prints as
	 * "see.". A nested itemizedlist is drawn at level 2.
	 */
	protected void printPara(Element para) {
		List content = para.getContent();
		Iterator iter = content.iterator();
		int counter = 0;
		for (; iter.hasNext();) {
			counter++;
			Object element = iter.next();
			if (element instanceof Element) {
				Element subElement = (Element) element;
				String elementText = null;
				if (subElement.getName().equalsIgnoreCase("itemizedlist"))
					printItemizedList(subElement, 2);
				else {
					if (subElement.getName().equalsIgnoreCase("emphasis"))
						elementText = subElement.getTextNormalize();
					else
						elementText = subElement.getTextNormalize();
					if (counter != 1 && !elementText.startsWith("."))
						insertSpaces(1);
					insertText(elementText);
				}
			} else {
				if (element instanceof Text) {
					String text = ((Text) element).getTextNormalize();
					if (counter != 1 && !text.startsWith("."))
						insertSpaces(1);
					insertText(text);
				} else if (element instanceof String) {
					String text = ((String) element).trim();
					if (counter != 1 && !text.startsWith("."))
						insertSpaces(1);
					insertText(text);
				}
			}
		}

	}

	/**
	 * For each item, the indent is set to 3 * level, a new line is started and the bullet is
	 * written. At level 2 that is six spaces, then "* ", with wrapped text continuing at column 8.
	 * The indent is reset to 0 after each item.
	 */
	protected void printItemizedList(Element itemizedlist, int level) {
		List listItems = itemizedlist.getChildren("listitem");
		Iterator iter = listItems.iterator();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			currentIndent = 3 * level;
			insertNewLine();
			insertBullet(level);
			Element para = element.getChild("para");
			if (para != null)
				printPara(para);
			else
				printPara(element);
			currentIndent = 0;
		}

	}

	/**
	 * The title is printed with an indent of 2, so each paragraph's trimmed text, followed by a
	 * newline, appears two columns in. printTagText then adds the section's own direct text, if
	 * any, at the same indent.
	 */
	protected void printSimpleSection(Element section) {
		printSectionTitle(section.getChild("title"), 2);
		List paragraphs = section.getChildren("para");
		for (Iterator iter = paragraphs.iterator(); iter.hasNext(); insertNewLine()) {
			Element element = (Element) iter.next();
			insertText(element.getTextTrim());
		}

		printTagText(section, 2);
		currentIndent = 0;
	}

	/**
	 * The uppercased title always starts at column 0. The given indent applies only from the
	 * newline that follows it.
	 */
	protected void printSectionTitle(Element title, int indent) {
		currentIndent = 0;
		insertNewLine();
		String sectionTitle = title.getTextNormalize().toUpperCase();
		insertText(sectionTitle);
		currentIndent = indent;
		insertNewLine();
	}

	protected void printTagText(Element tag) {
		printTagText(tag, 0);
	}

	/**
	 * Nothing is written when the element's own normalized text is empty. Because insertText does
	 * not start a new line first, the indent affects only lines wrapped inside this text.
	 */
	protected void printTagText(Element tag, int indent) {
		String tagText = tag.getTextNormalize();
		if (tagText == null || tagText.length() == 0) {
			return;
		} else {
			currentIndent = indent;
			insertText(tagText);
			currentIndent = 0;
			insertNewLine();
			return;
		}
	}

	/**
	 * cachedClass is static and is resolved by name once, on first use. The leading "/" makes the
	 * lookup start at the classpath root rather than at this package. Parse and read errors are
	 * logged and null is returned; the stream is closed in every case, and close failures are
	 * ignored.
	 */
	protected Document getXmlDocument() {
		if (packageName != null) {
			SAXBuilder builder = new SAXBuilder();
			Document xmlDocument = null;
			int beginSubstring = packageName.lastIndexOf('.') + 1;
			String className = packageName.substring(beginSubstring);
			Class clazz = cachedClass;
			if (clazz == null)
				try {
					clazz = cachedClass = Class.forName("com.obnefen.eas.cmdlinedrivers.ManPage");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}

			InputStream inStream = clazz.getResourceAsStream("/doc/" + className + ".xml");

			if (inStream == null) {
				return null;
			} else {
				try {
					xmlDocument = builder.build(inStream);
				} catch (JDOMException e) {
					log.error("Error: Could not parse the xml user documentation from the resource: /doc/"
							+ className + ".xml", e);
				} catch (java.io.IOException e) {
					log.error("Error: Could not read the xml user documentation from the resource: /doc/"
							+ className + ".xml", e);
				} finally {
					try {
						inStream.close();
					} catch (java.io.IOException e) {
					}
				}
				return xmlDocument;
			}

		} else {
			log.error("Internal server error - no class name for documentation specified");
			return null;
		}
	}

	protected static final int INDENT = 2;

	protected static final int ITEMIZE_INDENT = 3;

	protected static final String ITEMIZE_BULLETS[] = { "* ", "* " };

	protected static final String NEWLINE = "\n";

	protected static final int LINEWRAP = 75;

	protected StringBuffer outputBuffer = new StringBuffer("");

	protected int currentLineWrapCount = 0;

	protected int currentIndent = 0;

	protected String packageName;

	protected boolean requiresRunningServer = false;

	static Class cachedClass;
}
