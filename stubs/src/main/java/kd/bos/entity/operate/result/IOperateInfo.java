// Stand-in for the host platform: one error of an entity operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getTitle();

    String getMessage();
}
