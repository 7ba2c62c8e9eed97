// Stand-in for the platform's data-centre account lookups: the tenant of the session.
package kd.bos.dc.utils;

import kd.bos.context.RequestContext;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {

    /** The current session's tenant, its instance number being the tenant code; null for another tenant. */
    public static TenantInfo getTenantByid(String tenantId) {
        RequestContext rc = RequestContext.get();
        return tenantId != null && tenantId.equals(rc.getTenantId()) ? new TenantInfo(tenantId, rc.getTenantCode()) : null;
    }
}
