// Stand-in of the host platform: the start. Opens the database, calls one registered service method with
// JSON arguments and prints the JSON result: ServiceHost <service> <method> ['[json, args]']
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.db.DB;

public class ServiceHost {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ServiceHost <service> <method> ['[json args]']");
            System.exit(2);
        }
        DB.openConnection().close();
        Object result = Services.invokeJson(args[0], args[1], args.length > 2 ? args[2] : null);
        System.out.println(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue));
        System.exit(0);
    }
}
