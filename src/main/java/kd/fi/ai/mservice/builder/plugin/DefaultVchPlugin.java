package kd.fi.ai.mservice.builder.plugin;

/**
 * 系统参数未指定凭证扩展插件时使用的插件
 */
public class DefaultVchPlugin extends AbstractVchPlugin {
}
