// Stand-in for the host platform: an entity type, its fields in order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    /**
     * Every type starts with its primary key "id".
     */
    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new DynamicProperty("id", Long.class));
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
