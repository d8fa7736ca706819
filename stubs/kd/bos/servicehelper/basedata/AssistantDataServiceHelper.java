// Stand-in of the host platform: the filter of an assistant-data group; the stand-in shares assistant
// data with every organisation.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {
    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return new QFilter("group", "=", groupId);
    }
}
