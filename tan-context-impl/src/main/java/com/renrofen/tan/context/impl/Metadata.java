package com.renrofen.tan.context.impl;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.renrofen.tan.context.CloseContextException;
import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.OpenContextException;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;

/* 
 * When we bind context object to code we take track of the inner and outer objects.
 * We save the data in metadata. The metadata consist of the following properties:
 * 
 * Global Metadata:
 *   class type
 *   hierarchical list of local metadata
 *   
 * Local Metadata:
 *   class type
 *   hierarchical list of operation metadata
 * 
 * Operation Metadata:
 *   class type
 *   operation instance, null in case we search in run time.
 *   field to extract. 
 */
class Metadata {
	
	/*
	 * Iterate over list of global metadata and open relevant context operations.
	 */
	static class FakeOperationContext extends ContextContainer.FakeListIterator.FakeContext implements Function<Object, IContext> {
		/**
		 * Only one current object is held, so each apply overwrites what the previous apply
		 * stored.
		 */
		Context context;
		Object object;
		
		FakeOperationContext(Context context) {
			this.context = context;
		}

		/**
		 * Entries in the list are either operation instances resolved at analysis time or
		 * OperationMetadata for instance fields that are read from the given context here. The
		 * same wrapper object is reused and returned for every element.
		 */
		@Override
		public IContext apply(Object o) {
			// operation itself or speical operations that had no index to translate, in this case the
			// metadata is actually the operation.
			if (o instanceof Context.Operation || o instanceof Context.InnerOperation) {
				this.object = o;
			} else {
				OperationMetadata m = (OperationMetadata)o;
				this.object = m.operation(context);
			}
			return this;
		}
		
		/**
		 * Objects that are neither operation kind are skipped silently; any exception from exit is
		 * wrapped as CloseContextException.
		 */
		public void close() {
			try	{
				if (this.object instanceof Context.Operation) {
					((Context.Operation)this.object).exit(context);
				} else if (this.object instanceof Context.InnerOperation) {
					((Context.InnerOperation)this.object).exit();
				}
			} catch (Exception e) {
				// context finalization.
				throw new CloseContextException(Explain.cause(e).msg("failed finalization of operation '%s'", this.object));
			}
		}
		
		/**
		 * The monitor is not used. Any exception from init is wrapped as OpenContextException.
		 */
		public void open(IContext.IMonitor monitor){
			try	{
				if (this.object instanceof Context.Operation) {
					((Context.Operation)this.object).init(context);
				} else if (this.object instanceof Context.InnerOperation) {
					((Context.InnerOperation)this.object).init();
				}
			} catch (Exception e) {
				// context initialization.
				throw new OpenContextException(Explain.cause(e).msg("failed initialization of operation '%s'", this.object));
			}
		}
	}
	
	/*
	 * We use this class to manage the hierarchical list of operations that work on
	 * that same object type. The local metadata are collected from the type up to
	 * its topmost context superclass.
	 * 
	 * Note: outer operation are first then inner; in both parts the operations of
	 * superclasses come before those of subclasses.
	 * 
	 */
	static class GlobalMetadata {
		final List<LocalMetadata> locals;
		final List<Object> list;
		
		final Class<?> type;
		final String string;
		
		GlobalMetadata(Class<?> type) {
			this.type = type;
			this.locals = analyseLocals();
			this.list = analyseList();
            Objects.ToStringHelper tsh = Objects.toStringHelper(GlobalMetadata.class);
            tsh.add("type", type);
            tsh.add("locals", locals);
            tsh.add("list", list);
            string = tsh.toString();
		}
		
		public String toString() {
			return string;
		}
		
		/**
		 * The resulting order is outer objects from the topmost superclass down to the concrete
		 * type, then inner objects from the concrete type up to the topmost superclass. With
		 * locals [Sub, Base] it gives Base.outer, Sub.outer, Sub.inner, Base.inner, so closing in
		 * reverse mirrors opening.
		 */
		List<Object> analyseList() {
			List<Object> list = new ArrayList<Object>();			
		
			// fill, we want top-down order of classes, and we want outer operations to
			// come before inner operation.
			ListIterator<LocalMetadata> i = locals.listIterator();
			
			// Each class's outer objects are inserted at the front, so later (higher) superclasses
			// end up first. This loop also leaves the iterator at the end, which the next loop
			// relies on.
			while (i.hasNext()) {
				list.addAll(0, i.next().outerObjects);
			}
			
			// Walks back from the end of locals, appending inner objects from the topmost
			// superclass down to the concrete type.
			while (i.hasPrevious()) {
				list.addAll(i.previous().innerObjects);
			}
			
			return Collections.unmodifiableList(list);
		}
		
