/*
 * Maps the boolean-selected lock calls onto the separate read and write methods that each subclass
 * supplies: true picks the write variant and false the read variant. It also holds the one
 * exception object that subclasses throw when a try-acquire fails.
 */
package com.renrofen.tan.closablelock;

import com.renrofen.tan.explain.Explain;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;

public abstract class AbstractClosableLock implements IClosableLock {
    protected AbstractClosableLock() {}

    /**
     * Example: lock(true) calls write() and returns its handle, and closing that handle releases
     * what was taken.
     */
    public final ILock lock(boolean isForWriteOtherwiseRead) {
        return isForWriteOtherwiseRead ? this.write() : this.read();
    }

    public final ILock lockInterruptibly(boolean isForWriteOtherwiseRead) throws InterruptedException {
        return isForWriteOtherwiseRead ? this.writeInterruptibly() : this.readInterruptibly();
    }

    public final Condition newLockCondition(boolean isForWriteOtherwiseRead) {
        return isForWriteOtherwiseRead ? this.newWriteCondition() : this.newReadCondition();
    }

    public final ILock tryLock(boolean isForWriteOtherwiseRead) throws UnavailableLockException {
        return isForWriteOtherwiseRead ? this.tryWrite() : this.tryRead();
    }

    public final ILock tryLock(boolean isForWriteOtherwiseRead, long time, TimeUnit unit) throws TimeoutException, InterruptedException, UnavailableLockException {
        return isForWriteOtherwiseRead ? this.tryWrite(time, unit) : this.tryRead(time, unit);
    }

    /**
     * Subclasses throw this whenever tryLock returns false, including a timed wait that runs out,
     * so callers get UnavailableLockException rather than TimeoutException.
     */
    protected static final UnavailableLockException UNAVAILABLE = new AbstractClosableLock.UnavailableLockException(Explain.txt("lock unavailable from this closable-lock"));

    // shared instance, so no stack trace is kept
    static
    {
        UNAVAILABLE.setStackTrace(new StackTraceElement[0]);
    }
}
