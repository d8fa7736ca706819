package kd.fi.v2.fah.constant;

import kd.bos.db.DBRoute;

/**
 * 会计事件库公共常量
 */
public class FAHCommonConstant {
    /** 会计事件库数据所在的路由 */
    public static final DBRoute AI = DBRoute.of("ai");
}
