package com.obnefen.util.dir;

import com.obnefen.eas.launcher.Launcher;
import com.obnefen.util.FileUtil;
import com.obnefen.util.StreamUtil;
import com.obnefen.util.URLPrefixMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Category;

/**
 * A JarVolume abstracts a <code>java.util.jar.JarFile</code> as an
 * <code>AbstractVolume</code>. Unlike standard Jar files, JarVolumes support
 * read-write operations. Write operations are performed on a temporary
 * directory which holds files with the same hierarchy as the contents in the
 * Jar file.
 */
class JarVolume extends AbstractVolume
{
  private final static Category log = Category.getInstance(JarVolume.class);

  /**
   * The Jar file backing this JarVolume.
   */
  protected File rep;
  protected JarFile jarFile;

  /**
   * The inflated hierarchy, if the Jar file has been opened for write
   * operations.
   */
  protected DirHandle inflateDir;

  /**
   * The volume which uses the {@link #inflateDir}
   */
  protected AbstractVolume inflateVol;

  /**
   * The directory in which the inflate directory is created.
   */
  protected File tempDir;
  /**
   * <code>true</code> if the jar has been inflated. If {@link #inflated} is
   * false, the jar does not need to be deflated when {@link #close()} is
   * called.
   */
  protected boolean inflated;

  /**
   * Determine whether the inflated directory has new contents relative to the
   * original Jar file.
   */
  protected boolean dirty;

  /**
   * True if the archive should not be modified.
   */
  protected boolean readonly;
  /**
   * If true, the inflated directory will have a unique name.
   */
  protected boolean anonymousInflateDir;
  /**
   * If true, the inflated and possibly modified hierarchy will be deflated into
   * the <code>.jar</code> file when this {@link #close()} is called.
   */
  protected boolean deflateOnClose;
  /**
   * If true, the inflated directory tree will be removed on {@link #close()}.
   */
  protected boolean deleteInflateDirOnClose;
  /**
   * If true, the jar will be inflated in its entirety when the jar is opened.
   */
  protected boolean inflateEagerly;
  /**
   * If true, the jar file does not actually exist, and will be created when the
   * volume is closed.
   */
  protected boolean create;
  /**
   * Set to true when close() is invoked, so the volume is only closed once.
   */
  protected boolean closed = false;

  /**
   * Set of relative paths to all directories below this volume node.
   */
  protected HashSet allMemberDirs;

  /**
   * List of <code>JarVolume</code> objects that are contained within this
   * jar.
   */
  protected ArrayList nestedJars = new ArrayList();

  /**
   * List of paths of files that have been removed since the original
   * construction of this volume.
   */
  protected Set removed = new HashSet();

  /**
   * Relative paths under which the contents have already been inflated and
   * should not be inflated again.
   */
  protected URLPrefixMap extractMap = new URLPrefixMap();

  protected Throwable allocationTrace;

  /**
   * Open a jar file.
   *
   * @param properties Configuration information, such as whether or not to
   *   deflate on close.
   * @param rep The Jar file.
   * @param parent The parent volume, used to determine whether the jar
   *   is in fact within an external jar.
   * @param parentPath Relative path of this volume relative to the parent
   *   volume.
   * @param create If true, the Jar file does not actually exist yet, and should
   *   be created. 
   * @exception IOException If there is an error reading the archive 
   */
  JarVolume(
    Properties properties, File rep, AbstractVolume parent, String parentPath,
    boolean create)
    throws IOException
  {
    super(properties, parent, parentPath);
    init(rep, create);
  }

  /**
   * @exception IOException If there is an error reading the archive. 
   */
  private void init(File rep, boolean create) throws IOException
  {
    this.rep = rep.getAbsoluteFile();
    this.create = create;

    // This stack is recorded only so a failed delete of the inflate directory can report where the
    // volume was created.
    allocationTrace = new Throwable();

    // Any value other than "false", ignoring case, makes the volume read-only.
    readonly = !properties.getProperty("volume.readonly", "false").
      equalsIgnoreCase("false");
    anonymousInflateDir =
      properties.getProperty("volume.jar.inflate.naming", "ANONYMOUS").
        equalsIgnoreCase("ANONYMOUS");
    // A volume being created defaults to deflating on close, since nothing else would ever write
    // its jar file.
    deflateOnClose =
      !properties.getProperty(
        "volume.jar.inflate.deflateOnClose", (create ? "true" : "false"))
        .equalsIgnoreCase("false");
    deleteInflateDirOnClose =
      !properties.getProperty("volume.jar.inflate.deleteOnClose", "true").
        equalsIgnoreCase("false");
    // Only "EAGER" selects eager inflation. Any other value means lazy.
    inflateEagerly =
      properties.getProperty("volume.jar.inflate.strategy", "LAZY").
        equalsIgnoreCase("EAGER");
    String tempDirectory = properties.getProperty("volume.temp.dir", null);
    if (tempDirectory != null)
    {
      tempDir = new File(tempDirectory);
    }

    // In create mode there is no JarFile, and lookups in the jar return nothing until flush()
    // opens the written file.
    if (!create)
    {
      jarFile = new JarFile(this.rep);
    }

    // figure out whether this jar is a root jar
    JarVolume parentJar = getParentJar();
    // Nested jars are closed and flushed by their enclosing jar. Only root jars are handed to the
    // shutdown hook.
    if (parentJar != null)
    {
      parentJar.registerNestedJar(this);
    }
    else
    {
      Cleanup.addRootJar(this);
    }

    //Add all implicit directories. Implicit directories in JarFiles
    //are directories that do not have directory entries.
    allMemberDirs = new HashSet();
    if (jarFile != null)
    {
      Enumeration ent = (Enumeration) jarFile.entries();
      while (ent.hasMoreElements())
      {
        JarEntry entry = (JarEntry) ent.nextElement();
        addImplicitDir(entry.getName());
      }
    }


    // getDir("") extracts the whole archive at once.
    if (inflateEagerly)
      getDir("");
  }


