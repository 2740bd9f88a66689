/*
 * Checks that the containers a Context creates with newList, newSet, newMap and newRef open each
 * context put into them and close each one taken out. It also checks that they refuse a context
 * they already hold, a value that is not a context, replacement by index and sub-lists. The
 * parents are never opened here, so the tests show that the containers open and close children
 * without the parent being open. State is checked through lock, which throws unless the context is
 * in the requested state.
 */
package com.renrofen.tan.context.impl;

import static org.junit.Assert.*;

import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.IContextReference;
import com.renrofen.tan.error.AlreadyClosedException;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.error.DuplicateObjectException;
import com.renrofen.tan.error.UnknownObjectException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ContextContainerTest {

    static class Child extends Context {
    }

    /** A parent holding its children as a caller does, in managed containers. */
    static class Parent extends Context {
        final List<Child> list = newList();
        final Set<Child> set = newSet();
        final Map<String, Child> map = newMap();
        final IContextReference<Child> ref = newRef();
    }

    /**
     * lock throws when the context is not in the given state, so this either passes or fails the
     * test; the lock is released at once.
     */
    private static void assertState(IContext context, IContext.State state) {
        context.lock(state, false).close();
    }

    @Test
    public void listOpensWhatIsAddedAndClosesWhatIsRemoved() {
        Parent parent = new Parent();
        Child a = new Child(), b = new Child();
        parent.list.add(a);
        // addAll goes through the same opening path as add, so b is ACTIVE as well.
        parent.list.addAll(Arrays.asList(b));
        assertEquals(Arrays.asList(a, b), parent.list);
        assertState(a, IContext.State.ACTIVE);
        assertState(b, IContext.State.ACTIVE);

        assertTrue(parent.list.remove(a));
        // Removing a closes it, and b is left untouched.
        assertState(a, IContext.State.POST_CLOSE);
        assertState(b, IContext.State.ACTIVE);
        // clear closes every context still held.
        parent.list.clear();
        assertState(b, IContext.State.POST_CLOSE);
        assertTrue(parent.list.isEmpty());
    }

    @Test
    public void setAndMapOpenAndCloseTheirContexts() {
        Parent parent = new Parent();
        Child a = new Child(), b = new Child();
        parent.set.add(a);
        // The map opens its value; the key plays no part in the lifecycle.
        parent.map.put("b", b);
        assertState(a, IContext.State.ACTIVE);
        assertState(b, IContext.State.ACTIVE);
        assertTrue(parent.set.contains(a));
        assertSame(b, parent.map.get("b"));

        parent.set.remove(a);
        // Removing by key closes the value stored under that key.
        parent.map.remove("b");
        assertState(a, IContext.State.POST_CLOSE);
        assertState(b, IContext.State.POST_CLOSE);
        assertTrue(parent.map.isEmpty());
    }

    @Test
    public void containersRefuseDuplicatesStrangersReplacementAndSubLists() {
        Parent parent = new Parent();
        Child a = new Child();
        parent.list.add(a);
        try {
            // Adding a context the list already holds throws DuplicateObjectException instead of
            // opening it twice.
            parent.list.add(a);
            fail("duplicate accepted");
        } catch (DuplicateObjectException expected) {
        }
        @SuppressWarnings({ "rawtypes", "unchecked" })
        List<Object> raw = (List) parent.list;
        try {
            raw.add("not a context");
            fail("non-context accepted");
        } catch (ConventionViolationException expected) {
        }
        try {
            // Replacement by index is refused even with a fresh, unopened child.
            parent.list.set(0, new Child());
            fail("set accepted");
        } catch (ConventionViolationException expected) {
        }
        try {
            // subList is refused outright, even for a valid range.
            parent.list.subList(0, 1);
            fail("subList accepted");
        } catch (ConventionViolationException expected) {
        }
        // None of the refused calls changed the list, which still holds only a.
        assertEquals(Arrays.asList(a), parent.list);
    }

    @Test
    public void referenceOpensOnSetAndClosesOnClear() {
        Parent parent = new Parent();
        Child a = new Child(), b = new Child();
        assertTrue(parent.ref.isEmpty());
        // clearIfPreset does nothing on an empty reference, while clear on an empty reference
        // throws UnknownObjectException.
        parent.ref.clearIfPreset();
        try {
            parent.ref.clear();
            fail("cleared an empty reference");
        } catch (UnknownObjectException expected) {
        }

        parent.ref.set(a);
        assertSame(a, parent.ref.get());
        assertState(a, IContext.State.ACTIVE);
        try {
            // A reference holds one context; a second set while it is full throws
            // DuplicateObjectException and leaves b unopened, still PRE_OPEN.
            parent.ref.set(b);
            fail("second set accepted");
        } catch (DuplicateObjectException expected) {
        }
        assertState(b, IContext.State.PRE_OPEN);

        parent.ref.clear();
        assertTrue(parent.ref.isEmpty());
        assertState(a, IContext.State.POST_CLOSE);
        try {
            // A closed context cannot be opened again, so setting it throws
            // AlreadyClosedException.
            parent.ref.set(a);
            fail("a closed context was set");
        } catch (AlreadyClosedException expected) {
        }
        parent.ref.set(b);
        // On a full reference, clearIfPreset clears it and closes the context it held.
        parent.ref.clearIfPreset();
        assertState(b, IContext.State.POST_CLOSE);
    }
}
