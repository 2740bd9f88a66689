/*
 * A reusable per-thread cursor that carries a key and value into put, get or remove. It cuts the
 * key into successive slot indexes of map.bits bits each, starting from the low bits of key[0].
 * with fills it and close empties it, in try-with-resources around each operation.
 */
package com.renrofen.tan.numericmap;

final class Itr< T > extends NumericEntry< T > implements AutoCloseable {

    static final class Local extends ThreadLocal< Itr< ? > > {

        @Override
        protected Itr< ? > initialValue() {
            return new Itr<>();
        }

        @SuppressWarnings( "unchecked" )
        <T> Itr< T > with( NumericMap< T > map, int[] key, T val ) {
            Itr< T > itr = ( Itr< T > ) get();
            return itr.with( map, key, val );
        }
    }

    private long buf;

    private int idx, len;

    private NumericMap< ? > map;

    @Override
    public void close() {
        this.map = null; this.key = null; this.val = null;
    }

    // returns the next key fragment, map.bits bits wide
    int next() {
        // Refill only when fewer than bits bits are buffered. With bits 4, the first call loads
        // key[0] (len 32) and returns its low 4 bits. The eighth uses bits 28 to 31, and the ninth
        // loads key[1]. Once all ints are consumed, later calls return the drained buffer's zeros.
        while ( len < map.bits && idx < key.length ) {
            buf |= ( ( long ) key[idx++] & 0xFFFFFFFFL ) << len;
            len += 32;
        }

        int index = ( int ) ( buf & map.mask );

        buf >>>= map.bits; len -= map.bits;

        return index;
    }

    Itr< T > with( NumericMap< T > map, int[] key, T val ) {

        this.map = map; this.key = key; this.val = val;

        idx = 0; len = 0; buf = 0;

        return this;
    }
}
