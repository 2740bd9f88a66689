/*
 * Presents a NumericMap as a set of entries keyed by int arrays. Size, emptiness and clearing go
 * straight to the map, and iteration is handed to IteratorEntries.
 */
package com.renrofen.tan.numericmap;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

final class ViewEntrySet<T> extends AbstractSet<Map.Entry<int[], T>> {
	private final NumericMap<T> map;

	ViewEntrySet(NumericMap<T> map) {
		this.map = map;
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public boolean contains(Object object) {
		// Only NumericEntry objects can match. Any other Map.Entry is reported as absent, even
		// when its key and value match.
		if (!(object instanceof NumericEntry))
			return false;
		NumericEntry<?> entry = (NumericEntry<?>) object;
		T val = map.get(entry.getKey());
		if (val == null) {
			return false;
		}
		// An entry whose stored value is null is never reported as contained.
		return val == entry.getValue() || val.equals(entry.getValue());
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public Iterator<Map.Entry<int[], T>> iterator() {
		return new IteratorEntries<T>(map);
	}

	@Override
	public int size() {
		return map.size();
	}

}
