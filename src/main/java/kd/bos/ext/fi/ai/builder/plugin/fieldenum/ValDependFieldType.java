/*
 * Ways an extension field's value is obtained; Formula is the only one.
 */
package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

/**
 * 凭证模板扩展字段的取值方式。
 */
public enum ValDependFieldType {
    Formula
}