  /**
   * Helper to add all direct and indirect parents of the object
   * with the relative path given by <code>fileName</code>.
   */
  private void addImplicitDir(String fileName)
  {
    // Leading slashes are stripped so "/a/b" and "a/b" map to the same key.
    while (fileName.length() > 0 && fileName.charAt(0) == '/')
      fileName = fileName.substring(1);

    int idx = fileName.lastIndexOf('/');

    if (idx == -1) return;

    String parentDir = fileName.substring(0, idx);

    // Recursion stops at the first parent already known, so each directory is added once. For
    // example, "a/b/c.txt" adds "a/b" and then "a".
    if (allMemberDirs.add(parentDir))
    {
      //It wasn't in already, but we added it now. Hence
      //we recurse upwards to add all parent directories.
      addImplicitDir(parentDir);
    }
  }

  /**
   * Returns true if the object with the relative path
   * <code>fileName</code> is a directory without a directory
   * entry in the jar.
   */
  private boolean isImplicitDir(String fileName)
  {
    while (fileName.length() > 0 && fileName.charAt(0) == '/')
      fileName = fileName.substring(1);
    return allMemberDirs.contains(fileName);
  }

  // Overrides AbstractVolume
  protected synchronized Handle open(String path)
  {
    Handle result = null;
    if (log.isDebugEnabled())
      log.debug(this + ".open(" + path + ")");

    if (path.length() == 0)
    {
      return getRootDir();
    }

    if (File.separatorChar != '/')
    {
      path = path.replace(File.separatorChar, '/');
    }

    path = normalizePath(path);

    // Content in the inflate directory, whether new or modified, takes precedence over the jar.
    // The handles returned belong to this volume, so later operations still pass through
    // JarVolume.
    if (inflated)
    {
      result = inflateDir.open(path);
      if (result != null)
      {
        if (result.isDirectory())
        {
          return new DirHandle(this, path);
        }
        else
        {
          return new FileHandle(this, path);
        }
      }
    }

    if (jarFile == null)
    {
      return null;
    }

    // Removal hides only jar entries. A recreated file was already found in the inflate directory
    // above.
    if (isRemoved(path))
    {
      return null;
    }

    String filePath;
    String dirPath;
    // Jar directory entries end in '/', so both spellings are looked up. For example, "a/b" is
    // looked up as "a/b" and as "a/b/".
    if (path.endsWith("/"))
    {
      filePath = path.substring(0, path.length() - 1);
      dirPath = path;
    }
    else
    {
      filePath = path;
      dirPath = new StringBuffer(path).append('/').toString();
    }

    JarEntry fileEntry = jarFile.getJarEntry(filePath);
    JarEntry dirEntry = jarFile.getJarEntry(dirPath);

    if (log.isDebugEnabled())
      log.debug(
        new StringBuffer("fileEntry(\"")
          .append(filePath)
          .append("\"): ")
          .append(fileEntry)
          .append(", dirEntry(\"")
          .append(dirPath)
          .append("\"): ")
          .append(dirEntry).toString());

    // The size comes from the entry and is -1 when the archive does not record it.
    if (fileEntry != null && dirEntry == null)
    {
      long size = fileEntry.getSize();
      FileHandle fileResult = new FileHandle(this, filePath);
      fileResult.size = size;
      result = fileResult;
    }
    else if (fileEntry == null && dirEntry == null)
    {
      // A path with no entry of either kind is a directory only if some entry lies below it.
      // Otherwise the result is null.
      if (isImplicitDir(filePath))
        result = new DirHandle(this, filePath);
    }
    else
    {
      // When both a file and a directory entry exist, the directory wins.
      if (dirEntry != null)
        result = new DirHandle(this, filePath);
    }

    return result;
  }

  /**
   * Resolves navigation to the level above, given by .., in the path.
   */
  private String normalizePath(String path)
  {
    ArrayList pathElements = new ArrayList();

    StringTokenizer st = new StringTokenizer(path, "/");
    boolean changed = false;
    while (st.hasMoreTokens())
    {
      // Only ".." is resolved. If none occurs, the path is returned exactly as given. A ".." above
      // the root is logged and dropped, so "a/../../b" becomes "b" and "a/b/../c" becomes "a/c".
      String element = st.nextToken();
      if ("..".equals(element))
      {
        changed = true;
        if (pathElements.size() == 0)
        {
          log.error(
            "Attempt to navigate beyond root node of " + this + ": \"" + path
              + "\"");
          continue;
        }
        pathElements.remove(pathElements.size() - 1);
      }
      else
      {
        pathElements.add(element);
      }
    }

    if (changed)
    {
      StringBuffer sb = new StringBuffer();
      String[] elements = new String[pathElements.size()];
      pathElements.toArray(elements);
      for (int i = 0; i < elements.length; i++)
      {
        sb.append(elements[i]);
        if (i < elements.length - 1)
        {
          sb.append('/');
        }
      }

      if (log.isDebugEnabled())
        log.debug(
          "Original path: \""
            + path
            + "\", normalized path: \""
            + sb.toString()
            + "\"");
      path = sb.toString();
    }

    return path;
  }

  // Overrides AbstractVolume
  protected FileHandle openFile(String path)
  {
    Handle handle = open(path);
    if (handle == null || handle.isDirectory())
    {
      return null;
    }
    else
    {
      return (FileHandle) handle;
    }
  }

