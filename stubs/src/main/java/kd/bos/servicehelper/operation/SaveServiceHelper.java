// Stand-in for the host platform: the save operation of entity rows.
package kd.bos.servicehelper.operation;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.DBServiceHelper;

public class SaveServiceHelper {

    /**
     * A row with a required field null or blank is not saved and keeps its id; it gives one error
     * under a new primary key. The other rows are saved, a new row getting a new id.
     */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        Set<String> required = EntityMetadataCache.getDataEntityType(entity).getRequiredFields();
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            String missing = required.stream()
                .filter(field -> StringUtils.isBlank(obj.get(field))).findFirst().orElse(null);
            if (missing == null) {
                EntityStore.save(obj);
            }
            else {
                long pk = DBServiceHelper.genGlobalLongId();
                result.addError(pk, String.valueOf(pk), entity + ": the required field " + missing + " is empty.");
            }
        }
        return result;
    }
}
