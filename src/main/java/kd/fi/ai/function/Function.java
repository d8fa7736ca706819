/*
 * Formula function call whose parameters may nest other calls. Equality covers name and
 * parameters, so identical calls share one map entry. A static registry of handlers, keyed by
 * name, marks which names run in batches.
 */
package kd.fi.ai.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 凭证模板公式中的一次函数调用：函数名及参数（参数可为内层函数调用）。
 * 同名同参的调用视为同一调用，批量执行时只算一次。
 */
public class Function {
    /**
     * Lookups return null, and isBatchFunction returns false, for names with no registered
     * handler.
     */
    private static final Map<String, IBatchFunctionHandler> BATCH_HANDLERS = new ConcurrentHashMap<>();

    private final String name;
    private final List<Object> params;
    /**
     * Not part of equals, hashCode or deepClone.
     */
    private Function calObject;

    public Function(String name, List<Object> params) {
        this.name = name;
        this.params = params;
    }

    public static IBatchFunctionHandler getBatchFunctionHandler(String name) {
        return BATCH_HANDLERS.get(name);
    }

    public static boolean isBatchFunction(String name) {
        return BATCH_HANDLERS.containsKey(name);
    }

    public String getName() {
        return name;
    }

    public List<Object> getParams() {
        return params;
    }

    public boolean isHasInnerFunction() {
        return params.stream().anyMatch(p -> p instanceof Function);
    }

    /**
     * 内层函数都可批量执行
     */
    public boolean isInnerFunctionBatch() {
        // True when there are no inner calls; f(a, g(b)) is true only if g has a handler.
        return params.stream().filter(p -> p instanceof Function).allMatch(p -> isBatchFunction(((Function) p).getName()));
    }

    public Function deepClone() {
        List<Object> copy = new ArrayList<>(params.size());
        for (Object p : params) {
            // Nested calls are cloned recursively, while other parameters are shared by reference.
            copy.add(p instanceof Function ? ((Function) p).deepClone() : p);
        }
        return new Function(name, copy);
    }

    public Function getCalObject() {
        return calObject;
    }

    public void setCalObject(Function calObject) {
        this.calObject = calObject;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Function && name.equals(((Function) o).name) && params.equals(((Function) o).params);
    }

    @Override
    public int hashCode() {
        // Hashes the params list, so changing it after the call is used as a map key loses that
        // entry.
        return Objects.hash(name, params);
    }
}
