/*
 * Holds an int-array key and a value as a Map.Entry. The public constructor copies the key, the
 * package constructor leaves both null for reuse by Itr, and close nulls both. Keys compare
 * element by element, values by identity or equals.
 */
package com.renrofen.tan.numericmap;

import java.util.Arrays;
import java.util.Formatter;
import java.util.Map;

public class NumericEntry< T > implements Map.Entry< int[], T >, AutoCloseable {

    int[] key;

    T val;

    public NumericEntry( int[] key, T val ) {
        this.key = Arrays.copyOf( key, key.length ); this.val = val;
    }

    NumericEntry() {
        this.key = null; this.val = null;
    }

    @Override
    public void close() {
        this.val = null; this.key = null;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public boolean equals( Object object ) {

        if ( !( object instanceof NumericEntry) )
            return false;

        NumericEntry< T > entry = ( NumericEntry< T > ) object;

        return this.equalsKey( entry.key ) && this.equalsVal( entry.val );
    }

    public boolean equalsKey( int[] key ) {

        if ( this.key.length != key.length )
            return false;

        for ( int i = 0, n = this.key.length; i < n; ++i ) {
            if ( this.key[i] != key[i] ) return false;
        }

        return true;
    }

    public boolean equalsVal( Object val ) {

        // A null argument never matches, so two entries with null values are not equal.
        if ( val == null )
            return false;

        return this.val == val || this.val.equals( val );
    }

    @Override
    public int[] getKey() {
        return this.key;
    }

    @Override
    public T getValue() {
        return this.val;
    }

    @Override
    public int hashCode() {
        // By the key's contents, as equals compares them, and 0 for a null value.
        return Arrays.hashCode( this.key ) ^ ( this.val == null ? 0 : this.val.hashCode() );
    }

    @Override
    public T setValue( T val ) {

        T out = this.val;

        this.val = val; return out;
    }

    @Override
    public String toString() {

        try ( Formatter f = new Formatter() ) {
            // Each int prints as eight hex digits, so the key {1, 255} with value a gives
            // 00000001000000ff=a.
            for ( int i = 0, n = this.key.length; i < n; ++i )
                f.format( "%08x", this.key[i] );

            f.format( "=%s", this.val );

            return f.toString();
        }
    }
}
