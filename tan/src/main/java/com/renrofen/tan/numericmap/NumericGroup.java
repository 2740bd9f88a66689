/*
 * One node of a trie whose 2^bits slots are indexed by successive key fragments. Each slot is
 * empty, holds a NumericEntry or holds a child group reached by the next fragment. An entry sits
 * at the shallowest level where its fragments differ from every other key's. put turns a slot into
 * a child group when two keys share a fragment there, and remove drops a child group once it is
 * empty. Each node counts its direct entries and groups and also adjusts the map-wide size. parent
 * and index let iteration climb back up.
 */
package com.renrofen.tan.numericmap;

import java.util.Formatter;
import java.util.NoSuchElementException;

final class NumericGroup< T > implements AutoCloseable
{
    /**
     * These per-thread cursors are distinct from the one NumericMap passes in. They are used only
     * to reinsert the two colliding entries during a split, leaving the caller's cursor untouched.
     */
    private static final Itr.Local ITRA = new Itr.Local();

    private static final Itr.Local ITRB = new Itr.Local();

    /**
     * These count direct children only. remove drops a child group when both reach zero.
     */
    private int entrySize, groupSize;

    private final NumericMap< T > map;

    /**
     * The slot this group fills in its parent's list; -1 for the root.
     */
    int index;

    Object[] list;

    NumericGroup< T > parent;

    NumericGroup( NumericMap< T > map, NumericGroup< T > parent, int index ) {
        this.map = map; this.parent = parent; this.index = index;

        // With bits 4, the list has 16 slots.
        this.list = new Object[1 << map.bits]; this.entrySize = 0; this.groupSize = 0;
    }

    @Override
    public void close() {
        // parent and index stay, so an iterator standing in a group that remove dropped can climb
        // out of it.
        this.groupSize = -1; this.entrySize = -1; this.list = null;
    }

    public void print( Formatter f, int depth ) {

        for ( int i = 0, n = this.list.length; i < n; ++i ) {

            if ( this.list[i] == null )
                continue;

            if ( this.list[i] instanceof NumericGroup ) {

                @SuppressWarnings( "unchecked" )
                NumericGroup< T > group = ( NumericGroup< T > ) this.list[i];

                for ( int j = 0; j < depth; ++j )
                    f.format( "\t" );

                // A child is bracketed by its slot in two-digit hex, as 0a - [ … 0a - ], with its
                // contents one tab deeper.
                f.format( "%02x - [\n", i );

                group.print( f, depth + 1 );

                for ( int j = 0; j < depth; ++j )
                    f.format( "\t" );

                f.format( "%02x - ]\n", i );

                continue;
            }

            if ( this.list[i] instanceof NumericEntry) {

                @SuppressWarnings( "unchecked" )
                NumericEntry< T > entry = ( NumericEntry< T > ) this.list[i];

                for ( int j = 0; j < depth; ++j )
                    f.format( "\t" );

                f.format( "%02x - %s\n", i, entry );

                continue;
            }

            throw new IllegalStateException( "unknown node " + this.list[i] );
        }
    }

    /**
     * Recursively empties and closes every child group. map.size is lowered per entry, so clearing
     * the root brings it to zero while the root itself stays in use.
     */
    void clear() {

        for ( int i = 0, n = this.list.length; i < n; ++i ) {

            if ( this.list[i] == null )
                continue;

            if ( this.list[i] instanceof NumericGroup ) {

                @SuppressWarnings( "unchecked" )
                NumericGroup< T > group = ( NumericGroup< T > ) this.list[i];

                group.clear(); group.close(); this.list[i] = null; --this.groupSize;

                continue;
            }

            if ( this.list[i] instanceof NumericEntry ) {

                @SuppressWarnings( "unchecked" )
                NumericEntry< T > entry = ( NumericEntry< T > ) this.list[i];

                entry.close(); this.list[i] = null; --this.entrySize; --this.map.size;

                continue;
            }

            throw new IllegalStateException( "unknown node " + this.list[i] );
        }
    }

