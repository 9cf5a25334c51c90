// Stand-in for the host platform: the outcome of an entity operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addError(Object pkValue, String title, String message) {
        errors.add(new Info(pkValue, title, message));
    }

    private record Info(Object getPkValue, String getTitle, String getMessage) implements IOperateInfo {
    }
}
