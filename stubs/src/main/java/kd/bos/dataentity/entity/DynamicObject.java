// Stand-in for the host platform: one entity row, its values kept by field name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject {
    private static final Map<Class<?>, Object> DEFAULTS =
        Map.of(Long.class, 0L, Integer.class, 0, BigDecimal.class, BigDecimal.ZERO, Boolean.class, false);

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            values.put(property.getName(), property instanceof DynamicCollectionProperty
                ? new DynamicObjectCollection(((DynamicCollectionProperty)property).getItemType())
                : DEFAULTS.get(property.getPropertyType()));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        return values.get(property(name).getName());
    }

    /**
     * A base-data field x, also reached as x_id, keeps the referenced id: a number, or the id of
     * the given row.
     */
    public void set(String name, Object value) {
        DynamicProperty property = property(name);
        if (property instanceof BasedataProp) {
            // A base-data field keeps only the referenced id as a long here, even when a row is
            // given. The platform's DynamicObject keeps the referenced row itself.
            value = value instanceof DynamicObject ? ((DynamicObject)value).getLong("id") : toLong(value);
        }
        values.put(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int)getLong(name);
    }

    public Date getDate(String name) {
        return (Date)get(name);
    }

    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(String.valueOf(get(name)));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)get(name);
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            property = ref instanceof BasedataProp ? ref : null;
        }
        if (property == null) {
            throw new IllegalArgumentException("No field " + name + " in " + type.getName());
        }
        return property;
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString());
    }
}
