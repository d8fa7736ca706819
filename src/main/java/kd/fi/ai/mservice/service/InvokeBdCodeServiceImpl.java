/*
 * Reads illustrative-dimension base data for voucher building. It resolves a dimension type by id
 * through BaseDataLoader and fails with a message the caller supplies when the type is missing. It
 * also finds the dimension group an account references and lists the item ids inside a group.
 */
package kd.fi.ai.mservice.service;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AsstactType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 说明性维度：维度类型、科目引用的说明性维度组及组内维度
 */
public class InvokeBdCodeServiceImpl {

    /**
     * The Supplier runs only when the type is missing, so building the message costs nothing on
     * the success path.
     */
    public static AsstactType loadIllusAsstactType(IBuildVchContext ctx, String id, Supplier<String> notFoundMessage) {
        AsstactType type = BaseDataLoader.loadItemType(ctx, "bd_illusasstacttype", id);
        if (type == null) {
            throw new KDBizException(notFoundMessage.get());
        }
        return type;
    }

    /** 科目引用的说明性维度组，没有时为 0 */
    public static Long queryAllRefAccount(IBuildVchContext ctx, long orgId, long accountId) {
        // Only accountId filters the query. A missing account row gives 0L rather than null, so
        // callers can test the result against 0.
        DynamicObject row = QueryServiceHelper.queryOne("bd_accountview", "illusgroup", new QFilter("id", "=", accountId).toArray());
        return row == null ? 0L : row.getLong("illusgroup");
    }

    /** 说明性维度组内的维度id */
    public static Set<Long> getBdDescAssGroupInfo(IBuildVchContext ctx, Long groupId) {
        // The LinkedHashSet keeps items in the order the query returns them and drops duplicate
        // ids.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_illusgroup", "entries.illusitem", new QFilter("id", "=", groupId).toArray())) {
            // Entry rows with no item read as 0 and are skipped, so a group with no items gives an
            // empty set.
            if (row.getLong("entries.illusitem") != 0L) {
                ids.add(row.getLong("entries.illusitem"));
            }
        }
        return ids;
    }
}
