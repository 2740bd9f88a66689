/*
 * Walks the NumericGroup tree depth-first in slot order without recursion, keeping a current group
 * and slot index and climbing back through parent pointers. hasNext advances to the next entry and
 * parks it in curr. next hands it out and remembers it in prev, so remove can delete it through
 * the map.
 */
package com.renrofen.tan.numericmap;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

class IteratorEntries< T > implements Iterator< Map.Entry< int[], T > > {
    
    private NumericEntry< T > curr;
    
    private NumericGroup< T > group;
    
    private int index;
    
    private final NumericMap< T > map;
    
    private NumericEntry< T > prev;
    
    IteratorEntries( NumericMap< T > map ) {
        this.map = map;
        this.group = map.root; this.index = 0;
        
        this.prev = null; this.curr = null;
    }
    
    @Override
    @SuppressWarnings( "unchecked" )
    public boolean hasNext() {
    
        while ( true ) {
            
            if ( this.curr != null )
                return true;
            
            if ( group == null )
                return false;
            
            // group done (or dropped by remove): climb back to the parent
            if ( group.list == null || index >= group.list.length ) {
                // Resume at the slot after the one this group fills in its parent. For the root,
                // index -1 gives 0 and group becomes null, which ends the walk.
                index = group.index + 1; group = group.parent; continue;
            }
            
            if ( group.list[index] == null ) {
                ++index;
                continue;
            }
            
            if ( group.list[index] instanceof NumericGroup ) {
    
                group = ( NumericGroup< T > ) group.list[index]; index = 0;
                continue;
            }
            
            if ( group.list[index] instanceof NumericEntry ) {
                // Post-increment, so the next search starts past this entry.
                this.curr = ( NumericEntry< T > ) group.list[index++];
                
                return true;
            }
            
            throw new IllegalStateException( "unknown node " + group.list[index] );
        }
    }
    
    @Override
    public Map.Entry< int[], T > next() {

        if ( hasNext() ) {
            this.prev = this.curr; this.curr = null; return this.prev;
        } else
            throw new NoSuchElementException();
    }
    
    @Override
    public void remove() {
    
        // remove is allowed once per next. prev is cleared before removing, so a second call
        // throws.
        if ( this.prev == null )
            throw new IllegalStateException();
        
        NumericEntry< T > entry = this.prev; this.prev = null;
        
        this.map.remove( entry.getKey() );
    }
}
