/*
 * Splits an XML name into tokens at break positions and joins the non-punctuation tokens into a
 * camel-case Java identifier. The constructor scans the name once and records in breaks the index
 * of each character that ends a token. TokenIterator slices the name at those indexes,
 * WordIterator drops empty and punctuation tokens, and getJavaIdentifier capitalises each word
 * after the first. The private test constructor and main print the breaks, tokens and identifier
 * for sample names.
 */
package com.obnefen.jaxrpc.wsdl.tojava.identifiers;

import java.util.Iterator;
import java.util.LinkedList;

public class XMLName2JavaName {

    private String xmlName;
    /**
     * Ascending indexes i such that a token ends at character i and the next token starts at i +
     * 1.
     */
    private LinkedList breaks;

    public XMLName2JavaName(String xmlName) {
        this.xmlName = xmlName;
        breaks = new LinkedList();
        char[] chars = xmlName.toCharArray();
        // Checks each adjacent pair. The three-character upper-upper-lower rule is tried only when
        // the pair itself is no break and a third character exists. For "foo--bar" the breaks are
        // [2, 4], giving the tokens "foo", "--" and "bar". An empty or one-character name gets no
        // breaks.
        for (int i = 0; i < chars.length - 1; i++) {
            if (isBreak(chars[i], chars[i + 1])) {
                breaks.addLast(new Integer(i));
            } else if (i < chars.length - 2 && isBreak(chars[i], chars[i + 1], chars[i + 2])) {
                breaks.addLast(new Integer(i));
            }
        }
    }

    /**
     * Prints the breaks, then the tokens (through TokenIterator when test is true, otherwise by
     * direct slicing), then the identifier built with option 1.
     */
    private XMLName2JavaName(String xmlName, boolean test) {
        this(xmlName);
        System.out.println(xmlName + ":");
        printBreaks();
        if (test) {
            printTokens2();
        } else {
            printTokens1();
        }
        System.out.println("methodIdentifier: " + getJavaIdentifier(1));
        System.out.println("-----------------new word---------------");
    }

    private void printTokens1() {
        Iterator it = breaks.iterator();
        int lastBreak = 0;
        while (it.hasNext()) {
            Integer nextBreak = (Integer) it.next();
            String token = xmlName.substring(lastBreak, nextBreak.intValue() + 1);
            System.out.print(token + ",");
            lastBreak = nextBreak.intValue() + 1;
        }
        String token = xmlName.substring(lastBreak);
        System.out.println(token);
    }

    private void printTokens2() {
        Iterator it = new TokenIterator();
        System.out.print("using iterator: ");
        while (it.hasNext()) {
            System.out.print((String) it.next() + ",");
        }
        System.out.println();
    }

    private void printBreaks() {
        System.out.println(breaks);
    }

    public static void main(String[] args) {
        boolean isIterator = true;
        new XMLName2JavaName("", isIterator);
        new XMLName2JavaName("f", isIterator);
        new XMLName2JavaName("foo", isIterator);
        new XMLName2JavaName("f.oo", isIterator);
        new XMLName2JavaName("f.o.o", isIterator);
        new XMLName2JavaName("FOOBar", isIterator);
        new XMLName2JavaName("foo--bar", isIterator);
        new XMLName2JavaName("foo--...", isIterator);
        new XMLName2JavaName("--...foo", isIterator);
        new XMLName2JavaName("--...", isIterator);
        new XMLName2JavaName("foo22bar", isIterator);
        new XMLName2JavaName("foo22", isIterator);
        new XMLName2JavaName("fooBar", isIterator);
        new XMLName2JavaName("FOOBar", isIterator);
        new XMLName2JavaName("\u2160Foo", isIterator);
        new XMLName2JavaName("getMethod", isIterator);
        new XMLName2JavaName("Class", isIterator);
        new XMLName2JavaName("while", isIterator);
        new XMLName2JavaName("IllBeDammedIfIDont", isIterator);
    }

    /**
     * Yields one token per break plus a final tail token, so a name with n breaks gives n + 1
     * tokens; an empty name yields one empty token.
     */
    private class TokenIterator implements Iterator {
        private int lastBreak = 0;
        private Iterator it = breaks.iterator();
        private boolean didLastToken = false;

        public boolean hasNext() {
            if (it.hasNext()) {
                return true;
            } else if (!didLastToken) {
                return true;
            } else {
                return false;
            }
        }

