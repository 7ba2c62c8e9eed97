// Stand-in for the platform's new-template guide plug-in (its template permission check).
package kd.bos.print.business.designer.plugin;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class NewPrintTplGuidePlugin {
    /** Whether the current user holds the permission item on print templates (bos_manageprinttpl) in the org. */
    public static boolean checkTplPermission(long orgId, String permItemId) {
        return 1 == PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, "15",
                AppMetadataCache.getAppInfoByNumber("cts").getId(), "bos_manageprinttpl", permItemId);
    }
}
