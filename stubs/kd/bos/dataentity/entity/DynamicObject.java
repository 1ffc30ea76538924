// Stand-in for the platform's data row: one entity's values by case-insensitive property name.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        Object value = get(property);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public LocaleString getLocaleString(String property) {
        Object value = get(property);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        if (!(value instanceof Map)) {
            return new LocaleString(value.toString());
        }
        LocaleString text = new LocaleString();
        ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
        return text;
    }

    /** A new row of the same entity with the same values. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        copy.values.putAll(values);
        return copy;
    }
}
