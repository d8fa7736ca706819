// Stand-in of the host platform: JSON conversion through fastjson.
package kd.bos.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson2.JSONReader;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) {
        // Whole numbers as Long, as the platform's ids are.
        return com.alibaba.fastjson2.JSON.parseObject(json, type, JSONReader.Feature.UseLongForInts);
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
