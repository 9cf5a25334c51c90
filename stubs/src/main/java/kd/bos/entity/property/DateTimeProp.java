// Stand-in for the host platform: a date-and-time field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name) {
        super(name, Date.class);
    }
}
