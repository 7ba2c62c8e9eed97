// Stand-in for the platform's reader of an operation's field values: the bill number of the view's data.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.form.IFormView;

public class OpFieldValueReader {
    private final IFormView view;

    private OpFieldValueReader(IFormView view) {
        this.view = view;
    }

    public static OpFieldValueReader get(IFormView view) {
        return new OpFieldValueReader(view);
    }

    /** The bill number of the given data entity, or of the view's one when null; "" for a non-bill. */
    public String getBillNo(DynamicObject dataEntity) {
        Object type = view.getModel().getDataEntityType();
        if (!(type instanceof BillEntityType)) {
            return "";
        }
        DynamicObject obj = dataEntity == null ? view.getModel().getDataEntity() : dataEntity;
        return obj.getString(((BillEntityType) type).getBillNo());
    }
}
