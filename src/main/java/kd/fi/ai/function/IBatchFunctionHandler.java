/*
 * Runs all calls of one name together and returns each call's value keyed by that call.
 */
package kd.fi.ai.function;

import java.util.Map;
import java.util.Set;

/**
 * 批量执行同名函数的全部调用，返回各调用的值
 */
public interface IBatchFunctionHandler {
    Map<Function, Object> execute(Set<Function> functions);
}
