/*
 * Backs a dynamic proxy of an Info sub-interface, and every proxy call lands in invoke. Default
 * methods run directly, while equals, hashCode, toString and seal go to this object. Every getter
 * or setter maps to a slot in a fixed-size value list through the packets map. Values may be set
 * freely until seal, which requires every non-nullable attribute to hold a value. Afterwards
 * setters throw, while equals and hashCode become usable. All state is guarded by the instance
 * lock.
 */
package com.renrofen.tan.info;

import com.google.common.reflect.Reflection;
import com.renrofen.tan.error.AlreadyOpenedException;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.error.NotYetOpenedException;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * provides a base class for creating a data object based on an interface
 *
 * @param <T> extends both an interface and {@link Info}
 */
/* pkg */ final class BaseInfo<T extends Info>
        implements Info, InvocationHandler {

    /**
     * creates a 'honest-to-goodness' {@link MethodHandle} from a {@link Method}
     *
     * @param method to convert
     * @return a new {@link MethodHandle}
     */
    private static synchronized MethodHandle handle(Method method) {
        Class<?> type = method.getDeclaringClass();
        try {
            // unreflectSpecial runs the interface's own default body instead of dispatching
            // through the proxy, which would re-enter invoke and never reach that body.
            return MethodHandles.privateLookupIn(type, MethodHandles.lookup()).unreflectSpecial(method, type);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ConventionViolationException(Explain.cause(e));
        }
    }

    private final Class<?> clazz;
    private final Map<Method, DataAttribute> packets;
    private final List<Object> objects;
    private boolean printing;
    private boolean seal;
    private Set<DataAttribute> attributes;

    /**
     * a {@link BaseInfo} instance is what acts as a {@link InvocationHandler} for its
     * own inner constructed object (see {@link #proxy}).
     */
    T proxy;

    BaseInfo(Class<T> clazz, Map<Method, DataAttribute> packets, Set<DataAttribute> all) {
        this.clazz = clazz;
        this.packets = packets;
        this.attributes = all;
        // Fixed-size list of nulls: set works on any index below the map size, while add or remove
        // would throw.
        this.objects = Arrays.asList(new Object[packets.size()]);
        this.seal = false;
        this.printing = false;
        this.proxy = Reflection.newProxy(clazz, this);
    }

    @Override
    public final synchronized boolean equals(Object obj) {
        if (!seal) {
            throw new NotYetOpenedException(Explain.txt("not yet sealed"));
        }
        if (!(obj instanceof BaseInfo)) return false;
        BaseInfo<?> other = (BaseInfo<?>) obj;
        if (this.clazz != other.clazz) return false; // do we really want that ?
        for (DataAttribute attribute : packets.values()) {
            if (attribute.ignorable) continue;
            Object local = this.objects.get(attribute.index);
            Object remote = other.objects.get(attribute.index);
            // Two nulls match and exactly one null means a difference; otherwise equals decides.
            // Ignorable attributes are skipped entirely.
            if ((local == null) && (remote == null)) continue;
            if ((local == null) ^ (remote == null)) return false;
            if (!local.equals(remote)) return false;
        }
        return true;
    }

    @Override
    public final synchronized int hashCode() {
        if (!seal) {
            throw new NotYetOpenedException(Explain.txt("not yet sealed"));
        }
        // Each entry is folded in as value*31+hash in map iteration order. With each attribute
        // reached through both its methods, a single attribute of hash 5 yields (0*31+5)*31+5 =
        // 160.
        int value = 0;
        for (DataAttribute attribute : packets.values()) {
            if (attribute.ignorable) continue;
            Object object = objects.get(attribute.index);
            value *= 31;
            value += (object == null) ? 0 : object.hashCode();
        }
        return value;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class<?> type = method.getDeclaringClass();
        boolean isDefault;
        try {
            isDefault = method.isDefault();
        } catch (Exception e) {
            isDefault = false;
        }
        // bindTo supplies the proxy as receiver, so getters and setters called inside the default
        // body come back through invoke.
        if (isDefault) return handle(method).bindTo(proxy).invokeWithArguments(args);
        if ((type == Object.class) || (type == Info.class)) {
            switch (method.getName()) {
                case "equals":
                    return equals(args[0] instanceof Proxy ? Proxy.getInvocationHandler(args[0]) : args[0]);
                case "hashCode":
                    return hashCode();
                case "toString":
                    return toString();
                case "seal":
                    seal();
                    return null;
                default:
                    try {
                        method.invoke(this, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause(); // unwrapping the actual exception
                    }
            }
        }
        DataAttribute attribute = packets.get(method);
        if (attribute == null) {
            throw new ConventionViolationException(Explain.msg("cannot handle unknown method '%s'", method));
        }
        // Only the name prefix decides: anything not starting with get is treated as a setter and
        // returns the proxy, allowing chained calls.
        if (method.getName().startsWith("get")) {
            return get(attribute);
        } else {
            set(attribute, args[0]);
            return proxy;
        }
    }

    @Override
    public final synchronized void seal() {
        if (seal) return;
        ExceptionDescription d = null;
        /* each attribute is mapped by both its accessor and mutator - checking every index once */
        int index = -1;
        for (DataAttribute attribute : packets.values()) {
            // Skipping indices not above the last one seen requires the map to iterate in
            // ascending index order, with an attribute's two entries adjacent.
            if (attribute.index <= index) continue;
            index = attribute.index;
            if ((objects.get(attribute.index) != null) || attribute.nullable) continue;
            if (d == null) d = Explain.txt("uninitialized attribute - ");
            // Every missing attribute is collected, for example "uninitialized attribute - name,
            // age, ", before one exception is thrown.
            d.msg("%s, ", attribute.name);
        }
        if (d != null) throw new ConventionViolationException(d);
        seal = true;
    }

    @SuppressWarnings("boxing")
    @Override
    public final synchronized String toString() {
        // Stops endless recursion when an attribute value's toString reaches this object again on
        // the same thread; the inner call prints only "Person object".
        if (printing) return String.format("%s object", clazz.getSimpleName());
        try {
            try (Formatter fmt = new Formatter()) {
                printing = true;
                fmt.format("%s {", clazz.getSimpleName());
                // Output looks like "Person {name=Bob, age=3, }". It uses the attribute set rather
                // than the map, so each attribute appears once.
                for (DataAttribute attribute : attributes) {
                    fmt.format("%s=%s, ", attribute.name, objects.get(attribute.index));
                }
                fmt.format("}");
                return fmt.toString();
            }
        } finally {
            // Reset in finally, so a value whose toString throws does not leave the short form in
            // force.
            printing = false;
        }
    }

    synchronized final Object get(DataAttribute attribute) {
        return objects.get(attribute.index);
    }

    synchronized final void set(DataAttribute attribute, Object object) {
        if (seal) throw new AlreadyOpenedException(Explain.txt("already sealed"));
        // Null is accepted only for attributes marked optional or irrelevant.
        if ((object == null) && !attribute.nullable) {
            throw new ConventionViolationException(Explain.msg("attribute '%s' cannot be null", attribute.name));
        }
        objects.set(attribute.index, object);
    }
}
