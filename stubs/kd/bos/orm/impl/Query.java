// Stand-in of the host platform: turns selected fields, filters and order of an entity into one SQL
// query, joining entry tables and base-data tables along dotted paths.
package kd.bos.orm.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class Query {
    private final MainEntityType type;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> aliases = new HashMap<>();
    private final Map<String, EntityType> aliasTypes = new HashMap<>();

    public Query(MainEntityType type) {
        this.type = type;
        aliases.put("", "t0");
        aliasTypes.put("t0", type);
    }

    /** The SQL column of a property path such as billno, org.number or entries.account.id. */
    public String column(String path) {
        String[] segments = path.trim().split("\\.");
        String prefix = "";
        String alias = "t0";
        EntityType current = type;
        for (int i = 0; i < segments.length; i++) {
            String seg = segments[i];
            boolean last = i == segments.length - 1;
            DynamicProperty p = current.getProperty(seg);
            if (p == null && seg.endsWith("_id")) {
                p = current.getProperty(seg.substring(0, seg.length() - 3));
            }
            if (p == null) {
                throw new IllegalArgumentException("property " + path + " is not declared on " + type.getName());
            }
            prefix = prefix + "." + p.getName();
            if (p instanceof EntryProp) {
                EntryType entry = ((EntryProp) p).getItemType();
                alias = join(prefix, entry, entry.getParentColumn(), alias + "." + current.getKeyColumn());
                current = entry;
                if (last) {
                    return alias + "." + entry.getKeyColumn();
                }
            } else if (p instanceof BasedataProp && !last && Schema.find(((BasedataProp) p).getBaseEntityId()) != null) {
                MainEntityType ref = Schema.find(((BasedataProp) p).getBaseEntityId());
                alias = join(prefix, ref, "fid", alias + "." + p.getAlias());
                current = ref;
            } else {
                return alias + "." + p.getAlias();
            }
        }
        return alias + "." + current.getKeyColumn();
    }

    private String join(String prefix, EntityType joined, String joinedColumn, String onColumn) {
        String alias = aliases.get(prefix);
        if (alias == null) {
            alias = "t" + aliases.size();
            aliases.put(prefix, alias);
            aliasTypes.put(alias, joined);
            joins.append(" LEFT JOIN ").append(joined.getAlias()).append(' ').append(alias).append(" ON ")
                .append(alias).append('.').append(joinedColumn).append(" = ").append(onColumn);
        }
        return alias;
    }

    public static Object toParam(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return DB.toJdbc(v);
    }

    private String where(QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.toSql(this::column, Query::toParam, params));
                }
            }
        }
        return sb.toString();
    }

    private String order(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" ORDER BY ");
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            sb.append(sb.length() > 10 ? ", " : "").append(column(parts[0])).append(parts.length > 1 ? " " + parts[1] : "");
        }
        return sb.toString();
    }

    /** Rows of the selected fields ("path", "path alias" or "path as alias", comma separated). */
    public static List<Map<String, Object>> rows(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        Query q = new Query(Schema.get(entityName));
        List<String> names = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts.length == 3 ? parts[2] : parts.length == 2 ? parts[1] : parts[0];
            select.append(names.isEmpty() ? "" : ", ").append(q.column(parts[0])).append(" AS c").append(names.size());
            names.add(alias);
        }
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String sql = "SELECT " + select + " FROM " + q.type.getAlias() + " t0" + q.joins + where + q.order(orderBy)
            + (top > 0 ? " LIMIT " + top : "");
        return DB.query(DBRoute.of(q.type.getDBRouteKey()), sql, params.toArray(), rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 0; i < names.size(); i++) {
                    Object v = rs.getObject(i + 1);
                    row.put(names.get(i), v instanceof Timestamp ? new java.util.Date(((Timestamp) v).getTime()) : v);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The ids of the entity's rows that pass the filters, each once. */
    public static List<Object> ids(String entityName, QFilter[] filters, String orderBy, int top) {
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : rows(entityName, "id", filters, orderBy, -1)) {
            ids.add(row.get("id"));
            if (top > 0 && ids.size() >= top) {
                break;
            }
        }
        return new ArrayList<>(ids);
    }
}
