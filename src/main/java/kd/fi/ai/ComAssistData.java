/*
 * Immutable value of one assistant-accounting entry, compared by all three fields.
 */
package kd.fi.ai;

import java.util.Objects;

/**
 * 一项辅助核算明细：序号、值来源、值
 */
public class ComAssistData {
    private final int seq;
    private final String valueSource;
    private final Object value;

    public ComAssistData(int seq, String valueSource, Object value) {
        this.seq = seq;
        this.valueSource = valueSource;
        this.value = value;
    }

    public int getSeq() { return seq; }
    public String getValueSource() { return valueSource; }
    public Object getValue() { return value; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComAssistData)) {
            return false;
        }
        ComAssistData d = (ComAssistData) o;
        // value is compared with its own equals, so values whose class lacks equals match only the
        // same instance; ComAssistResultDataCol equality relies on this.
        return seq == d.seq && Objects.equals(valueSource, d.valueSource) && Objects.equals(value, d.value);
    }

    @Override
    public int hashCode() {
        // The hash follows the same three fields as equals.
        return Objects.hash(seq, valueSource, value);
    }
}
