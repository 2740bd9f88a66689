/*
 * A Map keyed by fixed-width int arrays and stored in the NumericGroup trie under root. put, get
 * and remove borrow the thread's Itr cursor, fill it with the key (and value) and pass it to the
 * root, which walks down one bits-wide fragment per level. put rejects keys of the wrong width or
 * type, and lookups treat them as absent. KeyBuf builds keys of the right width from ints, longs
 * or UUIDs. The set and collection views are made on first request and then reused.
 */
package com.renrofen.tan.numericmap;

import java.nio.IntBuffer;
import java.util.Collection;
import java.util.Formatter;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import java8.util.function.BiFunction;

public class NumericMap< T > implements Map< int[], T > {

    /**
     * Fills a fixed-size IntBuffer. key() succeeds only once every position is written, and it
     * returns the buffer's backing array itself.
     */
    public static class KeyBuf
    {
        private IntBuffer buffer;

        KeyBuf( int count ) {
            this.buffer = IntBuffer.allocate( count );
        }

        public KeyBuf clear() {
            this.buffer.clear(); return this;
        }

        public int[] key() {

            if ( this.buffer.hasRemaining() )
                throw new IllegalArgumentException( "key is incomplete" );

            return this.buffer.array();
        }

        public KeyBuf put( int data ) {
            this.buffer.put( data ); return this;
        }

        public KeyBuf put( long data ) {
            // Low half first: 0x0000000100000002L writes 2 then 1.
            this.buffer.put( ( int ) ( data >> 0 ) ); this.buffer.put( ( int ) ( data >> 32 ) );
            return this;
        }

        public KeyBuf put( UUID data ) {
            // A UUID takes four ints, least significant half first.
            this.put( data.getLeastSignificantBits() ); this.put( data.getMostSignificantBits() );
            return this;
        }
    }

    /**
     * Static, so one KeyBuf per width per thread is shared by all maps. The array from one buffer
     * call is overwritten by the next call of the same width on that thread.
     */
    private static final CacheBuf< KeyBuf > BUF = new CacheBuf<>( KeyBuf::new );
    private static final Itr.Local ITR = new Itr.Local();
    
    private ViewEntrySet< T > viewEntrySet;

    private ViewKeySet< T > viewKeySet;

    private ViewValuesCollection< T > viewValuesCollection;

    int bits;

    BiFunction< int[], T, NumericEntry< T > > make;

    int mask, wide;

    NumericGroup< T > root;

    int size;

    public NumericMap( int numberOfInts, int bitsInGroup ) {
        this( numberOfInts, bitsInGroup, NumericEntry::new );
    }

    public NumericMap( int numberOfInts, int bitsInGroup, BiFunction< int[], T, NumericEntry< T > > entryCreator ) {

        if ( numberOfInts < 1 )
            throw new IllegalArgumentException( "int-count must be in the range [1, inf)" );

        if ( bitsInGroup < 2 || bitsInGroup > 31 )
            throw new IllegalArgumentException( "group-bits must be in the range [2, 31]" );

        if ( entryCreator == null )
            throw new IllegalArgumentException( "entry-creator should not be null" );

        // With bitsInGroup 8, mask is 0xFF and each group has 256 slots.
        this.wide = numberOfInts; this.bits = bitsInGroup; this.mask = ( 1 << bitsInGroup ) - 1;

        this.make = entryCreator;

        this.root = new NumericGroup< T >( this, null, -1 );

        this.size = 0;
    }

    public KeyBuf buffer() {
        // clear resets the position, so writes start at index 0.
        return BUF.get( wide ).clear();
    }

    /**
     * buffer(int) completes a key only at width 1, buffer(long) only at width 2 and buffer(UUID)
     * only at width 4. A narrower width overflows the IntBuffer, and a wider one fails in key().
     */
    public int[] buffer( int data ) {
        return this.buffer().put( data ).key();
    }

    public int[] buffer( long data ) {
        return this.buffer().put( data ).key();
    }

    public int[] buffer( UUID data ) {
        return this.buffer().put( data ).key();
    }

    @Override
    public void clear() {
        // The root is emptied in place. size drops to zero as each entry is removed.
        this.root.clear();
    }

