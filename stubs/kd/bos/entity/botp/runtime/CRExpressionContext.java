// Stand-in of the host platform: the context an expression is evaluated in (source and target data).
package kd.bos.entity.botp.runtime;

public class CRExpressionContext {
    private final Object srcData;
    private final Object targetData;
    private final Object option;

    public CRExpressionContext(Object srcData, Object targetData, Object option) {
        this.srcData = srcData;
        this.targetData = targetData;
        this.option = option;
    }

    public Object getSrcData() {
        return srcData;
    }
}
