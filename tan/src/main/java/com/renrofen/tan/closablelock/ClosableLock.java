/*
 * Wraps a single Lock, by default a ReentrantLock, behind the read/write closable-lock interface.
 * Read and write acquisitions both take that same exclusive lock, so readers also exclude one
 * another. Each acquire returns this object as the handle, and close releases one hold, so
 * try-with-resources pairs each acquire with its release.
 */
package com.renrofen.tan.closablelock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ClosableLock
        extends AbstractClosableLock
        implements IClosableLock, IClosableLock.ILock
{
    private volatile Lock lock;

    public ClosableLock() {
        this(new ReentrantLock());
    }

    public ClosableLock(Lock latent) {
        lock = latent;
    }

    /**
     * Each acquire must be matched by exactly one close; with a reentrant lock, two nested
     * acquires need two closes before another thread can enter.
     */
    @Override
    public void close()
    {
        lock.unlock();
    }

    @Override
    public Condition newReadCondition()
    {
        // Read and write conditions both come from the same lock, so either can be used while
        // holding any acquisition made here.
        return lock.newCondition();
    }

    @Override
    public Condition newWriteCondition()
    {
        return lock.newCondition();
    }

    @Override
    public ILock read()
    {
        lock.lock();
        return this;
    }

    @Override
    public ILock readInterruptibly() throws InterruptedException
    {
        lock.lockInterruptibly();
        return this;
    }

    @Override
    public ILock tryRead() throws UnavailableLockException
    {
        if (!lock.tryLock())
            throw UNAVAILABLE;
        return this;
    }

    @Override
    public ILock tryRead(long time, TimeUnit unit) throws TimeoutException, InterruptedException, UnavailableLockException
    {
        // If the wait ends without the lock, this throws the shared UNAVAILABLE, not
        // TimeoutException.
        if (!lock.tryLock(time, unit))
            throw UNAVAILABLE;
        return this;
    }

    @Override
    public ILock tryWrite() throws UnavailableLockException
    {
        if (!lock.tryLock())
            throw UNAVAILABLE;
        return this;
    }

    @Override
    public ILock tryWrite(long time, TimeUnit unit) throws TimeoutException, InterruptedException, UnavailableLockException
    {
        if (!lock.tryLock(time, unit))
            throw UNAVAILABLE;
        return this;
    }

    @Override
    public ILock write()
    {
        lock.lock();
        return this;
    }

    @Override
    public ILock writeInterruptibly() throws InterruptedException
    {
        lock.lockInterruptibly();
        return this;
    }
}
