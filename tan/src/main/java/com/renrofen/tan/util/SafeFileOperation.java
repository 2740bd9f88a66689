/*
 * Serializes file access. doOperation finds or creates the LocalFileLock for a path under one fair
 * global lock, runs the caller's consumer on the locked channel outside that lock, then closes it
 * under the lock again. The multiset of registered locks is shared state and is only touched while
 * the global lock is held.
 */
package com.renrofen.tan.util;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import java8.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeFileOperation {
	private static final SafeFileOperation instance = new SafeFileOperation();

	private SafeFileOperation() {
		locks = HashMultiset.create();
	}

	public static SafeFileOperation instance() {
		return instance;
	}

	Lock globalLock = new ReentrantLock(true); // fair lock

	Multiset<LocalFileLock> locks;

	Logger log = LoggerFactory.getLogger(SafeFileOperation.class);

	public void doOperation(Path path, final String mode, Consumer<FileChannel> operation)
			throws IOException {
		LocalFileLock lock = null;
		globalLock.lock();
		try {
			// Reusing a lock that is already registered makes threads on the same path queue on
			// its own thread lock. Paths are compared with equals, so different spellings of one
			// file get separate locks.
			for (LocalFileLock l : locks) {
				if (l.getPath().equals(path)) {
					lock = l;
					break;
				}
			}
			if (lock == null) {
				lock = new LocalFileLock(this, path);
			}

			lock.open(globalLock, mode);
		} finally {
			globalLock.unlock();
		}
		try {
			operation.accept(lock.getChannel());
		} catch(Throwable thr )	{
			// Throwables from the consumer are logged and passed on to the caller.
			log.error("Exception from consumer", thr);
			throw thr;
		}	finally {
			// Closing removes this lock from the shared multiset, so it has to happen under the
			// global lock like the lookup above.
			globalLock.lock();
			try {
				lock.close();
			} finally {
				globalLock.unlock();
			}
		}
	}

}
