/*
 * Draws new long primary keys from DB.genLongId, keyed by table name, for biz voucher entries and
 * GL voucher entries.
 */
package kd.fi.ai.cache;

import kd.bos.db.DB;

/**
 * 业务凭证分录、总账凭证分录的主键
 */
public class VchEntryPKGenerator {
    public long genBizVoucherEntryPk() {
        return DB.genLongId("t_ai_bizvoucherentry");
    }

    public long genGlVoucherEntryPk() {
        return DB.genLongId("t_gl_voucherentry");
    }
}
