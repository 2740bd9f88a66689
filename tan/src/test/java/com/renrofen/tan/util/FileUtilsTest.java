/*
 * Tests FileUtils' read-only handling, which uses the DOS read-only attribute. A missing path
 * counts as read-only, setReadOnly sticks only where the store supports user extended attributes,
 * and ensureReadOnly sets the flag only on a writable file.
 */
package com.renrofen.tan.util;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static boolean dosReadOnly(Path path) throws Exception {
        return Files.readAttributes(path, DosFileAttributes.class).isReadOnly();
    }

    @Test
    public void readOnlyIsTheDosAttribute() throws Exception {
        Path path = tmp.newFile("blueprint").toPath();
        Path missing = path.resolveSibling("missing");
        assertTrue(FileUtils.isReadOnly(missing));
        // For an existing file the result matches plain writability.
        assertEquals(!Files.isWritable(path), FileUtils.isReadOnly(path));

        // On Linux the DOS attribute lives in a user extended attribute.
        boolean kept = Files.getFileStore(path).supportsFileAttributeView("user");
        FileUtils.setReadOnly(path, true);
        assertEquals(kept, dosReadOnly(path));
        FileUtils.setReadOnly(path, false);
        assertFalse(dosReadOnly(path));

        FileUtils.ensureReadOnly(path);
        // The flag is expected to be set exactly when the store keeps it and the file still
        // reports writable.
        assertEquals(kept && Files.isWritable(path), dosReadOnly(path));
    }
}
