/*
 * Serves two VLA queries, each wrapping its answer in a FahVLAServiceResult tagged with the
 * invoked service name. The registration-dimension query resolves the source system key to its
 * registered system and returns the dimensions registered for its universal journal. The
 * sync-statistic query first resolves the account key to model ids through FahVLAAccountServiceDao. It then loads statistics and the current status by
 * the account id from that lookup, so the later DAO calls depend on the first one succeeding.
 */
package kd.fi.v2.fah.vla.services;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahUniversalJournalRegDimInfo;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLAServiceResult;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLASyncStatistic;
import kd.fi.v2.fah.vla.services.models.FahVLASchemaModel;
import kd.fi.vla.fah.dao.vla.FahVLAAccountServiceDao;

public class FahQueryVLAInfoServiceImpl implements FahQueryVLAInfoService {

    /**
     * 查询业务字段、分录和核算维度信息
     *
     * @param sourceSysKey 源系统标识
     * @return 查询结果
     */
    @Override
    public FahVLAServiceResult<List<FahUniversalJournalRegDimInfo>> queryUniversalJournalRegDimInfo(String sourceSysKey) {
        FahVLAServiceResult<List<FahUniversalJournalRegDimInfo>> result = new FahVLAServiceResult<>();
        result.invokeServiceName = "queryUniversalJournalRegDimInfo";
        result.resultData = Collections.emptyList();
        FahVLASchemaModel systemInfo = FahVLAAccountServiceDao.queryVLASysService(sourceSysKey);
        if (systemInfo == null) {
            result.completed(FahServiceResultStatusEnum.Failed)
                    .setMsg("queryVLASysService failed sourceSysKey:[" + sourceSysKey + "] not exist");
            return result;
        }
        result.schemeId = systemInfo.getSrcUJModel().getId();
        result.resultData = FahVLAAccountServiceDao.queryUJRegDimInfo(systemInfo.getSrcUJModel().getId());
        result.completed(FahServiceResultStatusEnum.Success);
        return result;
    }

    /**
     * 获取单据分类账同步状态和统计信息
     */
    @Override
    public FahVLAServiceResult<FahVLASyncStatistic> queryVLASyncStatistic(String vlaAcctKey) {
        FahVLAServiceResult<FahVLASyncStatistic> result = new FahVLAServiceResult<>();
        result.invokeServiceName = "queryVLASyncStatistic";
        result.resultData = new FahVLASyncStatistic();
        // Status starts as Success and becomes Failed only when the id lookup returns an empty
        // array; in that case the result returns at once with the default empty statistic and no
        // ids set.
        result.resultStatus = FahServiceResultStatusEnum.Success;
        // 0：vlaAccountId 2：schemeId
        long[] ids = FahVLAAccountServiceDao.queryVlaModelId(vlaAcctKey);
        if (ids.length < 1) {
            result.completed(FahServiceResultStatusEnum.Failed)
                    .setMsg("queryVlaModelId failed vlaAcctKey:[" + vlaAcctKey + "] not exist");
            return result;
        }
        result.schemeId = ids[2];
        result.vlaAccountId = ids[0];
        result.vlaAccountKey = vlaAcctKey;
        // 查询单据分类账数据状态和差异统计信息
        result.resultData = FahVLAAccountServiceDao.queryVlaSyncStatistic(ids[0]);
        // vla状态和vla差异信息
        Tuple<String, String> queryVlaSyncStatus = FahVLAAccountServiceDao.queryVlaSyncStatus(ids[0]);
        // With no status row, the statistic keeps what queryVlaSyncStatistic returned and msg
        // stays unset. Otherwise item1 is the raw status, stored as is and also mapped to
        // newStatus through getEnumByType, and item2 becomes the result message.
        if (queryVlaSyncStatus != null) {
            result.resultData.setStatus(queryVlaSyncStatus.item1);
            // 状态转换为同步状态枚举
            result.resultData.newStatus = FahVLAAccountServiceDao.getEnumByType(queryVlaSyncStatus.item1);
            result.msg = queryVlaSyncStatus.item2;
        }
        return result;
    }

}
