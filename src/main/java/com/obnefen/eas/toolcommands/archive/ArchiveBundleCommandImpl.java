/*
 * Turns a J2EE archive (web application, EJB jar, enterprise archive, application client or
 * resource adapter) into zip bundles. execute hands the configured options to bundle. bundle opens
 * the archive as a Volume, parses its descriptors into a metamodel tree, and then runs up to three
 * steps in a fixed order: IIOP stubs, one bundle per application client module, and finally the
 * server bundle. Every bundle is described by a map from a source File or InputStream to its
 * destination path, and makeBundle writes such a map into a new volume. Client bundles are
 * registered in the shared serverFilesToAdd field, so the server bundle, built last, embeds them
 * under clients/. Generated Model, Deploy and Undeploy classes, compiled JSPs and web service
 * stubs are built in temporary directories that are deleted once they are packed.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EmptyMetaModelVisitor;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.JSPComponent;
import com.obnefen.eas.api.metamodel.JavaDumpVisitor;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.SimplePrintVisitor;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.api.tools.ArchiveBundleCommand;
import com.obnefen.eas.api.tools.WebservicesGenClientFilesCommand;
import com.obnefen.eas.jspc.JspCompiler;
import com.obnefen.eas.jspc.JspMultiCompiler;
import com.obnefen.eas.launcher.JarClassLoader;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.eas.modelbuilder.EjbJarModelDumper;
import com.obnefen.eas.modelbuilder.ModelDumper;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.toolcommands.StatAppender;
import com.obnefen.eas.toolcommands.javac.JavacCommandImpl;
import com.obnefen.eas.toolcommands.javac.SunJavac;
import com.obnefen.eas.toolcommands.webservices.WebservicesGenClientFilesCommandImpl;
import com.obnefen.rmi.impl.StubBuilder;
import com.obnefen.util.FileUtil;
import com.obnefen.util.StreamUtil;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.DirHandleClassLoader;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Handle;
import com.obnefen.util.dir.Volume;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.w3c.dom.Document;

/**
 * Creates deployable bundles from J2EE archives.
 * 
 * This tool will read in and verify portable (ejb-jar.xml, web.xml, etc.)
 * and Obnefen descriptors and create bundles. For a J2EE ear file this tool
 * makes one bundle for the whole ear, and an extra client bundle for each
 * application client module.
 * <ul>
 * <li>
 * A bundle is a zip file containing:
 * <OL>
 * <LI>the entire j2ee component jar (ear,war,ejb) or a link file to it
 * <LI>model dump of this component encapsulated in a java class
 * <li>stub files if required by the above types.
 * <LI>JSP generated class files if required by the above types
 * </ol>
 * 
 * </ul>
 */
public class ArchiveBundleCommandImpl extends AbstractManagementCommand implements ArchiveBundleCommand {

  /**
   * {@inheritDoc}
   */
  public void execute() throws Exception {
    // Every option is read through its getter at this point, so all setters must be called first.
    // bundle catches and logs its own exceptions, so execute returns normally even when no bundle
    // was written.
    bundle(getInputFile(), getType(), isIiop(), getOutputFile(), getDescriptorFile(),
      isXmlValidation(), isInplaceClient(), isInplaceServer(), getBundleDir(), getBundleFiles(),
      isJspCompilation(), isDumpXmlDescriptors());
  }

  /**
   * {@inheritDoc}
   */
  public boolean validate() {
    // Input and output files are required. A null type is accepted and is later guessed from the
    // archive by guessArchiveType, while a non-null type must be one of the five names that bundle
    // dispatches on.
    if (getInputFile() == null) {
      commandLog.error("Input file not specified");
      return false;
    } else if (getOutputFile() == null) {
      commandLog.error("Output file not specified");
      return false;
    } else if (getType() != null
      && !(getType().equals("web") || getType().equals("ejb") || getType().equals("ear")
        || getType().equals("client") || getType().equals("rar"))) {
      commandLog.error("Unknown argument type for option -type: " + getType());
      return false;
    }
    return true;
  }

  /**
   * the file (war, ear or ejb-jar file) to bundle from
   */
  protected File inputFile;

  /**
   * the bundle name
   */
  protected File outputFile;

  /**
   * a map of source files to their destination paths in the bundle
   */
  protected HashMap bundleFiles = new HashMap();

  /**
   * A map of files to add to the server bundle
   */
  protected HashMap serverFilesToAdd;

  /**
   * the type of the input archive (web, ejb, ear, client, rar). If null it will be infered
   * from the
   * archive
   */
  protected String type;

  /**
   * the directory to place client bundles
   */
  protected File bundleDir;

  /**
   * Should the archive be parsed using vaidating parsers
   */
  protected boolean xmlValidation = true;

  /**
   * Should publish to inplace clients
   */
  protected boolean inplaceClient = false;

  /**
   * Should publish to inplace server
   */
  protected boolean inplaceServer = false;

  /**
   * Should .jsp's be compiled
   */
  protected boolean jspCompilation = true;

  /**
   * The descriptor file to used as override descriptor
   */
  protected String descriptorFile;

  /**
   * the iiop flag
   */
  protected boolean iiop = false;
  /**
   * Should the xml deployment descriptors be dumped.
   */
  protected boolean dumpXmlDescriptors = false;

