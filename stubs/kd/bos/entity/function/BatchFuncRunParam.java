// Stand-in of the host platform: one call of a platform function that is run in batch: its name and
// arguments.
package kd.bos.entity.function;

import java.util.List;
import java.util.Objects;

public class BatchFuncRunParam {
    private final String funcName;
    private final List<Object> params;

    public BatchFuncRunParam(String funcName, List<Object> params) {
        this.funcName = funcName;
        this.params = params;
    }

    public String getFuncName() {
        return funcName;
    }

    public List<Object> getParams() {
        return params;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BatchFuncRunParam && funcName.equals(((BatchFuncRunParam) o).funcName)
            && Objects.equals(params, ((BatchFuncRunParam) o).params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(funcName, params);
    }
}
