// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Loads rows from the host's data. Here the data is one in-memory table an entity, rows by id.
 */
public class BusinessDataServiceHelper {

    static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    /** a new row of the entity: it carries every property, all empty */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * The rows that meet every filter, in the order given ("bo,bsed", "bsed desc"), holding only
     * the selected properties ("id,bsed").
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        MainEntityType selected = new MainEntityType(entityName, Arrays.asList(selectProperties.split("\\s*,\\s*")));
        Stream<DynamicObject> rows = table(entityName).values().stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(f -> f.test(row)));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows = rows.sorted(order(orderBy));
        }
        return rows.map(row -> copy(row, selected)).toArray(DynamicObject[]::new);
    }

    /** the rows of these ids (numbers or text) that exist, with every property */
    public static DynamicObject[] load(Object[] pkArray, MainEntityType type) {
        Map<Long, DynamicObject> table = table(type.getName());
        return Arrays.stream(pkArray).map(pk -> table.get(toId(pk))).filter(Objects::nonNull)
                .map(row -> copy(row, type)).toArray(DynamicObject[]::new);
    }

    /** the host's part: empties every table */
    public static void clear() {
        TABLES.clear();
    }

    static Map<Long, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    static long toId(Object pk) {
        return Long.parseLong(String.valueOf(pk).trim());
    }

    static DynamicObject copy(DynamicObject row, MainEntityType type) {
        DynamicObject copy = new DynamicObject(type);
        for (String property : type.getProperties()) {
            copy.set(property, row.get(property));
        }
        return copy;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.trim().split("\\s*,\\s*")) {
            String[] words = part.split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return order;
    }
}