  /**
   * build the bundles
   */
  protected void bundle(File jarFile, String bundleType, boolean buildStubs, File bundleFile,
      String obnefenDescriptor, boolean xmlValidation, boolean inplaceClient, boolean inplaceServer,
      File clientBundleDir, HashMap filesToAdd, boolean jspCompilation, boolean dumpXmlDescriptors) {

    // Stays null until the context class loader is swapped, so the finally block restores the
    // loader only if the swap actually happened.
    ClassLoader saveClassLoader = null;
    DirHandle rootDir = null;

    // make sure there is a map of files to add
    if (filesToAdd == null) {
      // A null map is replaced so that the puts made by makeClientStubs, makeClientBundles and
      // makeServerBundle always have a target.
      filesToAdd = new HashMap();
    }
    // This is a shallow copy, so the server map starts with the caller's entries and then
    // diverges. The iiop.stubs jar that makeClientStubs puts into filesToAdd reaches only the
    // client bundles, which clone filesToAdd. Client .tda files are put only into
    // serverFilesToAdd.
    serverFilesToAdd = (HashMap) filesToAdd.clone();

    // make sure the client bundle directory exists
    if (clientBundleDir == null) {
      // A missing client bundle directory defaults to the process working directory.
      clientBundleDir = new File(".");
    }

    try {
      // Made absolute before its name and path are used for the volume, the error messages and the
      // link files.
      jarFile = jarFile.getAbsoluteFile();

      // get the jar dir
      if (!jarFile.exists()) {
        // Returns before any volume is opened. The finally block still runs, but rootDir is null,
        // so nothing is closed.
        commandLog.error("Archive \"" + jarFile + "\" does not exist");
        return;
      }
      // The volume is kept only through rootDir, and the finally block closes it through
      // rootDir.getVolume(), even when bundling fails part way.
      Volume vol = Volume.openVolume(jarFile, null);
      rootDir = vol.getRootDir();

      // Extend classpath of current classloader to include the classpath specified by
      // the obnefen.user.classpath system property. A bit of a hack, but...
      String userClasspath = System.getProperty("obnefen.user.classpath");
      // The Class object is looked up once through classForName and cached in a static field. Its
      // loader becomes the parent of the new loader.
      Class c = (archiveBundleCommandClass != null)  ? archiveBundleCommandClass : (archiveBundleCommandClass = classForName("com.obnefen.eas.toolcommands.archive.ArchiveBundleCommandImpl"));
      // Every class the loader cannot find in the obnefen.user.classpath entries is delegated to
      // the loader that loaded this command.
      DirHandleClassLoader cl = new DirHandleClassLoader(c.getClassLoader());
      cl.appendClasspath(userClasspath);
      // The previous loader is saved before it is replaced, so the finally block can restore it on
      // every exit path.
      saveClassLoader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(cl);

      DeploymentParser deploymentParser = new DeploymentParser();

      Namespace topNode = null;
      if (commandLog.isDebugEnabled()) {
        commandLog.debug("root dir: " + rootDir);
      }
      if (jarFile != null) {
        if (bundleType == null) {
          // Only reached when no -type was given. A null result means neither the extension nor
          // any known descriptor identified the archive.
          bundleType = guessArchiveType(jarFile, rootDir);
        }
        if (bundleType == null) {
          commandLog.error("Unknown file type: " + jarFile.getPath());
          return;
        }

        commandLog.info("Reading and verifying descriptors...");
        // The optional override descriptor is handed to whichever parser runs, or null when none
        // was configured.
        File obnefenDescFile = null;
        if (obnefenDescriptor != null) {
          obnefenDescFile = new File(obnefenDescriptor);
        }
        // parse the descriptors in this jar
        if ("web".equals(bundleType)) {
          topNode = deploymentParser.webJar2Model(rootDir, xmlValidation, obnefenDescFile);
        } else if ("ejb".equals(bundleType)) {
          topNode = deploymentParser.ejbJar2Model(rootDir, xmlValidation, obnefenDescFile);
        } else if ("ear".equals(bundleType) || "client".equals(bundleType)) {
          topNode = deploymentParser.earJar2Model(rootDir, xmlValidation, obnefenDescFile);
        } else if ("rar".equals(bundleType)) {
          topNode = deploymentParser.rar2Model(rootDir, xmlValidation, obnefenDescFile);
        } else {
          commandLog.error("Unknown file type: " + jarFile.getPath());
          return;
        }

        if (topNode != null) {
          // Only J2EEModule roots get the inplace flag. The casts further down assume that every
          // non-null parse result is a J2EEModule.
          if (topNode instanceof J2EEModule) {
            commandLog.debug("setting inplace property");
            ((J2EEModule) topNode).setInplaceDeployed(inplaceServer);
          }

          if (commandLog.isDebugEnabled()) {
            // The whole model tree is printed only at debug level, because the visitor walks every
            // element.
            topNode.accept(new SimplePrintVisitor());
          }

          // Goes through dumpXmlDescriptors, which writes files into the process working
          // directory.
          if (dumpXmlDescriptors) {
            dumpXmlDescriptors((J2EEModule) topNode);
          }

          // Set by the iiop option. makeClientStubs logs an error and returns for anything other
          // than an enterprise archive, so the option has effect only for ear and client types.
          if (buildStubs) {
            makeClientStubs(topNode, clientBundleDir, rootDir, filesToAdd);
          }

          // Client bundles are built before the server bundle so that their .tda files are already
          // in serverFilesToAdd when the server bundle is zipped.
          if ("client".equals(bundleType) || "ear".equals(bundleType)) {
            commandLog.debug("Making client bundles");
            makeClientBundles(topNode, jarFile, clientBundleDir, rootDir, filesToAdd, inplaceClient);
          }

          // A client-only run stops after the client bundles and writes no server bundle to
          // bundleFile.
          if (!"client".equals(bundleType)) { // ear client bundles are added to ear server bundle
            commandLog.debug("Making server bundle");
            makeServerBundle(topNode, jarFile, bundleFile, bundleType, rootDir, serverFilesToAdd,
              jspCompilation, inplaceServer);
          }
        }// if (topNode != null)
        // Stored even when the parser returned null, so getTopNode reflects the most recent run.
        setTopNode(topNode);
        // A default deployed name is taken from the file name up to its first dot, for example
        // "shop.v2.ear" becomes "shop" and "shop" stays "shop". This runs after the bundles are
        // written, so the Model.class dumps above were produced before the name was set.
        if (topNode != null && ((J2EEModule) topNode).getDeployedAppName() == null
          && jarFile != null) {
          String appName = null;
          int idx = jarFile.getName().indexOf(".");
          if (idx > -1) {
            appName = jarFile.getName().substring(0, idx);
          } else {
            appName = jarFile.getName();
          }
          ((J2EEModule) topNode).setDeployedAppName(appName);
        }

      } else { // if (jarFile != null)
        commandLog.error("No archive specified");
      }
    } catch (Exception ex) {
      // Every failure inside bundle ends here and is only logged, never rethrown to execute.
      commandLog.error("Exception during bundle ", ex);
    } finally {
      if (rootDir != null) {
        try {
          // A failure while closing the archive volume is ignored so that the class loader below
          // is still restored.
          rootDir.getVolume().close();
        } catch (IOException ex) {
          // Intentionally left blank
        }

      }
      if (saveClassLoader != null) {
        // Puts back the context class loader that was active before the run.
        Thread.currentThread().setContextClassLoader(saveClassLoader);
      }
    }
  }

  /**
   * The file extension decides first, so a ".jar" is always "ejb" even if it holds
   * application-client.xml. Descriptor files are probed only for other names, such as exploded
   * directories, in the order application.xml, ejb-jar.xml, web.xml, application-client.xml,
   * ra.xml. "client" can only come from that probe, and null is returned when nothing matches.
   */
  static String guessArchiveType(File jarFile, DirHandle rootDir) {
    String bundleType = null;
    if (jarFile.getName().endsWith(".war")) {
      bundleType = "web";
    } else if (jarFile.getName().endsWith(".jar")) {
      bundleType = "ejb";
    } else if (jarFile.getName().endsWith(".ear")) {
      bundleType = "ear";
    } else if (jarFile.getName().endsWith(".rar")) {
      bundleType = "rar";
    } else if (rootDir.openFile("META-INF/application.xml") != null) {
      bundleType = "ear";
    } else if (rootDir.openFile("META-INF/ejb-jar.xml") != null) {
      bundleType = "ejb";
    } else if (rootDir.openFile("WEB-INF/web.xml") != null) {
      bundleType = "web";
    } else if (rootDir.openFile("META-INF/application-client.xml") != null) {
      bundleType = "client";
    } else if (rootDir.openFile("META-INF/ra.xml") != null) {
      bundleType = "rar";
    }
    return bundleType;
  }

  /**
   * Walks the module tree by runtime type, with the EnterpriseArchive test first so an ear
   * recurses into its child modules. The product-specific descriptor is requested only for modules
   * without an owner, which are the top of the tree.
   */
  private void dumpXmlDescriptors(J2EEModule node) {

    if (node instanceof EnterpriseArchive) {
      dumpPortableDescriptor((EnterpriseArchive) node);
      if (node.getOwner() == null) {
        dumpObnefenDescriptor((EnterpriseArchive) node);
      }
      // TypePredicate selects the J2EEModule elements among the ear's contents and returns them as
      // a typed array, using the cached class object.
      J2EEModule[] children = (J2EEModule[]) node.selectModelElements(new TypePredicate(
        j2eeModuleClass != null ? j2eeModuleClass
            : (j2eeModuleClass = classForName("com.obnefen.eas.api.metamodel.J2EEModule"))),
        new J2EEModule[0]);
      for (int i = 0; i < children.length; i++) {
        dumpXmlDescriptors(children[i]);
        if (node.getOwner() == null) {
          dumpObnefenDescriptor((EnterpriseArchive) node);
        }
      }
    } else if (node instanceof WebApplication) {
      dumpPortableDescriptor((WebApplication) node);
      if (node.getOwner() == null) {
        dumpObnefenDescriptor((WebApplication) node);
      }
    } else if (node instanceof EjbJar) {
      dumpPortableDescriptor((EjbJar) node);
      if (node.getOwner() == null) {
        dumpObnefenDescriptor((EjbJar) node);
      }
    } else if (node instanceof ApplicationClient) {
      dumpPortableDescriptor((ApplicationClient) node);
      if (node.getOwner() == null) {
        dumpObnefenDescriptor((ApplicationClient) node);
      }
    } else if (node instanceof Connector) {
      dumpPortableDescriptor((Connector) node);
      if (node.getOwner() == null) {
        dumpObnefenDescriptor((Connector) node);
      }
    }

  }

