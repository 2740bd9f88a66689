/*
 * Adapts a ReadWriteLock, by default a ReentrantReadWriteLock, so that read acquisitions take the
 * shared read lock and write acquisitions take the exclusive write lock. Instead of returning
 * itself, each acquire returns one of two handle fields, readClose or writeClose, whose close
 * unlocks the matching side. The same handle object is returned for every acquire of that kind,
 * and each close releases one hold.
 */
package com.renrofen.tan.closablelock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteClosableLock extends AbstractClosableLock implements IClosableLock {

    public ReadWriteClosableLock() {
        this(new ReentrantReadWriteLock());
    }

    protected ReadWriteLock lock;

    public ReadWriteClosableLock(ReadWriteLock latent)
    {
        lock = latent;
    }

    /**
     * Returns the wrapped lock itself; locking it directly must be paired with unlocking it
     * directly, not through the handles.
     */
    public ReadWriteLock latent() {
        return lock;
    }

    @Override
    public Condition newReadCondition()
    {
        // With the default ReentrantReadWriteLock the read lock does not support conditions, so
        // this throws UnsupportedOperationException there; write conditions work.
        return lock.readLock().newCondition();
    }

    @Override
    public Condition newWriteCondition()
    {
        return lock.writeLock().newCondition();
    }

    protected ILock readClose = new ILock() {
        @Override
        public void close() {
            lock.readLock().unlock();
        }
    };

    protected ILock writeClose = new ILock() {
        @Override
        public void close() {
            lock.writeLock().unlock();
        }
    };

    @Override
    public ILock read()
    {
        lock.readLock().lock();
        return this.readClose;
    }

    @Override
    public ILock readInterruptibly() throws InterruptedException
    {
        lock.readLock().lockInterruptibly();
        return this.readClose;
    }

    @Override
    public ILock tryRead() throws UnavailableLockException
    {
        if (!lock.readLock().tryLock())
            throw UNAVAILABLE;
        return this.readClose;
    }

    @Override
    public ILock tryRead(long time, TimeUnit unit) throws TimeoutException, InterruptedException, UnavailableLockException
    {
        if (!lock.readLock().tryLock(time, unit))
            throw UNAVAILABLE;
        return this.readClose;
    }

    @Override
    public ILock tryWrite() throws UnavailableLockException
    {
        if (!lock.writeLock().tryLock())
            throw UNAVAILABLE;
        return this.writeClose;
    }

    @Override
    public ILock tryWrite(long time, TimeUnit unit) throws TimeoutException, InterruptedException, UnavailableLockException
    {
        if (!lock.writeLock().tryLock(time, unit))
            throw UNAVAILABLE;
        return this.writeClose;
    }

    @Override
    public ILock write()
    {
        // With a ReentrantReadWriteLock a thread holding the read lock cannot upgrade: calling
        // write before closing the read handle waits indefinitely.
        lock.writeLock().lock();
        return this.writeClose;
    }

    @Override
    public ILock writeInterruptibly() throws InterruptedException
    {
        lock.writeLock().lockInterruptibly();
        return this.writeClose;
    }

}