  // Overrides AbstractVolume
  protected DirHandle openDir(String path)
  {
    Handle handle = open(path);
    if (handle == null || !handle.isDirectory())
    {
      return null;
    }
    else
    {
      return (DirHandle) handle;
    }
  }

  // Overrides AbstractVolume
  protected synchronized FileHandle createFile(String path) throws IOException
  {
    if (readonly)
    {
      throw new UnsupportedOperationException(
        "JarVolume is read-only for " + rep.getName());
    }

    if (File.separatorChar != '/')
    {
      path = path.replace(File.separatorChar, '/');
    }

    // The removal marks on the path and all its ancestors are cleared before writing, so the new
    // file is not hidden by an earlier remove.
    setCreated(path);

    inflate();
    setDirty(true);
    return inflateDir.createFile(path);
  }

  /**
   * Inflate a jar file
   * @exception IOException If files cannot be extracted 
   */
  private void inflate() throws IOException
  {
    if (inflated)
    {
      return;
    }

    // The flag is set first, so a nested call to inflate() returns at once.
    inflated = true;

    if (log.isDebugEnabled())
      log.debug("inflate() - resetting dirty flag");

    this.dirty = false;

    // inflateDir outlives deflate() and deleteInflateDir(), so only the first inflation chooses
    // and creates a directory.
    if (inflateDir == null)
    {
      File infDir;
      if (anonymousInflateDir == false)
      {
        StringBuffer sb = new StringBuffer();

        /**
         * Iterate backwards through the volumes and mounts and append the names
         * until we reach the root.
         */
        AbstractVolume vol = this, par;
        // The name is built from this volume's path and every ancestor's path, outermost first,
        // and then flattened. For example, "a.ear" above "lib/x.jar" gives "a.ear/lib/x.jar",
        // which becomes "a.ear_lib_x.jar". Two volumes with the same chain therefore share one
        // inflate directory.
        String volPath = getPath();
        while (volPath != null)
        {
          if (sb.length() != 0)
          {
            sb.insert(0, '/');
          }
          sb.insert(0, volPath);
          par = vol.parent;

          /**
           * If there is no parent, or if there is no parent path, we are
           * done.
           */
          if (((vol = par) == null))
          {
            break;
          }

          volPath = vol.getPath();
        }

        /**
         * If no volume or mount was accessed, then this JarVolume is the
         * root volume, and we use the name of the file as the name of the
         * sub-directory.
         */
        if (sb.length() == 0)
        {
          sb.append(rep.getName());
        }

        String p = sb.toString();

        // convert to flat-name
        p = p.replace('/', '_');
        p = p.replace('\\', '_');

        // When no volume.temp.dir is set, tempDir is null and the name resolves against the
        // working directory.
        infDir = new File(tempDir, p);
        infDir.mkdirs();

      }
      else
      {
        infDir =
          FileUtil.createTempDir("InfJar_" + rep.getName(), ".tmp", tempDir);
      }

      inflateVol = (AbstractVolume) Volume.openVolume(infDir, null);
      inflateDir = inflateVol.getRootDir();
    }
  }


  private void setDirty(boolean dirty)
  {
    this.dirty = dirty;
    /**
     * If this volume is contained within a jar, then the containing jar
     * gets the same dirty state. This propagates up the chain of nested
     * jars to the root jar.
     */
    JarVolume jarParent = getParentJar();
    // The dirty state is copied into every enclosing jar, so the root jar deflates whenever any
    // nested jar has changed.
    if (jarParent != null)
      jarParent.setDirty(dirty);
  }

  private boolean isDirty()
  {
    return dirty;
  }

  // Overrides AbstractVolume
  protected synchronized DirHandle createDir(String path) throws IOException
  {
    if (readonly)
    {
      throw new UnsupportedOperationException(
        "JarDirHandle is read-only for " + rep.getName());
    }

    if (File.separatorChar != '/')
    {
      path = path.replace(File.separatorChar, '/');
    }

    setCreated(path);

    inflate();
    setDirty(true);
    return inflateDir.createDir(path);
  }

  // Overrides AbstractVolume
  protected synchronized String[] list(String path)
  {
    HashSet resultSet = new HashSet();

    if (File.separatorChar != '/')
    {
      path = path.replace(File.separatorChar, '/') + '/';
    }
    else
    {
      // A trailing '/' is added so the prefix test matches children only. For example, "a/" does
      // not match "ab/x".
      path += '/';
    }
    if (log.isDebugEnabled())
      log.debug("list(" + path + ")");

    int pathLength = path.length();

    /**
     * If the path length is 1, we are in the root directory of the jar.
     * We change the path to "" because that is what the jar entry needs to be.
     */
    if (pathLength == 1)
    {
      // For the root, the path becomes "/", and it is reset to "" so that every entry matches.
      path = "";
      pathLength = 0;
    }

    if (inflated)
    {
      String[] ilist = inflateVol.list(path);
      for (int i = 0; i < ilist.length; ++i)
      {
        /**
         * Entries in the inflate directory are listed together with the
         * entries of the jar file.
         */
        resultSet.add(ilist[i]);
      }
    }

    if (jarFile != null)
    {
      Enumeration ent = (Enumeration) jarFile.entries();
      while (ent.hasMoreElements())
      {

        String entryName = ((JarEntry) ent.nextElement()).getName();
        if (entryName.startsWith(path) && entryName.length() > pathLength)
        {

          String rest = entryName.substring(pathLength);
          int index = rest.indexOf('/');
          if (index == -1)
          {
            if (!isRemoved(entryName))
            {
              resultSet.add(rest);
            }
          }
          else
          {
            // Deeper entries contribute only their first segment. The set removes duplicates
            // between the jar and the inflate directory.
            String dir = rest.substring(0, index);
            if (!isRemoved(path + dir))
            {
              resultSet.add(dir);
            }
          }
        }
      }
    }

    String[] result = new String[resultSet.size()];
    resultSet.toArray(result);
    return result;
  }

