// Stand-in of the host platform: a list column's description. In JSON, "type": "voucherno" makes it a
// VoucherNoColumnDesc.
package kd.bos.entity.list.column;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(seeAlso = {VoucherNoColumnDesc.class}, typeKey = "type")
public class AbstractColumnDesc {
}
