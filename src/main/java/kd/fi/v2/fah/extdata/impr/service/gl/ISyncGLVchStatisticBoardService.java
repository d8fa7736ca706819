/*
 * Declares one operation that returns the filled voucher statistics board.
 */
package kd.fi.v2.fah.extdata.impr.service.gl;

import kd.fi.v2.fah.extsync.models.FahSyncGLVchStatisticBoard;

/**
 * 同步总账凭证统计看板数据服务
 */
public interface ISyncGLVchStatisticBoardService {

    FahSyncGLVchStatisticBoard syncNoticeBoardData();
}
