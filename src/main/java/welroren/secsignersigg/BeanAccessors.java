/*
 * Finds and caches the public instance accessor methods of an object, one cache entry per runtime
 * class name. Each method is keyed by the lowercased property name that is left after its accessor
 * prefix is removed. Getter and setter maps are built by reflection the first time a class is
 * looked up and kept in two static caches. Every later lookup for an object of that class reads
 * the cached map. A null object yields an empty map and is never cached.
 */
package welroren.secsignersigg;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public final class BeanAccessors {
    /**
     * Both caches are keyed by fully qualified class name, so each class is scanned once per
     * cache; the inner maps come from collectSetters or collectGetters.
     */
    private static final Map<String, Map<String, Method>> setterCache = new HashMap();
    private static final Map<String, Map<String, Method>> getterCache = new HashMap();
    /**
     * Both names come from getters that every object has: getClass gives "class", and hashCode
     * matches the "has" prefix, so "hashCode".substring(3) lowercased gives "hcode".
     */
    public static final String[] excludedNames = {"class", "hcode"};

    /**
     * Keeps public instance methods with no parameters whose names start with "get", "has" or
     * "is", so "getURL" becomes "url" and "isActive" becomes "active". Names that collapse to one
     * key, such as getFoo and isFoo, keep whichever comes later in getMethods order.
     */
    private static Map<String, Method> collectGetters(Object obj) {
        Map<String, Method> mappedMethods = new LinkedHashMap();

        for(Method method : obj.getClass().getMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                if ((method.getName().startsWith("get") || method.getName().startsWith("has")) && method.getParameterCount() == 0) {
                    mappedMethods.put(method.getName().substring(3).toLowerCase(), method);
                    method.setAccessible(true);
                } else if (method.getName().startsWith("is") && method.getParameterCount() == 0) {
                    mappedMethods.put(method.getName().substring(2).toLowerCase(), method);
                    method.setAccessible(true);
                }
            }
        }

        return mappedMethods;
    }

    /**
     * Any public instance method starting with "set" counts, whatever its parameter count, so
     * overloads of one name share a key and the later one wins.
     */
    private static Map<String, Method> collectSetters(Object obj) {
        Map<String, Method> mappedMethods = new LinkedHashMap();

        for(Method method : obj.getClass().getMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) && method.getName().startsWith("set")) {
                mappedMethods.put(method.getName().substring(3).toLowerCase(), method);
                method.setAccessible(true);
            }
        }

        return mappedMethods;
    }

    /**
     * The property name must already be lowercase, because keys are stored that way; an unknown
     * name or a null object gives null.
     */
    public static Method getSetter(Object obj, String propertyName) {
        return (Method)lookupCached(setterCache, obj, BeanAccessors::collectSetters).get(propertyName);
    }

    public static Method getGetter(Object obj, String propertyName) {
        return (Method)lookupCached(getterCache, obj, BeanAccessors::collectGetters).get(propertyName);
    }

    @NotNull
    public static Map<String, Method> getGetters(Object obj) {
        return lookupCached(getterCache, obj, BeanAccessors::collectGetters);
    }

    @NotNull
    public static Map<String, Method> getSetters(Object obj) {
        return lookupCached(setterCache, obj, BeanAccessors::collectSetters);
    }

    @NotNull
    public static Map<String, Method> getGettersOfBean(BaseConfig config) {
        return getGetters(config);
    }

    @NotNull
    public static Map<String, Method> getSettersOfBean(BaseConfig config) {
        return lookupCached(setterCache, config, BeanAccessors::collectSetters);
    }

    @NotNull
    public static Map<String, Method> getSettersOfType(TransferObject model) {
        return lookupCached(setterCache, model, BeanAccessors::collectSetters);
    }

    @NotNull
    private static Map<String, Method> lookupCached(Map<String, Map<String, Method>> bucket, Object sourceObj, Function<Object, Map<String, Method>> resolverFunction) {
        if (sourceObj == null) {
            return Collections.emptyMap();
        } else {
            String className = sourceObj.getClass().getName();
            Map<String, Method> mappedType = (Map)bucket.get(className);
            if (mappedType == null) {
                mappedType = (Map)resolverFunction.apply(sourceObj);
                bucket.put(className, Collections.unmodifiableMap(mappedType));
            }

            return mappedType;
        }
    }
}
