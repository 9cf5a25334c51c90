/*
 * Reads the origin systems that vouchers come from.
 */
package kd.fi.evp.common;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OriginSystemServiceHelper {

    /**
     * 默认来源系统ID；没有默认来源系统时为 0
     */
    public static long getDefaultSystemId() {
        DynamicObjectCollection systems = QueryServiceHelper.query("evp_originsystem", "id",
            new QFilter("isdefault", "=", true).toArray());
        // If several systems are flagged as default, the first row returned wins. When none is
        // flagged the result is 0, which callers must treat as no default rather than as an id.
        return systems.isEmpty() ? 0L : systems.get(0).getLong("id");
    }
}
