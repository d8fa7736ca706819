// Stand-in of the host platform: the request's tenant, account and user, from system properties.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private String traceId = "";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    /**
     * Unlike the platform, where the tenant, account and user come from the signed-in session of
     * each request, these getters in this stub read JVM system properties and fall back to fixed
     * defaults, so every thread sees the same identity.
     */
    public String getTenantId() {
        return System.getProperty("fi.tenant.id", "tenant");
    }

    public String getAccountId() {
        return System.getProperty("fi.account.id", "account");
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("fi.user.id", "1"));
    }

    public String getUserName() {
        return System.getProperty("fi.user.name", "administrator");
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
