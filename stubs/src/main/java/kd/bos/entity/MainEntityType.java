// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.entity;

import java.util.Arrays;
import java.util.List;

/**
 * An entity's metadata: its name and its property names.
 */
public class MainEntityType {

    private final String name;
    private final List<String> properties;

    public MainEntityType(String name, List<String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public MainEntityType(String name, String... properties) {
        this(name, Arrays.asList(properties));
    }

    public String getName() {
        return name;
    }

    public List<String> getProperties() {
        return properties;
    }
}
