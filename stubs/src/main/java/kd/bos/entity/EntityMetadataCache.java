// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * The entities' metadata by name. The host reads it from its designer; here the example
 * registers it.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            throw new IllegalArgumentException("no entity " + name);
        }
        return type;
    }
}
