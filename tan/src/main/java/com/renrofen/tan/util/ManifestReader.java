/*
 * Reads a bundle's symbolic name and version from a jar manifest's main attributes, once, inside
 * the constructor. The getters then return what was found, or null when an attribute is missing or
 * reading fails.
 */
package com.renrofen.tan.util;

import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class ManifestReader {
	private String filePath;
	private String symbolicName;
	private String versionNumber;

	public ManifestReader(String filePath) {
		this.filePath = filePath;
		this.assignBundleNameAndVersion();
	}

	/**
	 * Reads the file on given file path and assigns the manifest attributes
	 * to the reader.
	 */
	private void assignBundleNameAndVersion() {

		try(JarInputStream jarStream = JarHelper.getJarInputStream(filePath))
		{
		    Manifest manifest = jarStream.getManifest();
		    // A jar without a manifest makes getManifest return null. The dereference here then
		    // throws, and the catch below handles it like any other failure.
		    Map<Object, Object> attributes = manifest.getMainAttributes();

		        for (Map.Entry<Object, Object> attribute : attributes.entrySet())
		        {
		        	// Keys are Attributes.Name objects, so they are compared through their string
		        	// form against the plain header names.
		        	if(attribute.getKey().toString().equals("Bundle-SymbolicName")){
		        		this.setSymbolicName((String) attribute.getValue());

		        	}
		            else if(attribute.getKey().toString().equals("Bundle-Version")){
		            	this.setVersionNumber((String)attribute.getValue());

		            }

		        }



		} catch (Exception e) {
			// Failures are only printed and never rethrown, so a caller sees an unreadable jar as
			// null fields.
			e.printStackTrace();
		}
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	public void setSymbolicName(String symbolicName) {
		this.symbolicName = symbolicName;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}


}
