// Stand-in of the host platform: distributed transactions are local; see ECSession.
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxFactory {
    public static ECSession createEC(String name) {
        return new ECSession(name);
    }
}
