// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on a property, with more joined by and(). The compare is "=", "!=", "<>" or "in"
 * (a collection, an array or one value). Numbers compare as longs, other values as text.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
    }

    /** the data access's part: whether a stored row meets this condition and those joined to it */
    public boolean test(DynamicObject row) {
        Object rowValue = row.get(property);
        boolean result;
        switch (cp) {
            case "=":
                result = same(rowValue, value);
                break;
            case "!=":
            case "<>":
                result = !same(rowValue, value);
                break;
            case "in":
                result = values().stream().anyMatch(v -> same(rowValue, v));
                break;
            // Other compares throw here, unlike the platform's QFilter, which also takes ">", "<"
            // and "like".
            default:
                throw new UnsupportedOperationException("compare " + cp);
        }
        return result && ands.stream().allMatch(f -> f.test(row));
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }
}
