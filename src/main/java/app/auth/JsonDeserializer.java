package app.auth;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds objects from JSON text by reflection. Each declared field is filled through a setter
 * named after it. A field with no matching setter keeps whatever the constructor gave it.
 */
public class JsonDeserializer {

    /**
     * The whole stream is read into memory before decoding, so the stream must reach its end.
     */
    public static <T> T fromStream(InputStream dataStream, Class<T> classType) throws FmcInternalException {
        return fromBytes(ObjectSerializer.readStream(dataStream).toByteArray(), classType);
    }

    /**
     * Bytes are decoded as UTF-8. An FmcInternalException from fromJson passes through unchanged,
     * and any other exception is wrapped once.
     */
    public static <T> T fromBytes(byte[] data, Class<T> classType) throws FmcInternalException {
        try {
            return fromJson(new String(data, "UTF-8"), classType);
        } catch (FmcInternalException e) {
            throw e;
        } catch (Exception th) {
            throw new FmcInternalException(th);
        }
    }

    /**
     * A top-level String, Boolean, Integer, Long or Double is parsed straight from the text rather
     * than as JSON. For example "42" with Integer.class gives 42, and for String the text is
     * returned as it stands. Any other type must be a JSON object. A null class or null text gives
     * null. List elements come through this same method.
     */
    public static <T> T fromJson(String json, Class<T> classType) throws FmcInternalException {
        if (classType == null) {
            AccessorUtil.logInfo("Class instance is Null");
            return null;
        }
        if (json == null) {
            return null;
        }
        if (String.class == classType) {
            return (T) json;
        }
        if (Boolean.class == classType) {
            // Boolean.valueOf gives true only for "true" in any letter case. Any other text,
            // including "1", gives false.
            return (T) Boolean.valueOf(json);
        }
        if (Integer.class == classType) {
            // This parse sits outside the try below. A NumberFormatException here therefore
            // escapes unwrapped when fromJson is called directly, and fromBytes wraps it.
            return (T) new Integer(Integer.parseInt(json));
        }
        if (Long.class == classType) {
            return (T) new Long(Long.parseLong(json));
        }
        if (Double.class == classType) {
            return (T) new Double(Double.parseDouble(json));
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            AccessorUtil.logInfo("Class Name: " + classType.getName());
            AccessorUtil.logInfo("Package: " + (classType.getPackage() == null ? "" : classType.getPackage().getName()));
            // Only fields declared on classType itself are seen. Inherited fields are neither read
            // nor set.
            Field[] fields = classType.getDeclaredFields();
            // A class with no declared fields yields null rather than an empty instance.
            if (fields == null || fields.length == 0) {
                AccessorUtil.logInfo("Class " + classType.getName() + " is empty");
                return null;
            }
            // This needs an accessible no-argument constructor. Otherwise the failure is wrapped
            // as FmcInternalException below.
            T invokeForClass = classType.newInstance();
            for (int i = 0; i < fields.length; i++) {
                String fieldname = fields[i].getName();
                // fields that are exactly "public static" are skipped
                if (fields[i].getModifiers() == 9) {
                    AccessorUtil.logDebug("Modifier: " + fields[i].getModifiers());
                    AccessorUtil.logDebug("Static Field: " + fieldname + " ....Skip");
                } else {
                    // Scalar handling covers only primitive int, long, boolean, double and String.
                    // A boxed Integer or Boolean field falls to the custom-class branch and is
                    // read as a nested JSON object.
                    Class type = fields[i].getType();
                    String fieldtype = type.getName();
                    if (fieldtype.equals("int")) {
                        AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                        Class[] setPara = new Class[]{type};
                        // The setter must be declared on classType with exactly the field's type
                        // as its parameter. For example, field "count" of type int needs
                        // setCount(int).
                        Method setFuncion = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, setPara);
                        if (setFuncion == null) {
                            AccessorUtil.logDebug(new String("There is no setter method for property:  {0}. => skip this property").replace("{0}", fieldname));
                        } else {
                            try {
                                // A missing or JSON-null key still calls the setter with 0, which
                                // overwrites any constructor default.
                                int boolean_false_value = 0;
                                if (jsonObj.has(fieldname) & !jsonObj.isNull(fieldname)) {
                                    boolean_false_value = jsonObj.getInt(fieldname);
                                } else {
                                    AccessorUtil.logDebug("No received value for name: " + fieldname + " in JSON string");
                                }
                                setFuncion.invoke(invokeForClass, new Object[]{Integer.valueOf(boolean_false_value)});
                            } catch (Exception e2) {
                                AccessorUtil.logError("Error: " + e2.toString());
                                throw e2;
                            }
                        }
                    } else if (fieldtype.equals("long")) {
                        AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                        Class[] setPara = new Class[]{type};
                        Method setFuncion = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, setPara);
                        if (setFuncion == null) {
                            AccessorUtil.logDebug(new String("There is no setter method for property:  {0}. => skip this property").replace("{0}", fieldname));
                        } else {
                            try {
                                // A missing or JSON-null key sets 0, as in the int branch.
                                long boolean_false_value2 = 0;
                                if (jsonObj.has(fieldname) & !jsonObj.isNull(fieldname)) {
                                    boolean_false_value2 = jsonObj.getLong(fieldname);
                                } else {
                                    AccessorUtil.logDebug("No received value for name: " + fieldname + " in JSON string");
                                }
                                setFuncion.invoke(invokeForClass, new Object[]{Long.valueOf(boolean_false_value2)});
                            } catch (Exception e22) {
                                AccessorUtil.logError("Error: " + e22.toString());
                                throw e22;
                            }
                        }
                    } else if (fieldtype.equals("boolean")) {
                        AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                        Class[] setPara = new Class[]{type};
                        Method setFuncion = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, setPara);
                        if (setFuncion == null) {
                            AccessorUtil.logDebug(new String("There is no setter method for property:  {0}. => skip this property").replace("{0}", fieldname));
                        } else {
                            try {
                                // A missing or JSON-null key sets false.
                                boolean boolean_false_value = false;
                                if (jsonObj.has(fieldname) && !jsonObj.isNull(fieldname)) {
                                    boolean_false_value = jsonObj.getBoolean(fieldname);
                                } else {
                                    AccessorUtil.logDebug("No received value for name: " + fieldname + " in JSON string");
                                }
                                setFuncion.invoke(invokeForClass, new Object[]{Boolean.valueOf(boolean_false_value)});
                            } catch (Exception e222) {
                                AccessorUtil.logError("Error: " + e222.toString());
                                throw e222;
                            }
                        }
                    } else if (fieldtype.equals("java.lang.String")) {
                        AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                        Class[] setPara = new Class[]{type};
                        Method setFuncion = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, setPara);
                        if (setFuncion == null) {
                            AccessorUtil.logDebug(new String("There is no setter method for property:  {0}. => skip this property").replace("{0}", fieldname));
                        } else {
                            try {
                                // A missing or JSON-null key sets null, not an empty string.
                                String value5 = null;
                                if (jsonObj.has(fieldname) & !jsonObj.isNull(fieldname)) {
                                    value5 = jsonObj.getString(fieldname);
                                } else {
                                    AccessorUtil.logDebug("No received value for name: " + fieldname + " in JSON string");
                                }
                                setFuncion.invoke(invokeForClass, new Object[]{value5});
                            } catch (Exception e2222) {
                                AccessorUtil.logError("Error: " + e2222.toString());
                                throw e2222;
                            }
                        }
                    } else if (fieldtype.equals("double")) {
                        AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                        Class[] setPara = new Class[]{type};
                        Method setFuncion = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, setPara);
                        if (setFuncion == null) {
                            AccessorUtil.logDebug(new String("There is no setter method for property:  {0}. => skip this property").replace("{0}", fieldname));
                        } else {
                            try {
                                // A missing or JSON-null key sets 0.0.
                                double boolean_false_value3 = 0.0d;
                                if (jsonObj.has(fieldname) & !jsonObj.isNull(fieldname)) {
                                    boolean_false_value3 = jsonObj.getDouble(fieldname);
                                } else {
                                    AccessorUtil.logDebug("No received value for name: " + fieldname + " in JSON string");
                                }
                                setFuncion.invoke(invokeForClass, new Object[]{Double.valueOf(boolean_false_value3)});
                            } catch (Exception e22222) {
                                AccessorUtil.logError("Error: " + e22222.toString());
                                throw e22222;
                            }
                        }
                    } else if (type.getName().equals(List.class.getName()) || type.getName().equals(ArrayList.class.getName())) {
                        AccessorUtil.logInfo("ArrayList Field: " + fieldname + " Type: " + type.getName() + " field: " + fields[i].toGenericString());
                        // The element type is read from the generic signature text. For example
                        // "java.util.List<java.lang.String>" gives "java.lang.String". A raw List
                        // has no "<", and the field is left untouched.
                        String type2 = fields[i].getGenericType().toString();
                        AccessorUtil.logInfo("ArrayList Generic: " + type2);
                        if (type2.indexOf("<") != -1) {
                            String classType2 = type2.substring(type2.lastIndexOf("<") + 1, type2.lastIndexOf(">"));
                            if (classType2 != null) {
                                AccessorUtil.logInfo("Generic Type: " + classType2);
                                JSONArray fieldValue;
                                try {
                                    // A missing key or a non-array value leaves the field
                                    // untouched instead of failing the parse.
                                    fieldValue = jsonObj.getJSONArray(fieldname);
                                } catch (Exception e42) {
                                    AccessorUtil.logInfo("Error: " + e42.toString());
                                    fieldValue = null;
                                }
                                if (fieldValue != null) {
                                    AccessorUtil.logInfo("JSON Array Size: " + fieldValue.length());
                                    List lst2 = new ArrayList();
                                    // Scalar elements are turned back into text and parsed by
                                    // fromJson with the element class, so they follow the
                                    // top-level scalar rules. Object elements are re-serialized
                                    // and parsed recursively.
                                    for (int j = 0; j < fieldValue.length(); j++) {
                                        String paramValue3;
                                        if (String.class.getName().equals(classType2)) {
                                            paramValue3 = fieldValue.getString(j);
                                        } else if (Boolean.class.getName().equals(classType2)) {
                                            paramValue3 = new StringBuilder().append(fieldValue.getBoolean(j)).append("").toString();
                                        } else if (Integer.class.getName().equals(classType2)) {
                                            paramValue3 = Integer.toString(fieldValue.getInt(j));
                                        } else if (Long.class.getName().equals(classType2)) {
                                            paramValue3 = Long.toString(fieldValue.getLong(j));
                                        } else if (Double.class.getName().equals(classType2)) {
                                            paramValue3 = Double.toString(fieldValue.getDouble(j));
                                        } else {
                                            paramValue3 = fieldValue.getJSONObject(j).toString();
                                        }
                                        // The element class must be loadable by name from this
                                        // class's loader.
                                        Object listClass = fromJson(paramValue3, Class.forName(classType2));
                                        lst2.add(listClass);
                                    }
                                    // The whole list is built before the setter is looked up.
                                    // Elements are therefore parsed, and may throw, even when no
                                    // setter exists.
                                    Class[] setPara = new Class[]{type};
                                    Method setFuncion = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, setPara);
                                    if (setFuncion == null) {
                                        AccessorUtil.logDebug(new String("There is no setter method for property:  {0}. => skip this property").replace("{0}", fieldname));
                                    } else {
                                        setFuncion.invoke(invokeForClass, new Object[]{lst2});
                                    }
                                }
                            }
                        }
                    } else {
                        // Any type not matched above is treated as a nested object and parsed
                        // recursively with the field's declared type.
                        AccessorUtil.logInfo("Custom class Field: " + fieldname + " Type: " + fieldtype);
                        Class[] setPara = new Class[]{type};
                        Method setFuncion = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.set, setPara);
                        if (setFuncion == null) {
                            AccessorUtil.logDebug(new String("There is no setter method for property:  {0}. => skip this property").replace("{0}", fieldname));
                        } else {
                            try {
                                // getJSONObject throws when the key is missing or not an object,
                                // and that aborts the whole parse. Unlike a list, a nested object
                                // field must be present.
                                JSONObject paramValue4 = jsonObj.getJSONObject(fieldname);
                                if (paramValue4 != null) {
                                    setFuncion.invoke(invokeForClass, new Object[]{fromJson(paramValue4.toString(), type)});
                                }
                            } catch (JSONException e5) {
                                AccessorUtil.logError("Error: " + e5.toString());
                                throw e5;
                            }
                        }
                    }
                }
            }
            return invokeForClass;
        } catch (Exception e6) {
            throw new FmcInternalException(e6);
        }
    }
}
