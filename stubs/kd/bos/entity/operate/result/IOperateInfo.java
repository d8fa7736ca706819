// Stand-in of the host platform: a message of an operation about one object.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
