/*
 * Deletes subledger journal entries for the given bills of one bill type, with JSON parameters.
 */
package kd.fi.ai.service;

import java.util.Set;

/**
 * 删除子分类账（XLA）服务
 */
public interface IDeleteAcctJEService {
    String deleteAcctJE(String billType, Set<Long> billIds, String paramsJson);
}