		/**
		 * Collects one LocalMetadata per class, from the type itself up the superclass chain while
		 * classes are still assignable to Context; index 0 is always the type itself.
		 */
		List<LocalMetadata> analyseLocals() {
			if (!Context.class.isAssignableFrom(this.type)) {
				throw new ConventionViolationException(Explain.msg("type '%s' is expected to extend '%s'", this.type, Context.class));
			}
			
			List<LocalMetadata> local = new ArrayList<LocalMetadata>();
			Class<?> clazz = this.type;
			
			// The null check stops at the root of the hierarchy. An interface type would also give
			// a null superclass.
			while (clazz != null && Context.class.isAssignableFrom(clazz)) {
				local.add(local(clazz));
				clazz = clazz.getSuperclass();
			}
			
			return Collections.unmodifiableList(local);
		}
		
		/**
		 * Runs backward from list.size() when forward is false, so a caller can close operations
		 * in reverse order of opening.
		 */
		ListIterator<IContext> asListIterator(Context context, boolean forward) {
			// create iterator in both forward and backward direction.
			return new ContextContainer.FakeListIterator<Object>(
					// create iterator of list of operations
					list.listIterator(forward ? 0 : list.size()), 
					new FakeOperationContext(context));
		}
	}
	
	/*
	 * We use this class to define a list of metadata per class. We divide this list to
	 * inner and outer objects based on the index. Where the outer will be positive and
	 * the inner will be negative, zero index is disabled.
	 */
	static class LocalMetadata {
		static final int ZERO_INDEX = 0;
		
		final List<OperationMetadata> outerMetadata, innerMetadata;
		final List<Object> outerObjects, innerObjects;
		
		final Class<?> type;
		final String string;
		
		LocalMetadata(Class<?> type) {
			this.type = type;
			Pair<List<OperationMetadata>, List<OperationMetadata>> metadata = analyzeMetadata();
			this.outerMetadata = metadata.getLeft();
			this.innerMetadata = metadata.getRight();
			Pair<List<Object>, List<Object>> objects = analyzeOperation();
			this.outerObjects = objects.getLeft();
			this.innerObjects = objects.getRight();
            Objects.ToStringHelper tsh = Objects.toStringHelper(LocalMetadata.class);
            tsh.add("type", type);
            tsh.add("outer-metadata", outerMetadata);
            tsh.add("inner-metadata", innerMetadata);
            tsh.add("outer-objects", outerObjects);
            tsh.add("inner-objects", innerObjects);
            string = tsh.toString();
		}
		
		public String toString() {
			return string;
		}
		
