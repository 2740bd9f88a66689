/*
 * Tags each abstract method of the list, collection, set and map interfaces with an add, query,
 * remove or unsupported kind, and builds, once per template interface, a lookup from the library
 * interface's Method objects to those tags. Each template's static data field calls data, which
 * walks the methods declared by the library interface, finds the matching method on the template
 * with the same name and parameter types, and copies its annotation. Templates chain through from,
 * so the list data also holds the collection and iterable entries.
 */
package com.renrofen.tan.context.impl;

import com.google.common.base.Joiner;
import com.renrofen.tan.error.FatalError;
import com.renrofen.tan.explain.Explain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/*
 * Interfaces for the intercepting proxies of:
 * 
 * 1. list
 * 2. collection
 * 3. set
 * 4. map
 * 
 * Each interface overrides the abstract methods of its collection type with an
 * info annotation that explicitly states the type of operation that the method
 * will do, so an implementation can be selected depending on that operation type.
 */
class Templates {
	
	/**
	 * Effect a collection call has on the objects it holds. Each annotated method carries exactly
	 * one, and UNSUPPORTED methods also carry a reason text.
	 */
	enum Operation {
		ADD, QUERY, REMOVE, UNSUPPORTED;
	}
	
	/**
	 * Runtime retention is required because data reads the annotation through reflection with
	 * getAnnotation; without it every lookup would return null and data would throw.
	 */
	@Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    static @interface Info {
		Operation operation();
		String unsupported() default "";
	}
	
	// maps each method declared by source to the info annotation of its counterpart in target.
	static <T, E extends T> Map<Method, Info> data(
			Map<Method, Info> from, 
			Class<T> source,
			Class<E> target) {
		Map<Method, Info> map = new HashMap<Method, Info>();
		
		// Entries from the parent template come first. Keys are Method objects of different
		// declaring interfaces, so Collection.add and List.add stay as two separate keys rather
		// than replacing each other.
		if (from != null) {
			map.putAll(from);
		}
		
		for (Method sourceMethod : source.getDeclaredMethods()) {
			// static factories (List.of, Map.entry...) are not inherited and never reach a proxy.
			if (Modifier.isStatic(sourceMethod.getModifiers())) {
				continue;
			}
			Method targetMethod;
			try {
				// getMethod also searches public inherited methods, so a source method can be
				// matched by a declaration the target inherits. A missing match is turned into a
				// FatalError.
				targetMethod = target.getMethod(sourceMethod.getName(), sourceMethod.getParameterTypes());
			} catch (NoSuchMethodException | SecurityException e) {
				throw new FatalError(Explain.cause(e).msg("cannot fetch method '%s(%s)'", sourceMethod.getName(), Joiner.on(", ").join(sourceMethod.getParameterTypes())));
			}
			
			// default methods are skipped, they need no annotation.
			try {
				// When the target only inherits the source's default method unchanged, getMethod
				// returns that default method and the source method gets no entry.
				if (targetMethod.isDefault()) {
					continue;
				}
			} catch (Exception e) {
				
			}
			
			// Every non-static, non-default method of the source must find an annotated
			// counterpart; a single missing annotation makes data throw while the template's
			// static field is being set up.
			Info info = targetMethod.getAnnotation(Info.class);
			if (info == null) {
				throw new FatalError(Explain.msg("method '%s' not annotated with '%s'", targetMethod, Info.class));
			}
			map.put(sourceMethod, info);
		}
		
		// The result is shared through a static interface field, so it is returned read-only.
		return Collections.unmodifiableMap(map);
	}
		
	static interface AnnotatedIterable extends Iterable {
		/**
		 * Iterable also declares forEach and spliterator, but they are default methods inherited
		 * unchanged here, so only iterator gets an entry.
		 */
		public static final Map<Method, Info> data = Templates.data(null, Iterable.class, AnnotatedIterable.class);
		@Info(operation=Operation.QUERY)
		public abstract Iterator iterator();
	}

