/*
 * Writes an object as JSON bytes by reflection. serializeTo handles strings and boxed scalars
 * directly; for any other object it reads each declared field through its getX getter and builds a
 * {...} text in memory before writing it to the stream. Nested objects and object list elements
 * recurse through toBytes and toJson, which call serializeTo on an in-memory buffer. appendBytes
 * and appendString join the parts and decide where commas go, and failures are wrapped in
 * FmcInternalException.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JsonSerializer {

    /**
     * A null object writes nothing at all. A String is written raw without quotes, a Boolean,
     * Float, Short or Byte as its text in the platform default charset, and a Character as a JSON
     * string. Integer, Long and Double are written as big-endian binary of 4, 8 and 8 bytes, not
     * as text; for example Integer 1 becomes bytes 00 00 00 01.
     */
    public static void serializeTo(Object obj, OutputStream outputStream) throws FmcInternalException {
        if (obj == null) {
            AccessorUtil.logInfo("Obj is Null");
            return;
        }
        Class classType = obj.getClass();
        AccessorUtil.logInfo("Class Name: " + classType.getName());
        AccessorUtil.logInfo("Package: " + (classType.getPackage() == null ? "" : classType.getPackage().getName()));
        try {
            if (obj instanceof String) {
                outputStream.write(toUtf8Bytes((String) obj));
                return;
            } else if (obj instanceof Boolean || obj instanceof Float || obj instanceof Short || obj instanceof Byte) {
                outputStream.write(obj.toString().getBytes());
                return;
            } else if (obj instanceof Character) {
                outputStream.write(toUtf8Bytes(JSONObject.quote(obj.toString())));
                return;
            } else if (obj instanceof Integer) {
                outputStream.write(ByteBuffer.allocate(4).putInt(((Integer) obj).intValue()).array());
                return;
            } else if (obj instanceof Long) {
                outputStream.write(ByteBuffer.allocate(8).putLong(((Long) obj).longValue()).array());
                return;
            } else if (obj instanceof Double) {
                outputStream.write(ByteBuffer.allocate(8).putDouble(((Double) obj).doubleValue()).array());
                return;
            } else {
                // Only fields declared on the object's own class are read, in the order
                // getDeclaredFields returns them, which Java does not specify. A class with no
                // declared fields writes "{}".
                Field[] fields = classType.getDeclaredFields();
                if (fields == null || fields.length == 0) {
                    AccessorUtil.logInfo("Class " + classType.getName() + " is empty");
                    outputStream.write(toUtf8Bytes("{}"));
                    outputStream.flush();
                    return;
                }
                // Because output is built in a separate buffer, the stream receives nothing from
                // this object if a getter or nested serialization fails midway; only the finished
                // text is written at the end.
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                // The buffer starts with the single byte "{", which is what lets appendBytes put a
                // comma before every field but the first.
                result.write(toUtf8Bytes("{"));
                for (int i = 0; i < fields.length; i++) {
                    // The modifier test below is an exact match, so a public static final constant
                    // is not skipped and is written like any other field when it has a getter.
                    String fieldname = fields[i].getName();
                    // fields that are exactly "public static" are skipped
                    if (fields[i].getModifiers() == (Modifier.PUBLIC | Modifier.STATIC)) {
                        AccessorUtil.logDebug("Modifier: " + fields[i].getModifiers());
                        AccessorUtil.logDebug("Static Field: " + fieldname + " ....Skip");
                    } else {
                        Class type = fields[i].getType();
                        String fieldtype = type.getName();
                        // int and Integer fields share one branch; through string concatenation a
                        // null Integer is written as "count":null and the value 7 as "count":7.
                        if (fieldtype.equals("int") || Integer.class.getName().equals(fieldtype)) {
                            AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                            // Getters are looked up with no parameters, for example getName for a
                            // field name; a field without one is left out of the output.
                            Method getter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.get);
                            if (getter == null) {
                                AccessorUtil.logDebug("There is no getter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                            } else {
                                try {
                                    // invoke boxes a primitive int result, so the cast to Integer
                                    // works for both int and Integer getters.
                                    Integer fieldValue = (Integer) getter.invoke(obj);
                                    appendString(result, "\"" + fieldname + "\":" + fieldValue, true);
                                } catch (Exception e) {
                                    AccessorUtil.logError("Error: " + e.toString());
                                    throw e;
                                }
                            }
                        } else if (fieldtype.equals("long") || Long.class.getName().equals(fieldtype)) {
                            AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                            Method getter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.get);
                            if (getter == null) {
                                AccessorUtil.logDebug("There is no getter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                            } else {
                                try {
                                    // A long getter's result is boxed the same way, and a null
                                    // Long is written as null.
                                    Long fieldValue = (Long) getter.invoke(obj);
                                    appendString(result, "\"" + fieldname + "\":" + fieldValue, true);
                                } catch (Exception e) {
                                    AccessorUtil.logError("Error: " + e.toString());
                                    throw e;
                                }
                            }
                        } else if (String.class.getName().equals(fieldtype)) {
                            AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                            Method getter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.get);
                            if (getter == null) {
                                AccessorUtil.logDebug("There is no getter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                            } else {
                                try {
                                    String fieldValue = (String) getter.invoke(obj);
                                    // The value is escaped and quoted, so a null string becomes
                                    // "name":null and the text a"b becomes "name":"a\"b".
                                    appendString(result, "\"" + fieldname + "\":" + quote(fieldValue), true);
                                } catch (Exception e) {
                                    AccessorUtil.logError("Error: " + e.toString());
                                    throw e;
                                }
                            }
                        } else if (fieldtype.equals("double") || Double.class.getName().equals(fieldtype)) {
                            AccessorUtil.logInfo("Primitive Field: " + fieldname + " Type: " + fieldtype);
                            Method getter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.get);
                            if (getter == null) {
                                AccessorUtil.logDebug("There is no getter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                            } else {
                                try {
                                    // Values print through Double.toString, for example 1.5 as 1.5
                                    // and ten billion as 1.0E10.
                                    Double fieldValue = (Double) getter.invoke(obj);
                                    appendString(result, "\"" + fieldname + "\":" + fieldValue, true);
                                } catch (Exception e) {
                                    AccessorUtil.logError("Error: " + e.toString());
                                    throw e;
                                }
                            }
                        } else if (type.getName().equals(List.class.getName()) || type.getName().equals(ArrayList.class.getName())) {
                            AccessorUtil.logInfo("ArrayList Field: " + fieldname + " Type: " + type.getName() + " field: " + fields[i].toGenericString());
                            String genericType = fields[i].getGenericType().toString();
                            AccessorUtil.logInfo("ArrayList Generic: " + genericType);
                            if (genericType.indexOf("<") != -1) {
                                // For List<app.auth.Item> the element type text is
                                // "app.auth.Item"; it decides below how each element is written.
                                String elementType = genericType.substring(genericType.lastIndexOf("<") + 1, genericType.lastIndexOf(">"));
                                if (elementType != null) {
                                    Method getter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.get);
                                    if (getter == null) {
                                        AccessorUtil.logDebug("There is no getter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                                    } else {
                                        try {
                                            List list = (List) getter.invoke(obj);
                                            // A null list is written as "name":null instead of
                                            // being skipped.
                                            if (list == null) {
                                                appendString(result, "\"" + fieldname + "\":null", true);
                                            } else {
                                                ByteArrayOutputStream elementArray = new ByteArrayOutputStream();
                                                // The element buffer starts with "[", so the first
                                                // element gets no comma and each later one gets a
                                                // leading comma, as in [1,2,3].
                                                appendString(elementArray, "[", false);
                                                for (int j = 0; j < list.size(); j++) {
                                                    // String elements are quoted and escaped; Boolean
                                                    // and number elements are written with
                                                    // String.valueOf, where a null element becomes null.
                                                    if (String.class.getName().equals(elementType)) {
                                                        appendString(elementArray, quote((String) list.get(j)), true);
                                                    } else if (Boolean.class.getName().equals(elementType)) {
                                                        appendString(elementArray, String.valueOf(list.get(j)), true);
                                                    } else if (Integer.class.getName().equals(elementType)) {
                                                        appendString(elementArray, String.valueOf(list.get(j)), true);
                                                    } else if (Long.class.getName().equals(elementType)) {
                                                        appendString(elementArray, String.valueOf(list.get(j)), true);
                                                    } else if (Double.class.getName().equals(elementType)) {
                                                        appendString(elementArray, String.valueOf(list.get(j)), true);
                                                    } else {
                                                        // Object elements are serialized recursively and
                                                        // added whole; a null element as null.
                                                        byte[] elementData = list.get(j) == null ? toUtf8Bytes("null") : toBytes(list.get(j));
                                                        // appendBytes adds the comma, so nested objects
                                                        // follow the same [a,b] layout as scalar elements.
                                                        appendBytes(elementArray, elementData, true);
                                                    }
                                                }
                                                elementArray.write(toUtf8Bytes("]"));
                                                // The field name and the array are first joined in
                                                // their own buffer without a separator and then
                                                // added to result as one unit, so the comma rule
                                                // applies once, before the whole "name":[...] pair.
                                                ByteArrayOutputStream element = new ByteArrayOutputStream();
                                                appendString(element, "\"" + fieldname + "\":", true);
                                                appendBytes(element, elementArray.toByteArray(), false);
                                                appendBytes(result, element.toByteArray(), true);
                                            }
                                        } catch (Exception e) {
                                            AccessorUtil.logError("Error: " + e.toString());
                                            throw e;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Every type not matched above lands here, including float, char,
                            // short, byte and their boxed forms, which toJson writes by the scalar
                            // rules of serializeTo.
                            AccessorUtil.logInfo("Custom class Field: " + fieldname + " Type: " + fieldtype);
                            Method getter = AccessorUtil.findAccessor(classType, fieldname, AccessorUtil.AccessorType.get);
                            if (getter == null) {
                                AccessorUtil.logDebug("There is no getter method for property:  {0}. => skip this property".replace("{0}", fieldname));
                            } else {
                                Object value = getter.invoke(obj);
                                // Every other type, including primitive boolean and nested
                                // objects, is written through toJson, and null as null.
                                appendString(result, "\"" + fieldname + "\":" + (value == null ? "null" : toJson(value)), true);
                            }
                        }
                    }
                }
                result.write(toUtf8Bytes("}"));
                // For a class with fields a = 1 and b = "x", the stream receives {"a":1,"b":"x"},
                // with the fields in the order they were listed.
                outputStream.write(result.toByteArray());
                outputStream.flush();
            }
        } catch (Exception e) {
            // Any reflection, I/O or nested serialization failure, including an
            // FmcInternalException from a recursive call, is wrapped in a new
            // FmcInternalException.
            throw new FmcInternalException(e);
        }
    }

    /**
     * Serializes into a fresh in-memory buffer and returns its bytes; a null object gives an empty
     * array because serializeTo writes nothing for it.
     */
    public static byte[] toBytes(Object obj) throws FmcInternalException {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        serializeTo(obj, json);
        return json.toByteArray();
    }

    /**
     * Decodes the bytes from toBytes as UTF-8, so a null object gives an empty string.
     */
    public static String toJson(Object obj) throws FmcInternalException {
        try {
            return new String(toBytes(obj), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new FmcInternalException(e);
        }
    }

    /**
     * A JSON string with its quotes and backslashes escaped, or null.
     */
    private static String quote(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    private static byte[] toUtf8Bytes(String string) throws FmcInternalException {
        try {
            // Every Java platform must support UTF-8, so this catch exists only because
            // getBytes(String) declares the checked exception.
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new FmcInternalException(e);
        }
    }

    public static void appendBytes(ByteArrayOutputStream buff, byte[] data, boolean useSeparator) throws FmcInternalException {
        try {
            // size() > 1 means the buffer holds more than its one opening byte, "{" or "[", so a
            // comma goes before every part but the first. An empty buffer also gets no comma,
            // which the field-name buffer in serializeTo relies on.
            if (useSeparator && buff.size() > 1) {
                buff.write(toUtf8Bytes(","));
            }
            buff.write(data);
        } catch (FmcInternalException e) {
            throw e;
        } catch (Exception e) {
            throw new FmcInternalException(e);
        }
    }

    /**
     * Encodes the text as UTF-8 and applies the same separator rule as appendBytes.
     */
    public static void appendString(ByteArrayOutputStream buff, String data, boolean useSeparator) throws FmcInternalException {
        appendBytes(buff, toUtf8Bytes(data), useSeparator);
    }
}
