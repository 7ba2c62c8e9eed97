// Stand-in for the platform's bill list control (its selected rows).
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.Registration;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }

    /** The rows a person selected in the list. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) { this.selectedRows = selectedRows; }

    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final ListModel listModel = new ListModel();
    private final Map<String, Object> entryState = new HashMap<>();

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public ListModel getListModel() { return listModel; }

    /** The control's client state; a query list keeps its selected rows under "selDatas" (pk first in each row). */
    public Map<String, Object> getEntryState() { return entryState; }

    /** The bill form the list shows: the one of the list view's show parameter. */
    public String getBillFormId() {
        return getView().getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getView().getFormShowParameter()).getBillFormId() : null;
    }

    /** The entity the list reads: its bill form. */
    public String getEntityId() { return getBillFormId(); }

    /** Binds the list again: a listener may give it its own data provider, else it reads its entity. */
    public void refresh() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        new ArrayList<>(createListDataProviderListeners).forEach(l -> l.createListDataProvider(args));
        listModel.setProvider(args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider());
    }

    /** A person clicking a row (0-based) of the list. */
    public void clickRow(int row) {
        ListRowClickEvent evt = new ListRowClickEvent(this, row);
        new ArrayList<>(listRowClickListeners).forEach(l -> l.listRowClick(evt));
    }

    /** The grids of the list: the list grid views its form declares. */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String key : Registration.getControls(getView().getFormShowParameter().getFormId()).keySet()) {
            if (getView().getControl(key) instanceof ListGridView) {
                items.add(getView().getControl(key));
            }
        }
        return items;
    }

    public String getListGridViewKey() {
        List<Control> items = getItems();
        return items.isEmpty() ? null : items.get(0).getKey();
    }

    /** The list's field keys: those of its columns. */
    public List<String> getListFields() {
        List<String> fields = new ArrayList<>();
        getListColumns().forEach(c -> fields.add(c.getListFieldKey()));
        return fields;
    }

    /** The current user's field permission rules on the listed bill. */
    public FieldControlRules getFieldControlRules() {
        AbstractListView view = (AbstractListView) getView();
        return ServiceFactory.getService(PermissionService.class).getFieldControlRules(
                RequestContext.get().getCurrUserId(), ShowFormHelper.getBizAppId(view.getFormShowParameter()), view.getBillFormId());
    }

    /** Rows start..start+limit of the list, formatted by its columns. */
    public QueryResult queryBatchData(boolean withSummary, int start, int limit) {
        return format(((AbstractListView) getView()).loadData(start, limit));
    }

    /** The selected rows of the list, formatted by its columns (in the entity's order). */
    public QueryResult getSelectedRowDatas(List<String> listFields, ListSelectedRowCollection rows) {
        QFilter filter = new QFilter("id", "in", rows.getPrimaryKeyValues());
        return format(QueryServiceHelper.query(((AbstractListView) getView()).getBillFormId(), "*", new QFilter[] {filter}, "id"));
    }

    private List<ListColumn> getListColumns() {
        List<ListColumn> columns = new ArrayList<>();
        for (Control grid : getItems()) {
            for (Control c : ((ListGridView) grid).getItems()) {
                columns.add((ListColumn) c);
            }
        }
        return columns;
    }

    /** Each cell holds the raw value and its display value; decimal and date cells give [text, raw value], text not made here. */
    private QueryResult format(DynamicObjectCollection rows) {
        List<ListColumn> columns = getListColumns();
        List<FormatRowData> formatRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            FormatRowData formatRow = new FormatRowData();
            for (ListColumn column : columns) {
                Object value = row.get(column.getListFieldKey());
                Object desc = column instanceof DecimalListColumn || column instanceof DateListColumn
                        ? new Object[] {null, value} : value;
                formatRow.put(column.getListFieldKey(), new FormatFieldData(value, desc));
            }
            formatRows.add(formatRow);
        }
        QueryResult result = new QueryResult();
        result.setCollection(rows);
        result.setFormatRowDatas(formatRows);
        return result;
    }
}
