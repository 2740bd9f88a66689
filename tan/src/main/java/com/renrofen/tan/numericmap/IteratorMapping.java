/*
 * Turns the entry walk into an iterator of derived values by passing each entry from
 * IteratorEntries through the given function. hasNext and remove are forwarded, so remove still
 * deletes the last visited entry from the map.
 */
package com.renrofen.tan.numericmap;

import java.util.Iterator;
import java.util.Map;

import java8.util.function.Function;

final class IteratorMapping< T, R > implements Iterator< R > {

    private Function< Map.Entry< int[], T >, R >
            function;

    private IteratorEntries< T > iterator;

    IteratorMapping( NumericMap< T > map, Function< Map.Entry< int[], T >, R > function ) {
        this.function = function; this.iterator = new IteratorEntries< T >( map );
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public R next() {
        return this.function.apply( this.iterator.next() );
    }

    @Override
    public void remove() {
    	this.iterator.remove();
	}
}
