// Stand-in for the platform's base data service: an org may use the base data rows assigned to it (useorg) and the shared ones (no useorg).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg", "=", orgId).or(new QFilter("useorg", "is null", null));
    }
}
