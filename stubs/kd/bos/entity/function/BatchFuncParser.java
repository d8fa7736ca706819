// Stand-in of the host platform: runs platform functions in batch. The stand-in platform offers no
// batch functions, so a call it does not know gets no result.
package kd.bos.entity.function;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.CRExpressionContext;

public class BatchFuncParser {
    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> params, CRExpressionContext context, Object funcLib) {
        Map<BatchFuncRunParam, Object> result = new HashMap<>(params.size());
        for (BatchFuncRunParam param : params) {
            result.put(param, null);
        }
        return result;
    }
}
