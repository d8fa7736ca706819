package kd.fi.ai.util;

/**
 * 系统参数配置：按键读取 Java 系统属性
 */
public class SysParamConfig {

    public static String get(String key) {
        return System.getProperty(key);
    }

    public static String get(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
