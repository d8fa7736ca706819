/*
 * Public-field result of a service call; the constructor records the service name, and completed
 * sets the status and returns this, allowing return result.completed(Success). The status stays
 * null until completed is called.
 */
package kd.bos.ext.fi.ai.v2.fah.service.common;

import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;

/**
 * 分布式服务调用结果：服务名、结果数据、状态和消息
 */
public class FahBaseServiceResult<T> {

    public String invokeServiceName;
    public T resultData;
    public FahServiceResultStatusEnum resultStatus;
    public String msg;

    public FahBaseServiceResult() {
    }

    public FahBaseServiceResult(String invokeServiceName) {
        this.invokeServiceName = invokeServiceName;
    }

    public FahBaseServiceResult<T> completed(FahServiceResultStatusEnum resultStatus) {
        this.resultStatus = resultStatus;
        return this;
    }

    public void setResultData(T resultData) {
        this.resultData = resultData;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