  // Overrides AbstractVolume
  protected synchronized String[] rlist(String path) throws IOException
  {
    // example:
    // path: foo
    // list: foo/bar.txt, foo/fie.txt, foo/baz/x1, foo/baz/x2
    if (path == null || path.length() == 0)
    {
      return rlist();
    }

    String[] result = super.rlist(path);
    ArrayList modifiedList = null;
    for (int i = 0; i < result.length; i++)
    {
      // foo/baz/x1

      if (modifiedList == null)
      {
        modifiedList = new ArrayList();
      }

      if (!removed.contains(result[i]))
      {
        modifiedList.add(result[i]);
      }
    }

    if (modifiedList != null)
    {
      result = new String[modifiedList.size()];
      modifiedList.toArray(result);
    }

    return result;
  }

  // Overrides AbstractVolume
  protected synchronized File getFile(String path) throws IOException
  {
    if (log.isDebugEnabled())
      log.debug("getFile(" + path + ")");

    inflate();

    // Only this single entry is extracted, on first access. Entries with no file entry are
    // extracted as directories.
    File inflatedFile = inflateVol.getFile(path);
    if (!inflatedFile.exists())
    {
      extract(path, inflatedFile);
    }

    return inflatedFile;
  }

  // Overrides AbstractVolume
  protected File[] getCandidateFiles(String path) throws IOException
  {
    if (!dirty && (path == null || path.length() == 0))
    {
      return new File[] { rep };
    }
    else
    {
      return new File[] { getDir(path == null ? "" : path) };
    }
  }

  // Extract a file or directory from this jar.
  private void extract(String path, File inflatedFile) throws IOException
  {
    if (log.isDebugEnabled())
      log.debug(
        "extract(" + path + ", " + inflatedFile + ")");

    InputStream is = getJarInputStream(path);
    // A null stream means there is no file entry, so the path is created as a directory.
    if (is == null)
    {
      if (log.isDebugEnabled())
        log.debug(
          "Extracting directory \""
            + path
            + "\" into \""
            + inflatedFile.getPath()
            + "\"");

      inflatedFile.mkdirs();
      long time = getLastModified(path);
      // -1 means the time is unknown, and the default timestamp is kept.
      if (time != -1)
        inflatedFile.setLastModified(time);
    }
    else
    {
      if (log.isDebugEnabled())
        log.debug(
          "Extracting file \""
            + path
            + "\" into \""
            + inflatedFile.getPath()
            + "\"");

      File parentDir = new File(inflatedFile.getParent());
      if (parentDir.exists() == false)
        parentDir.mkdirs();

      try
      {
        OutputStream os = new FileOutputStream(inflatedFile);
        try
        {
          StreamUtil.copyStream(is, os);
        }
        finally
        {
          os.close();
        }
      }
      finally
      {
        is.close();
      }

      long time = getLastModified(path);
      if (time != -1)
        inflatedFile.setLastModified(time);
    }
  }

  protected synchronized InputStream getJarInputStream(String path)
    throws IOException
  {
    if (File.separatorChar != '/')
      path = path.replace(File.separatorChar, '/');

    // In create mode there is no jarFile, and the lookup finds nothing.
    JarEntry entry = jarFile == null ? null : jarFile.getJarEntry(path);
    if (entry != null)
      return jarFile.getInputStream(entry);

    log.error("Could not get InputStream for " + path);
    return null;
  }


  // Extracts all entries with the given parent dir from this vol.
  protected synchronized File getDir(String path) throws IOException
  {
  	if (log.isDebugEnabled())
  		log.debug("getDir(" + path + ")");

  	inflate();

  	File inflatedDir;
  	if ("".equals(path))
  	{
  		inflatedDir = inflateDir.getFile();
  	}
  	else
  	{
		inflatedDir = new File(inflateDir.getFile(), path);
  	}

  	if (inflatedDir.exists() && !inflatedDir.isDirectory())
  	{
  		throw new IllegalStateException("inflated dir is not a directory");
  	}

  	// A hit means this subtree, or one enclosing it, was already extracted, so nothing is copied
  	// again.
  	String alreadyExtractedPath = (String) extractMap.get(path);
  	if (alreadyExtractedPath != null)
  	{
  		if (log.isDebugEnabled())
  			log.debug("rextract not needed for path " + path + " since "
        + alreadyExtractedPath+" is already extracted");

  		return inflatedDir;
  	}

  	//This is a path that is not already covered by any
  	//extraction, so lets do the extract, but first make the extractMap
  	//consistant by removing any extraction boundaries that
  	//lie within the directory we are going to extract.
  	//The new covering boundary for this subtree is then path.

  	Object[] all = extractMap.getAll(path);
  	StringBuffer debugSB = null;
  	if (log.isDebugEnabled())
  	  debugSB = new StringBuffer();
  	for (int i = 0; i < all.length; ++i)
  	{
  	  String obsoletePath = (String) all[i];
  	  if (log.isDebugEnabled())
  	  {
    	  if (debugSB.length() > 0)
    	    debugSB.append(", ");
    	  debugSB.append(obsoletePath);
  	  }

  	  // Narrower boundaries inside path are dropped so the map keeps only the widest extracted
  	  // subtrees. For example, after "a/b" was extracted, a request for "a" replaces "a/b" with
  	  // "a".
  	  extractMap.remove(obsoletePath);
    }

  	if (log.isDebugEnabled())
  		log.debug(
  			"Adding rextract prefix " + path + ", replacing " + debugSB);

  	extractMap.put(path, path);

  	inflatedDir.mkdirs();

  	//Extract the subtree.
  	DirHandle source = openDir(path);
  	if (source == null)
  	{
  		if (log.isDebugEnabled())
  			log.debug("Could not get source path: " + path);
  		return null;
  	}

  	rextract(path);

  	return inflatedDir;
  }

