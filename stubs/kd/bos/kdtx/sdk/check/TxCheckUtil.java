// Stand-in of the host platform: reports the unfinished transactions of the local EC sessions.
package kd.bos.kdtx.sdk.check;

import java.util.List;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public class TxCheckUtil {
    public static List<String> loadUnfinishedTx(String businessType, List<String> businessIds) {
        return ECSession.unfinished(businessType, businessIds);
    }
}
