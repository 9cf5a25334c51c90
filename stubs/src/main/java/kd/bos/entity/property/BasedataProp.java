// Stand-in for the host platform: a reference to a base-data row, held as its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name) {
        super(name, Long.class);
    }
}
