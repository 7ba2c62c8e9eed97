// Stand-in for the platform's session context (user, org, tenant, language of the current request).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    /**
     * This stub shares one context across all threads, whereas the platform keeps the request
     * context per thread.
     */
    private static volatile RequestContext current;

    private String userId = "0";
    private String userName;
    private long orgId;
    private String tenantId;
    private String tenantCode;
    private String accountId;
    private Lang lang = Lang.zh_CN;
    private String globalSessionId;
    private String loginIP;
    private String client;

    public static RequestContext get() {
        return getOrCreate();
    }

    public static synchronized RequestContext getOrCreate() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    public static void set(RequestContext ctx) {
        current = ctx;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public long getCurrUserId() { return userId == null ? 0L : Long.parseLong(userId); }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getTenantCode() { return tenantCode; }
    public void setTenantCode(String tenantCode) { this.tenantCode = tenantCode; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public Lang getLang() { return lang; }
    public void setLang(Lang lang) { this.lang = lang; }
    public String getGlobalSessionId() { return globalSessionId; }
    public void setGlobalSessionId(String globalSessionId) { this.globalSessionId = globalSessionId; }
    public String getLoginIP() { return loginIP; }
    public void setLoginIP(String loginIP) { this.loginIP = loginIP; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
}