		/**
		 * Index 0 is rejected, and each index may be bound to one element only. Positive indexes
		 * must be exactly 1..n and negative ones exactly -m..-1. For example, {1, 2, -1} passes,
		 * but {1, 3} fails because 3 is greater than the size 2.
		 */
		Pair<List<OperationMetadata>, List<OperationMetadata>> analyzeMetadata() {
			// fetch declared class and fields.
			List<AnnotatedElement> elements = new ArrayList<AnnotatedElement>(); 
			
			for (Class<?> c : this.type.getDeclaredClasses()) {
				if (c.getAnnotation(Context.Index.class) != null) {
					elements.add(c);
				}
			}
			for (Field f : this.type.getDeclaredFields()) {
				if (f.getAnnotation(Context.Index.class) != null) {
					elements.add(f);
				}
			}
			
			TreeMap<Integer, AnnotatedElement> map = new TreeMap<Integer, AnnotatedElement>();
			for (AnnotatedElement e : elements) {
				// extract annotation:
				int i = e.getAnnotation(Context.Index.class).value();
				if (i == ZERO_INDEX) {
					throw new ConventionViolationException(Explain.msg("index '%s' on element '%s' can be positive or negative but not zero", i, e));
				}
				
				// put element.
				AnnotatedElement old = map.get(i);
				if (old != null) {
					throw new ConventionViolationException(Explain.msg("element '%s' already bound on index '%s' cannot rebind to '%s'", old, i, e));
				}
				// save element by index
				map.put(i, e);
			}
			
			// check that positive indexes are consecutive starting with 1 and ending with number of elements.
			Map<Integer, AnnotatedElement> outerMap = map.tailMap(ZERO_INDEX);
			for (Map.Entry<Integer, AnnotatedElement> e : outerMap.entrySet()) {
				int i = e.getKey();
				// Since keys are distinct integers, requiring every key to lie in [1, size] means
				// the keys cover that range exactly with no gaps.
				if (i < 1 || i > outerMap.size()) {
					throw new ConventionViolationException(Explain.msg("index '%s' on element '%s' must be in the range [%s, %s]", i, e.getValue(), 1, outerMap.size()));
				}
			}
	
			// check that negative indexes are consecutive starting with negation of number of elements 
			// and finishing with -1;
			Map<Integer, AnnotatedElement> innerMap = map.headMap(ZERO_INDEX);
			for (Map.Entry<Integer, AnnotatedElement> e : innerMap.entrySet()) {
				int i = e.getKey();
				if (i > -1 || i < -innerMap.size()) {
					throw new ConventionViolationException(Explain.msg("index '%s' on element '%s' must be in the range [%s, %s]", i, e.getValue(), -innerMap.size(), -1));
				}
			}
			
			// create two list of metadata, outer-metadata and inner-metadata, each ordered by index.
			List<OperationMetadata> outerMetadata = new ArrayList<OperationMetadata>(outerMap.size());
			for (AnnotatedElement e : outerMap.values()) {
				outerMetadata.add(new OperationMetadata(e));
			}
			List<OperationMetadata> innerMetadata = new ArrayList<OperationMetadata>(innerMap.size());
			for (AnnotatedElement e : innerMap.values()) {
				innerMetadata.add(new OperationMetadata(e));
			}
			
			return Pair.of(
					Collections.unmodifiableList(outerMetadata),
					Collections.unmodifiableList(innerMetadata)
			);
		}
		
		/**
		 * Static operations are stored as the instance itself. Instance-field operations stay as
		 * OperationMetadata and are resolved per context at runtime.
		 */
		Pair<List<Object>, List<Object>> analyzeOperation() {
			// known operation objects are placed as is, others will be placed as metadata.
			List<Object> outerList = new ArrayList<Object>();
			for (OperationMetadata m : outerMetadata) {
				outerList.add(m.operation != null ? 
						m.operation() : 
						m);
			}
			List<Object> innerList = new ArrayList<Object>();
			for (OperationMetadata m : innerMetadata) {
				innerList.add(m.operation != null ? 
						m.operation() : 
						m);
			}
			
			return Pair.of(
					Collections.unmodifiableList(outerList), 
					Collections.unmodifiableList(innerList)
			);	
		}
	}
	
	/* Metadata of each operation. Here we have the following:
	 * 
	 * 1- operation type
	 * 2- operation instance
	 * 3- field to fetch, note: in case you do not provide the reference object the
	 *                          metadata will be kept until runtime and the operation
	 *                          will be fetched then.
	 */
	static class OperationMetadata {
		final Class<?> type;
		final Object operation; // if not static to just extract the object in runtime.
		final Field field; // extract from field in runtime
		final String string;
		final boolean force;
		
		static final ExceptionDescription NOT_STATIC = Explain.txt("operation is not static");
		static final ExceptionDescription NOT_EMPTY = Explain.txt("operation is not empty");
		
		/**
		 * The analyze helpers always return four entries in this order: type, operation (or null),
		 * field (or null), force.
		 */
		OperationMetadata(AnnotatedElement data) {
			List<Object> list;
			
			// initialize type, operation and field
			if (data instanceof Field) {
				list = analyzeField((Field)data);
			} else {
				list = analyzeClass((Class<?>)data);
			}
			Iterator<Object> i = list.iterator();
			this.type = (Class<?>)i.next();
			this.operation = i.next();
			this.field = (Field)i.next();
			this.force = (boolean)i.next();
			
            Objects.ToStringHelper tsh = Objects.toStringHelper(OperationMetadata.class);
            tsh.add("type", type);
            tsh.add("operation", operation);
            tsh.add("field", field);            
            string = tsh.toString();
		}
		
		public String toString() {
			return this.string;
		}
		
