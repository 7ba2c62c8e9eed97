/*
 * Property editor for picking a print font. When the form's data is created, it fills the
 * fontentry grid from bos_prt_font. When the editor returns, the selected row's font name goes
 * back to the parent designer, together with the item, meta type and property name that the parent
 * passed in. Grid rows follow the query order. If the query finds no rows, one default font row is
 * added, so the grid is never empty.
 */
package kd.bos.designer.property.print;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.property.AbstractPropertyPlugin;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SetFontPlugin extends AbstractPropertyPlugin {

    private static final String KEY_FONTENTRY = "fontentry";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_FONTNAME = "fontname";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Rows of the current tenant, or rows with source "1", are candidates; or() joins the two
        // into one filter.
        QFilter qFilter =
            new QFilter("tenantid", "=", RequestContext.get().getTenantId());
        qFilter.or(new QFilter("source", "=", "1"));
        //过滤不需要的字体
        Object[] ids = new Object[]{1186818181369438208L, 1186818041472623616L, 1189126456966392832L, 1189125939531885568L};
        QFilter excludedIdFilter =
            new QFilter("id", "not in", ids);
        // Drops the row with this font number only when its source is "1"; the same number from
        // another source still passes.
        QFilter yaHeiFilter =
            new QFilter("number", "!=", "Microsoft YaHei").or(new QFilter("source", "!=", "1"));
        // All four filters must hold together, and only billstatus "B" is accepted.
        QFilter[] filters = new QFilter[]{yaHeiFilter,excludedIdFilter, qFilter, new QFilter("billstatus", "=", "B")};
        DynamicObjectCollection objs = QueryServiceHelper.query("bos_prt_font", "*", filters);
        IDataModel model = getModel();
        if(objs != null && objs.size() >= 1) {
            // Creating every row first lets the loop fill rows by index in query order; e.g. 3
            // fonts fill rows 0, 1 and 2.
            model.batchCreateNewEntryRow(KEY_FONTENTRY, objs.size());
            int idx = 0;
            for(DynamicObject obj : objs) {//填充可选字体
                model.setValue(KEY_NUMBER, obj.get("number"), idx);
                // The name column shows the font's alias, while fontname keeps the real font name
                // that is returned to the parent.
                model.setValue(KEY_NAME, obj.get("alias"), idx);
                model.setValue(KEY_FONTNAME, obj.get("name"), idx);
                idx ++;
            }
        } else {//设置最基本的字体
            model.batchCreateNewEntryRow(KEY_FONTENTRY, 1);
            model.setValue(KEY_NUMBER, "source han serif cn", 0);
            model.setValue(KEY_NAME, ResManager.loadKDString("思源宋体 CN", "SetFontPlugin_0",
                    "bos-noteprint", new Object[0]), 0);
            model.setValue(KEY_FONTNAME, "思源宋体 CN", 0);
        }
    }
    
    @Override
    protected void returnData() {
        IDataModel model = this.getModel();
        // A negative index means no row is selected; then nothing is returned and the form stays
        // open.
        int selIndex = model.getEntryCurrentRowIndex(KEY_FONTENTRY);
        if(selIndex >= 0) {
            Map<String, Object> para = new HashMap<String, Object>();
            // The three keys echo the parent's own custom parameters, so it can tell which item
            // and property receives the value.
            para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
            para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
            para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
            para.put("value", getModel().getValue(KEY_FONTNAME, selIndex));
            getView().returnDataToParent(para);
            getView().close();
        }
    }

}
