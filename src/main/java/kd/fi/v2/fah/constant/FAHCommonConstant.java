/*
 * Shared constants for the accounting hub: the ai database route and the default universal-journal
 * scheme id.
 */
package kd.fi.v2.fah.constant;

import kd.bos.db.DBRoute;

/**
 * 核算中心公共常量
 */
public class FAHCommonConstant {

    /**
     * Database route used by the DAOs for change events and sub-ledger queries.
     */
    public static final DBRoute AI = DBRoute.of("ai");

    /** 默认的通用日记账（源数据库）方案Id，可由系统属性 fah.uj.schemeid 指定 */
    private static final long DEFAULT_UNIVERSAL_JOURNAL_SCHEME_ID = Long.getLong("fah.uj.schemeid", 1L);

    /**
     * Long.getLong reads the JVM system property once, when the class loads, and falls back to 1
     * when it is absent or not a number; later changes to the property are not seen.
     */
    public static long getDefault_Universal_Journal_SchemeId() {
        return DEFAULT_UNIVERSAL_JOURNAL_SCHEME_ID;
    }
}
