/*
 * Starts an application client from a bundle whose root holds Model.class plus either an .ear file
 * or .link files naming an .ear elsewhere. loadBundle opens the bundle as a Volume, finds the
 * .ear, and builds a class loader from the launcher's or the thread's loader, a user classpath
 * property and any jars under wsstubs. It runs the model script through DeploymentParser with that
 * loader installed as the thread's context loader, and expects an ApplicationClient back. It then
 * gives the client its class loader, the bundle root and the root of the first jar in the bundle's
 * first .ear, and execute hands it with clientArguments to clientKernel.
 */
package com.obnefen.eas.client;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.launcher.Launcher;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.DirHandleClassLoader;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Volume;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Category;

public class ExecuteClientBundle extends AbstractClientContainerCommand {
    private static final Category log = Category.getInstance(ExecuteClientBundle.class);

    protected String bundleFilename;
    private File inflateDir;

    public void setBundleFilename(String bundleFilename) {
        this.bundleFilename = bundleFilename;
    }

    public String getBundleFilename() {
        return bundleFilename;
    }

    protected void setInflateDir(File dir) {
        this.inflateDir = dir;
    }

    protected File getInflateDir() {
        return inflateDir;
    }

    /**
     * A null from loadBundle means an IOException occurred while opening the bundle, which has
     * already been logged, so nothing is invoked.
     */
    public void execute() throws Exception {
        ApplicationClient applicationClient = loadBundle();
        if (applicationClient != null) {
            // The normal case
            clientKernel.invokeApplicationClient(applicationClient, clientArguments);
        }
    }

