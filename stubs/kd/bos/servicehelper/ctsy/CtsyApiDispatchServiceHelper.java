// Stand-in of the host platform: the cross-tenant API. The other tenant is a second H2 database
// whose URL is the system property fi.master.db.url; the API paths the product calls are answered
// from that database's tracker table (t_ai_daptracker, rows not reversed). Its tables are created from
// the same entity declarations as this tenant's.
package kd.bos.servicehelper.ctsy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.Schema;

public class CtsyApiDispatchServiceHelper {
    private static final Log log = LogFactory.getLog(CtsyApiDispatchServiceHelper.class);
    private static final Set<String> CREATED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final String TRACKER = "select fbilltype, fsourcebillid, fvoucherid from t_ai_daptracker where freverseflag = '0'";

    public static String get(String tenantId, String accountId, String url, Map<String, Object> param) {
        log.info("ctsy get {} {} {} {}", tenantId, accountId, url, param);
        if (!"v2/ai/ai_daptracker/queryBill".equals(url)) {
            return fail("unknown api: " + url);
        }
        int pageSize = Integer.parseInt(String.valueOf(param.get("pageSize")));
        int pageNo = Integer.parseInt(String.valueOf(param.get("pageNo")));
        List<Object[]> links;
        try {
            links = query(TRACKER + " and fvoucherid = ? order by fbilltype, fsourcebillid limit ? offset ?",
                Long.parseLong(String.valueOf(param.get("voucherid"))), pageSize + 1, (pageNo - 1) * pageSize);
        } catch (SQLException e) {
            return fail(e.getMessage());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] link : links.subList(0, Math.min(pageSize, links.size()))) {
            Map<String, Object> row = new LinkedHashMap<>();
            MainEntityType type = EntityMetadataCache.getDataEntityType((String) link[0]);
            row.put("billtype_number", link[0]);
            row.put("billtype_name", type == null ? link[0] : type.getDisplayName().getLocaleValue());
            row.put("sourcebillid", String.valueOf(link[1]));
            rows.add(row);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rows", rows);
        data.put("lastPage", links.size() <= pageSize);
        return ok(data);
    }

    public static String post(String tenantId, String accountId, String url, String body) {
        log.info("ctsy post {} {} {} {}", tenantId, accountId, url, body);
        boolean byVoucher = "v2/ai/queryBillByVchIds".equals(url);
        if (!byVoucher && !"v2/ai/queryDapTracker".equals(url)) {
            return fail("unknown api: " + url);
        }
        Collection<?> ids = JSONObject.parseObject(body).getJSONArray("voucherIds");
        if (ids == null || ids.isEmpty()) {
            return ok("");
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        List<Object[]> links;
        try {
            links = query(TRACKER + " and fvoucherid in (" + in + ")", ids.toArray());
        } catch (SQLException e) {
            return fail(e.getMessage());
        }
        // queryBillByVchIds: voucher id -> bill type -> bill ids; queryDapTracker: bill type -> voucher id -> bill ids
        Map<String, Map<String, Set<Long>>> data = new LinkedHashMap<>();
        for (Object[] link : links) {
            String voucherId = String.valueOf(link[2]);
            String outer = byVoucher ? voucherId : (String) link[0];
            String inner = byVoucher ? (String) link[0] : voucherId;
            data.computeIfAbsent(outer, k -> new LinkedHashMap<>()).computeIfAbsent(inner, k -> new LinkedHashSet<>()).add((Long) link[1]);
        }
        return ok(data.isEmpty() ? "" : JSON.toJSONString(data));
    }

    private static List<Object[]> query(String sql, Object... params) throws SQLException {
        String url = System.getProperty("fi.master.db.url");
        if (url == null) {
            throw new SQLException("the other tenant's database is not set (fi.master.db.url)");
        }
        List<Object[]> links = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            if (CREATED.add(url)) {
                Schema.createTables(c);
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        links.add(new Object[]{rs.getString(1), rs.getLong(2), rs.getLong(3)});
                    }
                }
            }
        }
        return links;
    }

    private static String ok(Object data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("status", true);
        reply.put("data", data);
        return JSON.toJSONString(reply);
    }

    private static String fail(String message) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("status", false);
        reply.put("message", message);
        return JSON.toJSONString(reply);
    }
}
