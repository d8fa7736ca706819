package kd.fi.ai.mservice.builder.plugin;

/**
 * 每张源单都有的业务凭证插件，排在插件列表首位
 */
public class BillBVPlugin extends AbstractVchPlugin {
}
