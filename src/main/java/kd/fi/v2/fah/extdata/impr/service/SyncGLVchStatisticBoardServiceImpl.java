/*
 * Builds a reconciliation snapshot from general-ledger voucher totals, FAH voucher totals and
 * whether a request task exists, all read through static DAO calls. The snapshot is stored as JSON
 * in a distributed cache under a fixed key and then returned.
 */
package kd.fi.v2.fah.extdata.impr.service;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.logback.LogbackFactory;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.dao.query.voucher.SyncGLVchStatisticBoardDaoImpl;
import kd.fi.v2.fah.extdata.impr.service.gl.ISyncGLVchStatisticBoardService;
import kd.fi.v2.fah.extsync.models.FahSyncGLVchStatisticBoard;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * 同步总账凭证统计看板数据服务实现
 */
public class SyncGLVchStatisticBoardServiceImpl implements ISyncGLVchStatisticBoardService {

    private final static Log log = LogbackFactory.getLog(SyncGLVchStatisticBoardServiceImpl.class);

    /**
     * 同步凭证统计对账结果，并存放至缓存
     */
    @Override
    public FahSyncGLVchStatisticBoard syncNoticeBoardData() {
        FahSyncGLVchStatisticBoard fahSyncGLVchStatisticBoard = new FahSyncGLVchStatisticBoard();

        // 凭证数据对账
        PairTuple<Integer, BigDecimal> voucherCount = SyncGLVchStatisticBoardDaoImpl.getVoucherCount();
        // The pair's key is the voucher count and its value the debit local amount; the FAH pair
        // below uses the same layout.
        fahSyncGLVchStatisticBoard.setGlDatAcount(voucherCount.getKey());
        fahSyncGLVchStatisticBoard.setGlDebitLocAmount(voucherCount.getValue());

        PairTuple<Integer, BigDecimal> fahVoucherCount = SyncGLVchStatisticBoardDaoImpl.getFahVoucherCount();
        fahSyncGLVchStatisticBoard.setFahDatAcount(fahVoucherCount.getKey());
        fahSyncGLVchStatisticBoard.setFahdebitlocamount(fahVoucherCount.getValue());

        // 判断是否存在请求任务
        Boolean isExist = SyncGLVchStatisticBoardDaoImpl.existRequestTask();
        fahSyncGLVchStatisticBoard.setExistrequesttask(isExist);

        // 将结果存放至缓存
        try {
            // Each call overwrites the previous snapshot under the same cache key.
            DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GlManualVoucherFahSyncNoticeBoard);
            distributeCache.put("fahSyncGLVchStatisticBoard", FahSerializeHelper.toJsonString(fahSyncGLVchStatisticBoard));
        } catch (Exception e) {
            log.error("Failed to sync data to cache", e);
        }
        return fahSyncGLVchStatisticBoard;
    }
}
