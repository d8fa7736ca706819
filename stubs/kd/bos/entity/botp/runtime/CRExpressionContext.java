// Stand-in of the host platform: the context an expression is evaluated in (source and target data).
package kd.bos.entity.botp.runtime;

public class CRExpressionContext {
    public CRExpressionContext(Object srcData, Object targetData, Object option) {
    }
}
