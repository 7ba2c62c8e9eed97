// Stand-in for the platform's list view: lists the bill form of its ListShowParameter; the selected rows are
// those of its bill list control "billlistap".
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.form.plugin.IFormPlugin;

public abstract class AbstractListView extends FormView implements IListView {
    private final AbstractGrid.GridState gridState = new AbstractGrid.GridState();

    /** The page and selection of the list grid, as the client reports them. */
    public AbstractGrid.GridState getGridState() {
        return gridState;
    }

    /** The columns the list grids of "billlistap" show. */
    public List<IListColumn> getShowListColumns() {
        List<IListColumn> columns = new ArrayList<>();
        Control list = getControl("billlistap");
        if (list instanceof BillList) {
            for (Control grid : ((BillList) list).getItems()) {
                ((ListGridView) grid).getItems().forEach(c -> columns.add((IListColumn) c));
            }
        }
        return columns;
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        Control list = getControl("billlistap");
        return list instanceof BillList ? ((BillList) list).getSelectedRows() : new ListSelectedRowCollection();
    }

    /**
     * The rows of a page of the list as the grid shows them: the list plug-ins adjust the filters of its
     * ListFilterParameter and may give their own data provider, which reads the rows in the parameter's order.
     */
    public DynamicObjectCollection loadData(int start, int limit) {
        ListShowParameter param = (ListShowParameter) getFormShowParameter();
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) p);
            }
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, new ArrayList<QFilter>(param.getListFilterParameter().getQFilters()));
        listPlugins.forEach(p -> p.setFilter(filterEvent));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        listPlugins.forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(getBillFormId());
        provider.setQFilters(filterEvent.getQFilters());
        provider.setOrderByExpr(param.getListFilterParameter().getOrderBy());
        return provider.getData(start, limit);
    }

    /** The model of the list control, listing the bill form. */
    public ListModel getListModel() {
        ListModel model = ((BillList) getControl("billlistap")).getListModel();
        model.setEntityId(getBillFormId());
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IFormController.class) {
            return (T) new ListController(this);
        }
        return super.getService(serviceClass);
    }
}
