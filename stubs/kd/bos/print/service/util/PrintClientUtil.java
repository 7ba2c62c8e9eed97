// Stand-in for the cloud print client util: printers from bos_cloudprintmanage, clients online as the host reports them.
package kd.bos.print.service.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrintClientUtil {
    private static final String PRINTER = "bos_cloudprintmanage";
    private static final String FIELDS = "id,name,group,group.number,group.servicetype";

    /** Numbers of the print clients (print service groups) that are running now. */
    public static final Set<String> ONLINE_SERVICES = ConcurrentHashMap.newKeySet();

    /** The cloud print licence: always refused. */
    public static LicenseCheckResult checkCloudPrintLicense() {
        return new LicenseCheckResult(false,
                ResManager.loadKDString("没有云打印许可，不能使用云打印。", "PrintClientUtil_0", "bos-noteprint"));
    }

    public static boolean existPrinter() {
        return QueryServiceHelper.exists(PRINTER, new QFilter[0]);
    }

    /** A client printer service (type "B") is registered. */
    public static boolean existNewService() {
        return QueryServiceHelper.exists(PRINTER, new QFilter[] { new QFilter("group.servicetype", "=", "B") });
    }

    public static boolean existOnlineNewService() {
        DynamicObjectCollection rows = QueryServiceHelper.query(PRINTER, FIELDS,
                new QFilter[] { new QFilter("group.servicetype", "=", "B") });
        return rows.stream().anyMatch(r -> ONLINE_SERVICES.contains(r.getString("group.number")));
    }

    public static List<String> getAllOnlineService() {
        return new ArrayList<>(ONLINE_SERVICES);
    }

    public static CloudPrinter getCloudPrinter(Long printerId) {
        DynamicObject row = QueryServiceHelper.queryOne(PRINTER, FIELDS, new QFilter[] { new QFilter("id", "=", printerId) });
        if (row == null) {
            return null;
        }
        CloudPrinter printer = new CloudPrinter();
        printer.printerName = row.getString("name");
        printer.serviceId = row.getString("group");
        printer.serviceN = row.getString("group.number");
        printer.serviceType = row.getString("group.servicetype");
        return printer;
    }

    public static PrinterStatus printerStatus(String serviceN, String printerName, String serviceType) {
        return ONLINE_SERVICES.contains(serviceN) ? PrinterStatus.online : PrinterStatus.offline;
    }

    /** Adds one to each print count field of the bills. */
    public static void updatePrintCountField(String entityTypeId, List<Object> pkIds,
            PrintCountProp.PrintRecordModel model) {
        if (pkIds == null || pkIds.isEmpty()) {
            return;
        }
        EntityMetadataCache.getDataEntityType(entityTypeId).getProperties().stream()
                .filter(p -> p instanceof PrintCountProp).forEach(p -> {
                    String sql = "UPDATE " + entityTypeId + " SET " + p.getName() + " = COALESCE(" + p.getName()
                            + ", 0) + 1 WHERE id = ?";
                    for (Object pk : pkIds) {
                        DB.update(DBRoute.base, sql, new Object[] { pk });
                    }
                });
    }

    public enum PrinterStatus {
        online, offline, busy
    }

    public static class CloudPrinter {
        private String printerName;
        private String serviceId;
        private String serviceN;
        private String serviceType;

        public String getPrinterName() {
            return printerName;
        }

        public void setPrinterName(String printerName) {
            this.printerName = printerName;
        }

        public String getServiceId() {
            return serviceId;
        }

        public void setServiceId(String serviceId) {
            this.serviceId = serviceId;
        }

        public String getServiceN() {
            return serviceN;
        }

        public void setServiceN(String serviceN) {
            this.serviceN = serviceN;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }
    }
}
