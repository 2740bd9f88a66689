/*
 * Tests NumericMap, which stores values under int-array keys of one fixed length and groups them
 * by fragments taken from the key's low bits. It covers put, get and remove when keys share
 * fragments, the key, value and entry views and their iterators' remove, first and last entry
 * order, and keys of the wrong length.
 */
package com.renrofen.tan.numericmap;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class NumericMapTest {

    /**
     * Collects each key's first element, because int arrays use identity equality and would not
     * match in a set.
     */
    private static Set<Integer> firsts(Iterable<int[]> keys) {
        Set<Integer> out = new HashSet<>();
        for (int[] key : keys)
            out.add(key[0]);
        return out;
    }

    @Test
    public void putGetRemoveWithSharedFragmentsAndViews() {
        NumericMap<String> map = new NumericMap<>(1, 4);

        // 0x12, 0x22 and 0x122 share the low fragment 2, so the root slot splits into groups.
        assertNull(map.put(new int[] { 0x12 }, "a"));
        assertNull(map.put(new int[] { 0x22 }, "b"));
        assertNull(map.put(new int[] { 0x122 }, "c"));
        assertNull(map.put(new int[] { 0x5 }, "d"));
        // put returns the value it replaced, so the size stays at four.
        assertEquals("b", map.put(new int[] { 0x22 }, "B"));

        assertEquals(4, map.size());
        assertEquals("a", map.get(new int[] { 0x12 }));
        assertEquals("B", map.get(new int[] { 0x22 }));
        assertEquals("c", map.get(new int[] { 0x122 }));
        assertNull(map.get(new int[] { 0x32 }));

        assertEquals(4, map.keySet().size());
        assertEquals(new HashSet<>(Arrays.asList(0x12, 0x22, 0x122, 0x5)), firsts(map.keySet()));
        // Lookup in the key view matches by array contents, since a new array is passed.
        assertTrue(map.keySet().contains(new int[] { 0x122 }));
        assertEquals(new HashSet<>(Arrays.asList("a", "B", "c", "d")), new HashSet<>(map.values()));
        assertTrue(map.containsValue("c"));
        assertFalse(map.containsValue("b"));
        // NumericEntry equality compares key contents and the value, so a freshly built entry is
        // found among the map's entries.
        assertTrue(new HashSet<>(map.entrySet()).contains(new NumericEntry<>(new int[] { 0x5 }, "d")));
        // An entry with a null value can be hashed without throwing.
        new NumericEntry<>(new int[] { 0x5 }, null).hashCode();

        assertEquals("c", map.remove(new int[] { 0x122 }));
        assertNull(map.remove(new int[] { 0x122 }));
        assertEquals(3, map.size());
        assertEquals(3, map.values().size());
        assertFalse(map.keySet().contains(new int[] { 0x122 }));
        assertEquals("a", map.get(new int[] { 0x12 }));
    }

    @Test
    public void entryIteratorRemovesFromTheMap() {
        NumericMap<String> map = new NumericMap<>(1, 4);
        map.put(new int[] { 1 }, "x");
        map.put(new int[] { 0x11 }, "y");
        map.put(new int[] { 2 }, "z");

        // 1 and 0x11 share the group at slot 1, which is dropped while the iterator stands in it
        Iterator<Map.Entry<int[], String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            if (!it.next().getValue().equals("z"))
                it.remove();
        }
        assertEquals(1, map.size());
        assertNull(map.get(new int[] { 0x11 }));
        assertEquals(new HashSet<>(Arrays.asList(2)), firsts(map.keySet()));
        map.put(new int[] { 1 }, "x");

        Iterator<int[]> keys = map.keySet().iterator();
        try {
            // The key iterator refuses remove until next has been called.
            keys.remove();
            fail("remove before next");
        } catch (IllegalStateException expected) {
        }
        keys.next();
        keys.remove();
        assertEquals(1, map.size());
    }

    @Test
    public void firstAndLastEntryFollowFragmentOrder() {
        NumericMap<String> map = new NumericMap<>(1, 4);
        map.put(new int[] { 0x3 }, "three");
        map.put(new int[] { 0x1 }, "one");
        map.put(new int[] { 0xF }, "fifteen");

        // Order follows fragment values, not insertion: 1 comes first and 0xF last, although 3 was
        // put first.
        assertEquals("one", map.firstEntry().getValue());
        assertEquals("fifteen", map.lastEntry().getValue());
    }

    @Test
    public void wrongWidthKeysAreRefusedOrAbsent() {
        NumericMap<String> map = new NumericMap<>(2, 8);
        // buffer splits a long into two ints, low half first, so 0x0000000100000002 gives {2, 1}.
        int[] key = map.buffer(0x0000000100000002L);
        assertArrayEquals(new int[] { 2, 1 }, key);
        map.put(key, "v");

        // A key of the wrong length is an error for put but only a miss for get and remove.
        try {
            map.put(new int[] { 1 }, "w");
            fail("narrow key accepted");
        } catch (IllegalArgumentException expected) {
        }
        assertNull(map.get(new int[] { 2 }));
        assertNull(map.remove(new int[] { 2, 1, 0 }));
        assertEquals("v", map.get(new int[] { 2, 1 }));
        // toPrint writes each int of the key as eight hex digits in array order.
        assertTrue(map.toPrint().contains("0000000200000001=v"));
    }
}
