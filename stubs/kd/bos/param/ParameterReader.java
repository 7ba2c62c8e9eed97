// Stand-in for the platform's parameter reader: a form's bill parameter is its row of bos_billparameter.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParameterReader {

    public static DynamicObject getBillParameter(String formId) {
        return QueryServiceHelper.queryOne("bos_billparameter", "id,formid,printcondition,printconditionvalue,showprogressrowcount",
                new QFilter[]{new QFilter("formid", "=", formId)});
    }
}
