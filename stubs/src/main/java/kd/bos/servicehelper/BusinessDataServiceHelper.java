// Stand-in for the host platform: the service loading whole entity rows.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * The first matching row with its entries, or null.
     */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return EntityStore.load(EntityMetadataCache.getDataEntityType(entity), filters);
    }
}