		/**
		 * Only Context.Operation types can be indexed as nested classes. analyzeType returns false
		 * for InnerOperation, which is rejected here.
		 */
		private List<Object> analyzeClass(Class<?> clazz) {
			if (!analyzeType(clazz)) {
				throw new ConventionViolationException(Explain.msg("inner operation types ('%s') cannot be index as types - they must be instantiated into fields and annotated with an index", clazz));
			}
			
			List<Object> list = new ArrayList<Object>(4);
			
			list.add(clazz);
			list.add(Metadata.operation((Class) clazz));
			list.add(null); // no field here.
			list.add(false); // do not allow force operation.

			return list;
		}
		
		private List<Object> analyzeField(Field field) {
			// extract type
			Class<?> clazz = field.getType();
			
			// check type
			analyzeType(clazz);
			
			// to work we need to have access to field reflection.
			try {
				field.setAccessible(true);
			} catch (SecurityException e) {
				throw new ConventionViolationException(Explain.msg("cannot access field '%s'", field).cause(e));
			}
			
			List<Object> list = new ArrayList<Object>(4);
			
			// operation annotated static field. 
			if (Modifier.isStatic(field.getModifiers())) {
				Object o;
				try {
					// If a static field holds null, o.getClass() below throws NullPointerException
					// rather than a ConventionViolationException.
					o = field.get(null);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					throw new ConventionViolationException(Explain.msg("cannot access value at field '%s'", field).cause(e));
				}

				list.add(o.getClass());
				list.add(o);
				list.add(null); // do not store field
				list.add(false); // do not allow force operation.
			} else { // operation is not static, have to extract then at runtime.
				list.add(field.getType());
				list.add(null); // operation is fetched at runtime.
				list.add(field); // position of field.
				list.add(true); // allow force operation.
			}
			
			return list;
		}
		
		private boolean analyzeType(Class<?> type) {
			// if a context field, allow static initialization
			if (Context.Operation.class.isAssignableFrom(type)) {
				return true;
			}
			
			// if an inner type, disallow static initialization.
			if (Context.InnerOperation.class.isAssignableFrom(type)) {
				return false;
			}
			
			// it is neither.
			throw new ConventionViolationException(Explain.msg("type '%s' expected to extend one of these types '%s' or '%s'", type, Context.Operation.class, Context.InnerOperation.class));
		}
		
		/**
		 * Throws when the operation is resolved only at runtime, that is, for a non-static field.
		 */
		Object operation() {
			if (operation == null) {
				throw new ConventionViolationException(NOT_STATIC);
			}
			return operation;
		}
		
		/**
		 * Only valid for field-backed metadata; for class or static entries the field is null.
		 */
		Object operation(Context context) {
			try {
				return this.field.get(context);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new ConventionViolationException(Explain.cause(e).msg("cannot fetch operation at field '%s'", this.field));
			}
		}
	}
	
	/**
	 * Caches keyed by class. They are only touched inside the synchronized accessors, so each type
	 * is analysed once.
	 */
	static Map<Class<?>, GlobalMetadata> globals = new HashMap<Class<?>, GlobalMetadata>();
	static Map<Class<?>, LocalMetadata> locals = new HashMap<Class<?>, LocalMetadata>();
	static Map<Class<? extends Context.Operation<?>>, Context.Operation<?>> operations = new HashMap<Class<? extends Context.Operation<?>>, Context.Operation<?>>();
	
	// get or create global metadata for this type
	static synchronized <C extends Context> GlobalMetadata global(Class<?> type) {
		GlobalMetadata g = globals.get(type);
		if (g == null) {
			g = new GlobalMetadata(type);
			globals.put(type, g);
		}
		return g;
	}

	// get or create metadata for this type
	static synchronized <C extends Context> LocalMetadata local(Class<?> type) {
		LocalMetadata m = locals.get(type);
		if (m == null) {
			m = new LocalMetadata(type);
			locals.put(type, m);
		}
		return m;
	}

	// get or create operation according to metadata.
	static synchronized Context.Operation<?> operation(Class<? extends Context.Operation<?>> type) {
		Context.Operation<?> o = operations.get(type);
		if (o == null) {
			try {
				Constructor<? extends Context.Operation<?>> ctor = type.getDeclaredConstructor();
				ctor.setAccessible(true);
				o = ctor.newInstance();
			} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
				throw new ConventionViolationException(Explain.cause(e).msg("cannot create instance of operation type '%s'", type));
			}
			operations.put(type, o);
		}
		return o;
	}
}