  private void rextract(String path) throws IOException
  {
    File infRoot = inflateDir.getFile();
    if (log.isDebugEnabled())
      log.debug("rextract(" + path + " --> " + infRoot + ")");

    if (path != null)
      path = path.replace(File.separatorChar, '/');

    /**
     * The data may be in both the jar file and the inflate directory. The
     * inflate directory may contain files not in the jar file, or updated
     * files.
     */
    if (jarFile != null)
    {
      Enumeration ent = (Enumeration) jarFile.entries();
      while (ent.hasMoreElements())
      {
        JarEntry entry = (JarEntry) ent.nextElement();
        if (path == null || entry.getName().startsWith(path))
        {
          File dest =
            new File(infRoot, entry.getName().replace('/', File.separatorChar));
          // Entry names that contain ".." segments or are absolute can resolve outside the inflate
          // root once combined with it. Such entries are skipped with a warning and never written,
          // so extraction stays inside infRoot.
          if (!isWithinDir(infRoot, dest))
          {
            log.warn(
              "Skipping entry outside of " + infRoot + ": " + entry.getName());
            continue;
          }
          if (entry.isDirectory())
          {
            if (log.isDebugEnabled())
              log.debug("Creating directory " + dest.getPath());
            dest.mkdirs();
          }
          else
          {
            // Files already present in the inflate directory are never overwritten, because they
            // may hold newer content written through this volume. They also keep their own
            // timestamp.
            if (!dest.exists())
            {
              if (log.isDebugEnabled())
                log.debug("Extracting file " + dest.getPath());

              dest.getParentFile().mkdirs();
              dest.createNewFile();

              InputStream is = null;
              OutputStream os = null;
              try
              {
                is = jarFile.getInputStream(entry);
                os = new FileOutputStream(dest);
                StreamUtil.copyStream(is, os);
              }
              finally
              {
                // make sure we close the files
                if (is != null) is.close();
                if (os != null) os.close();
              }
            }
            else
            {
              continue;
            }
          }

          long time = entry.getTime();
          if (time != -1)
            dest.setLastModified(time);
        }
        else
        {
          if (log.isDebugEnabled())
            log.debug("Skipping entry " + entry.getName());
        }
      }
    }
  }

  /**
   * Returns true if <code>file</code> is <code>dir</code> or lies below it.
   */
  private static boolean isWithinDir(File dir, File file) throws IOException
  {
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    if (filePath.equals(dirPath))
      return true;
    // The separator is appended before the prefix test so that a sibling like "/tmp/InfJar_a" does
    // not count as lying inside "/tmp/InfJar". Canonical paths are compared so that ".." and
    // symbolic links are resolved first.
    String prefix =
      dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    return filePath.startsWith(prefix);
  }

  // Overrides AbstractVolume
  protected synchronized InputStream getInputStream(String path)
    throws IOException
  {
    if (inflated)
    {
      File inflatedFile = new File(inflateDir.getFile(), path);
      if (inflatedFile.exists())
        return new FileInputStream(inflatedFile);
    }

    if (isRemoved(path))
      throw new IOException("File is removed: " + path);

    return getJarInputStream(path);
  }

  // Overrides AbstractVolume
  protected synchronized OutputStream getOutputStream(String path)
    throws IOException
  {
    FileHandle fh = createFile(path);
    setDirty(true);
    return new FileOutputStream(fh.getFile());
  }

  // Overrides AbstractVolume
  protected synchronized long getLastModified(String path) throws IOException
  {
    if (inflated)
    {
      File inflatedFile = new File(inflateDir.getFile(), path);
      if (inflatedFile.exists())
        return inflatedFile.lastModified();
    }
    if (File.separatorChar != '/')
      path = path.replace(File.separatorChar, '/');

    JarEntry entry = jarFile.getJarEntry(path);
    if (entry != null)
      return entry.getTime();
    else
    {
      log.error("Could not get time for " + path);
      // -1 signals "not found" to callers such as extract().
      return -1;
    }
  }

  // Overrides AbstractVolume
  protected synchronized void setLastModified(String path, long lastModified)
    throws IOException
  {
    if (inflated)
    {
      File inflatedFile = new File(inflateDir.getFile(), path);
      if (inflatedFile.exists())
      {
        inflatedFile.setLastModified(lastModified);
        return;
      }
    }
    // Times of entries that exist only in the jar cannot be changed, because the archive is never
    // modified in place.
    log.error("Could not set time for " + path);
  }

  // Overrides AbstractVolume
  protected synchronized long getSize(String path) throws IOException
  {
    if (inflated)
    {
      File inflatedFile = new File(inflateDir.getFile(), path);
      if (inflatedFile.exists())
        return inflatedFile.length();
    }

    if (File.separatorChar != '/')
      path = path.replace(File.separatorChar, '/');

    JarEntry entry = jarFile.getJarEntry(path);
    if (entry != null)
      return entry.getSize();
    else
      throw new IOException("Could not get size for " + path);
  }

  public String getName()
  {
    return rep.getName();
  }

  public URL getURL()
  {
    try
    {
      return rep.toURL();
    } catch (MalformedURLException ex)
    {
      return null;
    }
  }

