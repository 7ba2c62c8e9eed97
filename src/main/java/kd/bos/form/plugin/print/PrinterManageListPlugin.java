/*
 * Serves as the list plugin for cloud printers. It hides the new, edit and "iscontainlower"
 * controls and shows a computed client status column that says whether each printer's service is
 * online. Any clientstatus filter is pulled out of the query in setFilter and applied in memory by
 * the inner data provider, which also fills and sorts the column. Before a delete it collects the
 * distinct service group numbers of the selected printers, and after the delete it sends each of
 * them a printer-change message; the clearCache operation clears the entity cache for the printer
 * table.
 */
package kd.bos.form.plugin.print;

import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.util.PrintClientMsgUtil;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PrinterManageListPlugin extends AbstractListPlugin {
	/**
	 * Filter values taken from the clientstatus query filter and matched against the flags "A"
	 * (online) and "B" (offline); null means no status filtering.
	 */
	private List<Object> clientStatus = null;
	private static final String CLIENT_STATUS = "clientstatus";
	private static final String CLIENT_STATUS_ASC = "clientstatus asc";
	private static final String CLIENT_STATUS_DESC = "clientstatus desc";
	private static final String DELETE = "delete";
	private static final String CLEAR_CACHE = "clearCache";
	/**
	 * Filled by beforeDoOperation for a delete and read by afterDoOperation, so it keeps the group
	 * numbers of the most recent delete.
	 */
	private List<String> changeServiceN;

	@Override
	public void initialize() {
		super.initialize();
		getView().setVisible(false,"btnnew", "btnedit", "iscontainlower");
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Set for each query, so a cleared clientstatus filter no longer hides rows.
		clientStatus = null;
		List<QFilter> qFilters = e.getQFilters();
		if(qFilters == null){
			return;
		}
		// Only the first clientstatus filter is taken, and it is removed from the query because
		// the status is computed per page in the data provider.
		Optional<QFilter> first = qFilters.stream().filter(f -> CLIENT_STATUS.equals(f.getProperty())).findFirst();
		if(first.isPresent()){
			QFilter qFilter = first.get();
			clientStatus = (List<Object>) qFilter.getValue();
			qFilters.remove(qFilter);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new PrinterManageList());
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Marks the status column, which has no backing field, as one users may still order and
		// filter by.
		ListGridView gridView = getView().getControl("gridview");
		List<Control> controls = gridView.getItems();
		controls.stream().filter(f -> f instanceof ListColumn)
				.filter(f -> CLIENT_STATUS.equals(((ListColumn) f).getListFieldKey()))
				.findFirst().ifPresent(control -> {
					ListColumn column = (ListColumn)control;
					column.setBlankFieldCanOrderAndFilter(true);
		});
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (DELETE.equals(args.getOperateKey())) {
			if(changeServiceN!=null) {
				for (String serviceN : changeServiceN) {
					PrintClientMsgUtil.sendMsgToClient(serviceN, PrintClientMsgUtil.MsgType.S_PRINTER_CHANGE);
				}
			}
		}else if (CLEAR_CACHE.equalsIgnoreCase(args.getOperateKey())) {
			DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_bas_cloudprinter");
			cacheManager.removeByDt();
			getView().showSuccessNotification("Success.");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only a Delete operation captures the services to notify.
		if (args.getSource() instanceof Delete) {
			Object[] pkIds = args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(pkIds, "bos_cloudprintmanage");
			// Null group numbers are dropped and duplicates removed, so each service is messaged
			// once.
			changeServiceN = map.values().stream().map(m -> m.getString("group.number")).filter(Objects::nonNull)
					.distinct().collect(Collectors.toList());
		}
	}

	private class PrinterManageList extends ListDataProvider {

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// Status filtering and sorting apply only to the rows of this page as returned by the
			// base provider.
			DynamicObjectCollection data = super.getData(start, limit);
			if(data != null && data.size()>0){
				DynamicObjectType type = data.getDynamicObjectType();
				// Registers the status as a string property on the row type so that row.set can
				// store it on each row.
				DynamicSimpleProperty dynamicSimpleProperty = new DynamicSimpleProperty(CLIENT_STATUS, String.class, "");
				type.registerSimpleProperty(dynamicSimpleProperty);
				Iterator<DynamicObject> iterator = data.iterator();
				List<String> onlineService = PrintClientUtil.getAllOnlineService();
				while(iterator.hasNext()){
					DynamicObject row = iterator.next();
					String serviceN = String.valueOf(row.get("group.number"));
					String serviceType = String.valueOf(row.get("group.servicetype"));
					boolean isOnline;
					// Service type "A" always counts as online; any other type is online only if
					// its group number is in the online service list, which is fetched once per
					// page.
					if("A".equals(serviceType)){
						isOnline = true;
					}else{
						isOnline = onlineService.contains(serviceN);
					}
					String flag = isOnline?"A":"B";
					// When a filter is active, a row whose flag is not among the filter values is
					// dropped from the page.
					if(clientStatus != null && !clientStatus.contains(flag)){
						iterator.remove();
					}
					row.set(CLIENT_STATUS, isOnline?ResManager.loadKDString("在线", "PrinterManageListPlugin_0",
							"bos-noteprint", new Object[0]):ResManager.loadKDString("离线", "PrinterManageListPlugin_1",
							"bos-noteprint", new Object[0]));
				}

				String orderByExpr = getOrderByExpr();
				if(orderByExpr != null && orderByExpr.contains(CLIENT_STATUS)){
					// Reverses the natural string order of the localized labels; rows missing a
					// label compare as equal.
					Comparator<DynamicObject> statusComparator = (o1,o2) -> {
						String s1 = o1.getString(CLIENT_STATUS);
						String s2 = o2.getString(CLIENT_STATUS);
						if(s1 != null && s2!= null){
							//比较逻辑，离线在前
							return s2.compareTo(s1);
						}
						return 0;
					};
					List<DynamicObject> sortedRows;
					// The ascending form is checked first; an order expression that names the
					// column with neither direction returns the rows unsorted.
					if(orderByExpr.contains(CLIENT_STATUS_ASC)){
						//升序
						sortedRows = data.stream().sorted(statusComparator).collect(Collectors.toList());
					}else if(orderByExpr.contains(CLIENT_STATUS_DESC)){
						sortedRows = data.stream().sorted(statusComparator.reversed()).collect(Collectors.toList());
					}else {
						return data;
					}
					// The sorted rows are copied back into the same collection, so the caller
					// keeps the collection whose row type holds the status property.
					data.clear();
					data.addAll(sortedRows);
				}
			}
			return data;
		}
	}
}
