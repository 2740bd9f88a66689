/*
 * Creates proxy-backed Info instances. The interface is looked up in the shared static caches, and
 * each call wraps the resulting map and set in a new BaseInfo.
 */
package com.renrofen.tan.info;

public final class Infos {
	static CacheClass cacheClass = new CacheClass();
	static CacheInterface cacheInterface = new CacheInterface();

	public static <T extends Info> T newInfo(Class<T> clazz) {
		DataInterface dataInterface = cacheInterface.get(clazz);
		DataClass dataClass = cacheClass.get(dataInterface);
		BaseInfo<T> baseInfo = new BaseInfo<T>(clazz, dataClass.map, dataClass.set);
		return baseInfo.proxy;
	}

	Infos() {
	}
}
