package com.renrofen.tan.numericmap;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;

/**
 * Collection view of a NumericMap's values; clear, size, isEmpty and iteration all act on the
 * backing map, so nothing is held here.
 */
final class ViewValuesCollection<T> extends AbstractCollection<T> {
	private final NumericMap<T> map;

	ViewValuesCollection(NumericMap<T> map) {
		this.map = map;
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return new IteratorMapping<T, T>(map, Map.Entry::getValue);
	}

	@Override
	public int size() {
		return map.size();
	}

}
