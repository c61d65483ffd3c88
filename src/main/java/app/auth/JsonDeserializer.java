/*
 * Rebuilds objects from JSON text by reflection. fromStream and fromBytes decode the input as
 * UTF-8 and pass it to fromJson, which either converts a String or boxed scalar directly or
 * creates a new instance and fills its declared fields one by one through setX setters. Nested
 * objects and list elements go back through fromJson, so the same type rules hold at every depth.
 * Fields without a matching setter are skipped, and failures in the object path are wrapped in
 * FmcInternalException.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDeserializer {

    /**
     * Collects the stream's bytes through ObjectSerializer.readStream and hands them to fromBytes
     * as one array.
     */
    public static <T> T fromStream(InputStream dataStream, Class<T> classType) throws FmcInternalException {
        return fromBytes(ObjectSerializer.readStream(dataStream).toByteArray(), classType);
    }

    /**
     * An FmcInternalException from fromJson passes through as it is; anything else, such as a
     * NumberFormatException from the scalar conversions, is wrapped once.
     */
    public static <T> T fromBytes(byte[] data, Class<T> classType) throws FmcInternalException {
        try {
            return fromJson(new String(data, "UTF-8"), classType);
        } catch (FmcInternalException e) {
            throw e;
        } catch (Exception e) {
            throw new FmcInternalException(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> classType) throws FmcInternalException {
        // A null class or null text yields null rather than an exception.
        if (classType == null) {
            AccessorUtil.logInfo("Class instance is Null");
            return null;
        }
        if (json == null) {
            return null;
        }
        // A String target gets the raw text back unchanged, so input that includes quote marks
        // keeps them.
        if (String.class == classType) {
            return (T) json;
        }
        // Boolean.valueOf gives true only for "true" in any letter case and false for any other
        // text. These scalar conversions run before the try below, so a non-numeric string for
        // Integer, Long or Double makes this method throw NumberFormatException unwrapped.
        if (Boolean.class == classType) {
            return (T) Boolean.valueOf(json);
        }
        if (Integer.class == classType) {
            return (T) Integer.valueOf(json);
        }
        if (Long.class == classType) {
            return (T) Long.valueOf(json);
        }
        if (Double.class == classType) {
            return (T) Double.valueOf(json);
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            AccessorUtil.logInfo("Class Name: " + classType.getName());
            AccessorUtil.logInfo("Package: " + (classType.getPackage() == null ? "" : classType.getPackage().getName()));
            // Only fields declared on classType itself are read, not inherited ones. A class with
            // no declared fields yields null rather than an empty instance.
            Field[] fields = classType.getDeclaredFields();
            if (fields == null || fields.length == 0) {
                AccessorUtil.logInfo("Class " + classType.getName() + " is empty");
                return null;
            }
            // newInstance needs an accessible no-argument constructor; a failure here is wrapped
            // by the catch at the end.
            T instance = classType.newInstance();
            for (int i = 0; i < fields.length; i++) {
                // The modifier test checks for equality, so a public static final field, which
                // also carries the FINAL bit, is not skipped and goes through the type branches
                // like an instance field.
                String fieldname = fields[i].getName();
                // fields that are exactly "public static" are skipped
                if (fields[i].getModifiers() == (Modifier.PUBLIC | Modifier.STATIC)) {
                    AccessorUtil.logDebug("Modifier: " + fields[i].getModifiers());
                    AccessorUtil.logDebug("Static Field: " + fieldname + " ....Skip");
                } else {
                    // Branches go by the declared type's name. "int", "long", "boolean", "double"
                    // and "java.lang.String" read a scalar from the object, List or ArrayList read
                    // an array, and any other type, boxed ones included, is treated as a nested
                    // object.
                    Class type = fields[i].getType();
                    String fieldtype = type.getName();
                    if (fieldtype.equals("int")) {
                        AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                        Class[] parameterTypes = new Class[]{type};
                        // The setter must take exactly the field's primitive type, for example
                        // setCount(int) for an int field count.
                        Method setter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, parameterTypes);
                        if (setter == null) {
                            AccessorUtil.logDebug("There is no setter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                        } else {
                            try {
                                // A missing or JSON-null key still calls the setter with 0, so any
                                // default the class set in its constructor is overwritten. getInt
                                // throws JSONException when the value cannot be read as an int,
                                // and the catch only rethrows it for the outer wrap.
                                int value = 0;
                                if (jsonObj.has(fieldname) && !jsonObj.isNull(fieldname)) {
                                    value = jsonObj.getInt(fieldname);
                                } else {
                                    AccessorUtil.logDebug("No received value for name: " + fieldname + " in JSON string");
                                }
                                setter.invoke(instance, value);
                            } catch (Exception e) {
                                AccessorUtil.logError("Error: " + e.toString());
                                throw e;
                            }
                        }
                    } else if (fieldtype.equals("long")) {
                        AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                        Class[] parameterTypes = new Class[]{type};
                        Method setter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, parameterTypes);
                        if (setter == null) {
                            AccessorUtil.logDebug("There is no setter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                        } else {
                            try {
                                // Same rule as the int branch: a missing or null key sets 0L.
                                long value = 0;
                                if (jsonObj.has(fieldname) && !jsonObj.isNull(fieldname)) {
                                    value = jsonObj.getLong(fieldname);
                                } else {
                                    AccessorUtil.logDebug("No received value for name: " + fieldname + " in JSON string");
                                }
                                setter.invoke(instance, value);
                            } catch (Exception e) {
                                AccessorUtil.logError("Error: " + e.toString());
                                throw e;
                            }
                        }
                    } else if (fieldtype.equals("boolean")) {
                        AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                        Class[] parameterTypes = new Class[]{type};
                        Method setter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, parameterTypes);
                        if (setter == null) {
                            AccessorUtil.logDebug("There is no setter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                        } else {
                            try {
                                // A missing or null key sets false.
                                boolean value = false;
                                if (jsonObj.has(fieldname) && !jsonObj.isNull(fieldname)) {
                                    value = jsonObj.getBoolean(fieldname);
                                } else {
                                    AccessorUtil.logDebug("No received value for name: " + fieldname + " in JSON string");
                                }
                                setter.invoke(instance, value);
                            } catch (Exception e) {
                                AccessorUtil.logError("Error: " + e.toString());
                                throw e;
                            }
                        }
                    } else if (fieldtype.equals("java.lang.String")) {
                        AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                        Class[] parameterTypes = new Class[]{type};
                        Method setter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, parameterTypes);
                        if (setter == null) {
                            AccessorUtil.logDebug("There is no setter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                        } else {
                            try {
                                // A missing or null key passes null to the setter.
                                String value = null;
                                if (jsonObj.has(fieldname) && !jsonObj.isNull(fieldname)) {
                                    value = jsonObj.getString(fieldname);
                                } else {
                                    AccessorUtil.logDebug("No received value for name: " + fieldname + " in JSON string");
                                }
                                setter.invoke(instance, value);
                            } catch (Exception e) {
                                AccessorUtil.logError("Error: " + e.toString());
                                throw e;
                            }
                        }
                    } else if (fieldtype.equals("double")) {
                        AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                        Class[] parameterTypes = new Class[]{type};
                        Method setter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, parameterTypes);
                        if (setter == null) {
                            AccessorUtil.logDebug("There is no setter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                        } else {
                            try {
                                // A missing or null key sets 0.0.
                                double value = 0.0d;
                                if (jsonObj.has(fieldname) && !jsonObj.isNull(fieldname)) {
                                    value = jsonObj.getDouble(fieldname);
                                } else {
                                    AccessorUtil.logDebug("No received value for name: " + fieldname + " in JSON string");
                                }
                                setter.invoke(instance, value);
                            } catch (Exception e) {
                                AccessorUtil.logError("Error: " + e.toString());
                                throw e;
                            }
                        }
                    } else if (type.getName().equals(List.class.getName()) || type.getName().equals(ArrayList.class.getName())) {
                        AccessorUtil.logInfo("ArrayList Field: " + fieldname + " Type: " + type.getName() + " field: " + fields[i].toGenericString());
                        String genericType = fields[i].getGenericType().toString();
                        AccessorUtil.logInfo("ArrayList Generic: " + genericType);
                        // For a field declared List<app.auth.Item> the generic type text is
                        // "java.util.List<app.auth.Item>", and the part between the last '<' and
                        // the last '>' is "app.auth.Item". A raw List with no '<' is skipped
                        // entirely.
                        if (genericType.indexOf("<") != -1) {
                            String elementType = genericType.substring(genericType.lastIndexOf("<") + 1, genericType.lastIndexOf(">"));
                            if (elementType != null) {
                                AccessorUtil.logInfo("Generic Type: " + elementType);
                                JSONArray array;
                                // A missing key or a non-array value leaves array null, and then
                                // the setter is never called, so unlike the scalar branches the
                                // field keeps whatever the constructor set.
                                try {
                                    array = jsonObj.getJSONArray(fieldname);
                                } catch (Exception e) {
                                    AccessorUtil.logInfo("Error: " + e.toString());
                                    array = null;
                                }
                                if (array != null) {
                                    AccessorUtil.logInfo("JSON Array Size: " + array.length());
                                    List list = new ArrayList();
                                    // Each element is turned back into text and parsed again by
                                    // fromJson with the element class. For example, an Integer
                                    // element 5 becomes "5" and then Integer.valueOf("5"); element
                                    // types other than String and the boxed scalars must be JSON
                                    // objects.
                                    for (int j = 0; j < array.length(); j++) {
                                        String elementJson;
                                        if (String.class.getName().equals(elementType)) {
                                            elementJson = array.getString(j);
                                        } else if (Boolean.class.getName().equals(elementType)) {
                                            elementJson = Boolean.toString(array.getBoolean(j));
                                        } else if (Integer.class.getName().equals(elementType)) {
                                            elementJson = Integer.toString(array.getInt(j));
                                        } else if (Long.class.getName().equals(elementType)) {
                                            elementJson = Long.toString(array.getLong(j));
                                        } else if (Double.class.getName().equals(elementType)) {
                                            elementJson = Double.toString(array.getDouble(j));
                                        } else {
                                            elementJson = array.getJSONObject(j).toString();
                                        }
                                        list.add(fromJson(elementJson, Class.forName(elementType)));
                                    }
                                    // The setter is looked up only after the whole list is built,
                                    // with the field's declared List or ArrayList type as its
                                    // parameter; if no setter exists, the built list is discarded.
                                    Class[] parameterTypes = new Class[]{type};
                                    Method setter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, parameterTypes);
                                    if (setter == null) {
                                        AccessorUtil.logDebug("There is no setter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                                    } else {
                                        setter.invoke(instance, list);
                                    }
                                }
                            }
                        }
                    } else {
                        AccessorUtil.logInfo("Custom class Field: " + fieldname + " Type: " + fieldtype);
                        Class[] parameterTypes = new Class[]{type};
                        Method setter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, parameterTypes);
                        if (setter == null) {
                            AccessorUtil.logDebug("There is no setter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                        } else {
                            try {
                                // getJSONObject throws JSONException when the key is missing or
                                // its value is not an object, and the rethrow makes the whole
                                // parse fail, unlike the scalar branches, which fall back to
                                // defaults. The nested text is rebuilt by recursion with the
                                // field's type.
                                JSONObject nested = jsonObj.getJSONObject(fieldname);
                                if (nested != null) {
                                    setter.invoke(instance, fromJson(nested.toString(), type));
                                }
                            } catch (JSONException e) {
                                AccessorUtil.logError("Error: " + e.toString());
                                throw e;
                            }
                        }
                    }
                }
            }
            return instance;
        } catch (Exception e) {
            throw new FmcInternalException(e);
        }
    }
}