  /**
   * build client stubs
   */
  protected void makeClientStubs(Namespace topNode, File clientBundleDir, DirHandle rootDir,
      Map filesToAdd) throws Exception {
    // sanity: only enterprise archives are supported
    if (topNode instanceof EnterpriseArchive == false) {
      // Stubs are collected from the ear's EJB jars, so other root types are refused here with a
      // logged error.
      commandLog.error("Not an enterprise archive: cannot extract client archive");
      return;
    }

    commandLog.info("Building client stubs...");

    // get the name without full path and without extension
    String archivename = null;
    // The bare archive name is derived from the volume name. A directory volume ending in a
    // separator has that last character skipped, and the part after the final '/' is kept. For
    // example "/apps/shop.ear" gives "shop.ear" and "/apps/shopdir/" gives "shopdir".
    String full_archive = rootDir.getVolume().getName();
    if (full_archive.endsWith(File.separator)) {
      // The search starts one character before the trailing separator, so that separator is not
      // found as the last '/'.
      int idx = full_archive.lastIndexOf('/', full_archive.length() - 2);
      archivename = full_archive.substring(idx + 1, full_archive.length() - 1);
    } else {
      int idx = full_archive.lastIndexOf('/');
      archivename = full_archive.substring(idx + 1);
    }
    // Only the last extension is dropped, so "shop.v2.ear" becomes "shop.v2" and the stub jar is
    // named "shop.v2-iiop.jar".
    int idx = archivename.lastIndexOf('.');
    if (idx != -1) {
      archivename = archivename.substring(0, idx);
    }

    String stubsArchivename = archivename + "-iiop.jar";
    File archive = new File(clientBundleDir, stubsArchivename);
    if (commandLog.isDebugEnabled()) {
      commandLog.debug("client stub archive: " + archive);
    }

    // create the javac task
    JavacCommandImpl javac = new JavacCommandImpl();
    // sourceVersion defaults to "1.8" from a system property, so this is set unless the field is
    // later nulled.
    if (sourceVersion != null) {
      javac.setSourceVersion(sourceVersion);
    }
    javac.setManagementCommandLog(getManagementCommandLog());

    EnterpriseArchive ear = (EnterpriseArchive) topNode;
    ArrayList remoteInterfaces = new ArrayList();
    String classpath = "";
    J2EEModule[] modules = ear.getModules();
    // Only EJB jars contribute. From each bean the remote and home interface classes are gathered
    // as the input to stub generation, and local-only beans add nothing.
    for (int i = 0; i < modules.length; i++) {
      if (modules[i] instanceof EjbJar) {
        EjbJar ejbJar = (EjbJar) modules[i];
        if (commandLog.isDebugEnabled()) {
          commandLog.debug("Found EJB jar: " + ejbJar.getURI() + " (" + ejbJar.getName() + ")");
        }
        EjbComponent[] ejbs = (EjbComponent[]) ejbJar.selectModelElements(new TypePredicate(
          ejbComponentClass != null ? ejbComponentClass
              : (ejbComponentClass = classForName("com.obnefen.eas.api.metamodel.EjbComponent"))),
          new EjbComponent[0]);
        for (int j = 0; j < ejbs.length; j++) {
          EjbComponent ejb = ejbs[j];
          // Message-driven beans are skipped before their interfaces are queried.
          if (ejb.isMessageDrivenComponent()) {
            continue;
          }
          if (ejb.getRemoteInterfaceClass() != null) {
            remoteInterfaces.add(ejb.getRemoteInterfaceClass());
          }
          if (ejb.getHomeInterfaceClass() != null) {
            remoteInterfaces.add(ejb.getHomeInterfaceClass());
          }
        }
      }
    }

    // Append transitive class path
    String[] cp = ear.getTransitiveClassPath();
    for (int i = 0; i < cp.length; i++) {
      String cpEntry = cp[i].substring(0, cp[i].length() - 1); // Strip the '!'
      Handle source = rootDir.open(cpEntry);
      if (source != null) {
        if (classpath.length() > 0) {
          classpath += File.pathSeparator;
        }
        classpath += source.getFile().getPath();
      }
    }

    // The class path is built before this check, but with no interfaces nothing is generated, no
    // temp directory is created and no iiop.stubs entry is added.
    if (remoteInterfaces.size() == 0) {
      // No remote and home interface to generate client stubs from, bailing out.
      commandLog.info("Archive contains no beans");
      return;
    }
    File tempDir = null;
    try {
      // Generate client stubs in temporary directory that will be deleted after
      // bundling is done
      tempDir = FileUtil.createTempDir("BundleTool", ".dir");
      // The returned names are relative to tempDir, since they are joined with tempDir's path
      // before compiling and mapped to bundle paths below.
      Collection files = StubBuilder.generateStubs(tempDir, remoteInterfaces);

      // And compile the generated sources, and add the resulting class files to the
      // list
      // of files to include in the bundle

      // Set up class path for javac
      String extDirs = System.getProperty("java.ext.dirs");
      // The user class path follows the transitive ear entries, so ear classes take precedence for
      // javac.
      String userClasspath = System.getProperty("obnefen.user.classpath");
      if (userClasspath != null) {
        classpath += File.pathSeparator + userClasspath;
      }

      // JarClassLoader is used only to split java.class.path into files, and each file is appended
      // with a leading path separator.
      JarClassLoader jarClassLoader = new JarClassLoader(null);
      jarClassLoader.addClassPath(System.getProperty("java.class.path"));
      File[] classPathfiles = jarClassLoader.getFiles();
      for (int i = 0; i < classPathfiles.length; i++) {
        if (classPathfiles.length > 0) {
          classpath += File.pathSeparator;
        }
        classpath += classPathfiles[i].getAbsolutePath();
      }

      // Sources and classes share tempDir, so every compiled class lands next to its source under
      // the same relative path.
      String dir = tempDir.getPath();
      javac.setClassPath(classpath);
      javac.setDestDir(dir);
      javac.setExtDir(extDirs);
      javac.setSourcePath(dir);

      Iterator it = files.iterator();
      List sourceFiles = new ArrayList();
      // The collection is walked with an iterator bounded by size, and the same order is repeated
      // below to map class files.
      for (int i = 0; i < files.size(); i++) {
        sourceFiles.add(dir + File.separator + (String) it.next());
      }
      javac.setSourceFiles((String[]) sourceFiles.toArray(new String[0]));
      javac.execute();

      Map stubFiles = new TreeMap();
      it = files.iterator();
      for (int i = 0; i < files.size(); ++i) {
        String java_file = (String) it.next();
        int len = java_file.length();
        // ".java" is five characters, so "pkg/Foo_Stub.java" becomes "pkg/Foo_Stub.class". The
        // class file in tempDir is mapped to that same relative path inside the stubs jar.
        String class_file = java_file.substring(0, len - 5) + ".class";
        stubFiles.put(new File(tempDir, class_file), new File(class_file));
      }

      // The TreeMap orders entries by File, so the stubs jar is written in sorted path order
      // before being registered as "iiop.stubs" for the client bundles.
      makeBundle(rootDir, archive, true, stubFiles);
      filesToAdd.put(archive, new File("iiop.stubs"));
    } finally {
      // The compiler's static references are released and a collection is requested before the
      // temp directory is deleted.
      SunJavac.clearStaticRef(); // Release static references held by the compiler
      System.gc(); // And perform gc
      if (tempDir != null) {
        FileUtil.deleteDir(tempDir);
      }
    }
  }

