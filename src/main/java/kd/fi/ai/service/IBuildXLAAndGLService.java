/*
 * Builds events, subledger entries and ledger vouchers for the given bills of one bill type.
 */
package kd.fi.ai.service;

import java.util.Collection;

/**
 * 生成业务事件、子分类账及总账凭证服务
 */
public interface IBuildXLAAndGLService {
    String buildXLAAndGL(String billType, Collection<Long> billIds, String paramStr);
}
