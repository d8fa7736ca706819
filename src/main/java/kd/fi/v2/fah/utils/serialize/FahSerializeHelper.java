/*
 * Thin wrappers over fastjson: one turns an object into a JSON string, and the other parses a JSON
 * string into an instance of the given class.
 */
package kd.fi.v2.fah.utils.serialize;

import com.alibaba.fastjson.JSON;

/**
 * JSON 序列化工具
 */
public class FahSerializeHelper {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
