// Stand-in for the platform's store of print conditions (one row of bos_printcondition per bill form).
package kd.bos.print.business.scheme.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrintConditionDao {

    /** The form's print condition: id, billnumber, priority ("1" = the user's print setting before the condition) and conditions (JSON rows); empty when none. */
    public static Map<String, Object> getPrintConditionByBillNumber(String billNumber) {
        Map<String, Object> map = new HashMap<>(8);
        DynamicObject row = QueryServiceHelper.queryOne("bos_printcondition", "id,billnumber,priority,conditions",
                new QFilter[]{new QFilter("billnumber", "=", billNumber)});
        if (row != null) {
            map.put("id", row.get("id"));
            map.put("billnumber", row.get("billnumber"));
            map.put("priority", row.getString("priority"));
            map.put("conditions", row.getString("conditions"));
        }
        return map;
    }
}
