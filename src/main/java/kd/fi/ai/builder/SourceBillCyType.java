/*
 * Marker type with a single constant, UnKnown, which SourceBillInfo uses as its default.
 */
package kd.fi.ai.builder;

public enum SourceBillCyType {
    UnKnown
}