  /**
   * build client bundles
   */
  protected void makeClientBundles(Namespace topNode, File jarFile, File clientBundleDir,
      DirHandle rootDir, Map filesToAdd, boolean inplaceClient) throws Exception {
    // The cast requires a HashMap. The clone keeps client-only entries out of filesToAdd, but one
    // clone is shared by every client module handled in this loop.
    Map clientFilesToAdd = (Map) ((HashMap) filesToAdd).clone();

    // sanity: only enterprise archives are supported
    if (topNode instanceof EnterpriseArchive == false) {
      commandLog.error("Not an enterprise archive: cannot extract client archive");
      return;
    }

    EnterpriseArchive ear = (EnterpriseArchive) topNode;
    J2EEModule[] modules = ear.getModules();
    // The progress message is printed once, and only if the ear has at least one application
    // client.
    boolean infoPrinted = false;
    for (int i = 0; i < modules.length; i++) {

      // Only process application client components
      if (modules[i] instanceof ApplicationClient == false) {
        continue;
      }

      // Find display-name from model, and create the file names
      ApplicationClient appClient = (ApplicationClient) modules[i];

      String clientURI = appClient.getURI();
      if (commandLog.isDebugEnabled()) {
        commandLog.debug("Found app. client: " + clientURI + " (" + appClient.getName() + ")");
      }
      if (!infoPrinted) {
        commandLog.info("Building client bundles...");
        infoPrinted = true;
      }

      // Remember the owner so it can be restored after bundling
      Namespace owner = appClient.getOwner();
      // An ejb-ref named by ejb-link alone is resolved while the ear is known: the client's model
      // has no ear, and the naming module binds the reference to its JNDI name.
      EjbReference[] refs = appClient.getEjbReferences();
      // For example, a reference with an empty or null JNDI name that links to a bean gets that
      // bean's home JNDI name, and references that already carry a name are left unchanged.
      for (int j = 0; j < refs.length; j++) {
        if ((refs[j].getJndiName() == null || "".equals(refs[j].getJndiName())) && refs[j].getEjbLinkValue() != null) {
          refs[j].setJndiName(refs[j].getEjbLinkValue().getHomeJndiName());
        }
      }
      // Open the nested application client module
      DirHandle clientRootDir = rootDir.openVolume(appClient.getURI(), null).getRootDir();
      MetaModelFactory modelFactory = new DefaultMetaModelFactory();
      appClient.setRootDir(rootDir); // Must set the root dir as we are referring to modules
      // on the path from there
      appClient.expandClassPath(clientURI + "!");
      // Each client gets a fresh DefaultMetaModelFactory while it is detached from the ear.
      appClient.setMetaModelFactory(modelFactory);
      appClient.setOwner(null);

      // For example "lib/shopClient.jar" gives "shopClient.jar" and then "shopClient.tda". If the
      // output file is also named "shopClient.tda", the client becomes "shopClient-client.tda". A
      // last segment without a dot makes substring throw StringIndexOutOfBoundsException.
      String clientJar = clientURI.substring(clientURI.lastIndexOf("/") + 1);
      String clientTda = clientJar.substring(0, clientJar.lastIndexOf(".")) + ".tda";
      // This compares with the outputFile field, which is the name configured on the command, not
      // the bundleFile parameter of bundle.
      if (outputFile.getName().equals(clientTda)) {// Avoid clashing with the output file name,
                                                   // postfix the client tda with -client.tda
        clientTda = clientJar.substring(0, clientJar.lastIndexOf(".")) + "-client.tda";
      }
      if (commandLog.isDebugEnabled()) {
        commandLog.debug("client TDA: " + clientTda);
      }
      File tempDir = null;
      try {
        // create the client bundle, zipping all files up
        tempDir = FileUtil.createTempDir("BundleTool", ".dir");

        // Client tda is placed in the client bundle directory
        File bundleFile = new File(clientBundleDir, clientTda);

        // Create Model.class in this directory
        File modelDump = createModelDump(appClient, tempDir);
        // The compiled model of the detached client is packed at the bundle root as Model.class.
        clientFilesToAdd.put(modelDump, new File("Model.class"));

        // Creating a stripped version of the EAR file
        if (!inplaceClient) { // Only if not inplace

          // The stripped ear starts empty inside tempDir and receives only the client's transitive
          // class path entries. It is packed under the ear's own file name.
          File strippedEarFile = File.createTempFile("stripped", "ear", tempDir);
          Volume strippedEar = Volume.createVolume(strippedEarFile, null);
          String earFileName = jarFile.getName();
          // If the input file name is postfixed with .map, this needs to be
          // renamed
          // to .ear for its usage on client side
          if (earFileName.endsWith(".map")) {
            earFileName = earFileName.substring(0, earFileName.length() - 4) + ".ear";
          } else if (!earFileName.endsWith(".ear")) {
            earFileName += ".ear";
          }

          clientFilesToAdd.put(strippedEarFile, new File(earFileName));

          // Append transitive class path
          String[] cp = appClient.getTransitiveClassPath();
          for (int j = 0; j < cp.length; j++) {
            String cpEntry = cp[j];
            // Unlike the stub path in makeClientStubs, the '!' is removed only when it is present.
            if (cpEntry.endsWith("!")) { // Strip the '!'
              cpEntry = cpEntry.substring(0, cpEntry.length() - 1);
            }
            Handle source = rootDir.open(cpEntry); // rootDir is in this case correctly set to the
            // ear root file

            if (source == null) {
              commandLog.debug("Ignoring CP entry \"" + cpEntry + "\"");
            } else {
              // Determine parent path excluding rootDir
              DirHandle parent = source.getParent();
              StringBuffer path = new StringBuffer();
              while (parent != null && parent != rootDir) {
                commandLog.debug("Parent: " + parent.getName());
                String parentName = parent.getName();
                if (parentName.length() > 0) {
                  path.insert(0, parentName + File.separator);
                }
                parent = parent.getParent();
              }

              if (source != null) {
                if (commandLog.isDebugEnabled()) {
                  commandLog.debug("Copying " + (source.isDirectory() ? "directory "
                                                                             : "file ")
                    + cpEntry + " into stripped .ear file, path: \"" + path + "\"");
                }
                // A directory entry also gets its own name appended, so its contents are copied
                // into a same-named folder. A file is copied into its parent path.
                if (source.isDirectory()) {
                  path.append(source.getName());
                }
                DirHandle destination = strippedEar.getRootDir().createDir(path.toString());
                source.copy(destination);
              } else {
                commandLog.warn("Could not open referenced jar: \"" + cpEntry + "\"");
              }
            }
          }
          // The stripped ear is closed here so it is complete on disk before makeBundle reads it.
          strippedEar.close();
        } else {
          // If inplace, add link file

          File linkFile = createLinkFile(jarFile, tempDir);

          clientFilesToAdd.put(linkFile, new File(linkFile.getName()));
        }

        // Add web service stubs
        WebServiceReference[] wsRefs = appClient.getWebServiceReferences();
        // Stub generation runs only for clients that declare web service references.
        if (wsRefs != null && wsRefs.length != 0) {
          File webServiceStubsDir = new File(tempDir, "wsstubs");
          if (!webServiceStubsDir.exists()) {
            webServiceStubsDir.mkdirs();
          }

          File downloadedWsdlDir = new File(tempDir, "downloadedwsdl");
          if (!downloadedWsdlDir.exists()) {
            downloadedWsdlDir.mkdirs();
          }
          // Generate and build web services stubs jar
          makeWebServicesStubs(appClient, "client", clientRootDir, webServiceStubsDir,
            downloadedWsdlDir, "wsstubs_" + clientTda + ".jar");

          // The stubs directory is packed only when generation produced files. The WSDL directory
          // is always packed, and Model.class is rebuilt after generation.
          boolean redumpModel = false;
          String[] addedFiles = webServiceStubsDir.list();
          if (addedFiles != null && addedFiles.length > 0) {
            clientFilesToAdd.put(webServiceStubsDir, new File("wsstubs"));
            redumpModel = true;

          }

          addedFiles = downloadedWsdlDir.list();
          clientFilesToAdd.put(downloadedWsdlDir, new File("downloadedwsdl"));
          redumpModel = true;
          if (redumpModel) {
            // Recreate Model.class
            File newModelDump = createModelDump(appClient, tempDir);
            // This File equals the first dump's key, since both name Model.class in tempDir, so
            // the put replaces that entry and the compiled file is overwritten in place.
            clientFilesToAdd.put(newModelDump, new File("Model.class"));
          }
        }
        // Add the client bundle to the server bundle
        serverFilesToAdd.put(bundleFile, new File("clients/" + bundleFile.getName()));

        // Writes the .tda from the shared client map, with paths resolved relative to the ear
        // root.
        makeBundle(rootDir, bundleFile, true, clientFilesToAdd);

        appClient.setOwner(owner);

      } finally {
        // The temp directory, including the stripped ear and the stubs, is removed even if
        // bundling this client threw.
        SunJavac.clearStaticRef(); // Release static references held by the compiler
        System.gc(); // And perform gc
        if (tempDir != null) {
          FileUtil.deleteDir(tempDir);
        }
      }
    }
  }

