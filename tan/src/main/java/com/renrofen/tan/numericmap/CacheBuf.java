/*
 * Keeps one lazily built object per integer key per thread. get first looks up the key's
 * ThreadLocal under the read lock. Only on a miss does it take the write lock, look again and
 * register a new ThreadLocal whose initial value the builder makes from the key.
 */
package com.renrofen.tan.numericmap;

import com.renrofen.tan.closablelock.IClosableLock;
import com.renrofen.tan.closablelock.ReadWriteClosableLock;

import java.util.Map;
import java.util.TreeMap;

import java8.util.function.IntFunction;

final class CacheBuf< T > {
    
    private IntFunction< T > builder;
    
    private final IClosableLock closable = new ReadWriteClosableLock();
    
    private final Map< Integer, ThreadLocal< T > > store = new TreeMap<>();
    
    CacheBuf( IntFunction< T > builder ) {
        this.builder = builder;
    }
    
    T get( int count ) {
    
        ThreadLocal<T> local;
        
        try ( IClosableLock.ILock read = this.closable.read() ) {
            
            local = this.store.get( count );
            
            if ( local != null )
                return local.get();
        }
        
        // check again under the write lock
        try (IClosableLock.ILock write = this.closable.write()) {
            
            // Another thread may have added this key between the two locks. Without this second
            // lookup, its ThreadLocal would be replaced.
            local = this.store.get(count);
            
            if (local != null)
                return local.get();
            
            this.store.put(count, local = new ThreadLocal<T>() {
                
                @Override
                protected T initialValue() {
                    return CacheBuf.this.builder.apply( count );
                }
            });
        }
        
        return local.get();
    }
}
