// Stand-in of the host platform: one call of a platform function that is run in batch: its name.
package kd.bos.entity.function;

public class BatchFuncRunParam {
    private String funcName;

    public String getFuncName() {
        return funcName;
    }
}
