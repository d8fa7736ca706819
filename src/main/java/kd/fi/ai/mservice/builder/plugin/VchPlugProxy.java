/*
 * Holds the voucher plugins created for one source bill and passes each event to them in list
 * order. It also groups static helpers for general-ledger vouchers. The constructor takes the
 * bill's plugin definitions, adds the voucher-extension definition at the end when one exists,
 * skips disabled definitions and creates each plugin by class name through its no-argument
 * constructor. Every static helper uses the code-rule entity from FahOptimizeControlPanel as the
 * voucher entity. setVoucherId links business vouchers to general-ledger vouchers through two
 * group maps, and the save, operate, delete and query helpers act on that entity by id.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BookTasksResult;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.VoucherSaveHelper;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * 源单的凭证生成插件（按插件列表顺序）及其事件；总账凭证的入库、编号、操作与查询（凭证实体为编码规则实体）
 */
public class VchPlugProxy {
    /**
     * The order is the definition order, with the extension plugin last, and events reach the
     * plugins in that order.
     */
    private final List<AbstractVchPlugin> plugins = new ArrayList<>();

    public VchPlugProxy(SourceBillInfo sourceBill) {
        // The list is copied so that adding the extension definition does not change the bill's
        // own list.
        List<Plugin> defines = new ArrayList<>(sourceBill.getPluginDefines());
        if (sourceBill.getVchExtPluginDefine() != null) {
            defines.add(sourceBill.getVchExtPluginDefine());
        }
        for (Plugin define : defines) {
            if (!define.isEnabled()) {
                continue;
            }
            try {
                // A class that is missing, has no accessible no-argument constructor, fails to
                // construct or is not an AbstractVchPlugin stops construction with a business
                // exception that names the class.
                plugins.add((AbstractVchPlugin) Class.forName(define.getClassName()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new KDBizException("voucher plugin " + define.getClassName() + ": " + e.getMessage());
            }
        }
    }

    public void FireBuildBillFilter(BuildBillFilterEventArgs e) {
        // Every plugin gets the same event object, so filters added by earlier plugins are visible
        // to later ones.
        plugins.forEach(p -> p.buildBillFilter(e));
    }

    public void fireValidataVoucher(ValidateVoucherEventArgs e) {
        plugins.forEach(p -> p.validateVoucher(e));
    }

    private static String voucherEntity() {
        return FahOptimizeControlPanel.getCodeRuleEntity();
    }

    /** 凭证所在的实体（编码规则实体） */
    public static String getVoucherEntity(Long voucherId) {
        // The voucher id is not used; every voucher resolves to the same code-rule entity.
        return voucherEntity();
    }

    /** 预览凭证使用的实体 */
    public static String getPreviewVoucherEntity(Long orgId, Long bookTypeId) {
        return voucherEntity();
    }

    /**
     * 为总账凭证分配id，并把id写到合并进该凭证的业务凭证（新生成的和追加的历史业务凭证）上
     */
    public static void setVoucherId(List<IVoucher<?>> glVouchers, ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        Map<String, GLVoucher> byGuid = new HashMap<>(glVouchers.size());
        for (IVoucher<?> voucher : glVouchers) {
            // Ids that already exist are kept; only unsaved vouchers, marked by id 0, get a new id
            // from the t_gl_voucher sequence.
            if (voucher.getId() == 0L) {
                voucher.setId(DB.genLongId("t_gl_voucher"));
            }
            // Every element must be a GLVoucher for this cast, and a guid that occurs again
            // replaces the earlier entry.
            byGuid.put(voucher.getTmpGuid(), (GLVoucher) voucher);
        }
        BookTasksResult bookResult = taskResult.getBookResult();
        // New and historical business vouchers are linked in the same way.
        List<BizVoucher> bizVouchers = new ArrayList<>(bookResult.getNewBizVouchers().values());
        bizVouchers.addAll(bookResult.getHistBizVouchers().values());
        for (BizVoucher bizVoucher : bizVouchers) {
            // The lookup has two steps: business voucher guid to GL group, then GL group to GL
            // voucher guid. For example, business voucher B1 maps to group G1, G1 maps to guid X,
            // and the voucher with guid X supplies the id. A miss at either step leaves the
            // business voucher unchanged.
            String glGroup = bookResult.getBizGroupToGlMap().get(bizVoucher.getTmpGuid());
            GLVoucher glVoucher = glGroup == null ? null : byGuid.get(bookResult.getGlGroupToGlMap().get(glGroup));
            if (glVoucher != null) {
                bizVoucher.setBuildGlVoucher(true);
                bizVoucher.setGlVoucherId(glVoucher.getId());
            }
        }
    }

    /** 总账凭证编号 */
    public static void setGlvoucherBillNo(List<IVoucher<?>> vouchers, List<?> reservedNumbers, ISingleTaskContext taskContext) {
        // Numbering is handed to DapBillnoUtil for the code-rule entity.
        DapBillnoUtil.setGLVoucherBillNo(voucherEntity(), vouchers, taskContext);
    }

    /** 凭证未能入库时放弃已申请的编号 */
    public static void reyGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
        // This only clears the number on each voucher object in memory and persists nothing.
        vouchers.forEach(v -> v.setNumber(null));
    }

    public static DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext) {
        return voucher.toDynamicObjectVoucher(taskContext);
    }

    /** 直接保存总账凭证，返回保存的凭证 */
    public static Object[] saveGlvoucher(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
        List<DynamicObject> objs = new ArrayList<>(vouchers.size());
        vouchers.forEach(v -> objs.add(v.toDynamicObjectVoucher(taskContext)));
        // All vouchers are saved under the first voucher's org and period, so the list has to
        // share one org and period. An empty list saves nothing and returns an empty array.
        if (!vouchers.isEmpty()) {
            VoucherSaveHelper.saveGLVouchers(vouchers.get(0).getOrgId(), vouchers.get(0).getPeriodId(), objs);
        }
        // The returned array holds the IVoucher objects, not the DynamicObjects that were built.
        return vouchers.toArray();
    }

    /** 对总账凭证执行操作（保存、提交） */
    public static OperationResult excuteOperationResult(ISingleTaskContext taskContext, String operation, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operation, voucherEntity(), ids, option);
    }

    /** 删除总账凭证（先反审核、取消复核、反过账） */
    public static void deleteVoucher(ISingleTaskContext taskContext, Set<Object> ids) {
        if (!ids.isEmpty()) {
            // An empty set makes no call. Deletion uses the delete options that BuildVoucherUtils
            // builds.
            BuildVoucherUtils.invokeDeleteVoucherOpt(voucherEntity(), ids, BuildVoucherUtils.createDeleteVoucherOpt());
        }
    }

    /** 总账凭证的 id、编号 */
    public static DataSet getSubmitVoucherDataset(List<Object> voucherIds, ISingleTaskContext taskContext) {
        // The class name is used as the query tag, and the result has the columns id and billno.
        return QueryServiceHelper.queryDataSet(VchPlugProxy.class.getName(), voucherEntity(), "id,billno",
                new QFilter("id", "in", voucherIds).toArray(), null);
    }

    /** 总账凭证的指定字段 */
    public static DataSet getVoucherDataset(String fields, List<Long> voucherIds, ISingleTaskContext taskContext) {
        return QueryServiceHelper.queryDataSet(VchPlugProxy.class.getName(), voucherEntity(), fields,
                new QFilter("id", "in", voucherIds).toArray(), null);
    }
}