  // Overrides AbstractVolume
  protected URL getURL(String path)
  {
    try
    {
      // This produces the standard jar URL form, for example "jar:file:/x.jar!/a/b".
      return new URL(
        "jar:"
          + rep.toURL()
          + "!/"
          + path.replace(File.separatorChar, '/'));
    } catch (MalformedURLException ex)
    {
      log.error("Error getting for path \"" + path + "\"", ex);
      return null;
    }
  }

  // Overrides AbstractVolume
  public DirHandle getRootDir()
  {
    return new DirHandle(this, "");
  }

  private void setRemoved(String path)
  {
    removed.add(path);
  }

  private boolean isRemoved(String path)
  {
    return removed.contains(path);
  }

  private void setCreated(String path)
  {
    // First, remove the path entirely.
    removed.remove(path);

    // Now, remove the parents.
    while (true)
    {
      int idx;
      // Ancestors are cleared one segment at a time. For example, "a/b/c" clears "a/b/c", then
      // "a/b", then "a".
      if ((idx = path.lastIndexOf("/")) == -1)
      {
        return;
      }
      path = path.substring(0, idx);
      removed.remove(path);
    }
  }

  protected synchronized void removeFile(String path) throws IOException
  {
    if (File.separatorChar != '/')
    {
      path = path.replace(File.separatorChar, '/');
    }
    // Removing the same path twice raises an IOException.
    if (removed.contains(path))
    {
      throw new IOException(path + " does not exist");
    }

    removed.add(path);
    if (inflateVol != null)
    {
      // The path may exist only in the jar, so a failure to remove it from the inflate volume is
      // ignored.
      try
      {
        inflateVol.removeFile(path);
      } catch (IOException ex)
      {
      }
    }
  }

  protected synchronized void removeDir(String path) throws IOException
  {
    if (File.separatorChar != '/')
    {
      path = path.replace(File.separatorChar, '/');
    }
    if (removed.contains(path))
    {
      throw new IOException(path + " does not exist");
    }

    // Everything below the directory is marked too, so listings hide its contents as well.
    String[] toRemove = rlist(path);
    for (int i = 0; i < toRemove.length; i++)
    {
      removed.add(path + "/" + toRemove[i]);
    }
    removed.add(path);

    if (inflateVol != null)
    {
      try
      {
        inflateVol.removeDir(path);
      } catch (IOException ex)
      {
      }
    }
  }

  // Overrides AbstractVolume
  protected boolean getContainingFile(String path, StringBuffer filePath)
    throws IOException
  {
    // The walk goes up to the outermost volume's file. The result is always false.
    if (parent == null)
      filePath.append(rep.getPath());
    else
      parent.getContainingFile(parentPath, filePath);
    return false;
  }

  // Overrides AbstractVolume
  public synchronized void remove() throws IOException
  {
    /**
     * If this jar is the root jar, remove it from the root jar list. Also remove
     * all jars nested within this jar.
     *
     * If this is a nested jar, remove it from its parent jar, and set its
     * position as removed within its parent jar.
     */
    JarVolume parentJar = getParentJar();
    // A nested jar is also marked removed at its position in the enclosing jar, so listings there
    // hide it.
    if (parentJar == null)
    {
      Cleanup.removeRootJar(this);
    }
    else
    {
      parentJar.unregisterNestedJar(this);
      parentJar.setRemoved(parentPath);
    }

    // Remove all jars contained by this jar. This is recursive.
    JarVolume[] jarsToRemove = getNestedJars();

    if (log.isDebugEnabled())
      log.debug("Removing " + jarsToRemove.length + " nested jars");

    for (int i = 0; i < jarsToRemove.length; i++)
    {
      jarsToRemove[i].remove();
    }

    // Order matters here: children are removed, then the inflated copy, and the JarFile is closed
    // before the file is deleted.
    if (inflated && inflateVol != null)
    {
      inflateVol.remove();
    }

    // Close the JarFile. No further operations should be performed on this volume.
    if (jarFile != null)
    {
      jarFile.close();
    }

    // Delete the actual jar file.
    rep.delete();
  }

  synchronized public void flush() throws IOException
  {
    // Nested jars are flushed before this one. Their deflated files sit in this jar's inflated
    // tree, and setDirty has already marked this jar, so the deflate below packs their updated
    // bytes.
    JarVolume[] jarsToFlush = getNestedJars();

    if (log.isDebugEnabled())
      log.debug("Flushing " + jarsToFlush.length + " nested jars");

    for (int i = 0; i < jarsToFlush.length; i++)
    {
      jarsToFlush[i].flush();
    }

    if (log.isDebugEnabled())
      log.debug(this + " deflating...");

    if (deflateOnClose)
      deflate();

    // deflate() closes and nulls jarFile when it rewrites the archive, so it is reopened here to
    // keep the volume readable after a flush.
    if (jarFile == null)
      jarFile = new JarFile(rep);
  }