    /**
     * Scans forward or backward and descends into the first non-empty slot, giving the entry with
     * the smallest or largest fragment sequence. A group holding nothing, as in an empty map,
     * throws NoSuchElementException.
     */
    NumericEntry< T > get( boolean dir ) {

        final int beg = dir ? 0 : this.list.length - 1;
        final int end = dir ? this.list.length : -1;
        final int inc = dir ? 1 : -1;

        for ( int i = beg; i != end; i += inc ) {

            if ( this.list[i] == null )
                continue;

            if ( this.list[i] instanceof NumericGroup ) {

                @SuppressWarnings( "unchecked" )
                NumericGroup< T > group = ( NumericGroup< T > ) this.list[i];

                return group.get( dir );
            }

            if ( this.list[i] instanceof NumericEntry ) {

                @SuppressWarnings( "unchecked" )
                NumericEntry< T > entry = ( NumericEntry< T > ) this.list[i];

                return entry;
            }

            throw new IllegalStateException( "unknown node " + this.list[i] );
        }

        throw new NoSuchElementException( "no more elements" );
    }

    /**
     * Consumes one fragment per level. A fragment match alone does not prove the keys match, so a
     * found entry is returned only if its whole key is equal.
     */
    NumericEntry< T > get( Itr< T > frg ) {

        int index = frg.next();

        if ( this.list[index] == null )
            return null;

        if ( this.list[index] instanceof NumericGroup ) {

            @SuppressWarnings( "unchecked" )
            NumericGroup< T > group = ( NumericGroup< T > ) this.list[index];

            return group.get( frg );
        }

        if ( this.list[index] instanceof NumericEntry ) {

            @SuppressWarnings( "unchecked" )
            NumericEntry< T > entry = ( NumericEntry< T > ) this.list[index];

            return entry.equalsKey( frg.key ) ? entry : null;
        }

        throw new IllegalStateException( "unknown node " + this.list[index] );
    }

    /**
     * Returns the previous value when the key exists, otherwise null. New entries are made by
     * map.make.
     */
    T put( Itr< T > frg ) {

        int index = frg.next();

        if ( this.list[index] == null ) {
            this.list[index] = this.map.make.apply( frg.key, frg.val );

            ++this.entrySize; ++this.map.size; return null;
        }

        if ( this.list[index] instanceof NumericGroup ) {

            @SuppressWarnings( "unchecked" )
            NumericGroup< T > group = ( NumericGroup< T > ) this.list[index];

            return group.put( frg );
        }

        if ( this.list[index] instanceof NumericEntry ) {

            @SuppressWarnings( "unchecked" )
            NumericEntry< T > entry = ( NumericEntry< T > ) this.list[index];

            if ( entry.equalsKey( frg.key ) )
                return entry.setValue( frg.val );

            // fragment collision: replace the entry with a new group and reinsert both entries from the root
            this.list[index] = new NumericGroup< T >( this.map, this, index );
            // The displaced entry is uncounted here because reinsertion counts it again, so the
            // split leaves map.size one higher in total.
            --this.entrySize; --this.map.size; ++this.groupSize;

            int[] newKey = frg.key; T newVal = frg.val;

            // Both entries are reinserted from the root and descend into the new group, where
            // their next fragments decide the slots. With bits 4, keys 0x12 and 0x22 share
            // fragment 2 at the root, then land in slots 1 and 2 of the child. If those fragments
            // also match, the split repeats one level deeper.
            try ( Itr< T > left = ITRA.with( this.map, entry.key, entry.val ) ) {
                this.map.root.put( left );
            }

            try ( Itr< T > right = ITRB.with( this.map, newKey, newVal ) ) {
                this.map.root.put( right );
            }

            // The new key was absent before, so there is no previous value.
            return null;
        }

        throw new IllegalStateException( "unknown node " + this.list[index] );
    }

    T remove( Itr< T > frg ) {

        int index = frg.next();

        if ( this.list[index] == null )
            return null;

        if ( this.list[index] instanceof NumericGroup ) {

            @SuppressWarnings( "unchecked" )
            NumericGroup< T > group = ( NumericGroup< T > ) this.list[index];

            T out = group.remove( frg );

            // Drop the child once nothing is left in it, so lookups and first/last scans do not
            // descend into empty groups.
            if ( group.groupSize == 0 && group.entrySize == 0 ) {
                this.list[index] = null; group.close(); --this.groupSize;
            }

            return out;
        }

        if ( this.list[index] instanceof NumericEntry) {

            @SuppressWarnings( "unchecked" )
            NumericEntry< T > entry = ( NumericEntry< T > ) this.list[index];

            if ( !entry.equalsKey( frg.key ) )
                return null;

            this.list[index] = null; --this.entrySize; --this.map.size;

            // The value is read before close, because close nulls it.
            T out = entry.getValue(); entry.close(); return out;
        }

        throw new IllegalStateException( "unknown node " + this.list[index] );
    }
}
