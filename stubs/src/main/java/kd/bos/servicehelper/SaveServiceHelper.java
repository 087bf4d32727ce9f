// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Saves rows to the host's data: a row without id gets a new one, and only the properties a row
 * carries are written.
 */
public class SaveServiceHelper {

    private static long nextId = 1000L;

    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            String entityName = row.getDataEntityType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
            if (row.getLong("id") == 0L) {
                row.set("id", ++nextId);
            }
            Map<Long, DynamicObject> table = BusinessDataServiceHelper.table(entityName);
            DynamicObject stored = table.computeIfAbsent(row.getLong("id"), id -> new DynamicObject(type));
            for (String property : row.getDataEntityType().getProperties()) {
                stored.set(property, row.get(property));
            }
        }
    }
}
