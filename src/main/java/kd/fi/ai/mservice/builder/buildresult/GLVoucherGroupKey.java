/*
 * An immutable key of five values that lets hash maps treat two keys with equal fields as one
 * group. equals and hashCode read the same five fields, so they stay consistent.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.Map;
import java.util.Objects;

/**
 * 总账凭证合并键：账簿、凭证字、期间、合并字段值、扩展字段值相同的业务凭证合并为一张总账凭证
 */
public class GLVoucherGroupKey {
    private final long bookId;
    private final long vchTypeId;
    private final long periodId;
    private final String unionFieldValue;
    /**
     * The map must not change while the key sits in a hash map, because hashCode reads its current
     * contents.
     */
    private final Map<String, Object> expandFieldValue;

    public GLVoucherGroupKey(long bookId, long vchTypeId, long periodId, String unionFieldValue, Map<String, Object> expandFieldValue) {
        this.bookId = bookId;
        this.vchTypeId = vchTypeId;
        this.periodId = periodId;
        this.unionFieldValue = unionFieldValue;
        this.expandFieldValue = expandFieldValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GLVoucherGroupKey)) {
            return false;
        }
        GLVoucherGroupKey k = (GLVoucherGroupKey) o;
        // Objects.equals lets null union or expand values match each other, so two keys built as
        // (1, 2, 3, "g", null) are equal.
        return bookId == k.bookId && vchTypeId == k.vchTypeId && periodId == k.periodId
                && Objects.equals(unionFieldValue, k.unionFieldValue) && Objects.equals(expandFieldValue, k.expandFieldValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bookId, vchTypeId, periodId, unionFieldValue, expandFieldValue);
    }
}