    protected ApplicationClient loadBundle() throws IOException {
    	if (log.isDebugEnabled()) {
    		log.debug("Trying to load bundle: "+bundleFilename);
    	}
    	
        // ear, modelDotClass and bundleRoot are declared outside the try because the steps after
        // it need them.
        Volume ear = null;
        File modelDotClass = null;
        DirHandle bundleRoot = null;

        try {
            Volume bundle;
            Properties props = null;
            // With an inflate directory set, packed volumes are unpacked there, named by path, and
            // left on disk when closed. Without one, null props leave the choice to Volume's
            // defaults.
            if (inflateDir != null) {
                props = new Properties();
                props.setProperty("volume.temp.dir", inflateDir.getPath());
                props.setProperty("volume.jar.inflate.naming", "PATH");
                props.setProperty("volume.jar.inflate.deflateOnClose", "false");
                props.setProperty("volume.jar.inflate.deleteOnClose", "false");
            }
            bundle = Volume.openVolume(new File(bundleFilename), props);
            bundleRoot = bundle.getRootDir();

            // first, get the Model.class file
            modelDotClass = bundleRoot.openFile("Model.class").getFile();

            // Second, get contents of bundle root dir
            String[] names = bundleRoot.list();

            // look for the first EAR file in the bundle.
            for (int i = 0; i < names.length; i++) {
                // The first .ear entry stops the scan. A .link entry opens its target, but
                // scanning goes on, so a later .ear or .link entry replaces that volume.
                if (names[i].endsWith(".ear")) {

                    if (log.isDebugEnabled()) {
                    	log.debug("Found .ear file: \"" + names[i]);
                    }
                    
                    ear = bundleRoot.openVolume(names[i], null);

                    break;
                } else if (names[i].endsWith(".link")) {
                    FileHandle fh = bundleRoot.openFile(names[i]);

                    BufferedReader br = new BufferedReader(new InputStreamReader(fh.getInputStream()));

                    String path;
                    try {
                        // Only the first line of a .link file is used as the path, and an empty
                        // file is skipped.
                        path = br.readLine();
                    } finally {
                        br.close();
                    }
                    if (path == null) {
                        continue;
                    }

                    File file;
                    // Only paths starting with ".." are resolved against the bundle root
                    // directory. Any other path goes to new File as written, so a relative one
                    // resolves against the working directory.
                    if (path.startsWith("..")) {
                        // Relative
                        file = new File(bundleRoot.getFile(), path);
                    } else {
                        // Absolute path
                        file = new File(path);
                    }
                    
                    if (log.isDebugEnabled()) {
                        log.debug("reading " + fh + " => " + file);
                    }

                    ear = Volume.openVolume(file, null);
                }
            }
        } catch (IOException ie) {
            // Any IOException above, including a missing Model.class, aborts loading and yields
            // null.
            log.error("Failed to load application client from " + bundleFilename, ie);
            return null;
        }

        if (ear == null) {
            log.error("No .ear found in client bundle file \"" + bundleFilename + '"');
            exitClientContainer(1);
        }

        if (log.isDebugEnabled()) {
            log.debug("creating deployment parser");
        }
        
        // The Deployment Parser is responsible for processing the Model script and
        // providing a ApplicationClient object.
        DeploymentParser deploymentParser = new DeploymentParser();

        // The model factory is rooted at the .ear's root directory.
        ClientContainerModelFactory modelFactory = new ClientContainerModelFactory();

        modelFactory.setRootDir(ear.getRootDir());
        deploymentParser.setModelFactory(modelFactory);

        // the EarClassLoader for use in the client container must be created
        // based on the classloader of the Launcher Class.
        ClassLoader launcherLoader;
        // When the com.obnefen.client.kernelmode system property is "true", the thread's current
        // context loader is the parent. Otherwise the loader that loaded Launcher is the parent.
        if (Boolean.getBoolean("com.obnefen.client.kernelmode")) {
        	launcherLoader = Thread.currentThread().getContextClassLoader();
        } else {
        	launcherLoader = Launcher.class.getClassLoader();
        }
        
        DirHandleClassLoader modelLoader = new DirHandleClassLoader(launcherLoader);
        // The obnefen.user.classpath system property is passed as read, even when it is unset.
        String classpath = System.getProperty("obnefen.user.classpath");
        modelLoader.appendClasspath(classpath);

        // Add jar files from the wsstubs subdir of the volume.
        try {
            Properties props = new Properties();
            // Stub jars are unpacked into the bundle root's own directory and kept after close,
            // using the same naming as the bundle itself.
            props.setProperty("volume.temp.dir", bundleRoot.getFile().getPath());
            props.setProperty("volume.jar.inflate.naming", "PATH");
            props.setProperty("volume.jar.inflate.deflateOnClose", "false");
            props.setProperty("volume.jar.inflate.deleteOnClose", "false");
            // Any IOException while opening wsstubs or its jars is swallowed, so stub jars are
            // optional. Jars opened before a failure stay on the loader.
            Volume vol = bundleRoot.openVolume("wsstubs", props);

            if (vol != null) {
            	File[] wsstubsJars = vol.getRootDir().getFile().listFiles(
            			new FileFilter() {
							// Only regular files whose names end in ".jar" are accepted.
							// Directories are rejected even when they have that suffix.
							public boolean accept(File file) {
								if (file.isDirectory()) {
									return false;
								}
								
								if (file.getName().endsWith(".jar")) {
									return true;
								}
								
								return false;
							}
						}
            	);
            	
            	for(int i=0; i<wsstubsJars.length; ++i) {
					Volume vol2 = bundleRoot.openVolume("wsstubs/" + wsstubsJars[i].getName(), props);
					modelLoader.addDir(vol2.getRootDir());            		
            	}
            }
            
        } catch (IOException ignored) {
            // Ignore
        }
        
        // The loader is installed before java2Model runs, so code the model script reaches through
        // the context loader sees the user classpath and the stub jars.
        Thread.currentThread().setContextClassLoader(modelLoader);
        
        if (log.isDebugEnabled()) {
            log.debug("running model script");
        }
        
        // Here, the model script is being run.
        Namespace namespace = deploymentParser.java2Model(ear.getRootDir(), modelDotClass);
        ApplicationClient result = null;
        
        if (namespace instanceof ApplicationClient) {
        	result = (ApplicationClient) namespace;
        } else {
            log.error("Model script in client bundle file \"" + bundleFilename + "\" did not yield an application client");
            exitClientContainer(1);
        }
        
        // The client receives the same loader that was used while its model script ran.
        result.setClassLoader(modelLoader);

        // The client's JAR file is placed as follows: The applicationRootDir
        // is the loaded bundle. Then in the .ear in the bundle, the first jar-file
        // with matching name is used.
        DirHandle clientHandle = null;
        try {
        	// This second scan looks only at .ear entries in the bundle root, not .link files. The
        	// first .jar inside the first .ear becomes the client root. If there is none, or an
        	// IOException occurs, the client root is set to null.
        	String[] names = bundleRoot.list();
        	for(int i=0; i<names.length; ++i) {
        		if (names[i].endsWith(".ear")) {
        			DirHandle earHandle = bundleRoot.openVolume(names[i]).getRootDir();
        			// Reusing names is harmless because the outer loop breaks right after the
        			// inner one.
        			names = earHandle.list();
        			for(int j=0; j<names.length; ++j) {
        				if (names[j].endsWith(".jar")) {
        					clientHandle = earHandle.openVolume(names[j]).getRootDir();
        					break;
        				}
        			}
        			break;
        		}
        	}
		} catch (IOException e) {
			// Ignore
		}
        
        result.setRootDir(clientHandle);
        result.setApplicationRootDir(bundleRoot);
        return result;
    }
}
