/*
 * Writes one info log line per call with the feature code, bill type, data count, cost in ms and
 * extra variables.
 */
package kd.fi.v2.fah.log;

import java.util.Map;

import kd.bos.logging.Log;

/**
 * 系统调优（POA）特性监控：按特性编码输出处理量与耗时
 */
public class FahPoaFeatureMonitor {

    public static void output(Log log, String featureCode, int dataCount, long cost, String billType, Map<String, String> vars) {
        log.info("FAH_POA_FEATURE|feature={}|billType={}|dataCount={}|cost={}ms|vars={}", featureCode, billType, dataCount, cost, vars);
    }
}
