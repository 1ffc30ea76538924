// Stand-in for the platform's request context: the one current context, which the host sets up.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.tenant.TenantInfo;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private TenantInfo tenantInfo;

    private String accountId;

    private Lang lang = Lang.zh_CN;

    private String traceId;

    public static RequestContext get() {
        return CURRENT;
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public void setTenantInfo(TenantInfo tenantInfo) {
        this.tenantInfo = tenantInfo;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
