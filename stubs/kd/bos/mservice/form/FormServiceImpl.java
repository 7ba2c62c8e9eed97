// Stand-in for the platform's form service: a form's application is its design's bizappid in bos_formmeta.
package kd.bos.mservice.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormServiceImpl implements FormService {
    @Override
    public String getAppId(String formId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_formmeta", "bizappid",
                new QFilter[] { new QFilter("number", "=", formId) });
        return row == null ? null : row.getString("bizappid");
    }
}
