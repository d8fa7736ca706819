/*
 * Generates business events for one bill type. It parses a JSON option string into a submit-task
 * parameter, then runs a submit task from the shared factory to get a request id, then builds and
 * runs a bill-type root task that carries the same options. The request id is marked busy in
 * FahSystemBusyStatusService once the submit task returns and is released after the root task. Any
 * throwable from either task is caught, logged, written onto the request task when an id exists,
 * and flagged in the result. The caller gets a JSON map holding requestId, or null when no task
 * group is requested.
 */
package kd.fi.v2.fah.event.mservice.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.logback.LogbackFactory;
import kd.fi.ai.service.IBuildXLAAndGLService;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.exception.FahExceptionHelper;
import kd.fi.v2.fah.log.FahPoaFeatureMonitor;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.task.FahDataProcessTaskFactory;
import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.task.enums.FahTaskGrpTypeEnum;
import kd.fi.v2.fah.task.listener.FahBuildXlaAndGlSubmitTaskStatusChangeListener;
import kd.fi.v2.fah.task.listener.FahBuildXlaAndGlTaskStatusChangeListenerV0;
import kd.fi.v2.fah.task.listener.FahBuildXlaAndGlTaskStatusChangeListenerV1;
import kd.fi.v2.fah.task.maintask.AbstractProcessBillTypeDataRootTask;
import kd.fi.v2.fah.task.maintask.SubmitProcessBillDataRequestTask;
import kd.fi.v2.fah.task.params.input.ProcessBillDataRootTaskInputParam;
import kd.fi.v2.fah.task.params.input.SubmitProcessBillDataRequestTaskInputParam;
import kd.fi.v2.fah.task.result.FahSimpleTaskResult;
import kd.fi.v2.fah.util.EventGenTaskUtils;
import kd.fi.v2.fah.util.FahSystemBusyStatusService;
import kd.fi.v2.fah.utils.DateValueUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * 主要作用：
 * <p>为外部提供服务型功能界面</p>
 */
public class BuildXLAAndGLServiceImpl implements IBuildXLAAndGLService {
    private static final Log log = LogbackFactory.getLog(BuildXLAAndGLServiceImpl.class);
    /**
     * One factory shared by all instances; it builds both the submit task and the root task,
     * choosing the kind from the input parameter type.
     */
    private static final FahDataProcessTaskFactory factory = FahDataProcessTaskFactory.getInstance();

    /**
     * The default logger lambda formats with String.format and writes at info level only when info
     * logging is enabled.
     */
    public BuildXLAAndGLServiceImpl() {
        this((msgTmplate, param) -> {
            if (log.isInfoEnabled()) {
                log.info(String.format(msgTmplate, param));
            }
        });
    }

    protected BuildXLAAndGLServiceImpl(BiConsumer<String, Object[]> logOutput) {
        // do nothing.
    }

    @Override
    public String buildXLAAndGL(String billType, Collection<Long> billIds, String paramStr) {
        // A missing parameter defaults to "true", so the current transaction is suspended unless
        // the value is set to text other than "true" (parseBoolean ignores case).
        if (Boolean.parseBoolean(SysParamConfig.get("fah.evt.entry.TX.notSupported", "true"))) {
            // 将当前事务挂起，任务独立运行和提交
            try (TXHandle handle = TX.notSupported("buildXLAAndGL")) {
                return buildXLAAndGLInner(billType, billIds, paramStr);
            }
        } else {
            return buildXLAAndGLInner(billType, billIds, paramStr);
        }
    }

