// Stand-in of the host platform: a local eventual-consistency session. It records the participant
// calls registered on it (no remote participant is run); rollback drops this session's records.
// A begun session is unfinished until it registers its call or rolls back.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ECSession {
    private static final Log log = LogFactory.getLog(ECSession.class);
    private static final List<Registration> REGISTERED = Collections.synchronizedList(new ArrayList<>());
    private static final List<ECSession> UNFINISHED = Collections.synchronizedList(new ArrayList<>());

    /** One participant call registered on a session. */
    public static class Registration {
        public final String session;
        public final String businessType;
        public final List<String> businessInfo;
        public final String cloud;
        public final String app;
        public final String service;
        public final Object param;

        Registration(ECSession s, String cloud, String app, String service, Object param) {
            this.session = s.name;
            this.businessType = s.businessType;
            this.businessInfo = s.businessInfo;
            this.cloud = cloud;
            this.app = app;
            this.service = service;
            this.param = param;
        }
    }

    private final String name;
    private final List<Registration> own = new ArrayList<>();
    private String businessType;
    private List<String> businessInfo = new ArrayList<>();

    public ECSession(String name) {
        this.name = name;
    }

    public void setDbRoute(DBRoute dbRoute) {
    }

    public void begin(boolean required) {
        if (!UNFINISHED.contains(this)) {
            UNFINISHED.add(this);
        }
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public void setBusinessInfo(List<String> businessInfo) {
        this.businessInfo = new ArrayList<>(businessInfo);
    }

    public void register(String cloud, String app, String service, Object param) {
        Registration r = new Registration(this, cloud, app, service, param);
        own.add(r);
        REGISTERED.add(r);
        UNFINISHED.remove(this);
        log.info("EC session {} registered {}/{}/{} for {} {}", name, cloud, app, service, businessType, businessInfo);
    }

    public void rollback() {
        REGISTERED.removeAll(own);
        own.clear();
        UNFINISHED.remove(this);
    }

    /** The calls registered in this process and not rolled back. */
    public static List<Registration> registered() {
        synchronized (REGISTERED) {
            return new ArrayList<>(REGISTERED);
        }
    }

    /** The business ids of the given type held by begun sessions that are not finished. */
    public static List<String> unfinished(String businessType, List<String> businessIds) {
        List<String> ids = new ArrayList<>();
        synchronized (UNFINISHED) {
            for (ECSession s : UNFINISHED) {
                if (businessType.equals(s.businessType)) {
                    for (String id : s.businessInfo) {
                        if (businessIds.contains(id) && !ids.contains(id)) {
                            ids.add(id);
                        }
                    }
                }
            }
        }
        return ids;
    }
}
