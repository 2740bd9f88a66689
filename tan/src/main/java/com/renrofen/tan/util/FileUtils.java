package com.renrofen.tan.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

	static Logger log = LoggerFactory.getLogger(FileUtils.class);

	/**
	 * Determine if a certain file is read-only or not.
	 * @param path the file to check
	 * @return true if the file is not writable
	 */
	public static boolean isReadOnly(Path path) {
        // Only the not-writable test counts, so missing permissions or a missing file also report
        // read-only.
        return !Files.isWritable(path);
    }

	/**
	 * Check if the given file is read-only. If not, it makes the file
	 * read-only.
	 * @param path the file to check
	 */
	public static void ensureReadOnly(Path path) {
        if (!isReadOnly(path)) {
            // Logged at error level because the file is expected to already be read-only when this
            // is called.
            log.error("Blueprint file is not readonly. Making readonly now.");
            setReadOnly(path, true);
        }
	}

	 /**
     * Set read-only attribute for a file
     *
     * @param aFile the file to change
     * @param isReadOnly True changes file to read only mode, false for read write mode
     */
    public static void setReadOnly(Path aFile, boolean isReadOnly)
    {
      // Uses the DOS read-only attribute, not POSIX permissions.
      DosFileAttributeView view = Files.getFileAttributeView(aFile, DosFileAttributeView.class);
      try
      {
        view.setReadOnly(isReadOnly);
      }
      catch (IOException e)
      {
        // The IOException is printed and not rethrown, so callers cannot tell whether the
        // attribute changed.
        e.printStackTrace();
      }
    }
}