    /**
     * 生成业务事件
     *
     * @param billType 单据编码
     * @param billIds  单据内码
     * @param paramStr 生成参数：requestId,includeTaskGrp,orgs,startDate,endDate,billstatus,eventGenOpr,isTemp,isPreview
     * @return 包含requestId的结果JSON；参数解析无任务组时返回null
     */
    private String buildXLAAndGLInner(String billType, Collection<Long> billIds, String paramStr) {
        Map<String, Object> executionResultMap = new HashMap<>(8);
        // Stays null until the submit task returns, so a failed or unbuilt submit task yields a
        // result with a null requestId.
        Long requestId_cache = null;
        // 初始化输入参数
        SubmitProcessBillDataRequestTaskInputParam inputParam = parseInputParam(billType, billIds, paramStr);
        // Null means paramStr named no task groups; nothing is submitted and the caller receives
        // null instead of JSON.
        if (inputParam == null) {
            return null;
        }
        // 利用任务工厂构建提交任务
        ITaskStatusChangeListener submitTaskStatusChangeListener = buildSubmitTaskStatusChangeListener();
        SubmitProcessBillDataRequestTask submitTask = factory.buildTaskInstance(inputParam, submitTaskStatusChangeListener);
        // 未构建出任务时直接返回结果
        if (submitTask == null) {
            return buildServiceResultValue(inputParam, null, executionResultMap, requestId_cache);
        }
        // 执行提交任务
        Throwable fatalException = null;
        try {
            // The returned id is written back into inputParam before the root parameter is copied
            // from it, so the root task works under the same request.
            FahSimpleTaskResult taskResult = submitTask.call();
            requestId_cache = taskResult.getRequestId();
            inputParam.setRequestId(requestId_cache);
            FahSystemBusyStatusService.addLockBusyStatus(requestId_cache);
            // 构建并执行单据类型根任务
            ProcessBillDataRootTaskInputParam rootTaskInputParam = new ProcessBillDataRootTaskInputParam(inputParam);
            // The root task receives the submit task's task type and the full raw option map,
            // which the factory uses to build the matching root task.
            rootTaskInputParam.setTaskType(submitTask.getTaskType());
            rootTaskInputParam.setSrcOperationParamMap(inputParam.getSrcOperationParamMap());
            ITaskStatusChangeListener taskStatusChangeListener = buildRootTaskStatusChangeListener();
            AbstractProcessBillTypeDataRootTask rootTask = factory.buildTaskInstance(rootTaskInputParam, taskStatusChangeListener);
            if (rootTask == null) {
                poaFeatureMonitor_output(billType, billIds.size());
                FahSystemBusyStatusService.delLockBusyStatus(requestId_cache);
                return buildServiceResultValue(inputParam, null, executionResultMap, requestId_cache);
            }
            rootTask.call();
        } catch (Throwable fatalError) {
            fatalException = fatalError;
            String traceMessage = FahExceptionHelper.getExceptionStackTraceMessage(fatalError);
            log.info(traceMessage);
            executionResultMap.put("errorMsg", "1");
            // 任务执行异常时，用异常信息更新请求任务
            if (null != requestId_cache) {
                EventGenTaskUtils.updateFahRequestTask(requestId_cache, traceMessage);
            }
        }
        // 系统调优性能统计
        poaFeatureMonitor_output(billType, billIds.size());
        FahSystemBusyStatusService.delLockBusyStatus(requestId_cache);
        return buildServiceResultValue(inputParam, fatalException, executionResultMap, requestId_cache);
    }

    private ITaskStatusChangeListener buildSubmitTaskStatusChangeListener() {
        return new FahBuildXlaAndGlSubmitTaskStatusChangeListener();
    }

    private ITaskStatusChangeListener buildRootTaskStatusChangeListener() {
        // The control-panel switch is read on every call, so the listener version can change
        // between requests.
        if (FahOptimizeControlPanel.switchV1Task()) {
            return new FahBuildXlaAndGlTaskStatusChangeListenerV1();
        } else {
            return new FahBuildXlaAndGlTaskStatusChangeListenerV0();
        }
    }

    /**
     * The base version ignores inputParam and exception; it adds requestId and serializes the map,
     * e.g. a failed root task under request 123 gives a map with errorMsg "1" and requestId 123.
     */
    protected String buildServiceResultValue(SubmitProcessBillDataRequestTaskInputParam inputParam,
                                             Throwable exception,
                                             Map<String, Object> executionResultMap,
                                             Long requestId_cache) {
        executionResultMap.put("requestId", requestId_cache);
        return FahSerializeHelper.toJsonString(executionResultMap);
    }

