/*
 * Equality and hash follow the list contents in order, so the list must not change while the
 * object sits as a key in a hash map.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 分录的辅助核算明细集合，参与分录合并键
 */
public class ComAssistResultDataCol {
    private final List<ComAssistData> result = new ArrayList<>();

    public List<ComAssistData> getResult() {
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComAssistResultDataCol && result.equals(((ComAssistResultDataCol) o).result);
    }

    @Override
    public int hashCode() {
        return result.hashCode();
    }
}
