// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * A row of one entity type, with values by property name. A row carries the properties of its
 * type: a row loaded with a select list has a type holding only those. Reading or writing a
 * property the row does not carry throws, as in the host.
 */
public class DynamicObject {

    private final MainEntityType dataEntityType;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        check(name);
        return values.get(name);
    }

    public void set(String name, Object value) {
        check(name);
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** 0 when empty */
    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    /** false when empty */
    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) value;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    private void check(String name) {
        if (!dataEntityType.getProperties().contains(name)) {
            throw new IllegalArgumentException(dataEntityType.getName() + " row does not carry the property " + name);
        }
    }
}