    /**
     * billType and billIds are always set; with a null paramStr nothing else is set and the
     * empty-task-group check is skipped, so a parameter without task groups is returned.
     */
    protected SubmitProcessBillDataRequestTaskInputParam parseInputParam(String billType, Collection<Long> billIds, String paramStr) {
        SubmitProcessBillDataRequestTaskInputParam inputParam = new SubmitProcessBillDataRequestTaskInputParam();
        inputParam.setSingleBillType(billType);
        inputParam.setSrcIds(billIds);
        if (paramStr != null) {
            try {
                Map<String, String> paramMap = FahSerializeHelper.fromJsonString(paramStr, Map.class);

                // 填充全部参数
                inputParam.setSrcOperationParamMap(paramMap);
                String requestIdStr = paramMap.get("requestId");
                // A missing or empty requestId leaves it unset, and the submit task's result
                // supplies it later.
                if (StringUtils.isNotEmpty(requestIdStr)) {
                    inputParam.setRequestId(ObjectConverterFactory.getLong(requestIdStr));
                }
                // 解析任务组类型
                String includeTaskGrp = paramMap.get("includeTaskGrp");
                FahTaskGrpTypeEnum[][] taskGrps = FahTaskGrpTypeEnum.parseTaskTypes(includeTaskGrp);
                // An empty group array ends parsing with null, which the caller turns into a null
                // service result.
                if (taskGrps.length == 0) {
                    return null;
                }
                inputParam.setExecuteTaskGrp(taskGrps);
                // 单据类型
                List<String> billTypes = new LinkedList<>();
                // The multi-bill-type list only ever holds the single billType passed in.
                billTypes.add(billType);
                inputParam.setMultiBillTypes(billTypes);
                String submitOrgs = paramMap.get("orgs");
                if (null != submitOrgs) {
                    // orgs is itself a JSON string nested inside the option map and is parsed a
                    // second time into a collection.
                    inputParam.setOrgIds(FahSerializeHelper.fromJsonString(submitOrgs, Collection.class));
                }
                // 日期自由区间
                String startDateStr = paramMap.get("startDate");
                String endDateStr = paramMap.get("endDate");
                // The date range is set only when both ends are present; a lone startDate or
                // endDate is ignored.
                if ((null != startDateStr) && (null != endDateStr)) {
                    Date[] queryDateRangeArr = new Date[]{IDataValueUtil.getDate(startDateStr),
                            IDataValueUtil.getDate(endDateStr)};
                    inputParam.setQueryDateRange(queryDateRangeArr);
                }
                //单据状态
                String billStatus = paramMap.get("billstatus");
                inputParam.setBillStatus(billStatus);
                // 正式、临时分录
                String genEvtOpr = paramMap.get("eventGenOpr");
                // eventGenOpr wins over isTemp: when eventGenOpr is given, its enum's
                // isCreateTmpEvt decides temp mode and isTemp is not read.
                if (StringUtils.isNotEmpty(genEvtOpr)) {
                    inputParam.setTempMode(FahEventGenOprEnum.byCode(genEvtOpr).isCreateTmpEvt());
                } else {
                    inputParam.setTempMode(IDataValueUtil.getBoolean(paramMap.get("isTemp")));
                }
                // 预览模式
                inputParam.setPreviewMode(IDataValueUtil.getBoolean(paramMap.get("isPreview")));
            } catch (Exception ex) {
                // Any parse or conversion failure is rethrown as IllegalArgumentException carrying
                // the bill type and the raw option string.
                throw new IllegalArgumentException(String.format("Error on parse Input Parameter: billType=%s, billIds is empty, paramStr=%s",
                        billType, paramStr), ex);
            }
        }
        return inputParam;
    }

    /**
     * Reports the bill count and cost under a fixed feature code with the API name as a variable;
     * called once per submitted request, after success, a caught failure or a missing root task.
     */
    private void poaFeatureMonitor_output(String billType, int dataCount) {
        Map<String, String> varMap = new HashMap<>(8);
        varMap.put("API", "buildXLAAndGL");
        long cost = DateValueUtils.cost();
        FahPoaFeatureMonitor.output(log, "EAH-2023-ZT01-TX03", dataCount, cost, billType, varMap);
    }
}
