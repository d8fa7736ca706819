/*
 * Reads and writes ledger metadata on the AI route, and the ledger table and sync status on the
 * scheme's output route. The output route is looked up on each call, from ledger id to scheme to
 * database-system route key. Registration creates a structure model whose fields must be
 * registered dimensions of the source journal, then a disabled ledger model, then filter entries
 * stored as SQL fragments with JSON parameters. buildFilterWhere later turns those entries back
 * into a where clause for counting source rows. Checks that fail return 0 or false, and a failed
 * table drop is returned as a message.
 */
package kd.fi.vla.fah.dao.vla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahVLASyncStatusEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahUniversalJournalRegDimInfo;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLASyncStatistic;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVlaBaseInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.vla.services.models.FahVLASchemaModel;

/**
 * 分户账数据访问：方案、结构模型（维度字段）、分户账模型、过滤条件、登记维度和同步状态。
 * 分户账表（t_fah_vla_分户账Id）和同步状态表在方案的输出库中，其余在核算中心库中。
 */
public class FahVLAAccountServiceDao {

    /** 源通用日记账表 */
    public static final String UNIVERSAL_JOURNAL_TABLE = "t_fah_universal_journal";
    /**
     * Algorithm key passed to each DB.queryDataSet call in this class.
     */
    private static final String ALGO_KEY = FahVLAAccountServiceDao.class.getName();

    public static FahVLASchemaModel queryVLASysService(String sysKey) {
        try (DataSet dataSet = DB.queryDataSet(ALGO_KEY, FAHCommonConstant.AI,
                "select fid, fsrcujdbid from t_fah_vla_scheme where fcreatesrcsys = ?", new Object[]{sysKey})) {
            // Gives null when no scheme was created by this source system; if several match, only
            // the first row read is used.
            if (!dataSet.hasNext()) {
                return null;
            }
            Row row = dataSet.next();
            return new FahVLASchemaModel(row.getLong("fid"), row.getLong("fsrcujdbid"));
        }
    }

    /** 创建结构模型及其维度字段，字段须为源通用日记账已登记的维度，否则返回 0 */
    public static long createStrucModelConfig(FahVlaBaseInfo vlaInfo, List<String> tableFields, FahVLASchemaModel systemInfo) {
        // Validation runs before any id or row is created, so a rejected call leaves no partial
        // structure; an empty field list passes and gives a structure with no fields.
        if (!queryRegDimKeys(systemInfo.getSrcUJModel().getId()).containsAll(tableFields)) {
            return 0L;
        }
        // The structure takes the ledger number, and its fields get sequence numbers from 0 in
        // list order.
        long strucId = DB.genLongId("t_fah_vla_struc");
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_vla_struc (fid, fnumber) values (?, ?)", new Object[]{strucId, vlaInfo.vlaNumber});
        insertStrucDims(strucId, tableFields, 0);
        return strucId;
    }

