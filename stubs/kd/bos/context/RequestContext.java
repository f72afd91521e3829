/*
 * Stand-in for the platform's per-thread request context.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;
    private final String appId;
    private String client;

    public RequestContext(String tenantId, String accountId, String appId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.appId = appId;
    }

    // null when no context is bound
    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext context) {
        current.set(context);
    }

    public String getTenantId() { return tenantId; }
    public String getAccountId() { return accountId; }
    public String getAppId() { return appId; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
}
