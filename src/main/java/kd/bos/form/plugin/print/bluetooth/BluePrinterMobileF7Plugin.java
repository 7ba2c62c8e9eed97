/*
 * Drives a mobile picker for Bluetooth printers. The caller passes the current choice and the
 * candidate devices as custom parameters; both are cached as JSON in the page cache and shown in
 * two bill lists: one holding at most the chosen printer, the other holding every other device
 * sorted by name. Confirming a row in the full list swaps it with the current choice. Tapping the
 * refresh label asks the client to scan, and the scan reply rebuilds the cached list. The chosen
 * row goes back to the parent when a selected row is tapped and again before any close; each cache
 * update is followed by a refresh of both lists.
 */
package kd.bos.form.plugin.print.bluetooth;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;

/**
 * Serves as list data provider factory, row-click listener, click listener and confirm callback
 * for the same form, so every handler branches on the source control's key.
 */
public class BluePrinterMobileF7Plugin extends AbstractMobFormPlugin implements CreateListDataProviderListener,
        ListRowClickListener, IConfirmCallBack {
    // 全部参数KEY，值是List<Map<String,String>>
    public static final String PARAM_LIST = "rows";
    // 已选择参数KEY，值是Map<String,String>
    public static final String PARAM_SELECT_ROW = "selectedRow";
    // 名称字段Key
    public static final String PARAM_FIELD_NAME = "Name";
    // 编码字段Key
    public static final String PARAM_FIELD_CODE = "Code";
    /**
     * Ties the confirm dialog opened in listRowClick to the matching branch in confirmCallBack.
     */
    private static final String CONNECT_CALLBACK_ID = "connectBlueToothPrinter";
    /**
     * Key of the list that shows at most one row, the current selection.
     */
    private static final String BILL_LIST_SELECTED = "billlistapsel";
    /**
     * Key of the list that shows all candidate devices except the selected one.
     */
    private static final String BILL_LIST = "billlistap";
    private static final String VECTOR_BACK = "vectorapback";
    private static final String LABEL_REFRESH = "labelrefresh";

    @Override
    public void initialize() {
        super.initialize();
        // Both lists register the same listeners; createListDataProvider and listRowClick tell
        // them apart by getKey.
        final BillList billListApSel = getControl(BILL_LIST_SELECTED);
        billListApSel.addCreateListDataProviderListener(this);
        billListApSel.addListRowClickListener(this);
        final BillList billListAp = getControl(BILL_LIST);
        billListAp.addCreateListDataProviderListener(this);
        billListAp.addListRowClickListener(this);
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        ((Vector) this.getControl(VECTOR_BACK)).addClickListener(this);
        ((Label) this.getControl(LABEL_REFRESH)).addClickListener(this);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // Each parameter is optional; when one is absent its cache entry stays unset and the
        // matching getter returns an empty collection.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 接收已选中参数
        Object selectedRow;
        if ((selectedRow = customParams.get(PARAM_SELECT_ROW)) != null) {
            setSelectedRow(selectedRow);
        }
        // 接收全部列表参数
        Object rows;
        if ((rows = customParams.get(PARAM_LIST)) != null) {
            setRows(rows);
        }
    }

    /**
     * 设置已选中数据，只能有一个
     */
    private void setSelectedRow(final Object selectedRow) {
        if (selectedRow == null) {
            this.getPageCache().remove(PARAM_SELECT_ROW);
            return;
        }
        // The page cache stores strings, so the map is kept as JSON and parsed back by
        // getSelectedRow.
        this.getPageCache().put(PARAM_SELECT_ROW, SerializationUtils.toJsonString(selectedRow));
    }

    /**
     * 设置全部的数据
     */
    private void setRows(final Object rows) {
        if (rows == null) {
            this.getPageCache().remove(PARAM_LIST);
            return;
        }
        this.getPageCache().put(PARAM_LIST, SerializationUtils.toJsonString(rows));
    }

    /**
     * 获取已选中数据
     */
    private Map<String, String> getSelectedRow() {
        String selectedRow;
        // An empty map stands for "nothing selected"; callers test size() > 0 rather than null.
        if ((selectedRow = this.getPageCache().get(PARAM_SELECT_ROW)) == null) {
            // 没有值，说明没选中。
            return new HashMap<>(0);
        }
        return SerializationUtils.fromJsonString(selectedRow, Map.class);
    }

    /**
     * 获取全部的数据
     */
    private List<Map<String, String>> getRows() {
        String rows;
        if ((rows = this.getPageCache().get(PARAM_LIST)) == null) {
            return new ArrayList<>(0);
        }
        return SerializationUtils.fromJsonStringToList(rows, Map.class);
    }

    @Override
    public void createListDataProvider(final BeforeCreateListDataProviderArgs args) {
        BluePrinterListDataProvider dataProvider = new BluePrinterListDataProvider();
        BillList billList = (BillList) args.getSource();
        // Rows are mapped onto instances of the bos_cloudprintmanage entity: Name goes to
        // printeraddress and Code to number.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_cloudprintmanage");
        DynamicObjectCollection collections = new DynamicObjectCollection(mainEntityType, null);
        if (BILL_LIST_SELECTED.equals(billList.getKey())) {
            // 已选择列表。仅有一个
            Map<String, String> selectedRow;
            // The selected list gets one row or none; with none the whole control is hidden until
            // confirmCallBack shows it again.
            if ((selectedRow = this.getSelectedRow()).size() > 0) {
                DynamicObject dynamicObject = (DynamicObject) mainEntityType.createInstance();
                dynamicObject.set("printeraddress", selectedRow.get(PARAM_FIELD_NAME));
                dynamicObject.set("number", selectedRow.get(PARAM_FIELD_CODE));
                collections.add(dynamicObject);
            } else {
                // 没有已选择的数据。
                this.getView().setVisible(false, BILL_LIST_SELECTED);
            }
        } else if (BILL_LIST.equals(billList.getKey())) {
            // 全部列表，按照名称排序
            List<Map<String, String>> sortedRows = this.getRows().stream()
                    .sorted(Comparator.comparing(r -> String.valueOf(r.get(PARAM_FIELD_NAME))))
                    .collect(Collectors.toList());
            // Rows are added in name order, so the click index in listRowClick refers to this
            // sorted order.
            for (Map<String, String> row : sortedRows) {
                DynamicObject dynamicObject = (DynamicObject) mainEntityType.createInstance();
                dynamicObject.set("printeraddress", row.get(PARAM_FIELD_NAME));
                dynamicObject.set("number", row.get(PARAM_FIELD_CODE));
                collections.add(dynamicObject);
            }
        }
        // The provider keeps the whole collection and its getData ignores paging, so the list
        // always shows every row.
        dataProvider.setCustomData(collections);
        args.setListDataProvider(dataProvider);
    }

    @Override
    public void listRowClick(final ListRowClickEvent evt) {
        BillList billList = (BillList) evt.getSource();
        BluePrinterListDataProvider provider = (BluePrinterListDataProvider) billList.getListModel().getProvider();
        DynamicObjectCollection customData = provider.getCustomData();
        int row = evt.getRow();
        // Guards against a missing collection or an index outside it; such clicks are ignored.
        if (customData == null || 0 > row || !(row < customData.size())) {
            return;
        }
        DynamicObject dynamicObject = customData.get(row);
        String printerAddress = dynamicObject.getString("printeraddress");
        if (BILL_LIST.equals(billList.getKey())) {
            // 全部列表
            final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONNECT_CALLBACK_ID, this);
            final Map<Integer, String> btnName = new HashMap<>(2);
            btnName.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("连接并选中", "ClientPreview_10", "bos-noteprint"));
            btnName.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ClientPreview_8", "bos-noteprint"));
            // The printer name is both the dialog text and the custom value, which confirmCallBack
            // reads back to find the row by name.
            this.getView().showConfirm(printerAddress, "", null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBacks, btnName, printerAddress);
        } else if (BILL_LIST_SELECTED.equals(billList.getKey())) {
            // 选中列表
            this.getView().returnDataToParent(this.getSelectedRow());
            // returnDataToParent is also called in beforeClosed, so the selection is returned
            // again while closing.
            this.getView().close();
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        if (VECTOR_BACK.equals(control.getKey())) {
            // Closing here still passes through beforeClosed, which returns the current selection
            // to the parent.
            this.getView().close();
        } else if (LABEL_REFRESH.equals(control.getKey())) {
            // 调用yzjapi
            final Map<String, Object> parameter = new HashMap<>(2);
            parameter.put("method", "openBluetooth");
            parameter.put("args", new HashMap<>(0));
            // Asks the client to run openBluetooth; customEvent handles the event with that name.
            this.getView().executeClientCommand("callYZJApi", new Object[]{parameter});
        }
    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        String eventName = e.getEventName();
        if ("openBluetooth".equals(eventName)) {
            String eventArgs = e.getEventArgs();
            if (eventArgs == null) {
                return;
            }
            Map<String, Object> resultMap;
            // Missing arguments, unparsable JSON or a missing success flag end the handler without
            // any message.
            if ((resultMap = SerializationUtils.fromJsonString(eventArgs, Map.class)) == null) {
                return;
            }
            Object success;
            if ((success = resultMap.get("success")) == null) {
                return;
            }
            Map<String, Object> errData;
            // A failure reply carrying a data map shows an error; a failure reply without data
            // falls into the else branch, where the success test fails, so nothing happens.
            if (!Boolean.parseBoolean(success.toString()) && (errData = (Map<String, Object>) resultMap.get("data")) != null) {
                this.showErrorMsg(errData.get("errCode"));
            } else {
                List<Map<String, String>> devices;
                if (Boolean.parseBoolean(success.toString()) && (devices = (List<Map<String, String>>) resultMap.get("data")) != null) {
                    Map<String, String> selectedRow = this.getSelectedRow();
                    // Only the first device whose Name equals the selected one is removed, so the
                    // chosen printer does not appear in both lists.
                    Optional<Map<String, String>> first = devices.stream().filter(f -> StringUtils.equals(String.valueOf(f.get(PARAM_FIELD_NAME)), selectedRow.get(PARAM_FIELD_NAME))).findFirst();
                    // 把已选中的剔除
                    if (first.isPresent()) {
                        devices.remove(first.get());
                    }
                    // String.valueOf turns a missing name into "null", so sorting does not throw;
                    // for names "B", null, "A" the order becomes "A", "B", then the null row.
                    // setRows replaces the whole cached list, so devices from earlier scans are
                    // dropped.
                    devices = devices.stream().sorted(Comparator.comparing(r -> String.valueOf(r.get(PARAM_FIELD_NAME)))).collect(Collectors.toList());
                    this.setRows(devices);
                    BillList billListAp = this.getControl(BILL_LIST);
                    billListAp.refresh();
                    BillList billListSelAp = this.getControl(BILL_LIST_SELECTED);
                    billListSelAp.refresh();
                }
            }
        }
    }

    /**
     * 根据errCode显示对应的errMsg
     */
    private void showErrorMsg(Object errCode) {
        if (errCode == null) {
            // A missing code becomes "-1", which lands in the default case and shows the
            // disconnected message.
            errCode = "-1";
        }
        // Codes 10003 to 10006 and any unknown code share the default disconnected message.
        switch (errCode.toString()) {
            case "10000":
                this.getView().showTipNotification(ResManager.loadKDString("未初始化蓝牙适配器。", "MobilePrintSettingPlugin_12", "bos-noteprint"));
                break;
            case "10001":
            case "10002":
                this.getView().showTipNotification(ResManager.loadKDString("请在手机设置中开启企业微信的蓝牙访问。", "MobilePrintSettingPlugin_13", "bos-noteprint"));
                break;
            case "10003":
            case "10004":
            case "10005":
            case "10006":
            default:
                this.getView().showTipNotification(ResManager.loadKDString("蓝牙打印机已断开，请重新连接。", "MobilePrintSettingPlugin_14", "bos-noteprint"));
                break;
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only the Yes answer of this plugin's own dialog acts; No or other callback ids do
        // nothing.
        if (CONNECT_CALLBACK_ID.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            final String name = e.getCustomVaule();
            if (name == null) {
                return;
            }
            BillList billListApSel = this.getControl(BILL_LIST_SELECTED);
            BillList billListAp = this.getControl(BILL_LIST);
            List<Map<String, String>> rows = this.getRows();
            // 把已选中的数据添加进去,然后移除点击的数据到已选中
            Map<String, String> selectedRow = this.getSelectedRow();
            if (selectedRow.size() > 0) {
                // The previous choice goes back into the pool before the clicked row is taken out.
                // Example: selected A, rows [B, C], confirm C: rows become [B, C, A], then [B, A],
                // and C becomes selected; the provider shows them sorted as A, B.
                rows.add(selectedRow);
            }
            // Matching is by name and takes only the first hit, so a duplicate name stays in the
            // list.
            Optional<Map<String, String>> firstOp = rows.stream().filter(f -> name.equals(f.get(PARAM_FIELD_NAME))).findFirst();
            if (!firstOp.isPresent()) {
                // If the clicked name is no longer cached, the cache is left unchanged, including
                // the selection that was not re-added.
                return;
            }
            Map<String, String> removeRow = firstOp.get();
            rows.remove(removeRow);
            this.setSelectedRow(removeRow);
            this.setRows(rows);
            billListAp.refresh();
            billListApSel.refresh();
            // The selected list may have been hidden while it was empty; it is shown now that it
            // holds a row.
            this.getView().setVisible(true, BILL_LIST_SELECTED);
        }
    }

    /**
     * Runs on every close, including the back icon and the tap on the selected row, so the parent
     * always receives the latest selection or an empty map.
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭前，传递已选中的数据到原始界面
        this.getView().returnDataToParent(this.getSelectedRow());
    }

    /**
     * 蓝牙打印机数据来源
     */
    private static class BluePrinterListDataProvider extends ListDataProvider {
        /**
         * Set once per createListDataProvider call and read back in listRowClick to map a clicked
         * index to its row.
         */
        private DynamicObjectCollection customData;

        public void setCustomData(final DynamicObjectCollection customData) {
            this.customData = customData;
        }

        public DynamicObjectCollection getCustomData() {
            return this.customData;
        }

        @Override
        public DynamicObjectCollection getData(final int start, final int limit) {
            // start and limit are ignored; the full collection is returned for every request.
            return this.customData;
        }
    }
}
