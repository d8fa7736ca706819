// Stand-in of the host platform: a filter on entity properties (dotted paths through base data and
// entries), turned into SQL by the query stand-in.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean expression;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean expression) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.expression = expression;
    }

    public static QFilter sqlExpress(String property, String cp, String sql) {
        return new QFilter(property, cp, sql, true);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as SQL: columns come from resolve, values go to params. */
    public String toSql(Function<String, String> resolve, Function<Object, Object> toParam, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(own(resolve, toParam, params));
        for (QFilter nest : nests) {
            sb.append(" AND ").append(nest.toSql(resolve, toParam, params));
        }
        return sb.append(')').toString();
    }

    private String own(Function<String, String> resolve, Function<Object, Object> toParam, List<Object> params) {
        if ("1".equals(property) && "=".equals(cp) && value != null && "1".equals(value.toString())) {
            return "1=1";
        }
        String column = resolve.apply(property);
        if (expression) {
            return column + " " + cp + " (" + value + ")";
        }
        switch (cp) {
            case "is null":
            case "is not null":
                return column + " " + cp.toUpperCase();
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(column).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(toParam.apply(values.get(i)));
                }
                return sb.append(')').toString();
            // ftlike becomes a plain LIKE with % on both sides, and its value skips toParam,
            // whereas the platform treats ftlike as a full-text match.
            case "ftlike":
                params.add("%" + value + "%");
                return column + " LIKE ?";
            case "like":
            case "not like":
                params.add(toParam.apply(value));
                return column + " " + cp.toUpperCase() + " ?";
            case "==":
                params.add(toParam.apply(value));
                return column + " = ?";
            case "!=":
                params.add(toParam.apply(value));
                return column + " <> ?";
            default:
                if (value == null) {
                    return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(toParam.apply(value));
                return column + " " + cp + " ?";
        }
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
