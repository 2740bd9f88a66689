/*
 * Tests ManifestReader, which takes a file path and reads the bundle symbolic name and version
 * from the jar manifest. A jar written with those two main attributes gives them back, and a file
 * that is not a jar gives null for both instead of throwing.
 */
package com.renrofen.tan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsBundleNameAndVersionOfAJar() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "com.example.bundle");
        manifest.getMainAttributes().putValue("Bundle-Version", "1.2.3");
        File jar = tmp.newFile("bundle.jar");
        // The empty try body writes a jar holding only the manifest and closes it.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
        }

        ManifestReader reader = new ManifestReader(jar.getPath());
        assertEquals("com.example.bundle", reader.getSymbolicName());
        assertEquals("1.2.3", reader.getVersionNumber());
    }

    @Test
    public void aFileThatIsNotAJarLeavesBothNull() throws Exception {
        File text = tmp.newFile("plain.txt");
        Files.write(text.toPath(), "not a jar".getBytes("UTF-8"));

        ManifestReader reader = new ManifestReader(text.getPath());
        assertNull(reader.getSymbolicName());
        assertNull(reader.getVersionNumber());
    }
}