  synchronized public void close() throws IOException
  {
    // close() runs only once. A later call returns immediately.
    if (closed)
      return;
    closed = true;

    if (log.isDebugEnabled())
      log.debug("Closing " + this);

    /**
     * If this jar is the root jar, remove it from the root jar list. If this
     * is a nested jar, unregister it from its parent jar.
     */
    JarVolume parentJar = getParentJar();
    if (parentJar == null)
    {
      Cleanup.removeRootJar(this);
    }
    else
    {
      parentJar.unregisterNestedJar(this);
    }

    // Close all jars contained by this jar. This is recursive.
    JarVolume[] jarsToClose = getNestedJars();

    if (log.isDebugEnabled())
      log.debug("Closing " + jarsToClose.length + " nested jars");

    // Children are closed and deflated before this jar deflates, for the same reason as in
    // flush(). getNestedJars() returns a copy because each child's close() unregisters itself from
    // nestedJars.
    for (int i = 0; i < jarsToClose.length; i++)
    {
      jarsToClose[i].close();
    }

    if (log.isDebugEnabled())
      log.debug(this + " deflating...");

    if (deflateOnClose)
      deflate();

    if (log.isDebugEnabled())
      log.debug(this + " deleting...");

    // The inflate directory is deleted only after deflate() has read from it.
    if (deleteInflateDirOnClose)
      deleteInflateDir();

    // Close the JarFile. No further operations should be performed on this volume.
    if (jarFile != null)
    {
      if (log.isDebugEnabled())
        log.debug("Closing jar file " + jarFile.getName());
      jarFile.close();
      jarFile = null;
    }
  }

  private JarVolume getParentJar()
  {
    // Intermediate volumes that are not jars are skipped, so this finds the nearest enclosing
    // JarVolume or null.
    AbstractVolume p = parent;
    while (p != null)
    {
      if (p instanceof JarVolume)
        return (JarVolume) p;
      p = p.parent;
    }
    return null;
  }

