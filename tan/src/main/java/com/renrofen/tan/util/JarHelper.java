package com.renrofen.tan.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.JarInputStream;

public class JarHelper {

	/**
	 * Opens the jar file on given file path; the caller closes the stream.
	 */
	public static JarInputStream getJarInputStream(String filePath) throws IOException {
		return new JarInputStream(new FileInputStream(filePath));
	}
}
