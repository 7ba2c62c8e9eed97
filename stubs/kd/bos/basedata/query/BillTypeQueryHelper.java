// Stand-in for the platform's bill type query: the bill types of a form are rows of bos_billtype.
package kd.bos.basedata.query;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillTypeQueryHelper {
    public static DynamicObjectCollection queryAllBillType(String formId, String selectFields) {
        return QueryServiceHelper.query("bos_billtype", selectFields, new QFilter[] {new QFilter("billformid", "=", formId)}, "id");
    }
}
