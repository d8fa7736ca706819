/*
 * Declares two queries, each wrapping its answer in FahVLAServiceResult: the registered dimension
 * info of a source system's universal journal, found by source system key, and the sync statistics
 * of one ledger, found by its account key.
 */
package kd.fi.v2.fah.vla.services;

import java.util.List;

import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahUniversalJournalRegDimInfo;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLAServiceResult;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLASyncStatistic;

/**
 * 分户账信息查询服务
 */
public interface FahQueryVLAInfoService {

    FahVLAServiceResult<List<FahUniversalJournalRegDimInfo>> queryUniversalJournalRegDimInfo(String sourceSysKey);

    FahVLAServiceResult<FahVLASyncStatistic> queryVLASyncStatistic(String vlaAcctKey);
}
