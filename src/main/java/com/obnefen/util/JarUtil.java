package com.obnefen.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Extracts files from a .jar file, retaining the directory structure.
 */
public class JarUtil
{
    private JarUtil()
    {
    }

    /**
     * Extracts all files from the .jar file to the target directory.
     *
     * @param jarFilename
     *                    Filename of the .jar file
     * @param targetDir
     *                    Target directory (must already exist, and be writable)
     */
    public static void extract(String jarFilename, String targetDir)
    throws IOException
    {
        JarFile jf = new JarFile(jarFilename);
        try
        {
        File target = new File(targetDir);

        if (!target.isDirectory())
        {
            throw new IllegalArgumentException(
                "Argument targetDir isn't a directory: " + targetDir);
        }

        // The trailing separator stops a sibling such as "/tmp/out2" from passing the prefix check
        // for "/tmp/out".
        String targetPath = target.getCanonicalPath() + File.separator;

        // The order of the jar entries may be unsuitable for
        // extraction (i.e. some file extracted before its parent
        // directory), so we extract the same entries in another
        // order.

        Enumeration entries = jf.entries();
        ArrayList al = new ArrayList();

        while (entries.hasMoreElements())
        {
            ZipEntry ze = (ZipEntry)entries.nextElement();
            al.add(ze);
        }

        ZipEntry zearray[] = new ZipEntry[al.size()];
        al.toArray(zearray);

        // A name sorts before any longer name it prefixes, so "a/" comes before "a/b.txt".
        Arrays.sort(zearray, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                ZipEntry ze1 = (ZipEntry)o1;
                ZipEntry ze2 = (ZipEntry)o2;

                return ze1.getName().compareTo(ze2.getName());
            }
        });

        // Extract the jar entries in the sorted order (which now is
        // alphabetical/lexicographical ordering of the file names).

        for (int n = 0; n < zearray.length; n++)
        {
            ZipEntry ze = zearray[n];
            String name = ze.getName().replace('/', File.separatorChar);

            // getCanonicalPath resolves ".." segments, so an entry named "../x" fails the check
            // below.
            File f = new File(targetDir, name);

            // Refuse entries that would end up outside the target directory.
            if (!f.getCanonicalPath().startsWith(targetPath))
            {
                throw new IOException(
                    "Jar entry is outside the target directory: " + ze.getName());
            }

            if (ze.isDirectory())
            {
                f.mkdirs();
            }
            else
            {
                // Parent directories are made here too, since a jar need not hold entries for
                // them.
                ensureDirectoriesForFile(new File(targetDir, ze.getName()));
                InputStream is = jf.getInputStream(ze);
                writeToFile(is, f);
                is.close();
            }
        }
        }
        finally
        {
            jf.close();
        }
    }


    /**
     * Writes the contents of the InputStream is to the File target.
     */
    public static void writeToFile(InputStream is, File target)
    throws IOException
    {
        // Creates or truncates target and copies is into it in 512-byte chunks. is is read to its
        // end but not closed. Close errors on target are ignored.
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try
        {
            fos = new FileOutputStream(target);
            bos = new BufferedOutputStream(fos);

            byte[] b = new byte[512];
            int len;

            while ((len = is.read(b, 0, b.length)) != -1)
            {
                bos.write(b, 0, len);
            }

            bos.flush();
        }
        finally
        {
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (Exception e)
                {
                }
            }

            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Creates the missing parent directories of file.
     */
    static void ensureDirectoriesForFile(File file)
    {
        File dir = file.getParentFile();

        if (!dir.exists())
        {
            dir.mkdirs();
        }
    }
}
