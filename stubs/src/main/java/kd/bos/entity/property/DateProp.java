// Stand-in for the host platform: a date field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

    public DateProp(String name) {
        super(name, Date.class);
    }
}
