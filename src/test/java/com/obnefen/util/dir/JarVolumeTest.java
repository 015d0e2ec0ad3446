/*
 * Builds small jars in a temporary directory, edits them through a Volume opened with
 * deflate-on-close, and reads the resulting entry names back with JarFile. One test adds a file
 * and removes directory d, and expects only e.txt and new.txt after close. The other adds a file
 * to an outer jar and then opens a jar nested inside it before closing, and expects the added file
 * to be kept. The helpers use the temporary directory of each test, which is also the volume's
 * temp dir.
 */
package com.obnefen.util.dir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An archive edited through its volume and closed holds the changes made.
 */
class JarVolumeTest {

    @TempDir
    File tmp;

    @Test
    void closeWritesAnAddedFileAndDropsARemovedDirectory() throws Exception {
        File jar = jar("a.jar", "d/x.txt", "e.txt");
        Volume volume = Volume.openVolume(jar, deflateOnClose());
        // The handle's file is created on disk, so close has a file to write for the new entry.
        volume.getRootDir().createFile("new.txt").getFile().createNewFile();
        // Removing d also removes d/x.txt, so neither appears in the rewritten jar.
        volume.getRootDir().openDir("d").remove();
        volume.close();
        // The names are compared as sets, so their order in the jar does not matter.
        assertEquals(Set.of("e.txt", "new.txt"), entries(jar));
    }

    @Test
    void closeWritesAFileAddedBeforeANestedJarIsRead() throws Exception {
        File inner = jar("inner.jar", "i.txt");
        File outer = new File(tmp, "outer.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(outer))) {
            out.putNextEntry(new JarEntry("lib/inner.jar"));
            out.write(Files.readAllBytes(inner.toPath()));
        }
        Volume volume = Volume.openVolume(outer, deflateOnClose());
        volume.getRootDir().createFile("added.txt").getFile().createNewFile();
        // The nested jar is opened and read after added.txt was created, and the outer jar written
        // on close must still contain that addition.
        volume.getRootDir().openVolume("lib/inner.jar").getRootDir().openFile("i.txt").getFile();
        volume.close();
        Set entries = entries(outer);
        assertTrue(entries.contains("added.txt"), entries.toString());
    }

    private Properties deflateOnClose() {
        Properties properties = new Properties();
        // Makes close write the edits back into the archive, with the volume's working files under
        // the test's temp dir.
        properties.setProperty(Volume.VOLUME_INFLATE_DEFLATE_ON_CLOSE, "true");
        properties.setProperty(Volume.VOLUME_TEMP_DIR, tmp.getPath());
        return properties;
    }

    private File jar(String name, String... entries) throws Exception {
        File jar = new File(tmp, name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                // Each entry holds its own name as content.
                out.write(entry.getBytes());
            }
        }
        return jar;
    }

    private static Set entries(File jar) throws Exception {
        try (JarFile file = new JarFile(jar)) {
            // A TreeSet keeps the names sorted, so assertion messages list them in a stable order.
            Set names = new TreeSet();
            for (JarEntry entry : Collections.list(file.entries())) {
                names.add(entry.getName());
            }
            return names;
        }
    }
}