        public Object next() {
            if (it.hasNext()) {
                Integer nextBreak = (Integer) it.next();
                String token = xmlName.substring(lastBreak, nextBreak.intValue() + 1);
                lastBreak = nextBreak.intValue() + 1;
                return token;
            } else if (!didLastToken) {
                didLastToken = true;
                return xmlName.substring(lastBreak);
            } else {
                return null;
            }
        }

        public void remove() {
        }
    }

    /**
     * hasNext itself advances to the next word and stores it in next, so callers must call hasNext
     * exactly once before each next, as getJavaIdentifier does.
     */
    private class WordIterator implements Iterator {
        private TokenIterator it = new TokenIterator();
        private String next = null;

        public boolean hasNext() {
            while (it.hasNext()) {
                String token = (String) it.next();
                // Punctuation always borders a break, so a token whose first character is
                // punctuation consists of punctuation only and is skipped along with empty tokens.
                if (token.length() == 0 || isPunctuation(token.charAt(0))) {
                    continue;
                } else {
                    next = token;
                    return true;
                }
            }
            return false;
        }

        public Object next() {
            return next;
        }

        public void remove() {
        }
    }

    /**
     * Option 1 gives "fooBar" for "foo--bar" and "fOOBar" for "FOOBar", because only the first
     * letter of the first word is changed. Later words always get an upper-case first letter, with
     * the rest kept unchanged, so "foo22bar" becomes "foo22Bar". A name with no words yields an
     * empty string.
     */
    public String getJavaIdentifier(int options) {
        StringBuffer method = new StringBuffer();
        Iterator it = new WordIterator();
        if (it.hasNext()) {
            String word = (String) it.next();
            // 1: lower-case first letter, 2: upper-case first letter, otherwise unchanged
            switch (options) {
                case 1:
                    method.append(Character.toLowerCase(word.charAt(0))); break;
                case 2:
                    method.append(Character.toUpperCase(word.charAt(0))); break;
                case 3:
                    method.append(word.charAt(0)); break;
                default:
                    method.append(word.charAt(0));
            }
            if (word.length() > 1) {
                method.append(word.substring(1));
            }
        }
        while (it.hasNext()) {
            String word = (String) it.next();
            method.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                method.append(word.substring(1));
            }
        }
        return method.toString();
    }

    /**
     * Separator characters that form tokens of their own and are dropped from identifiers.
     */
    private boolean isPunctuation(char c) {
        switch (c) {
            case '.':
            case ':':
            case '·':
            case (char) 903:
            case (char) 1757:
            case (char) 1758:
            case '-':
                return true;
            default:
                return false;
        }
    }

    private boolean isLetter(char c) {
        if (Character.isLetter(c) || c == (char) 95) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isDigit(char c) {
        return Character.isDigit(c);
    }

    private boolean isMark(char c) {
        if (isLetter(c)) {
            return false;
        } else if (isDigit(c)) {
            return false;
        } else if (Character.isJavaIdentifierPart(c)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isUpper(char c) {
        return Character.isUpperCase(c);
    }

    private boolean isLower(char c) {
        return Character.isLowerCase(c);
    }


    private boolean isUncased(char c) {
        if (isLetter(c) && !isUpper(c) && !isLower(c)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ends an upper-case run before a capitalised word: in "FOOBar" the break falls after the
     * second 'O', giving the tokens "FOO" and "Bar".
     */
    private boolean isBreak(char a, char b, char c) {
        if (isUpper(a) && isUpper(b) && isLower(c)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A pair is a break when exactly one side is punctuation, exactly one side is a digit, a
     * lower-case letter is followed by anything not lower-case, or exactly one side is a letter.
     * So "foo22bar" has breaks [2, 4], giving "foo", "22" and "bar".
     */
    private boolean isBreak(char a, char b) {
        if (!isPunctuation(a) && isPunctuation(b)) {
            return true;
        } else if (isPunctuation(a) && !isPunctuation(b)) {
            return true;
        } else if (isDigit(a) && !isDigit(b)) {
            return true;
        } else if (!isDigit(a) && isDigit(b)) {
            return true;
        } else if (isLower(a) && !isLower(b)) {
            return true;
        } else if (isLetter(a) && !isLetter(b)) {
            return true;
        } else if (!isLetter(a) && isLetter(b)) {
            return true;
        } else {
            return false;
        }
    }

    public String getJavaParameterIdentifier() {
        return null;
    }
}