	static interface AnnotatedList extends AnnotatedCollection, List {
		/**
		 * Built on the collection entries, so one lookup serves the Collection methods as well as
		 * the index-based List ones.
		 */
		public static final Map<Method, Info> data = Templates.data(AnnotatedCollection.data, List.class, AnnotatedList.class);
		@Info(operation=Operation.ADD)
		public abstract void add(int index, Object element);
		@Info(operation=Operation.ADD)
		public abstract boolean addAll(int index, Collection c);
		@Info(operation=Operation.ADD)
		public abstract boolean add(Object e);
		@Info(operation=Operation.ADD)
		public abstract boolean addAll(Collection c);
		@Info(operation=Operation.REMOVE)
		public abstract void clear();
		@Info(operation=Operation.QUERY)
		public abstract boolean contains(Object o);
		@Info(operation=Operation.QUERY)
		public abstract boolean containsAll(Collection c);
		@Info(operation=Operation.QUERY)
		public abstract boolean equals(Object o);
		@Info(operation=Operation.QUERY)
		public abstract int hashCode();
		@Info(operation=Operation.QUERY)
		public abstract boolean isEmpty();
		@Info(operation=Operation.REMOVE)
		public abstract boolean remove(Object o);
		@Info(operation=Operation.REMOVE)
		public abstract boolean removeAll(Collection c);
		@Info(operation=Operation.REMOVE)
		public abstract boolean removeIf(Predicate filter);
		@Info(operation=Operation.REMOVE)
		public abstract boolean retainAll(Collection c);
		@Info(operation=Operation.QUERY)
		public abstract int size();
		@Info(operation=Operation.QUERY)
		public abstract Object[] toArray();
		@Info(operation=Operation.QUERY)
		public abstract Object[] toArray(Object[] a);
		@Info(operation=Operation.QUERY)
		public abstract Iterator iterator();
		@Info(operation=Operation.QUERY)
		public abstract Object get(int index);
		@Info(operation=Operation.QUERY)
		public abstract int indexOf(Object o);
		@Info(operation=Operation.QUERY)
		public abstract int lastIndexOf(Object o);
		@Info(operation=Operation.QUERY)
		public abstract ListIterator listIterator();
		@Info(operation=Operation.QUERY)
		public abstract ListIterator listIterator(int index);
		@Info(operation=Operation.REMOVE)
		public abstract Object remove(int index);
		/**
		 * A single set call both replaces one element and inserts another, which would need an
		 * exit and an init in the same call, so it is rejected.
		 */
		@Info(operation=Operation.UNSUPPORTED, unsupported="context change can only trigger one operation at a time, cannot exit old context and init new context in one transaction")
		public abstract Object set(int index, Object element);
		/**
		 * A sub-list view would let the same element be reached through a second collection at
		 * once, so it is rejected.
		 */
		@Info(operation=Operation.UNSUPPORTED, unsupported="managed context cannot belong to more than one collection at that same time")
		public abstract List subList(int fromIndex, int toIndex);
	}
		
	static interface AnnotatedCollection extends AnnotatedIterable, Collection {
		public static final Map<Method, Info> data = Templates.data(AnnotatedIterable.data, Collection.class, AnnotatedCollection.class);
		@Info(operation=Operation.ADD)
		public abstract boolean add(Object e);
		@Info(operation=Operation.ADD)
		public abstract boolean addAll(Collection c);			
		@Info(operation=Operation.REMOVE)
		public abstract void clear();
		@Info(operation=Operation.QUERY)
		public abstract boolean contains(Object o);
		@Info(operation=Operation.QUERY)
		public abstract boolean containsAll(Collection c);
		@Info(operation=Operation.QUERY)
		public abstract boolean equals(Object o);
		@Info(operation=Operation.QUERY)
		public abstract int hashCode();
		@Info(operation=Operation.QUERY)
		public abstract boolean isEmpty();
		/**
		 * stream and parallelStream are default methods in Collection; redeclaring them abstract
		 * here means getMethod finds these annotated versions, so they get QUERY entries instead
		 * of being skipped. removeIf is handled the same way.
		 */
		@Info(operation=Operation.QUERY)
		public abstract java.util.stream.Stream parallelStream();
		@Info(operation=Operation.REMOVE)
		public abstract boolean remove(Object o);
        @Info(operation=Operation.REMOVE)
		public abstract boolean removeAll(Collection c);
		@Info(operation=Operation.REMOVE)
		public abstract boolean removeIf(Predicate filter);
		@Info(operation=Operation.REMOVE)
		public abstract boolean retainAll(Collection c);
		@Info(operation=Operation.QUERY)
		public abstract int size();
		@Info(operation=Operation.QUERY)
		public abstract java.util.stream.Stream stream();
		@Info(operation=Operation.QUERY)
		public abstract Object[] toArray();
		@Info(operation=Operation.QUERY)
		public abstract Object[] toArray(Object[] a);
		@Info(operation=Operation.QUERY)
		public abstract Iterator iterator();
	}

	static interface AnnotatedSet extends AnnotatedCollection, Set {
		/**
		 * Adds no annotations of its own and relies on the ones inherited from
		 * AnnotatedCollection.
		 */
		public static final Map<Method, Info> data = Templates.data(AnnotatedCollection.data, Set.class, AnnotatedSet.class);
	}

	static interface AnnotatedMap extends Map<Object, Object> {
		/**
		 * Starts from no parent data. Map's default methods such as putIfAbsent or compute are not
		 * redeclared, so they are skipped, and its static factories are skipped as well.
		 */
		public static final Map<Method, Info> data = Templates.data(null, Map.class, AnnotatedMap.class);
		@Info(operation=Operation.REMOVE)
		public abstract void clear();
		@Info(operation=Operation.QUERY)
		public abstract boolean containsKey(Object key);
		@Info(operation=Operation.QUERY)
		public abstract boolean containsValue(Object value);
		@Info(operation=Operation.QUERY)
		public abstract Set<Map.Entry<Object,Object>> entrySet();
		@Info(operation=Operation.QUERY)
		public abstract boolean equals(Object o);
		@Info(operation=Operation.QUERY)
		public abstract Object get(Object key);
		@Info(operation=Operation.QUERY)
		public abstract int hashCode();
		@Info(operation=Operation.QUERY)
		public abstract boolean isEmpty();
		@Info(operation=Operation.QUERY)
		public abstract Set keySet();
		@Info(operation=Operation.ADD)
		public abstract Object put(Object key, Object value);
		
		@Info(operation=Operation.ADD)
		public abstract void putAll(Map<? extends Object,? extends Object> m); // type of entries will be generalize.
		@Info(operation=Operation.REMOVE)
		public abstract Object remove(Object key);
		@Info(operation=Operation.QUERY)
		public abstract int size();
		@Info(operation=Operation.QUERY)
		public abstract Collection values();
	}
}
