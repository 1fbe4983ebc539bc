/*
 * Null-tolerant helpers around org.json. Each getter catches exceptions and falls back to an empty
 * JSONObject or JSONArray, an empty string, zero or false. The list and search methods read
 * elements through those getters, so a mismatched element becomes an empty object, array or string
 * instead of being skipped. Search and filter methods pass each element to a caller-supplied
 * predicate and either stop at, or collect, elements for which it returns true. A reflective
 * deserializer fills an object's declared fields from keys with the same names.
 */
package miveren.hlibs.java;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JSON {

    /**
     * Unparseable text yields a new empty object, so callers cannot tell bad input from an empty
     * document.
     */
    public static JSONObject getJO(String json){
        try {
            return new JSONObject(json);
        }catch (Exception e){
            return new JSONObject();
        }
    }

    public static Object deserialize(Class<?> c, String json){
        JSONObject jo = JSON.getJO(json);
        return deserialize(c, jo);
    }

    /**
     * Creates the instance through the no-argument constructor and fills only fields declared
     * directly on c whose type name is String, int, double or boolean, reading the key with the
     * field's name. Inherited fields and other types keep their constructed values. For example,
     * fields name (String) and count (int) with {"name":"a"} give name "a" while count keeps its
     * initial value. A failure to create the instance returns null.
     */
    public static Object deserialize(Class<?> c, JSONObject jo){
        try {
            Object object = c.newInstance();
            Field[] fields = c.getDeclaredFields();
            for (Field field: fields){
                String name = field.getName();
                String typeStr = field.getType().getSimpleName();

                // Needed so private fields can be written.
                field.setAccessible(true);

                // A missing key or a type mismatch leaves just that field unchanged while the loop
                // continues.
                try {
                    switch(typeStr){
                        case "String":
                            field.set(object, jo.getString(name));
                            break;
                        case "int":
                            field.setInt(object, jo.getInt(name));
                            break;
                        case "double":
                            field.setDouble(object, jo.getDouble(name));
                            break;
                        case "boolean":
                            field.setBoolean(object, jo.getBoolean(name));
                            break;
                    }
                }catch (Exception ignore){}
            }

            return object;
        }catch (Exception e){
            return null;
        }
    }

    public static JSONArray getJA(String json){
        try {
            return new JSONArray(json);
        }catch (Exception e){
            return new JSONArray();
        }
    }

    public static JSONObject getJO(JSONObject json, String key){
        try {
            return json.getJSONObject(key);
        }catch (Exception e){
            return new JSONObject();
        }
    }

    public static JSONObject getJO(JSONArray json, int index){
        try {
            return json.getJSONObject(index);
        }catch (Exception e){
            return new JSONObject();
        }
    }

    /**
     * Behaves like getJO(JSONArray, int); the list and removal helpers call this one.
     */
    public static JSONObject getJO_A(JSONArray json, int index){
        try {
            return json.getJSONObject(index);
        }catch (Exception e){
            return new JSONObject();
        }
    }

    public static JSONArray getJA(JSONObject json, String key){
        try {
            return json.getJSONArray(key);
        }catch (Exception e){
            return new JSONArray();
        }
    }

    public static String getStringJA(JSONArray json, int index){
        try {
            return json.getString(index);
        }catch (Exception e){
            return "";
        }
    }

    public static String getString(JSONObject json, String key){
        try {
            return json.getString(key);
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Serialises the array; "[]" is returned only if toString throws.
     */
    public static String getString(JSONArray json){
        try {
            return json.toString();
        }catch (Exception e){
            return "[]";
        }
    }

    /**
     * The index is boxed, so a null index fails inside the try and yields 0 like any other
     * failure.
     */
    public static Integer getInt(JSONArray json, Integer index){
        try {
            return json.getInt(index);
        }catch (Exception e){
            return 0;
        }
    }

    public static Boolean getBoolean(JSONArray json, Integer index){
        try {
            return json.getBoolean(index);
        }catch (Exception e){
            return false;
        }
    }

    public static Boolean getBoolean(JSONObject json, String key){
        // A null object returns false before the lookup; getInt(JSONObject, String) below does the
        // same with 0.
        if (json == null) return false;
        try {
            return json.getBoolean(key);
        }catch (Exception e){
            return false;
        }
    }

    public static Integer getInt(JSONObject json, String key){
        if (json == null) return 0;
        try {
            return json.getInt(key);
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * A missing or non-numeric value gives 0, which cannot be told apart from a stored 0.
     */
    public static long getLong(JSONObject json, String key){
        try {
            return json.getLong(key);
        }catch (Exception e){
            return 0;
        }
    }

    public static double getDouble(JSONObject json, String key){
        try {
            return json.getDouble(key);
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Returns the object it was given whether or not the put succeeded, so calls can be chained.
     */
    public static JSONObject put(JSONObject json, String key, Object value){
        try {
            return json.put(key, value);
        }catch (Exception e){
            return json;
        }
    }

    public static JSONObject put(JSONObject json, String key, String value){
        try {
            return json.put(key, value);
        }catch (Exception e){
            return json;
        }
    }

    /**
     * org.json pads the array with nulls when index is past the end.
     */
    public static JSONArray put(JSONArray json, int index, Object value){
        try {
            return json.put(index, value);
        }catch (Exception e){
            return json;
        }
    }

    /**
     * Appends value at the end, with no exception handling, unlike the other put overloads.
     */
    public static JSONArray put(JSONArray json, JSONObject value){
        return json.put(value);
    }

    /**
     * Gives one entry per array slot; a slot that is not an object becomes a new empty object, so
     * list indices line up with the source.
     */
    public static List<JSONObject> toList(JSONArray json){
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < json.length(); i++){
            out.add(JSON.getJO_A(json, i));
        }

        return out;
    }

    public static List<JSONArray> toListArray(JSONArray json){
        List<JSONArray> out = new ArrayList<>();
        for (int i = 0; i < json.length(); i++){
            out.add(JSON.getJA_A(json, i));
        }

        return out;
    }

    /**
     * Each element is read as an array (empty on a mismatch) and kept, in order, when filter.f
     * returns true.
     */
    public static List<JSONArray> toListArray(JSONArray json, F1<Boolean, JSONArray> filter){
        List<JSONArray> out = new ArrayList<>();
        JSONArray data;
        for (int i = 0; i < json.length(); i++){
            data = JSON.getJA_A(json, i);

            if (filter.f(data)) {
                out.add(data);
            }
        }

        return out;
    }

    public static JSONArray getJA_A(JSONArray json, int index){
        try {
            return json.getJSONArray(index);
        }catch (Exception e){
            return new JSONArray();
        }
    }

    public static List<String> toListString(JSONArray json){
        List<String> out = new ArrayList<>();
        for (int i = 0; i < json.length(); i++){
            out.add(JSON.getStringJA(json, i));
        }

        return out;
    }

    /**
     * An empty list returns an empty array at once; otherwise the objects are appended in list
     * order.
     */
    public static JSONArray toJArray(List<JSONObject> json){
        JSONArray out = new JSONArray();
        if (json.isEmpty()) return out;
        for (JSONObject object: json){
            out.put(object);
        }

        return out;
    }

    /**
     * Returns the first element, read as an object, for which filter.f returns true, or null if
     * there is none; a non-object element is tested as an empty object.
     */
    public static JSONObject getInArray(JSONArray array, F1<Boolean, JSONObject> filter){
        for (int i = 0; i < array.length(); i++){

            if (filter.f(getJO(array, i))){
                return getJO(array, i);
            }
        }

        return null;
    }

    public static boolean containInArray(JSONArray array, F1<Boolean, JSONObject> filter){
        // A null array gives false; otherwise the loop stops at the first element for which
        // filter.f returns true.
        if (array == null) return false;
        for (int i = 0; i < array.length(); i++){

            if (filter.f(getJO(array, i))){
                return true;
            }
        }

        return false;
    }

    public static boolean containArrayInArray(JSONArray array, F1<Boolean, JSONArray> filter){
        if (array == null) return false;
        for (int i = 0; i < array.length(); i++){

            if (filter.f(getJA_A(array, i))){
                return true;
            }
        }

        return false;
    }

    public static JSONArray filterArray(JSONArray array, F1<Boolean, JSONObject> filter){
        JSONArray out = new JSONArray();
        // Null input returns null rather than an empty array; matching objects keep their order.
        if (array == null) return null;
        JSONObject object;
        for (int i = 0; i < array.length(); i++){
            object = getJO(array, i);

            if (filter.f(object)){
                out.put(object);
            }
        }

        return out;
    }

    /**
     * Copies every element except the one at index, reading each as an object. For [{a},{b},{c}]
     * and index 1 the result is [{a},{c}]. An index outside the array gives a full copy, and a
     * non-object element becomes {}.
     */
    public static JSONArray Remove(JSONArray array, int index){
        JSONArray out = new JSONArray();
        for (int i = 0; i < array.length(); i++){
            if (i != index) {
                out = JSON.put(out, JSON.getJO_A(array, i));
            }
        }

        return out;
    }

    public static JSONArray fromListString(List<String> array){
        JSONArray out = new JSONArray();
        for (String item: array){
            out.put(item);
        }

        return out;
    }

    /**
     * Passes each key to callback.a in the order of the object's key iterator.
     */
    public static void each(JSONObject object, A<String> callback){
        Iterator<String> keys = object.keys();
        while (keys.hasNext()){
            callback.a(keys.next());
        }
    }

    /**
     * Any exception from get, such as an out-of-range index, yields false.
     */
    public static boolean hasKey(JSONArray value, int index){
        try {
            Object check = value.get(index);
            return check != null;
        }catch (Exception e){
            return false;
        }
    }

    public static boolean hasKey(JSONObject value, String key){
        try {
            Object check = value.get(key);
            return check != null;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Shuffles a list of indices rather than the array, then writes value[indices[i]] into slot i
     * of a new array, leaving the input unchanged. For [x,y,z] with shuffled indices [2,0,1] the
     * result is [z,x,y].
     */
    public static JSONArray shuffleArray(JSONArray value){
        JSONArray out = new JSONArray();
        ArrayList<Integer> indices = new ArrayList<>(value.length());
        for (int i = 0; i < value.length(); i++){
            indices.add(i);
        }

        Collections.shuffle(indices);

        for (int i = 0; i < indices.size(); i++){
            try {
                out.put(i, value.get(indices.get(i)));
            }catch (Exception ignore) {}
        }

        return out;
    }
}
