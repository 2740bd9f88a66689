/*
 * Builds JDK proxies for List, Map and Set whose calls all pass through one Container handler,
 * plus a plain holder for a single context and a holder for one field value. Each mutating call is
 * first replayed on a scratch copy, so the handler knows which contexts are entering or leaving
 * before the real (latent) collection changes. Entering contexts are validated and opened before
 * latent is touched; leaving contexts are closed after it is updated. Reads take the read side of
 * a shared IClosableLock, and mutations take the write side. Returned List, Map and Set views are
 * wrapped unmodifiable so callers cannot change latent without going through the handler.
 */
package com.renrofen.tan.context.impl;

import com.google.common.base.Function;
import com.google.common.reflect.Reflection;
import com.renrofen.tan.closablelock.IClosableLock;
import com.renrofen.tan.closablelock.ReadWriteClosableLock;
import com.renrofen.tan.context.CloseContextException;
import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.IContextField;
import com.renrofen.tan.context.IContextReference;
import com.renrofen.tan.context.OpenContextException;
import com.renrofen.tan.error.AlreadyClosedException;
import com.renrofen.tan.error.AlreadyOpenedException;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.error.DuplicateObjectException;
import com.renrofen.tan.error.FatalError;
import com.renrofen.tan.error.NotYetClosedException;
import com.renrofen.tan.error.NotYetOpenedException;
import com.renrofen.tan.error.UnknownObjectException;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Proxy-backed list, map, set and reference containers that open contexts when they are added
 * and close them when they are removed.
 */
public class ContextContainer {

    /**
     * Invocation handler shared by the list, map and set proxies. E is the concrete collection
     * type, and subclasses supply the four container* hooks that compute added and removed
     * elements.
     */
    static abstract class Container<E> implements InvocationHandler {

        /**
         * Checks every element in scratch and gathers all offenders into one message rather than
         * stopping at the first. Duplicates are only looked for against latent, not within scratch
         * itself.
         */
        static void validate(Collection<?> latent, Iterable<?> scratch) {
            ExceptionDescription notContexts = null;
            ExceptionDescription duplicates = null;
            for (Object o : scratch) {
                if (!(o instanceof Context)) {
                    if (notContexts == null)
                        notContexts = Explain.txt("elements must extend Context - ");
                    // Each offender is appended with a trailing ", ", so the message reads like
                    // "elements must extend Context - x, y, ".
                    notContexts.msg("%s, ",o);
                }
                if (latent.contains(o)) {
                    if (duplicates == null)
                        duplicates = Explain.txt("duplicate elements found - ");
                    duplicates.msg("%s, ",o);
                }
            }
            // Non-Context elements take precedence. If scratch holds b (not a Context) and a
            // (already in latent), only the ConventionViolationException naming b is thrown.
            if (notContexts != null)
                throw new ConventionViolationException(notContexts);
            if (duplicates != null)
                throw new DuplicateObjectException(duplicates);
        }

        //==========================================================================================

        final Map<Method, Templates.Info> infos;
        /**
         * The real backing collection. It holds only contexts that were opened on the way in, and
         * callers reach it only through the proxy.
         */
        final E latent;
        /**
         * Read side for queries and Object methods, write side for adds and removes, so a
         * mutation's scratch, open and close steps run without interleaving.
         */
        final IClosableLock lock;
        /**
         * Working collection used to preview a mutating call. It is cleared in a finally block
         * after each add or remove, so it is empty at the start of every call.
         */
        final E scratch;

        //==========================================================================================

        Container(Map<Method, Templates.Info> infos, IClosableLock lock, E containerLatent, E containerScratch) {
            super();
            this.infos = infos;
            this.lock = lock;
            this.latent = containerLatent;
            this.scratch = containerScratch;
        }

        //==========================================================================================

