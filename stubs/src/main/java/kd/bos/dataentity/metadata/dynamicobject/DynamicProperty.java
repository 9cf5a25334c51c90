// Stand-in for the host platform: a field of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    private final String name;
    private final Class<?> type;

    public DynamicProperty(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return type;
    }
}
