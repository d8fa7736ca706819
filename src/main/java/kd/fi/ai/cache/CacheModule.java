package kd.fi.ai.cache;

/**
 * 缓存模块
 */
public enum CacheModule {
    /** 总账手工凭证同步看板 */
    GlManualVoucherFahSyncNoticeBoard
}