  /**
   * build the server bundles
   */
  protected void makeServerBundle(Namespace topNode, File jarFile, File bundleFile,
      String bundleType, DirHandle rootDir, Map filesToAdd, boolean jspCompilation,
      boolean inplaceServer) throws Exception {
    // create a tmp directory for the class file
    File tempDir = null;
    // Created outside the try block below. It is deleted either on the JSP error path or by the
    // finally block at the end of the method.
    tempDir = FileUtil.createTempDir("BundleTool", ".dir");
    // The first model dump is taken before JSP compilation and stub generation touch the model.
    File modelDump = createModelDump(topNode, tempDir);
    File deployScript = new File(tempDir, "Deploy.class");
    File undeployScript = new File(tempDir, "Undeploy.class");
    File genClassesDir = new File(tempDir, "gen");
    File clientsDir = new File(tempDir, "clients");
    // The "id" file is a properties file with a freshly generated UID, so every server bundle
    // carries a new id.
    File idFile = new File(tempDir, "id");
    genClassesDir.mkdirs();
    clientsDir.mkdirs();

    Properties props = new Properties();
    String uidString = new UID().toString();
    props.setProperty("uid", uidString);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(idFile);
      props.store(fos, "");
      // The entry is added only after the properties were stored. A write failure leaves the
      // bundle without an "id" and is not reported.
      filesToAdd.put(idFile, new File("id"));
    } catch (IOException ex) {
      // Intentionally left blank
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ex3) { // Intentionally left blank
        }
      }
    }

    // Deploy.class and Undeploy.class are compiled into tempDir from the table layouts found in
    // the model.
    createDeployUndeployScripts(topNode, deployScript, undeployScript);

    if (jspCompilation) {
      // Add an appender to check for any errors while compiling jsps
      StatAppender logStat = new StatAppender();
      Category.getRoot().addAppender(logStat);

      try {
        compileJSPs(topNode, rootDir, genClassesDir);
      } finally {
        // Removed in finally so that a failing compile does not leave the counter attached to the
        // root category.
        Category.getRoot().removeAppender(logStat);
      }

      // A single ERROR during JSP compilation abandons the server bundle. The temp directory is
      // deleted and no bundle file is written.
      if (logStat.getLogCount(Priority.ERROR) > 0) {
        // errors have already been logged
        FileUtil.deleteDir(tempDir);
        return;
      }
    }

    // serialize model
    commandLog.info("Saving model...");
    try {
      // Model, Deploy and Undeploy classes go to the bundle root under fixed names.
      filesToAdd.put(modelDump, new File("Model.class"));
      filesToAdd.put(deployScript, new File("Deploy.class"));
      filesToAdd.put(undeployScript, new File("Undeploy.class"));

      // if inplace deployed, add link file
      if (inplaceServer) {
        File linkFile = createLinkFile(jarFile, tempDir);

        filesToAdd.put(linkFile, new File(linkFile.getName()));
      }
      // if not inplace, take server archive, check extension, write in the extension
      // if necessary
      // and add this to server files to add
      else {

        // The module's archive postfix decides the name under which the archive is stored in the
        // bundle.
        String postfix = ((J2EEModule) topNode).getArchivePostfix();
        String jarFileName = jarFile.getName();
        // A ".map" input is copied file by file into a new volume. For example "shop.map" is
        // stored as "shop" followed by the postfix.
        if (jarFileName.endsWith(".map")) { // Un-mapped the file before adding
          // to bundle
          File nonMappedJar = File.createTempFile("nonMapped", postfix, tempDir);
          Volume nonMappedEar = Volume.createVolume(nonMappedJar, null);
          jarFileName = jarFileName.substring(0, jarFileName.length() - 4) + postfix;

          // The copy is finished and the volume closed before makeBundle reads it.
          rootDir.copy(nonMappedEar.getRootDir());
          filesToAdd.put(nonMappedJar, new File(jarFileName));
          nonMappedEar.close();
        } else {
          // Other names get the postfix appended only when they lack it, and the input file itself
          // is packed without copying.
          if (!jarFileName.endsWith(postfix)) {
            jarFileName += postfix;
          }

          filesToAdd.put(jarFile, new File(jarFileName));
        }

      }
      // The generated JSP class directory is always packed, even when it is empty.
      filesToAdd.put(genClassesDir, new File("gen"));

      // Both directories are created up front so that list() below returns an array rather than
      // null.
      File webServiceStubsDir = new File(tempDir, "wsstubs");
      if (!webServiceStubsDir.exists()) {
        webServiceStubsDir.mkdirs();
      }

      File downloadedWsdlDir = new File(tempDir, "downloadedwsdl");
      if (!downloadedWsdlDir.exists()) {
        downloadedWsdlDir.mkdirs();
      }

      // For an ear, each web application and each EJB jar is handled separately. Every call writes
      // a stub jar of the same name into the same directory.
      if ("ear".equals(bundleType)) {
        // Generate web service stubs for web applications and ejb's of this ear
        WebApplication[] webApplications = ((EnterpriseArchive) topNode).getWebApplications();
        WebServiceReference[] wsRefs = (WebServiceReference[]) null;
        if (webApplications != null) {
          for (int i = 0; i < webApplications.length; i++) {
            wsRefs = webApplications[i].getWebServiceReferences();
            if (wsRefs == null || wsRefs.length == 0) {
              continue;
            }
            // Each web application's nested archive is opened as its own volume for stub
            // generation.
            makeWebServicesStubs(webApplications[i], "web", rootDir.openVolume(
              webApplications[i].getURI(), null).getRootDir(), webServiceStubsDir,
              downloadedWsdlDir, "wsstubs_" + getInputFile().getName() + ".jar");
          }
        }

        EjbJar[] ejbJars = ((EnterpriseArchive) topNode).getEjbJars();
        if (ejbJars != null) {
          for (int i = 0; i < ejbJars.length; i++) {
            EjbComponent[] beans = ejbJars[i].getEjbComponents();
            for (int j = 0; j < beans.length; j++) {
              // Any bean of an EJB jar that has references triggers a run over the whole EJB jar,
              // so a jar with several such beans is processed once per bean.
              wsRefs = beans[j].getWebServiceReferences();
              if (wsRefs == null || wsRefs.length == 0) {
                continue;
              }
              makeWebServicesStubs(ejbJars[i], "ejb", rootDir.openVolume(ejbJars[i].getURI(), null)
                .getRootDir(), webServiceStubsDir, downloadedWsdlDir, "wsstubs_"
                + getInputFile().getName() + ".jar");
            }
          }
        }

      } else {
        // Generate web service stubs
        WebServiceReference[] wsRefs = (WebServiceReference[]) null;
        // For a single ejb module, only session beans are checked, and the first one with
        // references stops the search. A rar type leaves wsRefs null, so no stubs are made.
        if ("web".equals(bundleType)) {
          wsRefs = ((WebApplication) topNode).getWebServiceReferences();
        } else if ("ejb".equals(bundleType)) {
          EjbSessionComponent[] sessionBeans = ((EjbJar) topNode).getEjbSessionComponents();
          for (int i = 0; i < sessionBeans.length; i++) {
            wsRefs = sessionBeans[i].getWebServiceReferences();
            if (wsRefs != null && wsRefs.length != 0) {
              break;
            }
          }
        }
        if (wsRefs != null && wsRefs.length != 0) {
          makeWebServicesStubs(topNode, bundleType, rootDir, webServiceStubsDir, downloadedWsdlDir,
            "wsstubs_" + getInputFile().getName() + ".jar");
        }
      }

      // Each directory is packed only when it gained files, and either one causes a second model
      // dump.
      boolean redumpModel = false;
      String[] addedFiles = downloadedWsdlDir.list();
      if (addedFiles != null && addedFiles.length > 0) {
        filesToAdd.put(downloadedWsdlDir, new File("downloadedwsdl"));
        redumpModel = true;
      }
      addedFiles = webServiceStubsDir.list();
      if (addedFiles != null && addedFiles.length > 0) {
        filesToAdd.put(webServiceStubsDir, new File("wsstubs"));
        redumpModel = true;
      }
      if (redumpModel) {
        // Recreate Model.class
        File newModelDump = createModelDump(topNode, tempDir);
        // Same key as the first dump, so the Model.class entry is replaced and its file in tempDir
        // is overwritten.
        filesToAdd.put(newModelDump, new File("Model.class"));

      }

      // Writes the server bundle, including any client .tda files already in this map.
      makeBundle(rootDir, bundleFile, true, filesToAdd);
    } finally {
      // tempDir is deleted after the bundle has been written, or after any exception during
      // packing.
      SunJavac.clearStaticRef(); // Release static references held by the compiler
      System.gc(); // And perform gc
      FileUtil.deleteDir(tempDir);
    }
  }

  /**
   * Configures a stub generation command for one module and runs it. When validate() returns
   * false, nothing is generated. When execute throws, only the jar name is logged, and bundling
   * continues without those stubs.
   */
  protected void makeWebServicesStubs(Namespace topNode, String bundleType, DirHandle rootDir,
      File webServiceStubsDir, File downloadedWsdlDir, String outputJarName) {

    commandLog.info("Generating webservices stubs for the archive: " + topNode.getName());
    // Generate Web Services stubs for this topNode
    WebservicesGenClientFilesCommand wsGenClientFilesCmd = new WebservicesGenClientFilesCommandImpl();
    wsGenClientFilesCmd.setManagementCommandLog(getManagementCommandLog());
    wsGenClientFilesCmd.setArchive(rootDir);
    wsGenClientFilesCmd.setTopNodeType(bundleType);
    wsGenClientFilesCmd.setMetaModelTopNode(topNode);
    wsGenClientFilesCmd.setOutputJarDir(webServiceStubsDir);
    wsGenClientFilesCmd.setDownloadedWsdlDir(downloadedWsdlDir);
    wsGenClientFilesCmd.setOutputJarName(outputJarName);
    if (wsGenClientFilesCmd.validate()) {
      try {
        wsGenClientFilesCmd.execute();
      } catch (Exception ex) {
        commandLog
          .error("Error while generating web service stubs archive: " + outputJarName);
      }
    }

  }

  private void dumpPortableDescriptor(EnterpriseArchive ear) {
  }

  /**
   * Only the EJB jar is turned into a DOM here. It is written as "ejb-jar.xml" in the process
   * working directory, which is overwritten on every call, and nothing is written when the dumper
   * returns null.
   */
  private void dumpPortableDescriptor(EjbJar ejbJar) {
    ModelDumper md = new EjbJarModelDumper();
    Document doc = md.dump(ejbJar);

    if (doc != null) {

      try {
        PrintWriter pw = new PrintWriter(new FileOutputStream("ejb-jar.xml"));
        pw.println("<!DOCTYPE ejb-jar PUBLIC '-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN' 'http://java.sun.com/dtd/ejb-jar_2_0.dtd'>\n");
        // The root element's toString() is written after the DOCTYPE line, not a serialized form
        // of the whole Document.
        pw.write(doc.getDocumentElement().toString());
        pw.close();
      } catch (IOException ex) {
        commandLog.error("dumpPortableDescriptor", ex);
      }
    }
  }

  private void dumpPortableDescriptor(WebApplication webApp) {
  }

  private void dumpPortableDescriptor(ApplicationClient clientJar) {
  }

  private void dumpPortableDescriptor(Connector connector) {
  }

  private void dumpObnefenDescriptor(EnterpriseArchive ear) {
  }

  private void dumpObnefenDescriptor(WebApplication webApp) {
  }

  private void dumpObnefenDescriptor(EjbJar ejbJar) {
  }

  private void dumpObnefenDescriptor(ApplicationClient clientJar) {
  }

  private void dumpObnefenDescriptor(Connector connector) {
  }

  /**
   * Jar up the files in a zip file bundle
   */
  protected void makeBundle(DirHandle rootDir, File bundleFile, boolean create, Map filesToAdd)
      throws Exception {
    // A new volume is always created at bundleFile, and the create argument is not consulted.
    Volume bundle = null;
    try {
      if (commandLog.isDebugEnabled()) {
        commandLog.debug("Bundle file: " + bundleFile);
      }

      bundle = Volume.createVolume(bundleFile, null);
      Iterator toAdd = filesToAdd.keySet().iterator();
      while (toAdd.hasNext()) {
        Object orig = toAdd.next();

        OutputStream os = null;
        InputStream is = null;
        try {
          // A key that is an existing regular file is streamed to the full destination path, so
          // "clients/x.tda" keeps its folder. A key that is neither a file, a directory nor a
          // stream, such as a deleted file, is skipped without a message.
          if (orig instanceof File && ((File) orig).isFile()) {
            commandLog.debug("Input file: " + orig);
            is = new FileInputStream((File) orig);
          } else if (orig instanceof InputStream) {
            commandLog.debug("Unknown InputStream");
            is = (InputStream) orig;
          }

          if (is != null) {
            FileHandle copy = bundle.getRootDir().createFile(((File) filesToAdd.get(orig)).getPath());
            commandLog.debug("Output file: " + copy.getFile());
            os = copy.getOutputStream();
            StreamUtil.copyStream(is, os);
          }

          // A directory key is copied into a folder named by only the last segment of its
          // destination, for example "gen" or "wsstubs".
          if (orig instanceof File && ((File) orig).isDirectory()) {
            DirHandle source = Volume.openVolume((File) orig, null).getRootDir();
            DirHandle destination = bundle.getRootDir().createDir(((File) filesToAdd.get(orig)).getName());
            source.copy(destination);
          }
        } finally {
          if (os != null) {
            os.close();
          }
          if (is != null) {
            is.close();
          }
        }
      }

    } catch (IOException ex) {
      // I/O errors are logged with the bundle name and rethrown. The volume is still closed in the
      // finally block.
      commandLog.error("Exception caught processing file: " + bundleFile, ex);
      throw ex;
    } finally {
      if (bundle != null) {
        bundle.close();
      }
    }
  }

  /**
   * compile model dump
   */
  File createModelDump(Namespace topNode, File dir) throws IOException {
    // The model is written as Java source by JavaDumpVisitor and compiled against java.class.path
    // plus lib/kernel.jar under obnefen.install.dir. Without that property the source is left
    // uncompiled and null is returned.
    File modelDump = null;

    File javaModelDump = new File(dir, "Model.java");

    JavaDumpVisitor dumper = new JavaDumpVisitor(new PrintWriter(new FileOutputStream(
      javaModelDump)));
    dumper.applyTo(topNode);

    // compile model
    String installDir = System.getProperty("obnefen.install.dir");
    if (installDir == null) {
      commandLog.error("Install dir not set");
      return null;
    }
    File iDir = new File(installDir);
    if (commandLog.isDebugEnabled()) {
      commandLog.debug("Install dir: \"" + iDir.getPath() + "\"");
    }

    // create the javac task
    JavacCommandImpl javac = new JavacCommandImpl();
    if (sourceVersion != null) {
      javac.setSourceVersion(sourceVersion);
    }
    try {
      String cp = System.getProperty("java.class.path") + File.pathSeparator + iDir.getPath()
        + File.separator + "lib" + File.separator + "kernel.jar";

      javac.setClassPath(cp);
      javac.setDestDir(dir.getPath());
      javac.setExtDir(System.getProperty("java.ext.dirs"));
      javac.setSourceFiles(new String[] { javaModelDump.getPath() });
      // Compilation is skipped when validate() fails, and compile exceptions are only logged
      // below.
      if (javac.validate()) {
        javac.execute();
      }
    } catch (Exception ex) {
      commandLog.error("Error compiling model", ex);
    }

    // The File for Model.class is returned whether or not javac produced it.
    modelDump = new File(dir, "Model.class");
    return modelDump;
  }

  /**
   * compile deploy or undeploy script
   */
  void createDeployUndeployScript(Namespace namespace, File classFile, String executeMethod) {
    try {
      // The class name is the file name before its last dot, so "Deploy.class" compiles
      // "Deploy.java" next to it. The extra text is inserted as the execute method of the
      // generated class.
      String className = classFile.getName().substring(0, classFile.getName().lastIndexOf("."));
      File javaFile = new File(classFile.getParentFile(), className + ".java");

      JavaDumpVisitor deployScriptDumper = new JavaDumpVisitor(new PrintWriter(
        new FileOutputStream(javaFile)), className);
      deployScriptDumper.addExtra(executeMethod);
      deployScriptDumper.applyTo(namespace);

      // compile script
      String installDir = System.getProperty("obnefen.install.dir");
      if (installDir == null) {
        commandLog.error("Install dir not set");
        return;
      }
      File iDir = new File(installDir);
      if (commandLog.isDebugEnabled()) {
        commandLog.debug("Install dir: \"" + iDir.getPath() + "\"");
      }

      // create the javac task
      JavacCommandImpl javac = new JavacCommandImpl();
      if (sourceVersion != null) {
        javac.setSourceVersion(sourceVersion);
      }
      // This class path holds only lib/launcher.jar and lib/kernel.jar under the install
      // directory, unlike the model compile, which also includes java.class.path.
      String cp = iDir.getPath() + File.separator + "lib" + File.separator + "launcher.jar"
        + File.pathSeparator + iDir.getPath() + File.separator + "lib" + File.separator
        + "kernel.jar";

      javac.setClassPath(cp);
      javac.setDestDir(classFile.getParentFile().getAbsolutePath());
      javac.setExtDir(System.getProperty("java.ext.dirs"));
      javac.setSourceFiles(new String[] { javaFile.getPath() });

      if (javac.validate()) {
        javac.execute();
      }
    } catch (Exception ex) {
      // Any failure, including one while writing the source, is logged and swallowed, so the
      // script class may be missing from the bundle.
      commandLog.error("Error compiling model", ex);
    }
  }

  /**
   * Create link file
   */
  File createLinkFile(File origFile, File dir) throws IOException {
    // For example "shop.ear" gives "shop.ear.link" in dir, holding one line with the archive's
    // canonical path.
    String linkFileName = origFile.getName() + ".link";
    File linkFile = new File(dir, linkFileName);

    PrintWriter pw = new PrintWriter(new FileWriter(linkFile));

    pw.println(origFile.getCanonicalPath());
    pw.close();

    return linkFile;
  }

  /**
   * Batch size for JSP compilation. It is overridden by com.obnefen.jspc.max_compile when that
   * property parses as an int.
   */
  protected static int MAX_COMPILE_COUNT = 50;
  static {
    try {
      // A missing property makes parseInt(null) throw NumberFormatException, which is caught, as
      // is a non-numeric value, leaving 50.
      MAX_COMPILE_COUNT = Integer.parseInt(System.getProperty("com.obnefen.jspc.max_compile"));
    } catch (Exception e) {
      MAX_COMPILE_COUNT = 50;
    }
  }

  /**
   * compile jsp's in web component
   */
  void compileJSPs(Namespace topNode, DirHandle rootDir, File buildDir) {
    // JSPs are gathered in visitor order and queued on one JspMultiCompiler per web application.
    // Queued work is compiled when the web app changes, when the batch limit is passed, and once
    // at the end.
    final ArrayList jspComponentList = new ArrayList();

    int compileCount = 0;

    JspMultiCompiler jspCompiler = null;

    // Find jsp's and insert them into array
    EmptyMetaModelVisitor webAppVisitor = new EmptyMetaModelVisitor() {
      public void visit(JSPComponent jspComponent) {
        jspComponentList.add(jspComponent);
      }
    };
    webAppVisitor.applyTo(topNode);

    JSPComponent[] jspComponents = (JSPComponent[]) jspComponentList
      .toArray(new JSPComponent[0]);

    if (jspComponents.length > 0) {
      commandLog.info("Compiling JSPs...");
    }

    for (int i = 0; i < jspComponents.length; i++) {
      if (commandLog.isDebugEnabled()) {
        commandLog.debug("Compiling jsp file: " + jspComponents[i].getJSPFilename());
      }

      JSPComponent comp = jspComponents[i];
      // Every JSP's owner is cast to WebApplication, and that web app supplies the root directory
      // and URI.
      WebApplication webApp = (WebApplication) ((ModelElement) comp).getOwner();

      // Web apps are compared by identity, so JSPs of one web app that are not adjacent in visit
      // order start new batches.
      if (jspCompiler == null || jspCompiler.getWebApp() != webApp) {
        if (jspCompiler != null) {
          jspCompiler.performCompile();
        }
        jspCompiler = new JspMultiCompiler(webApp);
      }

      // The count is not reset when the web app changes. With the default 50, the 51st JSP flushes
      // the first 50 and then resets the count to 0, so later batches hold 51 each.
      compileCount++;
      if (compileCount > MAX_COMPILE_COUNT) {
        jspCompiler.performCompile();
        jspCompiler = new JspMultiCompiler(webApp);
        compileCount = 0;
      }

      String orgJspFilename = comp.getJSPFilename();
      String jspFileName = orgJspFilename;

      // compute mangled class name
      ((WebComponent) comp).setClassname(JspCompiler.mangleClassName(webApp.getURI(), jspFileName));
      if (commandLog.isDebugEnabled()) {
        commandLog.debug("Mangled class name: " + ((WebComponent) comp).getClassname());
      }

      // open jsp file
      DirHandle webAppRootDir = webApp.getRootDir();
      // The file is opened relative to the web app root, so "/index.jsp" becomes "index.jsp". The
      // original name with its slash is still what is passed to compileJsp.
      if (jspFileName.startsWith("/")) {
        jspFileName = jspFileName.substring(1);
      }

      BufferedInputStream bis = null;
      try {
        if (commandLog.isDebugEnabled()) {
          commandLog.debug("Opening \"" + jspFileName + "\" in " + webAppRootDir);
        }
        FileHandle jspFH = webAppRootDir.openFile(jspFileName);
        if (jspFH != null) {
          bis = new BufferedInputStream(jspFH.getInputStream());

        } else {
          // This ERROR, like the ones below, is counted by makeServerBundle's appender and makes
          // it drop the server bundle.
          commandLog.error("Could not open \"" + jspFileName + "\" in " + webAppRootDir);
          continue;
        }
      } catch (IOException ex) {
        commandLog.error("compileJSPs", ex);
        continue;
      }

      try {
        // Output goes to buildDir, which is the "gen" folder that makeServerBundle packs.
        jspCompiler.compileJsp(webApp, ((WebComponent) comp).getClassname(), bis, orgJspFilename, null, null,
          buildDir, true);
      } catch (Exception ex) {
        if (commandLog.isDebugEnabled()) {
          commandLog.debug("Exception in jspCompiler", ex);
        }
        commandLog.error("Exception during JSP compilation");
      } finally {
        // close
        if (bis != null) {
          try {
            bis.close();
          } catch (IOException ex2) {
            commandLog.error("compileJSPs", ex2);
          }
        }
      }
    }

    // Compiles whatever is still queued in the last batch.
    if (jspCompiler != null) {
      jspCompiler.performCompile();
    }
  }

  /**
   * Generates deploy and undeploy scripts for this archive.
   * If there's no deploy or undeloy classes, two empty classes are generated
   */
  void createDeployUndeployScripts(Namespace topNode, File deployScript, File undeployScript)
      throws IOException {

    // Copies of every TableLayout in the model, carrying only name, data source, create and delete
    // flags, are placed in a fresh generic namespace. Both scripts are dumped from that namespace
    // instead of the full model.
    final ArrayList tableLayoutList = new ArrayList();
    // Find tableLayouts and insert them into array
    EmptyMetaModelVisitor tableLayoutVisitor = new EmptyMetaModelVisitor() {
      public void visit(TableLayout tableLayout) {
        tableLayoutList.add(tableLayout);
      }
    };
    tableLayoutVisitor.applyTo(topNode);
    TableLayout[] tableLayouts = new TableLayout[tableLayoutList.size()];
    tableLayoutList.toArray(tableLayouts);
    // The factory of the root module creates the namespace and the copies, which assumes the root
    // is a J2EEModule.
    MetaModelFactory factory = ((J2EEModule) topNode).getMetaModelFactory();
    Namespace namespace = factory.createGenericNamespace();
    Namespace owners[] = new Namespace[tableLayouts.length];
    // add TableLayouts to namespace
    for (int i = 0; i < tableLayouts.length; i++) {
      TableLayout layout = tableLayouts[i];
      // Each original owner is recorded here and reassigned after both scripts are built, so the
      // original layouts end with the owners they had on entry.
      owners[i] = layout.getOwner();
      TableLayout tableLayout = factory.createTableLayout();
      tableLayout.setName(layout.getName());
      tableLayout.setDataSourceJndiName(layout.getDataSourceJndiName());
      tableLayout.setDeleteOnUndeploy(layout.getDeleteOnUndeploy());
      tableLayout.setCreateOnDeploy(layout.getCreateOnDeploy());
      namespace.addModelElement(tableLayout);
    }

    /* Create deploy scripts */
    createDeployUndeployScript(namespace, deployScript,
      "    public void execute() throws Exception {\n"
      + "    }");

    /* Create undeploy scripts */
    createDeployUndeployScript(namespace, undeployScript,
      "    public void execute() throws Exception {\n"
        + "        Namespace top = load();\n"
        + "        ModelElement[] tables = top.getModelElements();\n"
        + "        for (int i = 0; i < tables.length; i++) {\n"
        + "            if (((TableLayout)tables[i]).getDeleteOnUndeploy()) {\n"
        + "                ((TableManager)tables[i]).dropTable();\n"
        + "            }\n"
        + "        }\n"
        + "    }"
    );
    // Reached only if both script builds returned, and they catch their own exceptions.
    for (int i = 0; i < tableLayouts.length; i++) {
      tableLayouts[i].setOwner(owners[i]);
    }
  }

  /**
   * Copies a file
   * 
   * @param source -
   *          copied from
   * @param destination -
   *          copied to
   * @return true if copy succeeded
   */
  protected boolean copyFile(File source, File destination) {

    // The destination is created or truncated. Any IOException while opening or copying returns
    // false, and failures while closing are ignored.
    boolean success = true;
    InputStream is = null;
    OutputStream os = null;

    try {
      is = new FileInputStream(source);
      os = new FileOutputStream(destination);
      StreamUtil.copyStream(is, os);
    } catch (IOException e) {
      success = false;
    } finally {
      try {
        if (is != null) {
          is.close();
        }
        if (os != null) {
          os.close();
        }
      } catch (Exception e) {
        // ignore this exception
      }
    }

    return success;
  }

  public String getSynopsis() {
    return "bundle <options> <bundle-name>";
  }

  /**
   * {@inheritDoc}
   */
  public void addBundleFile(File srcFile, File destFile) {
    // Entries are keyed by source, so adding the same source again replaces its destination.
    bundleFiles.put(srcFile, destFile);
  }

  /**
   * {@inheritDoc}
   */
  public HashMap getBundleFiles() {
    // The live map is returned and passed straight to bundle, so the iiop.stubs entry added by
    // makeClientStubs stays in it after a run.
    return bundleFiles;
  }

  /**
   * {@inheritDoc}
   */
  public File getBundleDir() {
    return bundleDir;
  }

  /**
   * {@inheritDoc}
   */
  public String getDescriptorFile() {
    return descriptorFile;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isIiop() {
    return iiop;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isInplaceClient() {
    return inplaceClient;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isInplaceServer() {
    return inplaceServer;
  }

  /**
   * {@inheritDoc}
   */
  public File getInputFile() {
    return inputFile;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isJspCompilation() {
    return jspCompilation;
  }

  /**
   * {@inheritDoc}
   */
  public File getOutputFile() {
    return outputFile;
  }

  /**
   * {@inheritDoc}
   */
  public String getType() {
    return type;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isXmlValidation() {
    return xmlValidation;
  }

  /**
   * {@inheritDoc}
   */
  public void setBundleDir(File bundleDir) {
    // A null directory makes bundle write client bundles into the working directory.
    this.bundleDir = bundleDir;
  }

  /**
   * {@inheritDoc}
   */
  public void setDescriptorFile(String descriptorFile) {
    // Kept as a path string and turned into a File only when bundle runs.
    this.descriptorFile = descriptorFile;
  }

  /**
   * {@inheritDoc}
   */
  public void setIiop(boolean iiop) {
    this.iiop = iiop;
  }

  /**
   * {@inheritDoc}
   */
  public void setInplaceClient(boolean inplace) {
    this.inplaceClient = inplace;
  }

  /**
   * {@inheritDoc}
   */
  public void setInplaceServer(boolean inplaceServer) {
    this.inplaceServer = inplaceServer;
  }

  /**
   * {@inheritDoc}
   */
  public void setInputFile(File inputFile) {
    this.inputFile = inputFile;
  }

  /**
   * {@inheritDoc}
   */
  public void setJspCompilation(boolean jspCompilation) {
    this.jspCompilation = jspCompilation;
  }

  /**
   * {@inheritDoc}
   */
  public void setOutputFile(File outputFile) {
    this.outputFile = outputFile;
  }

  /**
   * {@inheritDoc}
   */
  public void setType(String type) {
    // Checked against the five known names only by validate, not here.
    this.type = type;
  }

  /**
   * {@inheritDoc}
   */
  public void setXmlValidation(boolean xmlValidation) {
    this.xmlValidation = xmlValidation;
  }

  /**
   * Gets the topNode.
   * 
   * @return Returns a Namespace
   */
  public Namespace getTopNode() {
    // Null until bundle has run, and still null after a run whose parse returned null.
    return topNode;
  }

  /**
   * @param topNode
   *          The topNode to set.
   */
  protected void setTopNode(Namespace topNode) {
    this.topNode = topNode;
  }

  protected Namespace topNode;

  public boolean requiresManagementEJB() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isDumpXmlDescriptors() {
    return dumpXmlDescriptors;
  }

  /**
   * {@inheritDoc}
   */
  public void setDumpXmlDescriptors(boolean dumpXmlDescriptors) {
    this.dumpXmlDescriptors = dumpXmlDescriptors;
  }

  /**
   * Source level for every javac run here, "1.8" unless set (today's compilers refuse 1.4).
   */
  private static String sourceVersion = System.getProperty("obnefen.deploy.javaversion", "1.8");

  /**
   * Lazily filled caches for Class objects, set the first time each class is looked up through
   * classForName.
   */
  static Class archiveBundleCommandClass;

  static Class j2eeModuleClass;

  static Class ejbComponentClass;

  /**
   * Converts the checked ClassNotFoundException into NoClassDefFoundError, so the lazy lookups
   * above can be used inside expressions without a throws clause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