  protected synchronized void deflate() throws IOException
  {
    File tmpRepFile;
    if (inflated)
    {
      if (isDirty())
      {
        ZipOutputStream os = null;
        if (log.isDebugEnabled())
          log.debug("Deflating " + rep + ", inflated in " + inflateDir.getFile());

        try
        {
          File repFileDir = rep.getParentFile();

          // The temporary archive is created beside rep, so the final renameTo usually stays on
          // one file system and does not need moveFile's copy fallback.
          tmpRepFile = File.createTempFile("jar", ".tmp", repFileDir);

          // rlist() is sorted, so every directory entry is written before the entries below it.
          String[] list = rlist();
          if (list.length != 0)
          {
            os =
              new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmpRepFile)));

            for (int i = 0; i < list.length; ++i)
            {
              Handle handle = open(list[i]);
              String entryName;
              if (File.separatorChar != '/')
              {
                entryName = list[i].replace(File.separatorChar, '/');
              }
              else
              {
                entryName = list[i];
              }
              if (handle.isDirectory())
              {
                if (!entryName.endsWith("/"))
                {
                  entryName += "/";
                }
                if (log.isDebugEnabled())
                  log.debug(
                    "deflate, adding directory \""
                      + entryName
                      + "/\"");
                os.putNextEntry(new JarEntry(entryName));
              }
              else
              {
                InputStream is = null;
                try
                {
                  if (log.isDebugEnabled())
                    log.debug(
                      "deflate, copying file \"" + list[i] + "/" + "\"");

                  FileHandle fileHandle = (FileHandle) handle;
                  JarEntry entry = new JarEntry(entryName);

                  entry.setTime(fileHandle.getLastModified());
                  os.putNextEntry(entry);

                  is = fileHandle.getInputStream();
                  StreamUtil.copyStream(is, os);
                } catch (Exception ex)
                {
                  log.error("exception in copying stream", ex);
                  throw toIOException(ex);
                } finally
                {
                  if (is != null)
                    is.close();
                }
              }
            }

            os.close();
            os = null;
          }

          // The JarFile is closed before rep is deleted or replaced, because some platforms refuse
          // to delete a file that is still open.
          if (jarFile != null)
          {
            jarFile.close();
            jarFile = null;
          }

          if (log.isDebugEnabled())
            log.debug("Renaming " + tmpRepFile + " to " + rep);

          // If the original cannot be deleted, rep is left unchanged and the temporary file
          // remains.
          if (rep.exists() && !rep.delete())
          {
            log.warn("Could not delete original " + rep);
          }
          else
          {
            moveFile(tmpRepFile, rep);
          }
        } catch (Exception ex)
        {
          log.error("exception moving file", ex);
          throw toIOException(ex);
        } finally
        {
          if (os != null)
            os.close();
        }
      }

      // inflated is cleared even when nothing was written. inflateDir is kept, so a later
      // inflate() reuses the same directory and whatever was already extracted into it.
      inflated = false;
    }
  }

  private static IOException toIOException(Exception ex)
  {
    if (ex instanceof IOException)
      return (IOException) ex;
    IOException ioe = new IOException(ex.toString());
    ioe.initCause(ex);
    return ioe;
  }

  static void moveFile(File src, File dest)
  {
    // First, attempt to rename the target. If this fails, try copying and
    // then delete the source.
    try
    {
      FileUtil.moveFile(src, dest);
    } catch (IOException ex)
    {
      log.error("Could not move " + src + " to " + dest, ex);
    }
  }


  // Generates a sorted listing of all files in this jar which are not removed.
  protected synchronized String[] rlist() throws IOException
  {
    // A TreeSet removes duplicates between the jar, the implicit directories and the inflated
    // entries, and keeps the names sorted.
    Set list = new TreeSet();
    if (log.isDebugEnabled())
      log.debug("rlist");

    if (jarFile != null)
    {
      Enumeration ent = (Enumeration) jarFile.entries();
      while (ent.hasMoreElements())
      {
        JarEntry entry = (JarEntry) ent.nextElement();
        String entryName = entry.getName();
        // Directory entries lose their trailing '/' so they match the implicit directory names and
        // the removed set.
        if (entryName.endsWith("/"))
        {
          entryName = entryName.substring(0, entryName.length() - 1);
        }
        if (!isRemoved(entryName))
        {
          list.add(entryName);
          if (log.isDebugEnabled())
            log.debug("rlist: adding ZipEntry \"" + entryName + "\"");
        }
      }
    }

    list.addAll(allMemberDirs);
    list.removeAll(removed);
    if (inflated)
    {
      String[] ilist = inflateDir.rlist();
      for (int i = 0; i < ilist.length; ++i)
      {
        String entryName;
        if (File.separatorChar != '/')
        {
          entryName = ilist[i].replace(File.separatorChar, '/');
        }
        else
        {
          entryName = ilist[i];
        }
        if (log.isDebugEnabled())
          log.debug("rlist: adding inflated entry \"" + entryName + "\"");

        if (!isRemoved(entryName))
        {
          list.add(entryName);
        }
      }
    }
    return (String[]) list.toArray(new String[0]);
  }


  /**
   * Register a nested <code>JarVolume</code> within this jar file.
   */
  private void registerNestedJar(JarVolume nestedJar)
  {
    nestedJars.add(nestedJar);
  }

  private void unregisterNestedJar(JarVolume nestedJar)
  {
    nestedJars.remove(nestedJar);
  }

  private JarVolume[] getNestedJars()
  {
    // The list is copied to an array because close() and remove() on a nested jar unregister it
    // during the loop.
    JarVolume[] jars = new JarVolume[nestedJars.size()];
    nestedJars.toArray(jars);
    return jars;
  }

  private void deleteInflateDir() throws IOException
  {
    if (log.isDebugEnabled())
      log.debug(
        this
          + " - deleteInflateDir, inflateDir; "
          + inflateDir);

    if (inflateDir != null)
    {
        recursiveDelete(inflateDir.getFile(), allocationTrace);
    }
    inflated = false;
  }

  static void recursiveDelete(File file)
  {
    recursiveDelete(file, null);
  }


  static void recursiveDelete(File file, Throwable allocationTrace)
  {
    if (log.isDebugEnabled())
      log.debug("recursiveDelete(" + file.getPath() + ")");

    // Children are deleted first so that each directory is empty when it is deleted.
    if (file.isDirectory())
    {
      String[] children = file.list();
      if (children != null)
      {
        for (int i = 0; i < children.length; ++i)
        {
          String childPath = file.getPath() + File.separator + children[i];
          File child = new File(childPath);
          recursiveDelete(child, allocationTrace);
        }
      }
    }

    if (log.isDebugEnabled())
      log.debug("Deleting " + file.getPath());

    if (!file.delete())
    {
      log.warn("Could not delete " + file.getPath());

      if (allocationTrace != null && log.isDebugEnabled())
        log.debug("volume allocated at: ", allocationTrace);

      // Anything that could not be deleted is retried when the JVM exits.
      file.deleteOnExit();
    }
  }

  public String toString()
  {
    return rep.toString();
  }

  /**
   * Shutdown hook which closes jars that will not be closed before JVM
   * termination. Only jars with {@link JarVolume#deflateOnClose} or
   * {@link JarVolume#deleteInflateDirOnClose} set are closed here.
   */
  private static class Cleanup implements Runnable
  {
    // singleton class
    Cleanup()
    {
      // add the shutdown hook
      try
      {
        Launcher.addOrderedShutdownHook(this, 100);
      } catch (Exception ex)
      {
        log.error("Unable to add shutdown hook", ex);
      }
    }

    /**
     * The single handler is created, and the hook registered, when this class is initialized.
     */
    private static Cleanup handler = new Cleanup();

    HashSet rootJars = new HashSet();
    boolean shutdownInProgress = false;

    /**
     * Method for adding a root Jar volume to the arena.
     *
     * @param rootJar The root JarVolume to add.
     *
     * @return true if added; false if shutdown in progress
     */
    static boolean addRootJar(JarVolume rootJar)
    {
      if (log.isDebugEnabled())
        log.debug("addRootJar(" + rootJar + ")");

      // Once shutdown has started, adds and removes are ignored. Closing jars from run() therefore
      // leaves rootJars unchanged.
      if (handler.shutdownInProgress == false)
      {
        handler.addRootJar0(rootJar);
        return true;
      }
      return false;
    }

    // method for adding a root Jar volume to the arena
    void addRootJar0(JarVolume rootJar)
    {
      synchronized (rootJars)
      {
        rootJars.add(rootJar);
      }
    }

    static boolean removeRootJar(JarVolume rootJar)
    {
      if (log.isDebugEnabled())
        log.debug("removeRootJar(" + rootJar + ")");

      if (handler.shutdownInProgress == false)
      // root jars are not removed while the shutdown hook is running
      {
        handler.removeRootJar0(rootJar);
        return true;
      }
      return false;
    }

    void removeRootJar0(JarVolume rootJar)
    {
      synchronized (rootJars)
      {
        rootJars.remove(rootJar);
      }
    }

    public void run()
    {
      shutdownInProgress = true;
      if (log.isDebugEnabled())
        log.debug("Closing " + rootJars.size() + " root jars...");

      /**
       * Copy the jars into an array; this avoids concurrent modification of the
       * rootJars set from another thread during iteration.
       */
      JarVolume[] jarsToClose;
      // The set is copied under its lock so that other threads can keep adding or removing while
      // the jars close.
      synchronized (rootJars)
      {
        jarsToClose = new JarVolume[rootJars.size()];
        rootJars.toArray(jarsToClose);
      }
      for (int i = 0; i < jarsToClose.length; i++)
      {
        try
        {
          if (jarsToClose[i].deflateOnClose ||
              jarsToClose[i].deleteInflateDirOnClose)
          {
            jarsToClose[i].close();
          }
        } catch (IOException ex)
        {
          // A failure on one jar is logged, and the remaining jars are still closed.
          log.error("", ex);
        }
      }
    }
  }
}
