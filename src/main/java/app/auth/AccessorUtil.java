/*
 * Builds getter and setter names from field names and looks up the matching method by reflection;
 * the JSON serializer and deserializer use these lookups to read and write fields.
 */
package app.auth;

import java.lang.reflect.Method;

class AccessorUtil {

    enum AccessorType {
        get("get"),
        set("set");
        
        private final String prefix;
        
        AccessorType(String prefix) {
            this.prefix = prefix;
        }
    }
    
    /**
     * For example "id" with set gives "setId", and the one-letter "x" with get gives "getX"; a
     * null or empty name gives an empty string.
     */
    static String accessorName(String name, AccessorType type) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        
        String accName = type.prefix + name.substring(0, 1).toUpperCase();
        if (name.length() == 1) {
            return accName;
        }
        
        return accName + name.substring(1);
    }
    
    static Method findAccessor(Class<?> clazz, String field, AccessorType type, Class<?>... parameterTypes) {
        Method method = null;
        try {
            final String fieldAccessorName = AccessorUtil.accessorName(field, type);
            // Only methods declared on clazz itself are searched, not inherited ones, and the
            // parameter types must match exactly; setAccessible(true) lets a private accessor be
            // called too.
            method = clazz.getDeclaredMethod(fieldAccessorName, parameterTypes);
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // no such accessor, null is returned
        }
        
        return method;
    }
    
    // logging is disabled
    static void logError(String msg) {
    }
    
    static void logDebug(String msg) {
    }

    static void logInfo(String msg) {
    }
}
