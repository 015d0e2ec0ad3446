/*
 * Base for command-line tool commands: it splits a command string into arguments, formats a
 * plain-text usage listing and a DocBook description from the options array, and offers a shared
 * password-based cipher. Subclasses supply execute, the synopsis and the description, and the
 * options array must be set through setOptions before getUsage or getDocumentation is called. The
 * logger stays null until initLog4j runs.
 */
package com.obnefen.eas.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.log4j.Category;

public abstract class AbstractToolCommandClassic implements ToolCommandClassic
{
    protected Category log = null;
    protected ToolOptionClassic[] options;

    /**
     * Aliases of the Cipher mode constants, so getCipher accepts either these or Cipher's own
     * values.
     */
    public final static int ENCRYPT = Cipher.ENCRYPT_MODE;
    public final static int DECRYPT = Cipher.DECRYPT_MODE;

    static String[]
    toStringArray(String ascii)
    {
        // The default delimiters split on spaces, tabs and line breaks and collapse runs of them;
        // "a  b\tc" gives three arguments and an empty string gives an empty array. Quotes get no
        // special treatment.
        StringTokenizer tokenizer = new StringTokenizer(ascii);
        ArrayList       array = new ArrayList();

        while (tokenizer.hasMoreTokens()) array.add(tokenizer.nextToken());

        String[] result = new String[array.size()];
        array.toArray(result);
        return result;
    }

    public void
    execute(String arg) throws Exception
    {
        // The whole line is tokenized and passed to the array form that subclasses implement.
        execute(toStringArray(arg));
    }

    public boolean
    isPublicCommand()
    {
        return true;
    }

    public abstract void
    execute( String[] argv ) throws Exception;

    public abstract String
    getSynopsis();

    public String
    getUsage()
    {
        StringBuffer buffer = new StringBuffer();
        int mlw = 0;

        // First pass: finds the widest "-name synopsis" over all options, hidden ones included. A
        // space is counted even without a synopsis, so -v alone counts 3 and -file <path> counts
        // 12.
        for (int i=0; i < options.length; i++) {
            int lw = ("-").length()               + options[i].getName().length() +
                     (" ").length()               +
                     (options[i].getSynopsis() == null ? 0 : options[i].getSynopsis().length()) ;

            if (mlw < lw) mlw = lw;
        }

        for (int i=0; i < options.length; i++) {
            if (options[i].getShortHelp() == null) continue;  // hidden option

            buffer.append("  ");
            int tabI = buffer.length() ;
            // Help text starts one column past the widest option: with mlw 12 the short help
            // begins at buffer position tabI + 13, so all help texts line up.
            int tabD = tabI + mlw + 1 ;

            buffer.append("-");
            buffer.append(options[i].getName());

            String synopsis = options[i].getSynopsis();

            if (synopsis != null) {
                buffer.append(' ');
                buffer.append(synopsis);
            }

            while (buffer.length() < tabD)
                buffer.append(' ');

            buffer.append(options[i].getShortHelp());
            buffer.append('\n');
        }

        return ( "eas " + getSynopsis() + "\n" +
                 "options:\n" +
                 buffer.toString() ) ;
    }

    private String
    toDocBook(String unformatted)
    {
        StringBuffer result   = new StringBuffer();
        char[]       chars    = unformatted.toCharArray();

        for (int i=0; i<chars.length; i++) if      (chars[i]=='<') result.append("<emphasis>");
                                           else if (chars[i]=='>') result.append("</emphasis>");
                                           else                    result.append(chars[i]);
        return result.toString();
    }

    /**
     * Produces a DocBook description of the command and its options.
     */
    public String
    getDocumentation()
    {
        StringBuffer doc = new StringBuffer();

        doc.append("<para>");
        doc.append(getDescription());
        doc.append("</para>");

        doc.append("<sect2><title>Synopsis</title>\n<para>eas ");
            doc.append(toDocBook(getSynopsis()) );
        doc.append("</para></sect2>\n\n");

        doc.append("<sect2><title>Options</title>");
        doc.append("<variablelist>");

        // Every option is listed here, including those without short help that getUsage hides;
        // long help is used when present and short help otherwise.
        for (int i=0; i<options.length; i++)
        {
            doc.append("<varlistentry><term>");
            doc.append("<command>-" + options[i].getName() + "</command>");

            String synopsis = options[i].getSynopsis() ;

            if (synopsis != null) {
                doc.append(" " + toDocBook(synopsis));
            }

            doc.append("</term>\n<listitem><para>");

            String longhelp = options[i].getLongHelp();
            if ( longhelp == null ) longhelp = options[i].getShortHelp();
            // Description and help texts are appended without conversion, so any markup in them
            // goes into the DocBook output as written.
            doc.append(longhelp);
            doc.append("</para></listitem>\n</varlistentry>\n\n");
        }

        doc.append("</variablelist>");
        doc.append("</sect2>\n\n");

        return doc.toString();
    }

    public void
    setOptions(ToolOptionClassic[] options)
    {
        this.options = options;
    }

    public ToolOptionClassic[]
    getOptions()
    {
        return options;
    }

    public abstract String getDescription();


    public
    AbstractToolCommandClassic()
    {
    }


    public String
    getLogFile(String[] argv)
    {
        return null;
    }


    public void
    initLog4j()
    {
        // Names the category after the runtime subclass, so each command logs under its own class
        // name.
        log = Category.getInstance(getClass().getName());
    }

    public boolean
    requiresMEJB(String[] argv)
    {
        // No MEJB connection is needed when a help option is present
        // in the command line.

        for (int i=0; i<argv.length; i++) {
            if ( argv[i].equals("--help") ||
                 argv[i].equals("-help")  ||
                 argv[i].equals("-h")    ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a Cipher object, and sets the operation mode (encrypt or decrypt)
     *
     * @param opmode ENCRYPT or DECRYPT; any other value leaves the Cipher
     * uninitialized.
     * @return The Cipher object; the VM exits if it cannot be created.
     */
    public static Cipher getCipher(int opmode)
    {
        Cipher cipher = null;

        char[] password = { 'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E' };

        try
        {
            byte[]  salt    = {
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
                };

            // Encryption and decryption derive the key from the same fixed password, salt and
            // iteration count, so text encrypted by one call can be decrypted with a cipher from
            // another call.
            int iterationCount = 20;

            // Create PBE parameter set
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, iterationCount);

            PBEKeySpec pbeKeySpec = new PBEKeySpec(password);

            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");

            SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

            cipher = Cipher.getInstance("PBEWithMD5AndDES");

            // Set the operation mode
            if (opmode == ENCRYPT) {

                cipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
            }
            else if (opmode == DECRYPT) {

                cipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
            }
            else {

                System.out.println("Internal error!");
            }
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
            // Any setup failure prints the stack trace and ends the VM with status 1; under a
            // ClientSecurityManager with VM exit disallowed, that exit throws
            // VMExitSecurityException from here instead.
            System.exit(1) ;
        }
        catch (InvalidKeyException ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }
        catch (InvalidKeySpecException ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }
        catch (NoSuchPaddingException ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }

        return cipher;
    }
}
