/*
 * Checks that the three IClosableLock implementations release their locks when the returned ILock
 * is closed, and how each behaves while another thread holds the lock. whileHeldElsewhere parks a
 * helper thread inside the lock and runs the assertions meanwhile. Try-locks on a taken lock are
 * expected to throw UnavailableLockException rather than wait.
 */
package com.renrofen.tan.closablelock;

import static org.junit.Assert.*;

import com.renrofen.tan.closablelock.IClosableLock.UnavailableLockException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.Test;

public class ClosableLockTest {

    /** Runs the body on another thread while that thread holds the lock in the given mode. */
    private static void whileHeldElsewhere(IClosableLock lock, boolean write, Runnable body) throws Exception {
        // held tells the caller that the lock is taken, and done lets the holder release it; every
        // wait is capped at ten seconds so a broken lock cannot hang the test.
        CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            try (IClosableLock.ILock l = lock.lock(write)) {
                held.countDown();
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        holder.start();
        assertTrue(held.await(10, TimeUnit.SECONDS));
        try {
            body.run();
        } finally {
            // Runs even when the body fails an assertion, so the holder always releases the lock
            // and ends.
            done.countDown();
            holder.join(10000);
        }
    }

    private static void assertUnavailable(IClosableLock lock, boolean write) {
        try {
            // close is reached only when the try-lock wrongly succeeded.
            lock.tryLock(write).close();
            fail("try-lock succeeded on a held lock");
        } catch (UnavailableLockException expected) {
        }
    }

    @Test
    public void locksAreReleasedByTryWithResources() throws Exception {
        ClosableLock plain = new ClosableLock();
        // A thread holding the write lock of a ClosableLock can also take its read lock.
        try (IClosableLock.ILock l = plain.write()) {
            try (IClosableLock.ILock again = plain.read()) {
            }
        }
        // While another thread holds a ClosableLock, even in read mode, a read try-lock is
        // refused, so this lock does not share readers.
        whileHeldElsewhere(plain, false, () -> assertUnavailable(plain, false));
        try (IClosableLock.ILock l = plain.tryRead()) {
        }

        ReadWriteClosableLock rw = new ReadWriteClosableLock();
        // latent exposes the underlying ReentrantReadWriteLock, whose read count shows when the
        // ILock is released.
        ReentrantReadWriteLock latent = (ReentrantReadWriteLock) rw.latent();
        try (IClosableLock.ILock l = rw.read()) {
            assertEquals(1, latent.getReadLockCount());
        }
        assertEquals(0, latent.getReadLockCount());
        // Readers share the lock, but a writer is refused while any reader holds it.
        whileHeldElsewhere(rw, false, () -> {
            try (IClosableLock.ILock l = rw.tryRead()) {
            } catch (UnavailableLockException e) {
                fail("readers must share");
            }
            assertUnavailable(rw, true);
        });
        whileHeldElsewhere(rw, true, () -> {
            assertUnavailable(rw, false);
            try {
                // The timed try waits 10 ms and then throws instead of blocking.
                rw.tryWrite(10, TimeUnit.MILLISECONDS).close();
                fail("timed try-write succeeded on a held lock");
            } catch (UnavailableLockException expected) {
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        try (IClosableLock.ILock l = rw.tryWrite()) {
        }

        DummyClosableLock dummy = DummyClosableLock.get();
        // DummyClosableLock grants a try-write even while another thread holds it in write mode.
        whileHeldElsewhere(dummy, true, () -> {
            try (IClosableLock.ILock l = dummy.tryWrite()) {
            }
        });
    }
}
