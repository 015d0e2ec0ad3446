/*
 * Filesystem helpers for deleting, listing and pruning directory trees, for creating temporary
 * directories with retries, and for moving or copying single files. The tree methods walk
 * subdirectories by calling themselves on each child directory. moveFile falls back on copyFile,
 * which hands the byte transfer to StreamUtil.copyStream. Both createTempDir methods share the
 * attempt limit and the class logger.
 */
package com.obnefen.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Category;

public class FileUtil
{


    private static final Category log = Category.getInstance(
                                            com.obnefen.util.FileUtil.class.getName());

    /**
     * Returns true for a missing dir and throws IllegalArgumentException for a non-directory.
     * Otherwise it deletes depth-first and keeps going past failures, returning false if anything
     * stayed.
     */
    public static boolean deleteDir(File dir)
    {
        if (!dir.exists())
        {
            return true;
        }

        if (!dir.isDirectory())
        {
            throw new IllegalArgumentException(dir + " is not a directory");
        }

        boolean error = false;

        File[] children = dir.listFiles();

        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                if (children[i].isFile())
                {
                    // The delete sits before || error so it still runs after an earlier failure;
                    // written the other way round, short-circuiting would skip every remaining
                    // deletion.
                    error = !children[i].delete() || error;
                }
                else if (children[i].isDirectory())
                {
                    error = !deleteDir(children[i]) || error;
                }
            }
        }

        error = !dir.delete() || error;
        return !error;
    }

    /**
     * Appends every entry at any depth that filter accepts. The filter chooses only what is
     * collected, not where to descend, so matches inside rejected directories are still found;
     * each directory's matches come before its subdirectories' matches.
     */
    public static void listFilesRecursively
            (final File dir, final FileFilter filter,
             final List resultList)
    {
        if (!dir.isDirectory())
        {
            return;
        }
        File[] files = dir.listFiles(filter);
        if (files == null)
        {
            return;
        }
        for (int i = 0; i < files.length; i++)
        {
            resultList.add(files[i]);
        }

        // Subdirectories to descend into are listed without the caller's filter; '.' and '..' are
        // refused by name so the walk never loops back.
        files = dir.listFiles(new FileFilter()
        {
            public boolean accept(File f)
            {
                if (f.isDirectory())
                {
                    String name = f.getName();
                    if (".".equals(name))
                        return false;
                    if ("..".equals(name))
                        return false;
                    return true;
                }
                return false;
            }
        });
        for (int i = 0; i < files.length; i++)
        {
            listFilesRecursively(files[i], filter, resultList);
        }
    }

    /**
     * Deletes dir if it has no entries, otherwise recurses into each subdirectory. A directory is
     * checked before its children, so one that becomes empty only through this pruning is left in
     * place.
     */
    public static void pruneDir(File dir)
    {
        if (!dir.isDirectory())
        {
            return;
        }
        File[] entries = dir.listFiles(new FileFilter()
        {
            public boolean accept(File f)
            {
                String name = f.getName();
                if (".".equals(name))
                    return false;
                if ("..".equals(name))
                    return false;
                return true;
            }
        });
        if (entries == null || entries.length == 0)
        {
            dir.delete();
            return;
        }
        File[] files = dir.listFiles(new FileFilter()
        {
            public boolean accept(File f)
            {
                if (f.isDirectory())
                {
                    String name = f.getName();
                    if (".".equals(name))
                        return false;
                    if ("..".equals(name))
                        return false;
                    return true;
                }
                return false;
            }
        });
        for (int i = 0; i < files.length; i++)
        {
            pruneDir(files[i]);
        }
    }

    // The following two createTempDir() methods retry the creation a
    // number of times, sleeping briefly between attempts.

    public static File createTempDir(String prefix, String suffix)
            throws IOException
    {
        File tmpDir;

        for (int tries = 0;
                tries < MAX_CREATE_TEMP_ATTEMPTS; tries++)
        {
            try
            {
                // createTempFile makes an empty file under a unique name; it is then removed and a
                // directory made at the same path.
                tmpDir = File.createTempFile(prefix, suffix);
                tmpDir.delete();
                tmpDir.mkdirs();

                return tmpDir;
            }
            catch (IOException ex)
            {
                // Each failure but the last logs a warning and pauses 100 ms; the tenth logs an
                // error and returns null instead of throwing, so callers must check for null.
                if (tries < MAX_CREATE_TEMP_ATTEMPTS - 1)
                {
                    log.warn("Failed creating temporary file - retrying"
                             + ", prefix \"" + prefix + "\", suffix \""
                             + suffix + "\"", ex);
                }
                else
                {
                    log.error("Failed creating temporary file"
                              + ", prefix \"" + prefix + "\", suffix \""
                              + suffix + "\"", ex);
                    return null;
                }
            }

            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException iex)
            {
            }
        }

        return null;
    }

    public static File createTempDir(String prefix, String suffix,
                                     File directory)
            throws IOException
    {
        File tmpDir;

        for (int tries = 0;
                tries < MAX_CREATE_TEMP_ATTEMPTS; tries++)
        {
            try
            {
                tmpDir = File.createTempFile(prefix, suffix, directory);
                tmpDir.delete();
                tmpDir.mkdirs();

                return tmpDir;
            }
            catch (IOException ex)
            {
                if (tries < MAX_CREATE_TEMP_ATTEMPTS - 1)
                {
                    log.warn("Failed creating temporary file - retrying"
                             + ", prefix \"" + prefix + "\", suffix \""
                             + suffix + "\", directory " + directory, ex);
                }
                else
                {
                    log.error("Failed creating temporary file"
                              + ", prefix \"" + prefix + "\", suffix \""
                              + suffix + "\", directory " + directory, ex);
                    return null;
                }
            }

            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException iex)
            {
            }
        }

        return null;
    }

    /**
     * If the rename fails and src is readable, the file is copied and src deleted; if src is
     * unreadable, nothing is moved and no exception is raised.
     */
    public static void moveFile(File src, File dest)
            throws IOException
    {
        if (!src.renameTo(dest))
        {
            if (src.canRead())
            {
                copyFile(src, dest);
                src.delete();
            }
        }
    }

    public static void copyFile(File src, File dest)
            throws IOException
    {
        // If opening dest fails, the already opened input is closed before rethrowing.
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out;
        try
        {
            out = new FileOutputStream(dest);
        }
        catch (IOException ex)
        {
            in.close();
            throw ex;
        }
        try
        {
            StreamUtil.copyStream(in, out);
        }
        finally
        {
            in.close();
            out.close();
        }
    }

    /**
     * Attempts per createTempDir call; nine 100 ms pauses separate the ten tries.
     */
    private static final int MAX_CREATE_TEMP_ATTEMPTS = 10;
}
