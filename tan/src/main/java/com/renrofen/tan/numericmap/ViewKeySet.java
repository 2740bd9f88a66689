package com.renrofen.tan.numericmap;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Set view of a NumericMap's keys; clear, contains, size, isEmpty and iteration all act on the
 * backing map, so nothing is held here.
 */
final class ViewKeySet<T> extends AbstractSet<int[]> {
	private final NumericMap<T> map;

	ViewKeySet(NumericMap<T> map) {
		this.map = map;
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public boolean contains(Object object) {
		return map.containsKey(object);
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public Iterator<int[]> iterator() {
		return new IteratorMapping<T, int[]>(map, Map.Entry::getKey);
	}

	@Override
	public int size() {
		return map.size();
	}

}
