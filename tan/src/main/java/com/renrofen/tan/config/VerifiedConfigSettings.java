package com.renrofen.tan.config;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract superclass that provides the basic functionality to verify and restore config files.
 */
public abstract class VerifiedConfigSettings implements ConfigSettings{

	private static Logger logger = LoggerFactory.getLogger(VerifiedConfigSettings.class);

	protected String pid;
	private String fileName;
	protected String configDir;
	protected boolean mandatory;
	Path configFilePath;

	/**
	 * Creates and verifies a new VerifiedConfigSettings object. Will attempt to restore the configuration file
	 * in case it is missing or malformed.
	 * @param pid pid of the service to load the setting from
	 * @param mandatory whether or not the setting is mandatory
	 */
	public VerifiedConfigSettings(String pid, boolean mandatory){
		this.pid = pid;
		this.mandatory = mandatory;
		// For example, pid "commons" maps to the file commons.cfg.
		fileName = pid + ".cfg";
		String property = System.getProperty("felix.fileinstall.dir");
		if(property == null || property.isEmpty()) {
			logger.error("felix.fileinstall.dir not set");
			// Returning here leaves configDir and configFilePath null and skips verification.
			return;
		}
		configDir = property.split(",")[0];

		// Only "commons" may use the second comma-separated directory; all other pids use the
		// first. For "a,b", commons reads b/commons.cfg and the rest read a/<pid>.cfg.
		if(pid.equals("commons")){
			if(property.split(",").length >= 2)
				configDir = property.split(",")[1];
		}
		configFilePath = Paths.get(configDir).resolve(fileName);
		verifyConfigFile();

	}

	/**
	 * Verifies the contents of the config file and restores it from backup if necessary.
	 */
	private void verifyConfigFile(){

		logger.debug("Verifying the config file {}", configFilePath.toString());
		boolean isFileOK = false;
		if(configFilePath.toFile().exists()) {
			try {
				String text = Files.toString(configFilePath.toFile(), Charsets.UTF_8);
				System.err.println();
				// An empty file, or one starting with a NUL character, counts as corrupted and is
				// restored from backup.
				if (!text.isEmpty())
					isFileOK = text.codePointAt(0) != 0;



			} catch (Exception e) {
				logger.debug("Exception while reading the file ", e);
			}
			if(isFileOK)
				return;
			logger.warn("{} seems to be corrupted. Trying to restore from backup", fileName);

		}

		else
			logger.warn("{} cannot be found. Trying to restore from backup", fileName);
		restore();

	}

	/**
	 * Attempts to restore the configuration file for the current setting from backup.
	 */
	protected void restore(){

		// The backup is expected at <configDir>/backup/<pid>.cfg.
		Path backupFile = Paths.get(configDir).resolve("backup").resolve(fileName);

		if(!backupFile.toFile().exists()){
			logger.info("Backup file cannot be found at {}. Cannot restore file ", backupFile);
			return;
		}

		try {
			// REPLACE_EXISTING lets a corrupted file be overwritten; without it the copy would
			// fail when the file exists.
			CopyOption[] options = {StandardCopyOption.REPLACE_EXISTING};
			java.nio.file.Files.copy(backupFile, configFilePath, options);
			logger.info("Restored {} from backup", fileName);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
