/*
 * Turns one taglib location into tag library models and adds each to the web application. After
 * any leading slash is removed, the path picks one case: a jar, where every .tld name under
 * META-INF is built; a single .tld file; or a directory under WEB-INF/tags, whose .tag and .tagx
 * files become tags in a library created on the spot. Failures and unknown paths return null.
 * Libraries are added to the web application as they are built, so an early null return can leave
 * some of them already added.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.Tag;
import com.obnefen.eas.api.metamodel.TagLibrary;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.util.dir.DirHandle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class DefaultTagLibLoader implements WebApplication.TagLibLoader {
    private static final Category log = Category.getInstance(DefaultTagLibLoader.class);

    public TagLibrary[] load(WebApplication webApp, DirHandle topDir, String tldPath, boolean xmlValidation) {
        ArrayList tagLibs = new ArrayList();
        DirHandle tagLibJar;
        // Removing the slash makes a path like "/WEB-INF/tags" match the relative checks below,
        // such as the "WEB-INF/tags" prefix.
        if(tldPath.startsWith("/")) {
                tldPath = tldPath.substring(1);
        }
        if(tldPath.endsWith(".jar")) {
            // Starts as null so the finally block closes the volume only when it was actually
            // opened.
            tagLibJar = null;
            try {
                tagLibJar = topDir.openVolume(tldPath).getRootDir();
                if(tagLibJar != null) {
                    DirHandle metaInfDir = tagLibJar.openDir("META-INF");
                    if(metaInfDir == null) {
                        log.warn(new StringBuffer("The JAR file: ").append(tldPath).append(" is not valid since it does not contain a META-INF directory.").toString());
                        // This null return still passes through the finally block, which closes
                        // the jar volume.
                        return null;
                    }
                    String files[] = metaInfDir.rlist();
                    for(int i = 0; i < files.length; i++) {
                        if(!files[i].endsWith(".tld"))
                            continue;
                        // The builder is given the jar path plus a path inside the jar, for
                        // example "META-INF/x.tld", built with the platform separator.
                        TagLibrary tagLib = (TagLibrary)(new TagLibModelBuilder(topDir, tldPath, webApp, webApp.getMetaModelFactory(), (new StringBuffer("META-INF")).append(File.separator).append(files[i]).toString(), xmlValidation)).build();

                        if(tagLib == null) {
                            log.warn(new StringBuffer("Could not open tag library from location \"META-INF").append(File.separator).append(files[i]).append("\"").toString());
                            // One TLD that fails to build makes the whole jar return null, but
                            // libraries from earlier TLDs in this loop have already been added to
                            // the web application.
                            return null;
                        }
                        // The location is set to the jar path, so every library from one jar
                        // shares the same location.
                        tagLib.setLocation(tldPath);
                        if(log.isDebugEnabled()) {
                            log.debug(new StringBuffer("Loaded tag library with URI: ").append(tagLib.getURI()).append(" from location ").append(tagLib.getLocation()).toString());
                        }

                        webApp.addModelElement(tagLib);
                        tagLibs.add(tagLib);
                    }

                }
            } catch(IOException ex) {
                log.warn(new StringBuffer("Could not open tag library packaged as jar \"").append(tldPath).append("\" in web archive \"").append(webApp.getURI()).append("\"").toString());
                return null;
            } finally {
                if(tagLibJar != null)
                    try {
                        tagLibJar.getVolume().close();
                    }
                     catch(IOException ex) { }
            }
            if(log.isDebugEnabled()) {
                log.debug("Successfully loaded tag lib");
            }
            // A jar with no .tld names under META-INF returns an empty array, not null.
            return (TagLibrary[])tagLibs.toArray(new TagLibrary[0]);
        }
        if(tldPath.endsWith(".tld")){
            // A null jar path makes the builder read the TLD directly relative to topDir.
            TagLibrary tagLib = (TagLibrary)(new TagLibModelBuilder(topDir, null, webApp, webApp.getMetaModelFactory(), tldPath, xmlValidation)).build();
            if(tagLib == null) {
                log.warn(new StringBuffer("Could not open tag library from location \"").append(tldPath).append("\"").toString());
                return null;
            }
            tagLib.setLocation(tldPath);
            if(log.isDebugEnabled()) {
                log.debug(new StringBuffer("Loaded tag library with URI: ").append(tagLib.getURI()).append(" from location ").append(tagLib.getLocation()).toString());
            }

            webApp.addModelElement(tagLib);
            return (new TagLibrary[] {
                tagLib
        });
        }
        
        // The library name comes from the path after "WEB-INF/tags/", with slashes turned into
        // dashes: "WEB-INF/tags/a/b" becomes "a-b", and "WEB-INF/tags" itself becomes "tags".
        if(tldPath.startsWith("WEB-INF/tags")) {
            if(log.isDebugEnabled()) {
                log.debug((new StringBuffer()).append("Loading tagfiles from: ").append(tldPath).toString());
            }
            // The tag directory is resolved from the web application's root directory, not from
            // topDir.
            DirHandle tagDir = webApp.getRootDir().openDir(tldPath);
            if(tagDir == null) {
                log.error((new StringBuffer()).append("Could not locate tag file directory \"").append(tldPath).append("\"").toString());
                return null;
            }
            TagLibrary tagLib = webApp.getMetaModelFactory().createTagLibrary();
            tagLib.setTagLibraryVersion("1.0");
            if("WEB-INF/tags".equals(tldPath)) {
                tagLib.setName("tags");
            } else{               
                String shortName = tldPath.substring("WEB-INF/tags/".length());
                shortName = shortName.replace('/', '-');
                tagLib.setName(shortName);
            }   
            // The library is added to the web application before its tags are attached, and it is
            // added even if no tag files are found.
            webApp.addModelElement(tagLib);

            // Only the entries of this one directory are checked here; the other names are
            // skipped.
            String files[] = tagDir.list();
            for(int i = 0; i < files.length; i++) {
                if(!files[i].endsWith(".tag") && !files[i].endsWith(".tagx"))
                    continue;
                Tag tag = webApp.getMetaModelFactory().createTag();
                tag = webApp.getMetaModelFactory().createTag();
                tag.setTagFilePath((new StringBuffer(String.valueOf(tagDir.getPath()))).append("/").append(files[i]).toString());
                tag.setTagFile(true);
                 // The tag name is the file name with its last extension removed, so "menu.tagx"
                 // becomes "menu"; every tag file gets "scriptless" body content.
                 tag.setName(files[i].substring(0, files[i].lastIndexOf('.')));
                tag.setTagFile(true);
                tag.setBodyContent("scriptless");
                tagLib.addModelElement(tag);
            }

            tagLib.setLocation(tldPath);
            if(log.isDebugEnabled()) {
                log.debug((new StringBuffer("Loaded tag library with URI: ")).append(tagLib.getURI()).append(" from location ").append(tagLib.getLocation()).toString());
            }
            return (new TagLibrary[] {tagLib});

        } else {
             // After this warning, control reaches the final null return.
             log.warn(new StringBuffer("taglib-location should end with .jar or .tld [").append(tldPath).append("]").toString());
        }

        return null;
    }
}
