// Stand-in for the host platform: the type of a main entity.
package kd.bos.entity;

import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Set<String> requiredFields;

    public MainEntityType(String name, Set<String> requiredFields) {
        super(name);
        this.requiredFields = requiredFields;
    }

    public Set<String> getRequiredFields() {
        return requiredFields;
    }
}
