/*
 * Holds the status both as raw text and as an enum, plus two row counts that default to 0.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahVLASyncStatusEnum;

/**
 * 分户账同步状态和统计信息
 */
public class FahVLASyncStatistic {

    public String status;
    public FahVLASyncStatusEnum newStatus;
    /** 通用日记账中符合过滤条件的行数 */
    public long srcDataCount;
    /** 分户账表中的行数 */
    public long vlaDataCount;

    public void setStatus(String status) {
        this.status = status;
    }
}