        @Override public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // equals, hashCode and toString bypass the Templates lookup and run directly against
            // latent under the read lock.
            if (method.getDeclaringClass() == Object.class) {
                try (final IClosableLock.ILock r = lock.read()) {
                    try {
                        return seal(method.getReturnType(), method.invoke(latent,args));
                    } catch (final InvocationTargetException ite) {
                        // Unwraps the reflective wrapper so the caller sees the same exception the
                        // collection itself threw.
                        throw ite.getCause();
                    }
                }
            } else {
                // The proxy passes the interface Method, so infos must be keyed by the
                // List/Map/Set interface methods. A method with no entry is a FatalError rather
                // than a silent pass-through.
                final Templates.Info info = infos.get(method);
                if (info == null) {
                    throw new FatalError(
                        Explain.msg("in context-handler '%s', cannot handle metadata-less method '%s'",this,method));
                }
                switch (info.operation()) {
                    // The call runs first on the empty scratch, so scratch ends up holding exactly
                    // the new elements. For example, list.add(c) leaves scratch as [c], which is
                    // validated and opened. Only then is latent changed, so a failed validation or
                    // open leaves latent untouched.
                    case ADD:
                        try (
                            final IClosableLock.ILock w = lock.write()
                        ) {
                            try {
                                method.invoke(scratch, args);
                            } catch (final InvocationTargetException ite) {
                                throw ite.getCause();
                            }
                            final ListIterator<Context> li = containerAdded(scratch, latent);
                            // Opening happens while the write lock is held and before latent sees
                            // the element, so no reader can observe a context that is not yet
                            // open.
                            Context.openAll(li, null);
                            try {
                                return seal(method.getReturnType(), method.invoke(latent, args));
                            } catch (final InvocationTargetException ite) {
                                throw ite.getCause();
                            }
                        } finally {
                            // Runs even when validation, open or the latent call throws, which
                            // keeps scratch empty for the next call.
                            containerClear(scratch);
                        }
                    // Read-only calls share the read lock, so several queries can run at once.
                    case QUERY:
                        try (final IClosableLock.ILock r = lock.read()) {
                            try {
                                return seal(method.getReturnType(), method.invoke(latent, args));
                            } catch (final InvocationTargetException ite) {
                                throw ite.getCause();
                            }
                        }
                    // Scratch becomes a full copy of latent and the call runs on it, so the
                    // difference gives the leaving elements. For latent [a,b,c], remove(b) leaves
                    // scratch [a,c] and containerRemoved yields [b].
                    case REMOVE:
                        try (
                            final IClosableLock.ILock w = lock.write()
                        ) {
                            containerCopy(latent, scratch);
                            try {
                                method.invoke(scratch, args);
                            } catch (final InvocationTargetException ite) {
                                throw ite.getCause();
                            }
                            final ListIterator<Context> li = containerRemoved(latent, scratch);
                            final Object result;
                            try {
                                // Latent is updated before any close runs, so removed contexts are
                                // already gone from the collection when their close begins.
                                result = method.invoke(latent, args);
                            } catch (final InvocationTargetException ite) {
                                throw ite.getCause();
                            }
                            // Closing comes after the latent update, and its failures propagate
                            // after the removal has already taken effect.
                            Context.closeAll(li);
                            return seal(method.getReturnType(), result);
                        } finally {
                            containerClear(scratch);
                        }
                    // Methods that Templates marks as unsupported are rejected, with the
                    // template's own reason in the message.
                    case UNSUPPORTED:
                        throw new ConventionViolationException(
                            Explain.msg("unsupported method '%s' - %s",method,info.unsupported()));
                    default:
                        throw new FatalError(
                            Explain.msg(
                                "in context-handler '%s', cannot handle unknown operation '%s' for method '%s'",
                                this, info.operation(), method
                            )
                        );
                }

            }
        }

        //==========================================================================================

        abstract ListIterator<Context> containerAdded(E scratch, E latent);

        //==========================================================================================

        abstract void containerClear(E scratch);

        //==========================================================================================

        abstract void containerCopy(E latent, E scratch);

        //==========================================================================================

        abstract ListIterator<Context> containerRemoved(E latent, E scratch);

        //==========================================================================================

