/*
 * Checks that one Info sub-interface follows the accessor convention and numbers its attributes.
 * analyse() fetches the parent interface through the shared CacheInterface. It groups each get/set
 * method this interface declares under a DataAttribute keyed by the name after the prefix. It then
 * numbers those attributes after the parent's, so indices stay unique along the inheritance chain.
 * Any breach of the rules raises ConventionViolationException.
 */
package com.renrofen.tan.info;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;

import java.lang.reflect.Method;
import java.util.Map;

class DataInterface {
	Class<?> clazz;
	DataInterface superInfo;
	CacheAttribute attributes;
	CacheInterface cache;
	int sizeAll;
	int sizeMandatory;
	Class<?> implementation;

	DataInterface(CacheInterface cache, Class<?> clazz) {
		super();
		this.cache = cache;
		this.clazz = clazz;
		this.attributes = new CacheAttribute(clazz);
	}

	void analyse() {
		Class<?>[] superInterfaces = clazz.getInterfaces();
		// Only a single inheritance chain is allowed. A parent other than Info itself is fetched
		// from the cache so that its sizeAll is available below.
		if (superInterfaces.length > 1) {
			throw new ConventionViolationException(Explain.msg("'%s' cannot inherit for more than one interface", clazz));
		} else if (!Info.class.isAssignableFrom(clazz)) {
				throw new ConventionViolationException(
						Explain.msg("'%s' must be a sub-interface of '%s'", clazz, Info.class));
		} else if (superInterfaces[0] != Info.class) {
			// first try and expand and register super Info
			superInfo = cache.get(superInterfaces[0]);
		}

		// now add attributes for this clazz
		for (Method method : clazz.getMethods()) {
			// getMethods also returns inherited public methods, and those are skipped here.
			// Default methods are skipped too; if isDefault throws, the method is treated as
			// abstract.
			if (method.getDeclaringClass() == clazz) {
				boolean isDefault = false;
				try {
					isDefault = method.isDefault();
				} catch (Exception e) {
				}
				if (isDefault) {
					continue;
				}
				String name = method.getName();
				if (!name.startsWith("set") && !name.startsWith("get")) {
					throw new ConventionViolationException(Explain.msg("how do we handle '%s'", method));
				} else {
					// getX and setX both reduce to X, so a getter and a setter share one
					// DataAttribute.
					name = name.substring(3);
					if (name.length() == 0) {
						throw new ConventionViolationException(
								Explain.msg("method '%s' cannot have an empty name", method));
					}
					DataAttribute attributeInfo = attributes.get(name);
					attributeInfo.analyseMethod(method);
				}
			}
		}
		if (superInfo != null) {
			// Numbering continues from the parent. With 3 inherited attributes and 2 own ones, the
			// own ones get indices 3 and 4 and sizeAll ends at 5. sizeMandatory is not inherited
			// and counts only this interface's relevant attributes.
			sizeAll = superInfo.sizeAll;
		}
		// Checked against the inherited count plus this interface's own, so no index passes 127.
		if (sizeAll + attributes.map().size() > 128) {
			throw new ConventionViolationException(Explain.msg("too many attributes '%s'", sizeAll + attributes.map().size()));
		} else {
			for (Map.Entry<String, DataAttribute> entry : attributes.map().entrySet()) {
				DataAttribute attributeInfo = entry.getValue();
				attributeInfo.analyse(sizeAll++);
				if (!attributeInfo.isIrrelevant) {
					sizeMandatory++;
				}
			}
		}

		// A name already owned by any ancestor is rejected; it is found by walking the parent
		// chain.
		for (String name : attributes.map().keySet()) {
			DataInterface info = exists(name);
			if (info != null) {
				throw new ConventionViolationException(
						Explain.msg("duplicate attribute '%s', of '%s'", name, info.clazz));
			}
		}
	}

	/**
	 * Returns the nearest ancestor whose own attributes contain the name, or null once the chain
	 * reaches a direct sub-interface of Info.
	 */
	DataInterface exists(String name) {
		if (superInfo == null) {
			return null;
		}
		if (superInfo.attributes.map().containsKey(name)) {
			return superInfo;
		}
		return superInfo.exists(name);
	}

}
