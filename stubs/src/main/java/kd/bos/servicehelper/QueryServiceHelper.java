// Stand-in for the host platform: the query service over entity tables.
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * Rows of a type holding the selected fields; a base-data field gives its id.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return EntityStore.select(EntityMetadataCache.getDataEntityType(entity), selectFields, filters, null);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        List<Row> rows = EntityStore.select(EntityMetadataCache.getDataEntityType(entity), selectFields, filters,
            orderBy).stream().map(Row::new).collect(Collectors.toList());
        return rows::iterator;
    }
}