        Object seal(Class<?> type, Object object) {
            // Wraps by declared return type only. Map.keySet (Set) and List.subList (List) come
            // back unmodifiable, while Map.values (declared Collection) or a single element is
            // returned as is.
            if (type == Map.class)
                return Collections.unmodifiableMap((Map<?,?>) object);
            if (type == Set.class)
                return Collections.unmodifiableSet((Set<?>) object);
            if (type == List.class)
                return Collections.unmodifiableList((List<?>) object);
            return object;
        }
    }

    /**
     * Holds one value on behalf of a context and guards every access with that context's lock. The
     * unset flag is kept separate from value, so a field explicitly set to null still counts as
     * set.
     */
    static class ContextField<E> implements IContextField<E> {

        /**
         * One adapter instance is reused for every field. apply points it at the next field and
         * returns itself, so each returned IContext is valid only until the next apply. Its open
         * and close delegate to the field and rethrow ConventionViolationException as
         * Open/CloseContextException carrying the field name.
         */
        static class FakeFieldContext extends FakeListIterator.FakeContext implements Function<ContextField<?>,IContext> {

            ContextField<?> field;

            //==========================================================================================

            @Override public IContext apply(final ContextField<?> field) {
                this.field = field;
                return this;
            }

            //==========================================================================================

            @Override public void close() {
                try {
                    this.field.close();
                } catch (final ConventionViolationException cve) {
                    throw
                        new CloseContextException(
                            Explain.cause(cve).msg("failed to finalize field '%s'",this.field.name())
                        );
                }
            }

            //==========================================================================================

            @Override public void open(final IContext.IMonitor monitor) {
                // The monitor is ignored, because field initialisation only checks the must-be-set
                // rule.
                try {
                    this.field.open();
                } catch (final ConventionViolationException cve) {
                    throw
                        new OpenContextException(
                            Explain.cause(cve).msg("failed to initialize field '%s'",this.field.name())
                        );
                }
            }
        }

        /**
         * When forward is true, iteration starts at index 0 and uses next. Otherwise it starts at
         * size() so previous walks the fields in reverse. A null list yields an empty iterator.
         */
        static ListIterator<IContext> asListIterator(final List<ContextField<?>> fields, final boolean forward) {
            return
                fields == null
                ?
                    Collections.<IContext>emptyListIterator()
                :
                    new FakeListIterator<>(fields.listIterator(forward ? 0 : fields.size()),new FakeFieldContext())
                ;
        }

        IContext context;
        IContextField.FieldInfo<E> info;
        /**
         * Starts true, becomes false on set, and goes back to true on close unless the field is
         * kept after close.
         */
        boolean unset;
        E value;


        ContextField(final IContext context, final IContextField.FieldInfo<E> info) {
            super();
            this.context = context;
            this.info = info;
            this.unset = true;
        }

        /**
         * Takes the context's non-exclusive lock with no expected state. It throws only for a
         * required field that was never set; an optional unset field returns null.
         */
        @Override public E get() {
            try (final IClosableLock.ILock nr = this.context.lock(null,false)) {
                if (this.info.getMustBeSet() && this.unset)
                    throw
                        new ConventionViolationException(
                            Explain.msg("field '%s' cannot be queried without being set",this.info.getName())
                        );
                return this.value;
            }
        }

        /**
         * Holds the exclusive PRE_OPEN lock across the read and the write so the returned old
         * value is the one replaced. Because get is used, this fails on a required field that is
         * still unset.
         */
        @Override public E getAndSet(final E value) {
            try (
                final IClosableLock.ILock ow = this.context.lock(IContext.State.PRE_OPEN, true);
            ) {
                final E old = get();
                set(value);
                return old;
            }
        }

        @Override public boolean isSet() {
            return ! this.unset;
        }

        @Override public boolean keepAfterClose() {
            return this.info.getKeepAfterClose();
        }

        @Override public boolean mustBeSet() {
            return this.info.getMustBeSet();
        }

        @Override public String name() {
            return this.info.getName();
        }

        /**
         * The validator runs before any state changes, so a rejected value leaves both value and
         * unset as they were. The validator's message is folded into a new
         * ConventionViolationException that names this field.
         */
        @Override public void set(final E value) {
            try (
                final IClosableLock.ILock ow = this.context.lock(IContext.State.PRE_OPEN, true);
            ) {
                try {
                    this.info.getValidator().validate(this.context,value);
                } catch (final ConventionViolationException cve) {
                    throw
                        new ConventionViolationException(
                            Explain.msg(
                                "field '%s' cannot accept value '%s' cause... %s",
                                this, value, cve.getMessage()
                            )
                        );
                }
                this.unset = false;
                this.value = value;
            }
        }

        /**
         * Any failure in get, or a null value, makes toString fall back to "?", giving for example
         * "context-field name = ?". So toString itself does not throw on an unset required field
         * or a null value.
         */
        @Override public String toString() {
            String txt;
            try {
                txt = get().toString();
            } catch (final Exception ex) {
                txt = "?";
            }
            return String.format("context-field %s = %s",this.info.getName(),txt);
        }

        @Override public IContextField.Validator<? super E> validator() {
            return this.info.getValidator();
        }

        /**
         * Called when the owning context closes. Fields not kept after close return to the unset
         * state and drop their value.
         */
        void close() {
            if (! this.info.getKeepAfterClose()) {
                this.unset = true;
                this.value = null;
            }
        }

        /**
         * Called when the owning context opens. It only enforces that required fields have been
         * set and changes nothing.
         */
        void open() throws ConventionViolationException {
            if (this.unset && this.info.getMustBeSet())
                throw
                    new ConventionViolationException(
                        Explain.msg("field '%s' must set before initialization",this)
                    );
        }
    }

    /**
     * Holds at most one context. set opens the context before storing it, and clearing detaches it
     * before closing it.
     */
    static class ContextReference<C extends IContext> implements IContextReference<C> {

        C context;
        IClosableLock lock;

        ContextReference(final IClosableLock lock) {
            super();
            this.lock = lock;
        }

        @Override public void clear() throws NotYetOpenedException, AlreadyClosedException, CloseContextException,
                UnknownObjectException {
            // Clearing an empty reference is an error here, whereas clearIfPreset treats it as a
            // no-op.
            try (IClosableLock.ILock w = this.lock.write()) {
                if (this.context == null)
                    throw new UnknownObjectException(Explain.msg("context reference has no reference, cannot clear"));
                final C held = this.context;
                // The reference is emptied before close runs, so it stays empty even if close
                // throws.
                this.context = null;
                held.close();
            }
        }

        @Override public void clearIfPreset() throws NotYetOpenedException, AlreadyClosedException,
                CloseContextException, UnknownObjectException {
            try (IClosableLock.ILock w = this.lock.write()) {
                if (this.context == null)
                    return;
                final C held = this.context;
                this.context = null;
                held.close();
            }
        }

        /**
         * Returns null when nothing is held rather than throwing.
         */
        @Override public C get() throws UnknownObjectException {
            try (IClosableLock.ILock r = this.lock.read()) {
                return this.context;
            }
        }

        @Override public boolean isEmpty() {
            try (IClosableLock.ILock r = this.lock.read()) {
                return this.context == null;
            }
        }

        @Override public void set(final C ref) throws AlreadyOpenedException, AlreadyClosedException,
                OpenContextException, DuplicateObjectException {
            try (IClosableLock.ILock w = this.lock.write()) {
                // A second set is rejected even with the same context; the caller must clear
                // first.
                if (this.context != null)
                    throw
                        new DuplicateObjectException(Explain.msg(
                            "context reference already set with context '%s', cannot accept '%s'",this.context,ref
                        ));
                // The context is opened before it is stored, so if open throws, the reference
                // stays empty.
                ref.open(null);
                this.context = ref;
            }
        }
    }

    /**
     * Read-only ListIterator that passes each underlying element through function, so non-context
     * items can be walked as IContexts. add, remove and set are rejected, and close drops all
     * references.
     */
    static class FakeListIterator<E> implements ListIterator<IContext>,AutoCloseable {

        /**
         * Base for adapter contexts. Every IContext operation other than open and close throws
         * UnsupportedOperationException, so subclasses supply only those two.
         */
        abstract static class FakeContext implements IContext {
            @Override public IClosableLock.ILock lock(final IContext.State state, final boolean exclusive)
                    throws NotYetOpenedException, AlreadyOpenedException, NotYetClosedException,
                    AlreadyClosedException {
                throw new UnsupportedOperationException();
            }

            @Override public IClosableLock.ILock lockInterruptibly(final IContext.State expected, final boolean exclusive) throws InterruptedException {
                throw new UnsupportedOperationException();
            }
            @Override public <E> IContextField<E> newField(final IContextField.FieldInfo<E> info) {
                throw new UnsupportedOperationException();
            }

            @Override public <E extends IContext> List<E> newList() {
                throw new UnsupportedOperationException();
            }

            @Override public <K, E extends IContext> Map<K, E> newMap() {
                throw new UnsupportedOperationException();
            }

            @Override public <E extends IContext> IContextReference<E> newRef() {
                throw new UnsupportedOperationException();
            }

            @Override public <E extends IContext> Set<E> newSet() {
                throw new UnsupportedOperationException();
            }

        }

        Function<E,IContext> function;
        ListIterator<E> iterator;
        E value;

        FakeListIterator(ListIterator<E> iterator, Function<E, IContext> function) {
            super();
            this.iterator = iterator;
            this.function = function;
            this.value = null;
        }

        @Override public void add(final IContext object) {
            throw new UnsupportedOperationException();
        }

        @Override public void close() {
            this.function = null;
            this.iterator = null;
            this.value = null;
        }

        @Override public boolean hasNext() {
            return this.iterator.hasNext();
        }

        @Override public boolean hasPrevious() {
            return this.iterator.hasPrevious();
        }

        /**
         * next and previous both map through the same function, so with FakeFieldContext each call
         * repoints the shared adapter.
         */
        @Override public IContext next() {
            return this.function.apply(this.iterator.next());
        }

        @Override public int nextIndex() {
            return this.iterator.nextIndex();
        }

        @Override public IContext previous() {
            return this.function.apply(this.iterator.previous());
        }

        @Override public int previousIndex() {
            return this.iterator.previousIndex();
        }

        @Override public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override public void set(final IContext object) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * List variant. Duplicates are checked by equals against the whole latent list, so the same
     * context cannot be added twice.
     */
    static class ListContainer extends Container<List<Context>> {

        ListContainer(final IClosableLock lock) {
            super(Templates.AnnotatedList.data,lock,new ArrayList<Context>(),new ArrayList<Context>());
        }

        /**
         * Iterates scratch directly without copying. This is possible because scratch is cleared
         * only after Context.openAll has finished with it.
         */
        @Override ListIterator<Context> containerAdded(List<Context> scratch, List<Context> latent) {
            validate(latent,scratch);
            return scratch.listIterator();
        }

        @Override void containerClear(List<Context> scratch) {
            scratch.clear();
        }

        @Override void containerCopy(List<Context> latent, List<Context> scratch) {
            scratch.clear();
            scratch.addAll(latent);
        }

        /**
         * removeAll drops every element still present in scratch, leaving the leavers. The
         * iterator starts at the end, so for latent [a,b,c] and clear(), closing walks c, b, a in
         * reverse insertion order.
         */
        @Override ListIterator<Context> containerRemoved(List<Context> latent, List<Context> scratch) {
            final ArrayList<Context> copy = new ArrayList<>(latent);
            copy.removeAll(scratch);
            return copy.listIterator(copy.size());
        }
    }

    /**
     * Map variant. Only values are validated and closed; keys play no part, so the same context
     * under two keys is rejected as a duplicate.
     */
    static class MapContainer extends Container<Map<Object, Context>> {

        MapContainer(final IClosableLock lock) {
            super(
                Templates.AnnotatedMap.data,lock,
                new LinkedHashMap<Object, Context>(),new LinkedHashMap<Object, Context>()
            );
        }

        /**
         * The values are copied into a list because Map.values() offers no ListIterator.
         */
        @Override ListIterator<Context> containerAdded(Map<Object, Context> scratch, Map<Object, Context> latent) {
            validate(latent.values(), scratch.values());
            return new ArrayList<>(scratch.values()).listIterator();
        }

        @Override void containerClear(Map<Object, Context> scratch) {
            scratch.clear();
        }

        @Override void containerCopy(Map<Object, Context> latent, Map<Object, Context> scratch) {
            scratch.clear();
            scratch.putAll(latent);
        }

        /**
         * The leavers are the latent values no longer present among scratch's values, returned
         * ready for reverse traversal as in the list variant.
         */
        @Override ListIterator<Context> containerRemoved(Map<Object, Context> latent, Map<Object, Context> scratch) {
            final List<Context> copy = new ArrayList<>(latent.values());
            copy.removeAll(scratch.values());
            return copy.listIterator(copy.size());
        }
    }

    /**
     * Set variant. LinkedHashSet keeps insertion order, so open order and reverse close order
     * follow the order in which elements were added.
     */
    static class SetContainer extends Container<Set<Context>> {

        SetContainer(final IClosableLock lock) {
            super(Templates.AnnotatedSet.data,lock,new LinkedHashSet<Context>(),new LinkedHashSet<Context>());
        }

        /**
         * The set is copied to a list to obtain a ListIterator, since Set has none.
         */
        @Override ListIterator<Context> containerAdded(Set<Context> scratch, Set<Context> latent) {
            validate(latent,scratch);
            return new ArrayList<Context>(scratch).listIterator();
        }

        @Override void containerClear(Set<Context> scratch) {
            scratch.clear();
        }

        @Override void containerCopy(Set<Context> latent, Set<Context> scratch) {
            scratch.clear();
            scratch.addAll(latent);
        }

        /**
         * Same difference-and-reverse scheme as the list and map variants.
         */
        @Override ListIterator<Context> containerRemoved(Set<Context> latent, Set<Context> scratch) {
            final List<Context> copy = new ArrayList<>(latent);
            copy.removeAll(scratch);
            return copy.listIterator(copy.size());
        }
    }

    //----------------------------------------------------------------------------------------------

    public static <T,C extends T> List<T> immutableList(final List<C> list) {
        // Widens the element type through an unmodifiable view rather than a copy, so later
        // changes to list show through.
        return Collections.unmodifiableList(list);
    }

    /**
     * Map counterpart of immutableList: values are widened from C to T, and the view reflects the
     * underlying map.
     */
    public static <K,T,C extends T> Map<K,T> immutableMap(Map<K,C> map) {
        return Collections.unmodifiableMap(map);
    }

    /**
     * Set counterpart of immutableList.
     */
    public static <T,C extends T> Set<T> immutableSet(Set<C> set) {
        return Collections.unmodifiableSet(set);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * @param lock support locking, may be null for default locking behaviour
     * @param <C> list item element type
     * @return a new list backed by a container, behaviour described in {@link Templates.AnnotatedList}
     *
     * @see Templates.AnnotatedList
     * @see com.renrofen.tan.context.IContextReference
     */
    public static <C extends IContext> List<C> newList(final IClosableLock lock) {
        //noinspection unchecked
        return (List<C>)Reflection.newProxy(List.class,new ListContainer(lock == null ? new ReadWriteClosableLock() : lock));
    }

    //----------------------------------------------------------------------------------------------

    /**
     * @param type backing type for the map
     * @param lock support locking, may be null for default locking behaviour
     * @param <K> map key element type
     * @param <C> map value element type
     * @return a new map backed by a container, behaviour described in {@link Templates.AnnotatedMap}
     *
     * @see Templates.AnnotatedMap
     * @see com.renrofen.tan.context.IContextReference
     */
    public static <K,C extends IContext> Map<K,C> newMap(final Class<? extends Map<?, ?>> type, final IClosableLock lock) {
        //noinspection unchecked
        return
            (Map<K,C>)
                Reflection.newProxy(Map.class,new MapContainer(lock == null ? new ReadWriteClosableLock() : lock));
    }

    /**
     * @param lock support locking, may be null for default locking behaviour
     * @param <K> map key element type
     * @param <C> map value element type
     * @return a new map backed by a container, behaviour described in {@link Templates.AnnotatedMap}
     *
     * @see Templates.AnnotatedMap
     * @see com.renrofen.tan.context.IContextReference
     */
    public static <K,C extends IContext> Map<K,C> newMap(final IClosableLock lock) {
        //noinspection unchecked
        return (Map<K, C>) Reflection.newProxy(Map.class,new MapContainer(lock == null ? new ReadWriteClosableLock() : lock));
    }

    /**
     * @param lock support locking, may be null for default locking behaviour
     * @param <C> reference type
     * @return a new reference, behaviour described in {@link IContextReference}
     *
     * @see IContextReference
     */
    public static <C extends IContext> IContextReference<C> newRef(final IClosableLock lock) {
        // A null lock gives each reference its own ReadWriteClosableLock, which is not shared with
        // any other container.
        return new ContextReference<>(lock == null ? new ReadWriteClosableLock() : lock);
    }

    /**
     * @param lock support locking, may be null for default locking behaviour
     * @param <C> list item element type
     * @return a new set backed by a container, behaviour described in {@link Templates.AnnotatedSet}
     *
     * @see Templates.AnnotatedSet
     * @see com.renrofen.tan.context.IContextReference
     */
    public static <C extends IContext> Set<C> newSet(final IClosableLock lock) {
        //noinspection unchecked
        return (Set<C>)Reflection.newProxy(Set.class,new SetContainer(lock == null ? new ReadWriteClosableLock() : lock));
    }

    //----------------------------------------------------------------------------------------------

    static <C extends IContext> IContextField<C> newField(final IContext context, final IContextField.FieldInfo<C> info) {
        // Fields built here hold no lock of their own and lock through the given context on every
        // access.
        return new ContextField<>(context,info);
    }
}
