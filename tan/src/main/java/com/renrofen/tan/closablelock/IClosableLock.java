/*
 * Defines a lock whose acquire methods return an AutoCloseable handle, so a try-with-resources
 * block releases what it took. Each way of acquiring comes in read and write forms plus a boolean
 * form that chooses between them. The try forms report failure by throwing
 * UnavailableLockException rather than returning false.
 */
package com.renrofen.tan.closablelock;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.fault.Fault;
import com.renrofen.tan.fault.FaultInfo;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;

public interface IClosableLock
{
    /**
     * Redeclaring close without a throws clause lets try-with-resources use the handle without
     * catching Exception.
     */
    interface ILock extends AutoCloseable
    {
        @Override
        void close();
    }

    /**
     * Checked exception for a failed try-acquire, so callers of the try methods must handle it.
     */
    final class UnavailableLockException extends Exception
    {
        public UnavailableLockException(ExceptionDescription d)
        {
            super(d.getMessage(), d.getCause());
        }

        public UnavailableLockException(String message, Throwable cause)
        {
            super(message, cause);
        }

        /**
         * Returns the FaultInfo that Fault.from builds for this exception class and message.
         */
        public static FaultInfo<UnavailableLockException> from(String msg)
        {
            return Fault.from(UnavailableLockException.class, msg);
        }
    }

    Condition newReadCondition();

    Condition newWriteCondition();

    ILock lock(boolean isForWriteOtherwiseRead);

    ILock read();

    ILock readInterruptibly() throws InterruptedException;

    ILock tryLock(boolean isForWriteOtherwiseRead) throws UnavailableLockException;

    ILock tryLock(boolean isForWriteOtherwiseRead, long time, TimeUnit unit) throws TimeoutException, InterruptedException, UnavailableLockException;

    ILock tryRead() throws UnavailableLockException;

    ILock tryRead(long time, TimeUnit unit) throws TimeoutException, InterruptedException, UnavailableLockException;

    ILock tryWrite() throws UnavailableLockException;

    ILock tryWrite(long time, TimeUnit unit) throws TimeoutException, InterruptedException, UnavailableLockException;

    ILock lockInterruptibly(boolean isForWriteOtherwiseRead) throws InterruptedException;

    ILock write();

    ILock writeInterruptibly() throws InterruptedException;

    Condition newLockCondition(boolean isForWriteOtherwiseRead);
}
