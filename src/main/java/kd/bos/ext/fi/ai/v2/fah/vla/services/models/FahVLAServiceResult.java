/*
 * Adds system and ledger identifiers to the base result; the two-argument constructor passes the
 * service name up. vlaAccountId defaults to 0 and schemeId to null.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;

/**
 * 分户账服务调用结果
 */
public class FahVLAServiceResult<T> extends FahBaseServiceResult<T> {

    /** 调用方系统标识 */
    public String systemKey;
    public Long schemeId;
    public long vlaAccountId;
    public String vlaAccountKey;

    public FahVLAServiceResult() {
    }

    public FahVLAServiceResult(String invokeServiceName, String systemKey) {
        super(invokeServiceName);
        this.systemKey = systemKey;
    }
}