    @Override
    public boolean containsKey( Object obj ) {
        // put never stores null, so a null result means the key is absent.
        return this.get( obj ) != null;
    }

    @Override
    public boolean containsValue( Object val ) {

        if ( val == null )
            return false;

        // linear scan over all values of the structure

        for ( T item : this.values() ) {
            if ( item == val || item.equals( val ) ) return true;
        }

        return false;
    }

    @Override
    public Set< Entry< int[], T > > entrySet() {

        if ( this.viewEntrySet == null )
            this.viewEntrySet = new ViewEntrySet< T >( this );

        return this.viewEntrySet;
    }

    // the very first (leftmost) element of the structure

    public Entry< int[], T > firstEntry() {
        // On an empty map this throws NoSuchElementException rather than returning null.
        return this.root.get( true );
    }

    @Override
    public T get( Object obj ) {
        NumericEntry< T > entry = this.getEntry( obj );

        return entry == null ? null : entry.getValue();
    }

    public NumericEntry< T > getEntry( Object obj ) {

        int[] key = this.check( obj ); if ( key == null ) return null;

        // Lookups need no value. close clears the cursor so the thread-local keeps no reference to
        // the key.
        try ( Itr< T > fragment = ITR.with( this, key, null ) ) {
            return this.root.get( fragment );
        }
    }

    @Override
    public boolean isEmpty() {
        return this.size == 0;
    }

    @Override
    public Set< int[] > keySet() {

        if ( this.viewKeySet == null )
            this.viewKeySet = new ViewKeySet<>( this );

        return this.viewKeySet;
    }

    // the very last (rightmost) element of the structure

    public Entry< int[], T > lastEntry() {
        return this.root.get( false );
    }

    @Override
    public T put( int[] key, T val ) {

        if ( key == null )
            throw new IllegalArgumentException( "key must not be null" );

        if ( key.length != wide )
            throw new IllegalArgumentException( "key is of invalid width" );

        if ( val == null )
            throw new IllegalArgumentException( "value cannot be null" );

        // Returns the replaced value, or null if the key was new.
        try ( Itr< T > fragment = ITR.with( this, key, val ) ) {
            return this.root.put( fragment );
        }
    }

    @Override
    public void putAll( Map< ? extends int[], ? extends T > otr ) {

        // Each entry is validated by put, so an invalid one throws after earlier entries are
        // already inserted.
        for ( Entry< ? extends int[], ? extends T > entry : otr.entrySet() )
            this.put( entry.getKey(), entry.getValue() );
    }

    @Override
    public T remove( Object obj ) {

        int[] key = this.check( obj ); if ( key == null ) return null;

        try ( Itr< T > fragment = ITR.with( this, key, null ) ) {
            return this.root.remove( fragment );
        }
    }

    @Override
    public int size() {
        return this.size;
    }

    public String toPrint() {

        try ( Formatter f = new Formatter() ) {

            this.root.print( f, 0 );

            return f.toString();
        }
    }

    @Override
    public String toString() {

        try ( Formatter f = new Formatter() ) {

            f.format( "{" );

            for ( Entry< int[], T > entry : this.entrySet() ) {

                for ( int i = 0; i < this.wide; ++i ) {
                    // For width 1, key {1} with value a gives {00000001=a,}, each entry followed
                    // by a comma.
                    f.format( "%08x", entry.getKey()[i] );
                }

                T val = entry.getValue();

                // A value that is this map prints as a marker instead of recursing into toString.
                f.format( "=%s,", val == this ? "(this Map)" : val );
            }

            f.format( "}" );

            return f.toString();
        }
    }

    @Override
    public Collection< T > values() {

        if ( this.viewValuesCollection == null )
            this.viewValuesCollection = new ViewValuesCollection<>( this );

        return this.viewValuesCollection;
    }

    private int[] check( Object obj ) {

        // Non-int[] objects and keys of the wrong width give null, which callers treat as absent.
        if ( obj instanceof int[] == false )
            return null;

        int[] key = ( int[] ) obj;

        if ( key.length != this.wide )
            return null;

        return key;
    }
}
