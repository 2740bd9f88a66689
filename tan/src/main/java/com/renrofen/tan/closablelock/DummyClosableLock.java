/*
 * A no-op lock shared as one instance: every acquire, blocking or try, returns at once with the
 * same object as the handle, and closing it does nothing. Nothing is ever excluded, so it only
 * fits code that needs the lock interface without real mutual exclusion. Creating a condition
 * throws UnsupportedOperationException, since there is no lock to wait on.
 */
package com.renrofen.tan.closablelock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

public class DummyClosableLock
        extends AbstractClosableLock
        implements IClosableLock, IClosableLock.ILock
{
    private static final DummyClosableLock instance = new DummyClosableLock();
    /**
     * Returns the single instance; the constructor is private, so no other instance exists.
     */
    public static DummyClosableLock get() {
        return instance;
    }
    private DummyClosableLock() {
    }

    @Override
    public void close()
    {
    }

    @Override
    public Condition newReadCondition()
    {
        throw new UnsupportedOperationException("dummy lock cannot create condition");
    }

    @Override
    public Condition newWriteCondition()
    {
        throw new UnsupportedOperationException("dummy lock cannot create condition");
    }

    @Override
    public ILock read()
    {
        return this;
    }

    @Override
    public ILock readInterruptibly()
    {
        return this;
    }

    @Override
    public ILock tryRead()
    {
        return this;
    }

    @Override
    public ILock tryRead(long time, TimeUnit unit)
    {
        return this;
    }

    @Override
    public ILock tryWrite()
    {
        return this;
    }

    @Override
    public ILock tryWrite(long time, TimeUnit unit)
    {
        return this;
    }

    @Override
    public ILock write()
    {
        return this;
    }

    @Override
    public ILock writeInterruptibly()
    {
        return this;
    }
}
