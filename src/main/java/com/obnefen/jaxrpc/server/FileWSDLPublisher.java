/*
 * Publishes a port's WSDL to a file-system location given as a "file:" URL. publish finds the WSDL
 * directory inside the application root from the base WSDL path and copies that whole tree to the
 * destination. It then reloads the copied WSDL file, patches its service addresses through the
 * inherited Publisher helpers and writes it back over the copy. The constructor fills the
 * Publisher fields (web application, port component, web service) that the patching reads.
 */
package com.obnefen.jaxrpc.server;

import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.util.StreamUtil;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Volume;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;

import org.apache.log4j.Category;

public class FileWSDLPublisher extends Publisher {
    static final Category log = Category.getInstance(FileWSDLPublisher.class.getName());
    protected String wsdlPublishLocation;
    protected DirHandle appRootDir;
    protected String baseWSDLFile;

    public FileWSDLPublisher(String wsdlPublishLocation, DirHandle appRootDir,
            String baseWSDLFile, WebConApplication webApp, PortComponent portComponent,
            WebService webService) {
        this.wsdlPublishLocation = wsdlPublishLocation;
        this.appRootDir = appRootDir;
        this.baseWSDLFile = baseWSDLFile;
        this.webApp = webApp;
        this.portComponent = portComponent;
        this.webService = webService;
    }

    public void publish() {
        String wsdlWithoutInfDir;
        DirHandle infDirHandle;

        // A leading WEB-INF or META-INF is stripped and that directory is opened; any other path
        // is resolved from the application root itself.
        if (this.baseWSDLFile.startsWith("WEB-INF")) {
            wsdlWithoutInfDir = this.baseWSDLFile.substring("WEB-INF".length());
            infDirHandle = this.appRootDir.openDir("WEB-INF");
        } else if (this.baseWSDLFile.startsWith("META-INF")) {
            wsdlWithoutInfDir = this.baseWSDLFile.substring("META-INF".length());
            infDirHandle = this.appRootDir.openDir("META-INF");
        } else {
            wsdlWithoutInfDir = this.baseWSDLFile;
            infDirHandle = this.appRootDir;
        }

        String wsdlFileName;
        DirHandle wsdlDirHandle;

        // "WEB-INF/wsdl/Foo.wsdl" is reduced to "/wsdl/Foo.wsdl" by the step above, and here
        // becomes "Foo.wsdl" inside WEB-INF/wsdl.
        if (wsdlWithoutInfDir.startsWith("/wsdl")) {
            wsdlFileName = wsdlWithoutInfDir.substring("/wsdl/".length());
            wsdlDirHandle = infDirHandle.openDir("wsdl");
        } else {
            wsdlFileName = wsdlWithoutInfDir;
            wsdlDirHandle = infDirHandle;
        }

        // The first five characters, expected to be "file:", are cut off to get the path.
        // "file:/pub/svc.wsdl" names /pub/svc.wsdl, which the next step reduces to its parent
        // /pub.
        File destDir = new File(this.wsdlPublishLocation.substring("file:".length()));

        if (destDir.getAbsolutePath().endsWith(".wsdl")) {
            destDir = destDir.getParentFile();
        }

        destDir.mkdirs();

        // Copy the WSDL directory to the destination and patch the service
        // addresses in the copied WSDL file.
        try {
            // An IOException or WSDLException ends publishing and is logged, leaving whatever was
            // already copied.
            Volume volume = Volume.openVolume(destDir, new Properties());
            DirHandle destDirHandle = volume.getRootDir();

            // The WSDL is loaded from the copied tree rather than the source, and the patched
            // version then overwrites the copied file.
            rcopy(wsdlDirHandle.getFile(), destDir);

            try {
                Definition definition = loadWSDLFile(destDirHandle, wsdlFileName);
                // No HTTP request is passed here, unlike the servlet delegate, which passes the
                // current request.
                patchServices(definition, null);

                FileHandle destFileHandle = destDirHandle.openFile(wsdlFileName);
                writeOutWSDL(definition, destFileHandle);
            } catch (WSDLException e) {
                log.error("Unable to publish WSDL file " + wsdlFileName, e);
            }
        } catch (IOException e) {
            log.error("Unable to publish WSDL file " + wsdlFileName, e);
        }
    }

    /**
     * Copies the plain files of sourceDir first, then recurses into each subdirectory, creating
     * destination directories as it goes. A destination file that already exists is left untouched
     * and only logged at debug level, so this copy never overwrites an earlier publish.
     */
    private void rcopy(File sourceDir, File destDir) {
        destDir.mkdirs();

        File[] files = sourceDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (file.isFile())
                    return true;
                else
                    return false;
            }
        });

        for (int i = 0; i < files.length; i++) {
            String filename = files[i].getName();
            File sourceFile = new File(sourceDir, filename);
            File destFile = new File(destDir, filename);

            if (!destFile.exists()) {
                copyFile(sourceFile, destFile);
            } else {
                if (log.isDebugEnabled())
                    log.debug("Skipping file: " + sourceFile);
            }
        }

        File[] dirs = sourceDir.listFiles(new FileFilter() {
            public boolean accept(File dir) {
                if (dir.isDirectory())
                    return true;
                else
                    return false;
            }
        });

        for (int i = 0; i < dirs.length; i++) {
            String dirname = dirs[i].getName();
            rcopy(new File(sourceDir, dirname), new File(destDir, dirname));
        }
    }

    /**
     * Copy failures are only printed, so publish carries on with whatever part of the file was
     * written.
     */
    private void copyFile(File source, File dest) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(dest);
            bos = new BufferedOutputStream(fos);

            StreamUtil.copyStream(fis, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }

                if (fos != null) {
                    fos.close();
                }

                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A WSDLException is rethrown as an IOException, which publish's outer handler logs; the
     * stream is closed even when writing fails.
     */
    protected void writeOutWSDL(Definition definition, FileHandle fileHandle)
        throws IOException {
        try {
            WSDLFactory wsdlFactory = WSDLFactory.newInstance();
            OutputStream outputStream = fileHandle.getOutputStream();

            try {
                WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();
                wsdlWriter.writeWSDL(definition, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } catch (WSDLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
