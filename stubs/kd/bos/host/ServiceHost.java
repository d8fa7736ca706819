// Stand-in of the host platform: the start. Opens the database, calls one registered service method with
// JSON arguments and prints the JSON result: ServiceHost <service> <method> ['[json, args]']. Given no
// arguments, it serves one such call per line of standard input, so what the platform keeps between calls
// (caches, the merge pool) lasts from one call to the next.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.db.DB;

public class ServiceHost {
    public static void main(String[] args) throws Exception {
        if (args.length == 1) {
            System.err.println("usage: ServiceHost [<service> <method> ['[json args]']]");
            System.exit(2);
        }
        DB.openConnection().close();
        if (args.length > 0) {
            call(args);
        } else {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.trim().isEmpty()) {
                    call(line.trim().split("\\s+", 3));
                }
            }
        }
        System.exit(0);
    }

    private static void call(String[] args) {
        Object result = Services.invokeJson(args[0], args[1], args.length > 2 ? args[2] : null);
        System.out.println(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue));
    }
}
