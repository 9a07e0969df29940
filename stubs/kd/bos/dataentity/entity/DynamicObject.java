/*
 * Stand-in for the platform's data entity: a map of property values under a type name.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * A dotted name such as accountbank.id reads through the referenced object.
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject)ref).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number)value).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)values.computeIfAbsent(name,
            n -> new DynamicObjectCollection(new DynamicObjectType(n)));
    }

    /**
     * The property values, for the store and for the JSON of the pay logs.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Deep copy, so that what the store holds and what a caller edits stay apart.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> copy.values.put(name, value instanceof DynamicObject
            ? ((DynamicObject)value).copy()
            : value instanceof DynamicObjectCollection ? ((DynamicObjectCollection)value).copy() : value));
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
