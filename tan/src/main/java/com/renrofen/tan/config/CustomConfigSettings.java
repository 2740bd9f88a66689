/*
 * Keeps configuration properties in memory, loaded from the inherited config file path, and writes
 * each change back to that file in the background. A put or remove that actually changes the
 * properties queues a task that stores all of them to a temporary file, copies the current file to
 * the backup directory, copies the temporary file over the config file and deletes the temporary
 * one. Before initialize runs, get returns null and changes are ignored; without a config
 * directory, changes stay in memory only.
 */
package com.renrofen.tan.config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomConfigSettings extends VerifiedConfigSettings {

    /**
     * Set by initialize even when loading fails, so the store then works with whatever properties
     * were loaded, possibly none.
     */
    boolean initialized = false;

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private Properties props;

    /**
     * Single thread so the file writes run one at a time in the order submitted. It ends once idle,
     * so it does not keep the process alive, and a later write starts a new one.
     */
    final ThreadPoolExecutor executer = new ThreadPoolExecutor( 1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>() );
    private Path tempPath;
    private Path backupPath;

    public CustomConfigSettings( String pid, boolean mandatory ) throws IOException {
        super( pid, mandatory );
        executer.allowCoreThreadTimeOut( true );

        // Both paths stay null without a config directory; put and remove check tempPath to skip
        // writing to disk.
        if ( configDir != null ) {
            Path backUpDir = Paths.get( configDir, "backup" );
            backUpDir.toFile().mkdir();

            tempPath = Paths.get( configDir, "custom.temp" );
            backupPath = backUpDir.resolve( "custom.cfg" );
        }
    }

    @Override
    public String get( String key ) {
        String value = null;
        if ( initialized )
            value = props.getProperty( key );
        return value;
    }

    @Override
    public void put( final String key, final String value ) {
        logger.debug( "Updating property {} with value {}", key, value );
        if ( !initialized )
            return;
        // An absent key reads as empty, so putting an empty string for a missing key changes
        // nothing and stores nothing.
        String oldVal = props.getProperty( key, "" );
        if ( oldVal.equals( value ) )
            return;
        // The value must be non-null, since Properties, being a Hashtable, rejects null values.
        props.put( key, value );
        if ( tempPath == null )
            return;
        executer.submit( new Runnable() {

            @Override
            public void run() {
                try {
                    // Writing to the temporary file first means that a failed store leaves the
                    // config file as it was.
                    try ( FileOutputStream out = new FileOutputStream( tempPath.toFile() ) ) {
                        props.store( out, null );
                    }
                    if ( configFilePath.toFile().exists() ) {
                        // The previous file is copied to backup/custom.cfg before it is replaced,
                        // so the backup holds the state before this write.
                        Files.copy( configFilePath, backupPath, StandardCopyOption.REPLACE_EXISTING );
                    }
                    Files.copy( tempPath, configFilePath, StandardCopyOption.REPLACE_EXISTING );
                    tempPath.toFile().delete();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void remove( final String key ) {
        logger.debug( "Removing property {}", key );
        if ( !initialized )
            return;
        if ( !props.containsKey( key ) )
            return;
        props.remove( key );
        if ( tempPath == null )
            return;

        executer.submit( new Runnable() {

            @Override
            public void run() {
                try {
                    try ( FileOutputStream out = new FileOutputStream( tempPath.toFile() ) ) {
                        props.store( out, null );
                    }
                    if ( configFilePath.toFile().exists() ) {
                        Files.copy( configFilePath, backupPath, StandardCopyOption.REPLACE_EXISTING );
                    }
                    Files.copy( tempPath, configFilePath, StandardCopyOption.REPLACE_EXISTING );
                    tempPath.toFile().delete();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void initialize() {
        logger.debug( "Initializing configsettings - {} ", pid );
        props = new Properties();
        try {
            loadProperties();
        } catch ( IllegalArgumentException e ) {
            logger.warn( "Malformed config file at  {} ", configFilePath.getFileName() );
            restore();
            try {
                loadProperties();
            } catch ( Exception ex ) {
                logger.warn( "Malformed config file at  {} ", configFilePath.getFileName() );
            }
        }
        initialized = true;
    }

    private void loadProperties() {
        // A missing file is logged and leaves the properties empty; initialize does not treat it
        // as an error.
        if ( configFilePath == null || !configFilePath.toFile().exists() ) {
            logger.error( "Cannot load config file - {} . {}", pid, "Please verify the config file path." );
            return;
        }

        try ( FileInputStream in = new FileInputStream( configFilePath.toFile() ) ) {
            props.load( in );
        } catch ( IOException e ) {
            logger.warn( "Cannot read {} ", configFilePath.getFileName() );
        } catch ( IllegalArgumentException e ) {
            // Clears any properties read before the failure and deletes the bad file, then
            // rethrows for initialize to handle.
            props.clear();
            configFilePath.toFile().delete();
            throw e;
        }
    }


    @Override
    public Properties getProperties() {
        // Returns the live Properties object, not a copy, so changes made through it skip the
        // background write.
        return props;
    }

}
