/*
 * Finishes an unlink run in two ways. It writes the resulting bill-to-voucher map back to the
 * bills by registering DapService with a Create operation on a distributed-transaction session, as
 * voucher generation does. It also appends one report row per bill.
 */
package kd.fi.ai.mservice.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.mservice.builder.reporter.ReportHeader;
import kd.fi.ai.util.TccUtil;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 反关联的单据反写与生成报告
 */
public class DapReverseUtil {

    private static final Log logger = LogFactory.getLog(DapReverseUtil.class);

    /**
     * 把反关联后的凭证（单据id --> 凭证）反写到单据：与生成凭证相同，启用分布式事务时登记 DapService 反写
     */
    public static void reverseWriteBack(String billType, Map<Long, Voucher> billToVch) {
        // Returns silently when there is nothing to write or distributed transactions are off, so
        // in those cases no write-back happens here.
        if (billToVch.isEmpty() || !TccUtil.isDtxEnable()) {
            return;
        }
        VoucherParam voucherParam = new VoucherParam();
        voucherParam.setBillEntityNumber(billType);
        voucherParam.setBillVoucherMap(billToVch);
        voucherParam.setVoucherOperation(VoucherOperation.Create);
        // The session is created, routed to the AI database and begun before its business type and
        // info are set and the service is registered.
        ECSession ecSession = DtxFactory.createEC("reverse_voucher");
        ecSession.setDbRoute(FAHCommonConstant.AI);
        ecSession.begin(true);
        ecSession.setBusinessType("dap_" + billType);
        // The business info is the bill ids as strings; for example, the map {12→v} gives ["12"].
        ecSession.setBusinessInfo(billToVch.keySet().stream().map(String::valueOf).collect(Collectors.toList()));
        logger.info("#" + billType + "#reverse invoke DapService");
        ecSession.register("fi", "ai", "DapService", voucherParam);
    }

    /**
     * 每张单据一条报告，status "0" 成功、"1" 失败
     */
    public static void buildReportInfo(String billType, Set<Long> billIds, List<ReportHeader> reports, String status, String message) {
        // An empty billIds adds nothing. The reports list is changed in place.
        for (Long billId : billIds) {
            reports.add(new ReportHeader(billType, billId, status, message));
        }
    }
}
