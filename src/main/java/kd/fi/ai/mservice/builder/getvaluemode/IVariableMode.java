/*
 * Exposes the full dotted field path that a value expression refers to.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

/**
 * 取值表达式引用的变量
 */
public interface IVariableMode {
    String getFullPropName();
}
