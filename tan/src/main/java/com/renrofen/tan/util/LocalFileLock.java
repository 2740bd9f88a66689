package com.renrofen.tan.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileLock {
	private final Path path;
	private final SafeFileOperation provider;
	private FileChannel channel;
	private FileLock jvmLock;
	/**
	 * Fair per-path lock: threads waiting on the same path get it in arrival order.
	 */
	Lock lock = new ReentrantLock(true); // fair lock
	Logger log = LoggerFactory.getLogger(LocalFileLock.class);
	private RandomAccessFile file;

	public LocalFileLock(SafeFileOperation provider, Path path) {
		this.provider = provider;
		this.path = path;
	}

	public void close() throws IOException {
		// Undoes open in reverse: leaves the registry, drops the OS file lock, closes the file,
		// then frees the thread lock.
		provider.locks.remove(this);
		jvmLock.release();
		file.close();
		lock.unlock();
	}

	public FileChannel getChannel() {
		return channel;
	}

	public Path getPath() {
		return path;
	}

	public void open(Lock globalLock, final String mode) throws IOException {
		// Registered before waiting, so other callers on this path find this object and queue on
		// the same lock.
		provider.locks.add(this);
		if (!lock.tryLock()) {
			// release the global lock while waiting so other paths are not blocked
			try {
				globalLock.unlock();
				lock.lock();
			} finally {
				// The global lock is always retaken, because the caller unlocks it after open
				// returns.
				globalLock.lock();
			}

		}
		try {
			file = new RandomAccessFile(path.toFile(), mode);
			channel = file.getChannel();
			// Blocks until the OS grants a lock on the whole file, which also excludes other
			// processes: exclusive, or shared for mode "r", whose channel cannot hold an exclusive one.
			jvmLock = channel.lock(0L, Long.MAX_VALUE, "r".equals(mode));
		}
		catch(Exception e)
		{
			log.info("exception lock is {}" ,lock);
			log.info(" ", e);
			// Undoes the registration and the thread lock, so later operations on this path go on.
			if (file != null) file.close();
			provider.locks.remove(this);
			lock.unlock();
			throw e;
		}
	}

}