    public static long createVlaModel(FahVlaBaseInfo vlaInfo, FahVLASchemaModel systemInfo, long strucId) {
        long vlaId = DB.genLongId("t_fah_vla_model");
        // New ledgers are stored with fenable '0' and stay disabled until setVlaModelEnableStatus
        // sets '1'.
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_vla_model (fid, fnumber, fname, fstrucid, fschemeid, fenable) values (?, ?, ?, ?, ?, '0')",
                new Object[]{vlaId, vlaInfo.vlaNumber, vlaInfo.vlaName, strucId, systemInfo.getId()});
        return vlaId;
    }

    /**
     * 保存过滤条件（转为源通用日记账上的 SQL 条件及其参数）；条件字段须为已登记的维度，否则不保存并返回 false
     * @param replaceExisting 是否先删除已有的过滤条件
     */
    public static boolean createVlaModelFilterEntryData(long vlaId, long strucId, QFilter[] qFilters, boolean replaceExisting) {
        // The allowed fields come from the ledger's own scheme journal, so the ledger row must
        // already exist.
        Set<String> dimKeys = queryRegDimKeys(querySrcUJDBIdOfVla(vlaId));
        long[] entryIds = DB.genLongIds("t_fah_vla_modelentry", qFilters.length);
        List<Object[]> rows = new ArrayList<>(qFilters.length);
        List<String> unknownFields = new ArrayList<>();
        for (int i = 0; i < qFilters.length; i++) {
            List<Object> params = new ArrayList<>();
            // Every property a filter references passes through unchanged, and unregistered ones
            // are collected. DB::toJdbc converts the values, which go into params in placeholder
            // order.
            String sql = qFilters[i].toSql(property -> {
                if (!dimKeys.contains(property)) {
                    unknownFields.add(property);
                }
                return property;
            }, DB::toJdbc, params);
            if (!unknownFields.isEmpty()) {
                // Returning here comes before the delete and the insert, so an invalid filter
                // leaves the stored conditions as they were.
                return false;
            }
            // The index i becomes fseq, which buildFilterWhere sorts by so that fragments and
            // parameter lists line up again.
            rows.add(new Object[]{entryIds[i], vlaId, i, sql, JSON.toJSONString(params)});
        }
        // With an empty qFilters array and replaceExisting true, the stored conditions are deleted
        // and none replace them, so source counts are then unfiltered.
        if (replaceExisting) {
            DB.execute(FAHCommonConstant.AI, "delete from t_fah_vla_modelentry where fid = ?", new Object[]{vlaId});
        }
        DB.executeBatch(FAHCommonConstant.AI, "insert into t_fah_vla_modelentry (fentryid, fid, fseq, fsql, fparams) values (?, ?, ?, ?, ?)", rows);
        return true;
    }

    /** @return [分户账模型Id, 结构模型Id, 方案Id]，不存在时为空数组 */
    public static long[] queryVlaModelId(String vlaKey) {
        try (DataSet dataSet = DB.queryDataSet(ALGO_KEY, FAHCommonConstant.AI,
                "select fid, fstrucid, fschemeid from t_fah_vla_model where fnumber = ?", new Object[]{vlaKey})) {
            // A missing key gives an empty array, not null, so callers check the length before
            // indexing.
            if (!dataSet.hasNext()) {
                return new long[0];
            }
            Row row = dataSet.next();
            return new long[]{row.getLong("fid"), row.getLong("fstrucid"), row.getLong("fschemeid")};
        }
    }

    public static boolean updateVlaModel(FahVlaBaseInfo vlaInfo, long vlaId) {
        // Only the name changes; false means no model row has this id.
        return DB.update(FAHCommonConstant.AI, "update t_fah_vla_model set fname = ? where fid = ?", new Object[]{vlaInfo.vlaName, vlaId}) > 0;
    }

    /**
     * 修改结构模型的维度字段：追加、删除，或都不是时整体替换；追加和替换的字段须为已登记的维度
     */
    public static boolean updateStrucDimEntryData(long vlaId, long strucId, long schemeId, List<String> tableFields,
                                                  boolean appendMode, boolean removeMode) {
        // Removal skips the dimension check, so fields that are no longer registered can still be
        // dropped; removeMode wins when both flags are true.
        if (!removeMode && !queryRegDimKeys(querySrcUJDBIdOfVla(vlaId)).containsAll(tableFields)) {
            return false;
        }
        if (removeMode) {
            DB.executeBatch(FAHCommonConstant.AI, "delete from t_fah_vla_strucentry where fid = ? and ffieldkey = ?",
                    tableFields.stream().map(field -> new Object[]{strucId, field}).collect(Collectors.toList()));
            return true;
        }
        // Replace mode clears all fields first, so existFields below is empty and sequence numbers
        // restart at 0.
        if (!appendMode) {
            DB.execute(FAHCommonConstant.AI, "delete from t_fah_vla_strucentry where fid = ?", new Object[]{strucId});
        }
        List<String> existFields = queryStrucFields(vlaId);
        // Duplicates and fields already present are skipped, and the rest continue the sequence:
        // with existing [a, b], appending [b, c, c] inserts only c, at fseq 2.
        insertStrucDims(strucId, tableFields.stream().filter(field -> !existFields.contains(field)).distinct().collect(Collectors.toList()), existFields.size());
        return true;
    }

    public static String setVlaModelEnableStatus(long vlaId, long strucId) {
        DB.execute(FAHCommonConstant.AI, "update t_fah_vla_model set fenable = '1' where fid = ?", new Object[]{vlaId});
        // Null is the success value, as in the error-message convention of deleteVlaModel.
        return null;
    }

    public static String setVlaModelDisableStatus(long vlaId, long strucId) {
        DB.execute(FAHCommonConstant.AI, "update t_fah_vla_model set fenable = '0' where fid = ?", new Object[]{vlaId});
        return null;
    }

    /** 删除分户账：分户账表、同步状态、过滤条件、模型和结构模型 */
    public static String deleteVlaModel(long vlaId, long strucId) {
        // The table is dropped first; if that fails, its message is returned and no metadata row
        // is deleted.
        String errorMessage = dropVlaTable(vlaId, 0L);
        if (errorMessage != null) {
            return errorMessage;
        }
        // The sync status is deleted before the model row because getVlaOutputRoute reads the
        // scheme id from t_fah_vla_model; this also removes the NotSync row that dropVlaTable just
        // wrote.
        DB.execute(getVlaOutputRoute(vlaId), "delete from t_fah_vla_syncstatus where fvlaid = ?", new Object[]{vlaId});
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_vla_modelentry where fid = ?", new Object[]{vlaId});
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_vla_model where fid = ?", new Object[]{vlaId});
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_vla_strucentry where fid = ?", new Object[]{strucId});
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_vla_struc where fid = ?", new Object[]{strucId});
        return null;
    }

    public static String dropVlaTable(long vlaId, long schemeId) {
        try {
            // if exists lets a ledger whose table was never created be dropped without error.
            DB.execute(getVlaOutputRoute(vlaId), "drop table if exists " + getVlaTableName(vlaId), new Object[0]);
            // After the drop the status becomes NotSync with an empty message; an exception from
            // either step is returned as its message, and null means success.
            saveVlaSyncStatus(vlaId, FahVLASyncStatusEnum.NotSync, "");
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public static FahVLASyncStatistic queryVlaSyncStatistic(long vlaId) {
        FahVLASyncStatistic statistic = new FahVLASyncStatistic();
        List<Object> params = new ArrayList<>();
        String where = buildFilterWhere(vlaId, params);
        // Counts the source journal rows that match the ledger's stored filters, on the AI route.
        statistic.srcDataCount = queryValue("select count(*) from " + UNIVERSAL_JOURNAL_TABLE + where, params.toArray());
        DBRoute outputRoute = getVlaOutputRoute(vlaId);
        // While the ledger table does not exist, vlaDataCount keeps its default.
        if (DB.exitsTable(outputRoute, getVlaTableName(vlaId))) {
            statistic.vlaDataCount = queryValueOn(outputRoute, "select count(*) from " + getVlaTableName(vlaId));
        }
        return statistic;
    }

    /** @return (同步状态, 差异信息)，未同步过时为 null */
    public static Tuple<String, String> queryVlaSyncStatus(long vlaId) {
        try (DataSet dataSet = DB.queryDataSet(ALGO_KEY, getVlaOutputRoute(vlaId),
                "select fstatus, fmsg from t_fah_vla_syncstatus where fvlaid = ?", new Object[]{vlaId})) {
            if (!dataSet.hasNext()) {
                return null;
            }
            Row row = dataSet.next();
            return new Tuple<>(row.getString("fstatus"), row.getString("fmsg"));
        }
    }

    public static FahVLASyncStatusEnum getEnumByType(String type) {
        // Linear search by type code; an unknown or null code gives null.
        return Arrays.stream(FahVLASyncStatusEnum.values()).filter(status -> status.getType().equals(type)).findFirst().orElse(null);
    }

    public static void saveVlaSyncStatus(long vlaId, FahVLASyncStatusEnum status, String msg) {
        DBRoute outputRoute = getVlaOutputRoute(vlaId);
        // Deleting before inserting keeps one status row per ledger, stamped with the current
        // time.
        DB.execute(outputRoute, "delete from t_fah_vla_syncstatus where fvlaid = ?", new Object[]{vlaId});
        DB.execute(outputRoute, "insert into t_fah_vla_syncstatus (fvlaid, fstatus, fmsg, fsynctime) values (?, ?, ?, ?)",
                new Object[]{vlaId, status.getType(), msg, new Date()});
    }

    public static List<FahUniversalJournalRegDimInfo> queryUJRegDimInfo(long srcUJDBId) {
        List<FahUniversalJournalRegDimInfo> dims = new ArrayList<>();
        // Rows whose fschemeid equals the given id are read in fid order.
        try (DataSet dataSet = DB.queryDataSet(ALGO_KEY, FAHCommonConstant.AI,
                "select ffieldkey, fdatatype from t_fah_vla_regdim where fschemeid = ? order by fid", new Object[]{srcUJDBId})) {
            for (Row row : dataSet) {
                FahUniversalJournalRegDimInfo dim = new FahUniversalJournalRegDimInfo();
                dim.fieldKey = row.getString("ffieldkey");
                dim.dataType = row.getString("fdatatype");
                dims.add(dim);
            }
        }
        return dims;
    }

    public static Set<String> queryRegDimKeys(long srcUJDBId) {
        // Only the field keys are kept, as a set for the membership checks during validation.
        return queryUJRegDimInfo(srcUJDBId).stream().map(dim -> dim.fieldKey).collect(Collectors.toSet());
    }

    /** 分户账结构模型的维度字段 */
    public static List<String> queryStrucFields(long vlaId) {
        List<String> fields = new ArrayList<>();
        // The join goes through the model, so a ledger id selects its structure's fields in fseq
        // order.
        try (DataSet dataSet = DB.queryDataSet(ALGO_KEY, FAHCommonConstant.AI, "select e.ffieldkey from t_fah_vla_strucentry e"
                + " inner join t_fah_vla_model m on m.fstrucid = e.fid where m.fid = ? order by e.fseq", new Object[]{vlaId})) {
            dataSet.forEach(row -> fields.add(row.getString("ffieldkey")));
        }
        return fields;
    }

    /** 由分户账的过滤条件生成源通用日记账的 where 子句，参数加入 params */
    public static String buildFilterWhere(long vlaId, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet(ALGO_KEY, FAHCommonConstant.AI,
                "select fsql, fparams from t_fah_vla_modelentry where fid = ? order by fseq", new Object[]{vlaId})) {
            // Entries are read in fseq order, so parameters follow their placeholders. Entries fa
            // = ? with [1] and fb in (?, ?) with [2, 3] give where fa = ? and fb in (?, ?), and
            // params [1, 2, 3].
            for (Row row : dataSet) {
                conditions.add(row.getString("fsql"));
                params.addAll(JSON.parseArray(row.getString("fparams")));
            }
        }
        // The leading space lets the result be appended straight after a table name; with no
        // entries it is an empty string, so nothing is filtered.
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    public static String getVlaTableName(long vlaId) {
        // For example, vlaId 123 gives t_fah_vla_123.
        return "t_fah_vla_" + vlaId;
    }

    /** 分户账方案的输出库路由（数据库系统的路由） */
    public static DBRoute getSchemeOutputRoute(long schemeId) {
        // Follows the scheme's fvlaoutputdbid to a database-system row and uses that row's route
        // key.
        String routeKey = queryValue("select d.fdbroutekey from t_fah_vla_scheme s inner join t_fah_databasesystem d"
                + " on d.fid = s.fvlaoutputdbid where s.fid = ?", schemeId);
        return DBRoute.of(routeKey);
    }

    public static DBRoute getVlaOutputRoute(long vlaId) {
        // Each call makes two lookups, ledger to scheme and then scheme to route; nothing is
        // cached.
        Long schemeId = queryValue("select fschemeid from t_fah_vla_model where fid = ?", vlaId);
        return getSchemeOutputRoute(schemeId);
    }

    static long querySrcUJDBIdOfVla(long vlaId) {
        // Maps a ledger to its scheme's source journal id, which selects the allowed dimension
        // keys.
        return queryValue("select s.fsrcujdbid from t_fah_vla_scheme s inner join t_fah_vla_model m on m.fschemeid = s.fid where m.fid = ?", vlaId);
    }

    private static void insertStrucDims(long strucId, List<String> fields, int startSeq) {
        // Ids are generated in one batch, and sequence numbers run upward from startSeq in list
        // order.
        long[] entryIds = DB.genLongIds("t_fah_vla_strucentry", fields.size());
        List<Object[]> params = new ArrayList<>(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            params.add(new Object[]{entryIds[i], strucId, startSeq + i, fields.get(i)});
        }
        DB.executeBatch(FAHCommonConstant.AI, "insert into t_fah_vla_strucentry (fentryid, fid, fseq, ffieldkey) values (?, ?, ?, ?)", params);
    }

    /** 核算中心库中查询第一行第一列的值 */
    static <T> T queryValue(String sql, Object... params) {
        return queryValueOn(FAHCommonConstant.AI, sql, params);
    }

    @SuppressWarnings("unchecked")
    static <T> T queryValueOn(DBRoute route, String sql, Object... params) {
        // Returns the first column of the first row, or null when no row comes back; the cast is
        // unchecked, so T must match the JDBC type of the column.
        return DB.query(route, sql, params, rs -> rs.next() ? (T) rs.getObject(1) : null);
    }
}
