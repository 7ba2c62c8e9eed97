/*
 * Lets the user choose paper, margin, font and line-height options, stores them per user and
 * target form, and prints the parent report or list view to PDF. When a new record is created it
 * restores the last saved options and fills the list-font combo from the font table. On OK it
 * checks the font size against the row height, saves the dialog record and then prints. Printing
 * builds a PaperSetting from the model, picks the report or list exporter by the parent view's
 * type, and downloads the PDF, opens it directly or shows it in a preview tab. Before export,
 * report columns are filtered by saved visibility, grid configuration, field read permissions and
 * a product blacklist; list export passes user visibility settings and derived group widths
 * instead.
 */
package kd.bos.form.plugin.print;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.format.TimeFormatObject;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.inte.api.IInteService;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ViewCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.ILoginUserService;
import kd.bos.login.service.dto.AppType;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.GridPdfExporter;
import kd.bos.mvc.export.ListPdfExporter;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.service.IFontService;
import kd.bos.print.core.service.PrtFont;
import kd.bos.print.service.provider.FontServiceProvider;
import kd.bos.product.ProductSettingService;
import kd.bos.report.ReportList;
import kd.bos.report.ReportOperationColumn;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

import org.jetbrains.annotations.NotNull;

public class PaperSettingPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Appended to the formid custom parameter to form the per-user config key; for a formid of abc
     * the key is abc_listprintsetting, shared by saveSetting and loadSetting.
     */
    private static final String CONFIG_COMMON_SUFFIX = "_listprintsetting";
    // 打印报告列表参数
    private static final String PAPER = "paper";
    /**
     * Model key for the orientation field; the restore step, getPaperSetting and the saved JSON
     * all use this same key.
     */
    private static final String ORIENTATION = "orentation";
    private static final String MARGINTOP = "margintop";
    private static final String MARGINLEFT = "marginleft";
    private static final String MARGINBOTTOM = "marginbottom";
    private static final String MARGINRIGHT = "marginright";
    private static final String FORMID = "formid";
    private static final String WIDE = "wide";// 调整列宽类型
    private static final String WIDEPROPORTION = "wideproportion";// 比例
    private static final String PRINT_TITLE = "printtitle";// 打印标题
    private static final String LIST_FIELD_FONT = "listfieldfont";// 列表字段字号
    private static final String LIST_LINE_HEIGHT = "listlineheight";// 行高
    private static final String FIXED_HEIGHT_VALUE = "fixedheightvalue";// 每行高度
    private static final String PRINT_REMARK = "printremark";// 打印备注
    private static final String ENABLE_WATERMARK = "enablewatermark";// 启用水印
    private static final String LISTFONT = "listfont";// 列表字体

    private static final Log log = LogFactory.getLog(PaperSettingPlugin.class);


    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin as the click listener for the OK, cancel and restore buttons, so
        // beforeClick and click receive their events.
        this.addClickListeners("btnok", "btncancel", "restore");
    }

    /**
     * Restores the last saved options into the new record, then loads the selectable list fonts.
     * When nothing has been saved the map is empty and the form's own defaults stay in place.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 回填上次打印设置
        Map<String, Object> setting = loadSetting();
        if (!setting.isEmpty()) {
            getModel().setValue(PAPER, setting.get(PAPER));
            getModel().setValue(ORIENTATION, setting.get(ORIENTATION));
            getModel().setValue("wrap", setting.get("wrap"));
            getModel().setValue(MARGINTOP, setting.get(MARGINTOP));
            getModel().setValue(MARGINLEFT, setting.get(MARGINLEFT));
            getModel().setValue(MARGINBOTTOM, setting.get(MARGINBOTTOM));
            getModel().setValue(MARGINRIGHT, setting.get(MARGINRIGHT));
            // Going through String.valueOf and parseBoolean turns a stored Boolean or string into
            // a boolean; a missing value becomes "null", which gives false.
            getModel().setValue(ENABLE_WATERMARK, Boolean.parseBoolean(String.valueOf(setting.get(ENABLE_WATERMARK))));
            // A setting without a width type falls back to custom width at 100 percent. Any
            // non-custom type also resets the proportion to 100, so an old ratio is not shown.
            if (setting.get(WIDE) == null) {
                getModel().setValue(WIDE, "customwide");
                getModel().setValue(WIDEPROPORTION, 100);
            } else {
                getModel().setValue(WIDE, setting.get(WIDE));
                if ("customwide".equals(setting.get(WIDE))) {
                    getModel().setValue(WIDEPROPORTION, setting.get(WIDEPROPORTION));
                } else {
                    getModel().setValue(WIDEPROPORTION, 100);
                }
            }
            if (setting.get(PRINT_TITLE) != null) {
                getModel().setValue(PRINT_TITLE, setting.get(PRINT_TITLE));
            }
            // Font size is restored only when it is present and nonzero, so a stored zero leaves
            // the form's default size.
            if (setting.get(LIST_FIELD_FONT) != null && ((int) setting.get(LIST_FIELD_FONT)) != 0) {
                getModel().setValue(LIST_FIELD_FONT, setting.get(LIST_FIELD_FONT));
            }
            // The fixed row height is restored only in fixedheight mode when a value was saved;
            // otherwise it is reset to 18, the height that beforeClick and getPaperSetting use for
            // other modes.
            if (setting.get(LIST_LINE_HEIGHT) != null) {
                getModel().setValue(LIST_LINE_HEIGHT, setting.get(LIST_LINE_HEIGHT));
                if ("fixedheight".equals(setting.get(LIST_LINE_HEIGHT)) && setting.get(FIXED_HEIGHT_VALUE) != null) {
                    getModel().setValue(FIXED_HEIGHT_VALUE, setting.get(FIXED_HEIGHT_VALUE));
                } else {
                    getModel().setValue(FIXED_HEIGHT_VALUE, 18);
                }
            }
            if (setting.get(PRINT_REMARK) != null) {
                getModel().setValue(PRINT_REMARK, setting.get(PRINT_REMARK));
            }
            if (setting.get(LISTFONT) != null) {
                getModel().setValue(LISTFONT, setting.get(LISTFONT));
            }
        }

        // The filters below are combined with AND. A font row must belong to the current tenant or
        // have source 1, must not be one of the listed ids, must not be the source-1 row with the
        // number named in qf2, and must have billstatus B.
        QFilter qFilter = new QFilter("tenantid", "=", RequestContext.get().getTenantId());
        qFilter.or(new QFilter("source", "=", "1"));

        Object[] ids = {1186818181369438208L, 1186818041472623616L, 1189126456966392832L, 1189125939531885568L};
        QFilter qFilter1 = new QFilter("id", "not in", ids);

        QFilter qf2 = new QFilter("number", "!=", "Microsoft YaHei").or(new QFilter("source", "!=", "1"));

        QFilter[] filters = new QFilter[]{qf2, qFilter1, qFilter, new QFilter("billstatus", "=", "B")};

        // Sorted by ordernum and then by createtime, so the combo follows the configured order and
        // creation time breaks ties.
        DynamicObject[] fonts = BusinessDataServiceHelper.load("bos_prt_font", "number,name,alias", filters, "ordernum asc,createtime asc");
        ComboEdit comboEdit = this.getView().getControl(LISTFONT);
        if (comboEdit != null) {
            // Names are deduplicated, and the first row in sort order wins. The caption uses the
            // alias when it is not blank, but the stored value is the name, which getPaperSetting
            // later passes on as the list font.
            Set<String> setFonts = new HashSet<>();
            List<ComboItem> comboItems = new ArrayList<>(fonts.length);
            for (DynamicObject font : fonts) {
                String alias = font.getString("alias");
                String name = font.getString("name");
                if (!setFonts.contains(name)) {
                    setFonts.add(name);
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(StringUtils.isNotBlank(alias) ? alias : name));
                    item.setValue(name);
                    comboItems.add(item);
                }
            }
            comboEdit.setComboItems(comboItems);
        }

        super.afterCreateNewData(e);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Button btn = (Button) evt.getSource();
        if ("btnok".equals(btn.getKey())) {
            Object fontValue = getModel().getValue(LIST_FIELD_FONT);
            // Without a font size the click is blocked with a tip, because getPaperSetting parses
            // this value directly.
            if (fontValue == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写列表字体大小。", "PaperSettingPlugin_0", "bos-noteprint", new Object[0]));
                evt.setCancel(true);
                return;
            }
            float fontSize = Float.parseFloat(fontValue.toString());
            //行高校验
            float currentLineHeight;
            // The effective row height is the fixed value only in fixedheight mode with a value
            // set; every other case uses 18.
            if ("fixedheight".equals(getModel().getValue(LIST_LINE_HEIGHT))) {
                Object value = getModel().getValue(FIXED_HEIGHT_VALUE);
                if (value != null) {
                    currentLineHeight = Float.parseFloat(value.toString());
                } else {
                    currentLineHeight = 18f;
                }
            } else currentLineHeight = 18f;
            // Row height must exceed font size by at least 4 unless wrap is on. For example,
            // height 18 with font 15 leaves 3 and is rejected, while font 14 leaves 4 and passes.
            if (currentLineHeight - fontSize < 4 && !Boolean.parseBoolean(getModel().getValue("wrap").toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("“列表字体大小”需小于“固定行高”4px，请调整列表字体大小、固定行高或开启自动换行。", "PaperSettingPlugin_1", "bos-noteprint", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        if ("btnok".equals(btn.getKey())) {
            saveSetting();
            doPrint();
        } else if ("restore".equals(btn.getKey())) {
            // Restore changes only the four margins (8.5 top and bottom, 10.6 left and right);
            // every other option keeps its current value.
            getModel().setValue(MARGINTOP, 8.5D);
            getModel().setValue(MARGINLEFT, 10.6D);
            getModel().setValue(MARGINBOTTOM, 8.5D);
            getModel().setValue(MARGINRIGHT, 10.6D);
            return;
        }
        getView().close();
    }


    /**
     * Exports the parent page's grid and then shows the result. An empty URL from the exporter
     * means no PDF was produced.
     */
    private void doPrint() {
        // The parent page is found through the parentpageid custom parameter; getFormView falls
        // back to a plugin-less view when needed.
        String parentPageid = this.getView().getFormShowParameter().getCustomParam("parentpageid");
        IFormView view = getFormView(parentPageid);
        String pdfUrl = "";

        PaperSetting setting = getPaperSetting();
        // A blank title falls back to the parent form's name.
        if (StringUtils.isEmpty(setting.getTitle())) {
            setting.setTitle(view.getFormShowParameter().getFormName());
        }
        // Registers a font service with a default print font in the current execution context
        // before either exporter runs.
        IFontService fontService = new FontServiceProvider();
        fontService.setDefaultFont(new PrtFont("思源宋体 CN", "Source Han Serif CN", "source han serif cn.ttf"));
        ExecuteContext.get().getServiceProxy().register(fontService);
        // Report views use the report exporter and other AbstractListView instances use the list
        // exporter. Any other view type leaves pdfUrl empty and ends in the error branch below.
        if (view instanceof ReportView) {
            pdfUrl = exportPdf((ReportView) view, setting);
        } else if (view instanceof AbstractListView) {
            pdfUrl = exportPdf((AbstractListView) view, setting);
        }

        boolean hasShowMessage = false;
        // Reads the parent view's pending client actions through reflection on its private
        // _dctactions map. If a showMessage action is already queued (for example the report
        // path's no-data message), the later error notice is skipped. Any failure here leaves the
        // flag false.
        try {
            // 获取std的IClientViewProxy
            IClientViewProxy iClientViewProxy = view.getService(IClientViewProxy.class);
            Field field = iClientViewProxy.getClass().getDeclaredField("_dctactions");
            ReflectionUtils.makeAccessible(field);
            // 查看是否添加了showMessage动作
            Map<String, Map<String, Object>> actions = (Map<String, Map<String, Object>>) field.get(iClientViewProxy);
            if (actions.containsKey("showMessage")) {
                hasShowMessage = true;
            }
        } catch (Exception e) {
        }
        // Sends the actions queued on the parent view, including any message raised during export,
        // to the client.
        this.getView().sendFormAction(view);

        if (StringUtils.isNotBlank(pdfUrl)) {
            // For the session app type checked here, the PDF is downloaded directly instead of
            // being previewed.
            AppType appType =
                    ServiceFactory.getService(ILoginUserService.class).
                    getAppTypeFromSession(RequestContext.get().getGlobalSessionId());
            if (appType == AppType.DingTalk) {
                getView().download(pdfUrl);
                return;
            }
            // Without a main view there is nowhere to open a tab, so the URL is opened directly.
            IFormView mainView = this.getView().getMainView();
            if (mainView == null) {// 主页面不在则直接打开
                this.getView().openUrl(pdfUrl);
                return;
            }
            // 打开打印预览页面
            FormShowParameter parm = new FormShowParameter();
            parm.setFormId("bos_printpreview");
            parm.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            Map<String, String> reservedSpace = new HashMap<>();
            reservedSpace.put("reservedSpace", "true");
            parm.getOpenStyle().setCustParam(reservedSpace);

            parm.setCustomParam("src", pdfUrl);
            IFormView parentView = getParentView();
            parentView.showForm(parm);
            this.getView().sendFormAction(parentView);

        } else if (!hasShowMessage) {// 未生成pdf并且未提示过
            view.showErrorNotification(ResManager.loadKDString("打印失败，请查看日志。", "PaperSettingPlugin_2", "bos-noteprint", new Object[0]));
            this.getView().sendFormAction(view);
        }
    }

    /**
     * Prefers the session's view with plugins. If that view is absent or the lookup throws, it
     * falls back to getViewNoPlugin for the same page id.
     */
    private IFormView getFormView(String pageId) {
        try {
            IFormView view = SessionManager.getCurrent().getView(pageId);
            if (view != null)
                return view;
            return SessionManager.getCurrent().getViewNoPlugin(pageId);
        } catch (Exception e) {
            log.error(e);
            return SessionManager.getCurrent().getViewNoPlugin(pageId);
        }
    }

    /**
     * Uses the dialog's parent view. If none is attached or the lookup throws, it loads the parent
     * without plugins by the parent page id.
     */
    private IFormView getParentView() {
        try {
            IFormView parentView = this.getView().getParentView();
            if (parentView == null)
                parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            return parentView;
        } catch (Throwable e) {
            log.error(e);
            return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        }
    }

    /**
     * 报表打印
     *
     * @param reportView
     * @param info
     * @return
     */

    private String exportPdf(ReportView reportView, PaperSetting info) {
        // Returns an empty string when there is no report list or no rows, and doPrint treats that
        // as no PDF. The no-data case also queues a message on the report view, which suppresses
        // doPrint's own error.
        String result = "";
        ReportList reportList = reportView.getReportList();
        if (null == reportList) {
            return result;
        }

        // 获取用户配置
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                reportView.getFormShowParameter().getSettingKey());
        // Column settings come from the user's saved config for this report's setting key, under
        // the report list's key. A missing entry leaves columnSetting null, and both cv checks
        // treat null as nothing hidden.
        Map<String, Object> columnSetting = new HashMap<>();
        if (StringUtils.isNotBlank(setting)) {
            Map<String, Object> settingMap = SerializationUtils.fromJsonString(setting,
                    Map.class);
            columnSetting = (Map<String, Object>) settingMap.get(reportList.getKey());
        }
        ReportListModel listModel = (ReportListModel) reportList.getReportModel();
        if (listModel.getRowCount() == 0) {
            reportList.getView().showMessage(ResManager.loadKDString("没有可以引出的数据，请先查询后再导出",
                    "ReportList_0", "", new Object[0]));
            return "";
        }

        // Fetches every row of the report model, from index 0 up to the row count.
        DynamicObjectCollection data = listModel.getRowData(0, listModel.getRowCount());

        // 有选中行时只打印选中行
        AbstractGrid.GridState entryState = reportList.getEntryState();
        int[] selectedRows = entryState.getSelectedRows();
        // Selected indexes pick rows from the full data in selection order; for example, selection
        // [4, 1] prints row 4 and then row 1. A null or empty selection prints everything.
        if (null != selectedRows && selectedRows.length > 0) {
            DynamicObjectCollection newData = new DynamicObjectCollection();
            for (int selectedRow : selectedRows) {

                // Selected rows are zero-based indexes into the data list.
                newData.add(data.get(selectedRow));
            }
            data = newData;
        }

        // Columns first get saved hide flags, widths, plugin changes, merging and the blacklist.
        // They are then flattened to visible leaf columns, which also build the number format
        // provider for the data.
        List<AbstractReportColumn> columns = getColumnList(reportList, listModel);
        List<ReportColumn> cols = getReportColumnList(columns, true);
        NumberFormatProvider numberFormatProvider = ReportColumn.initNumberFormatProvider(data, cols);

        List<AbstractReportColumn> exportColumns = new ArrayList<>();
        // Every level of the user's grid configuration rows is scanned, and each row marked hidden
        // adds its field key.
        List<GridConfigurationRow> userGridConfigRows = reportList.getReportListProxy().getUserGridConfigRows();
        Set<String> hideColKeys = new HashSet<>(16);
        //从重新排序页签中收集隐藏字段，然后可以套用重新排序的层级方法过滤隐藏字段
        for (GridConfigurationRow row : userGridConfigRows) {
            collectHideKeys(hideColKeys, row);
        }
        // 用户设置的格式
        FormatObject format = getFormat();
        // 获取permission 的fieldcontrolrulen内容
        FieldControlRule fieldControlRule = getFieldControlRule(reportList);
        // For each leaf, operation columns are skipped and the user format is set (recursively for
        // groups). The column is then dropped if its base field is unreadable, hidden by the saved
        // cv map, or hidden in the grid configuration.
        for (AbstractReportColumn abstractReportColumn : cols) {
            if (abstractReportColumn instanceof ReportOperationColumn) {
                continue;
            }
            if (abstractReportColumn instanceof ReportColumnGroup) {
                List<AbstractReportColumn> childrens = ((ReportColumnGroup) abstractReportColumn).getChildren();
                for (AbstractReportColumn child : childrens) {
                    if (child instanceof ReportOperationColumn) {
                        continue;
                    }
                    if (child instanceof ReportColumnGroup) {
                        recurGroupColumnUserFormat((ReportColumnGroup) child, format);
                        continue;
                    }
                    child.setUserFormat(format);
                }
            } else {
                abstractReportColumn.setUserFormat(format);
            }
            // 获取该列字段key
            String fieldKey = ((ReportColumn) abstractReportColumn).getFieldKey();
            // 无读权限的字段 和列表那里一致 直接跳过
            if (fieldControlRule != null && fieldControlRule.getCanNotReadFields() != null
                    && fieldControlRule.getCanNotReadFields().contains(fieldKey.split("\\.")[0])) {
                // Read permission is checked on the part before the first dot; for example,
                // fieldKey org.name is tested as org.
                continue;
            }
            //cv 是字段隐藏的作用
            boolean isHidden = isHiddenColumn(fieldKey, columnSetting);
            // A column must pass both the saved cv visibility check and the grid configuration's
            // hidden keys to be exported.
            if (!isHidden) {
                if (!hideColKeys.contains(fieldKey)) {
                    exportColumns.add(abstractReportColumn);
                }
            }
        }

        try {
            GridPdfExporter<AbstractReportColumn> exporter = new GridPdfExporter<AbstractReportColumn>();
            IFormView view = reportList.getView();
            if (view != null) {
                // The app id comes from the report list's view when that view is present.
                info.setAppId(view.getFormShowParameter().getAppId());
            }
            //隐藏打印姓名、时间、当前页码
            Map<String, Object> customParams = getCustomParams();
            // The exporter receives the filtered leaf columns for the cells, plus a header tree
            // from removeHiddenColumn. That call also changes the columns list and the group
            // children it is given.
            return exporter.export(exportColumns, data, numberFormatProvider, info, columnSetting, removeHiddenColumn(exportColumns, columns, columnSetting, hideColKeys),customParams);
        } catch (KDException e) {
            // A report-head-empty error becomes a notification and an empty result; any other
            // failure is rethrown wrapped as a system error.
            if (e.getErrorCode().equals(BosErrorCode.reportHeadEmpty)) {
                reportList.getView().showErrorNotification(BosErrorCode.reportHeadEmpty.getMessage());
                return "";
            }
            throw new KDException(e, BosErrorCode.systemError);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KDException(e, BosErrorCode.systemError);
        }

    }

    //递归判断组表头下面的列是否都被隐藏了
    private boolean hideGroupChildrenCol(ReportColumnGroup group, Set<String> hideColKeys) {
        // Removes every leaf whose key is in hideColKeys and every nested group that ends up fully
        // hidden, and returns true when no child is left to show. A null or empty child list
        // counts as hidden. For example, with children [a, b] and a hidden, a is removed and b
        // keeps the group visible.
        List<AbstractReportColumn> children = group.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return true;
        }
        boolean res = true;
        Iterator<AbstractReportColumn> iterator = children.iterator();
        while (iterator.hasNext()) {
            AbstractReportColumn next = iterator.next();
            // A removed leaf does not affect the result; only children that stay count.
            if (next instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) next;
                String fieldKey = reportColumn.getFieldKey();
                if (hideColKeys.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }
            if (next instanceof ReportColumnGroup) {
                ReportColumnGroup columnGroup = (ReportColumnGroup) next;
                boolean isHide = hideGroupChildrenCol(columnGroup, hideColKeys);
                if (isHide) {
                    iterator.remove();
                    continue;
                }
            }
            // Reached only by a child that stays, including one of another type, so a single
            // survivor keeps the group visible.
            res = false;

        }
        return res;

    }

    /**
     * Walks the configuration tree depth first. Each row flagged hidden adds its field key, and
     * children are visited either way, so a child that is not itself flagged is not added even
     * under a hidden parent.
     */
    private void collectHideKeys(Set<String> hideColKeys, GridConfigurationRow row) {
        List<GridConfigurationRow> rowChildren = row.getChildren();
        if (row.isHide()) {
            hideColKeys.add(row.getFieldKey());
            if (!CollectionUtils.isEmpty(rowChildren)) {
                rowChildren.forEach(r -> collectHideKeys(hideColKeys, r));
            }
        } else {
            if (!CollectionUtils.isEmpty(rowChildren)) {
                rowChildren.forEach(r -> collectHideKeys(hideColKeys, r));
            }
        }
    }

    /**
     * Flattens the column tree into leaf ReportColumns in display order, descending into every
     * group. With isOnlyVisible set, leaves marked hidden are left out.
     */
    private List<ReportColumn> getReportColumnList(List<AbstractReportColumn> reportColumns, boolean isOnlyVisible) {
        ArrayList<ReportColumn> cols = new ArrayList<>();
        setReportColumns(reportColumns, cols, isOnlyVisible);
        return cols;
    }

    private void setReportColumns(List<AbstractReportColumn> acols, List<ReportColumn> cols, boolean isOnlyVisible) {
        for (AbstractReportColumn acol : acols) {
            // A hidden leaf fails this test and is not a group, so it is dropped; so is anything
            // that is neither a leaf nor a group.
            if (acol instanceof ReportColumn && (!isOnlyVisible || !((ReportColumn) acol).isHide())) {
                cols.add((ReportColumn) acol);
            } else if (acol instanceof ReportColumnGroup) {
                setReportColumns(((ReportColumnGroup) acol).getChildren(), cols, isOnlyVisible);
            }

        }
    }

    /**
     * Builds a FormatObject from the user's format map. The number, time and currency parts are
     * converted from map to JSON to typed object and skipped when empty. The date format is built
     * from its string form.
     */
    private FormatObject getFormat() {
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        Map<String, Object> userFormat = inteService.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
        FormatObject result = new FormatObject();
        Map<String, Object> numberFormat = (Map<String, Object>) userFormat.get("numberFormat");
        Map<String, Object> timeFormat = (Map<String, Object>) userFormat.get("timeFormat");
        Map<String, Object> currencyFormat = (Map<String, Object>) userFormat.get("currencyFormat");
        String fmt;
        if (!numberFormat.isEmpty()) {
            fmt = SerializationUtils.toJsonString(numberFormat);
            result.setNumberFormat(SerializationUtils.fromJsonString(fmt, NumberFormatObject.class));
        }
        if (!timeFormat.isEmpty()) {
            fmt = SerializationUtils.toJsonString(timeFormat);
            result.setTimeFormat(SerializationUtils.fromJsonString(fmt, TimeFormatObject.class));
        }
        if (!currencyFormat.isEmpty()) {
            fmt = SerializationUtils.toJsonString(currencyFormat);
            result.setCurrencyFormat(SerializationUtils.fromJsonString(fmt, CurrencyFormatObject.class));
        }
        result.setDateFormat(new DateFormatObject(userFormat.get("dateFormat").toString()));

        return result;
    }

    /**
     * Takes the model's columns and applies saved hide flags, saved widths, the plugin
     * after-create-column event, merging of single-visible-column groups, single-org context and
     * the product blacklist, in that order. Merging comes after hide flags and plugin changes, so
     * it counts visibility as they left it.
     */
    private List<AbstractReportColumn> getColumnList(ReportList reportList, IReportListModel reportModel) {
        // 处理hide,指定size等情况
        String key = reportList.getView().getEntityId() + "_" + reportList.getKey() + "_reportcolumnsmap";
        // Hide flags are stored per user under entityId_listKey_reportcolumnsmap as a
        // Base64-serialized map from field key to hidden flag. Only top-level ReportColumns are
        // updated from it, not columns inside groups.
        String columnsSetting = reportList.getModel().getCurrUserSetting(key);
        // The setting-key entry holds JSON from which resolveColumn reads column widths.
        String json = reportList.getModel().getCurrUserSetting(reportList.getView().getFormShowParameter().getSettingKey());

        List<AbstractReportColumn> columns = reportModel.getColumns();
        if (columnsSetting != null) {
            Map<String, Boolean> map = (Map<String, Boolean>) SerializationUtils.deSerializeFromBase64(columnsSetting);
            for (AbstractReportColumn column : columns) {
                if (column instanceof ReportColumn) {
                    ReportColumn c = (ReportColumn) column;
                    if (map.get(c.getFieldKey()) != null) {
                        c.setHide(map.get(c.getFieldKey()));
                    }
                }
            }
        }
        if (json != null) {
            for (AbstractReportColumn column : columns) {
                resolveColumn(column, json);
            }
        }

        // The plugin proxy is taken from this dialog's view, and the after-create-column event
        // fires only when that proxy is a ReportViewPluginProxy.
        FormViewPluginProxy pluginProxy = getView().getService(FormViewPluginProxy.class);
        if (pluginProxy instanceof ReportViewPluginProxy) {
            ((ReportViewPluginProxy) pluginProxy).fireAfterCreateColumn(reportList.getKey(), columns, reportModel.getReportQueryParam(), reportModel.getOtherQueryParam());
        }

        // 合并只有一列可见的表头分组
        mergeColumn(columns);
        SingleOrgContextHelper.createReportSingleOrgContext(columns);
        // 报表隐藏列黑名单
        filterBlackList(reportList.getView().getEntityId(), columns);

        return columns;
    }

    /**
     * Hides columns at any depth whose field key the product setting service lists for the entity.
     * A blank entity id, null columns or an empty control list leave everything unchanged.
     */
    private void filterBlackList(String entityId, List<AbstractReportColumn> columns) {
        if (StringUtils.isBlank(entityId) || columns == null) {
            return;
        }
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> ctrls = service.getFormDisVistCtl(entityId);
        if (ctrls == null || ctrls.isEmpty()) {
            return;
        }
        setBlackListColumn(ctrls, columns);
    }

    /**
     * Hides columns rather than removing them, so later flattening with isOnlyVisible leaves these
     * leaves out of the cells.
     */
    private void setBlackListColumn(List<String> ctrls, List<AbstractReportColumn> columns) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                if (ctrls.contains(((ReportColumn) column).getFieldKey())) {
                    ((ReportColumn) column).setHide(true);
                }
            } else if (column instanceof ReportColumnGroup) {
                List<AbstractReportColumn> children = ((ReportColumnGroup) column).getChildren();
                setBlackListColumn(ctrls, children);
            }
        }
    }

    /**
     * Works depth first, so nested groups are merged before their parent is tested. A group
     * passing isOnlyOneVisibleColumn is replaced in place by its children, and each visible child
     * takes the group's caption. For example, group Amount with visible qty and hidden price
     * becomes qty captioned Amount followed by price.
     */
    private void mergeColumn(List<AbstractReportColumn> columns) {
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumnGroup) {
                List<AbstractReportColumn> cols = ((ReportColumnGroup) column).getChildren();
                mergeColumn(cols);
                if (isOnlyOneVisibleColumn(cols)) {
                    // 合并
                    columns.remove(i);
                    for (AbstractReportColumn col : cols) {
                        if (isVisible(col)) {
                            col.setCaption(column.getCaption());
                        }
                    }
                    columns.addAll(i, cols);
                }
            }
        }
    }

    /**
     * True when no child is visible, or when exactly one is and it has isHideSingleColumnRow set.
     * False as soon as a second visible child is found.
     */
    private boolean isOnlyOneVisibleColumn(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (isVisible(column)) {
                cols.add(column);
                if (cols.size() > 1) {
                    return false;
                }
            }
        }

        if (cols.size() == 1 && cols.get(0) != null && !cols.get(0).isHideSingleColumnRow()) {
            /*
             * 表头分组只有一列可见且该列不隐藏单列行时，不合并该分组
             */
            return false;
        }
        return true;
    }


    /**
     * A leaf is visible when it is not hidden, and a group when any descendant leaf is visible.
     * Anything else counts as not visible.
     */
    private boolean isVisible(AbstractReportColumn column) {
        if (column instanceof ReportColumn && !((ReportColumn) column).isHide()) {
            return true;
        } else if (column instanceof ReportColumnGroup) {
            List<AbstractReportColumn> columns = ((ReportColumnGroup) column).getChildren();
            for (int i = 0; i < columns.size(); i++) {
                if (isVisible(columns.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The settings JSON is parsed again for each column visited. A leaf takes its width from
     * reportlistap.cw under its field key, but only when that value is an Integer; for example, cw
     * {qty: 120} sets width "120". Groups recurse into their children.
     */
    private void resolveColumn(AbstractReportColumn column, String json) {
        JSONObject settings = JSON.parseObject(json);
        if (column instanceof ReportColumn) {
            ReportColumn c = (ReportColumn) column;
            if (settings != null && settings.getJSONObject("reportlistap") != null) {
                JSONObject colObject = settings.getJSONObject("reportlistap").getJSONObject("cw");
                if (colObject != null && colObject.get(c.getFieldKey()) != null && colObject.get(c.getFieldKey()) instanceof Integer) {
                    int widthObj = (int) colObject.get(c.getFieldKey());
                    c.setWidth(new LocaleString(widthObj + ""));
                }
            }
        } else if (column instanceof ReportColumnGroup) {
            ReportColumnGroup g = (ReportColumnGroup) column;
            for (AbstractReportColumn r : g.getChildren()) {
                resolveColumn(r, json);
            }
        }
    }

    /**
     * Sets the user format on every leaf below the group at any depth; null or empty children are
     * ignored.
     */
    protected void recurGroupColumnUserFormat(ReportColumnGroup column, FormatObject format) {
        List<AbstractReportColumn> children = column.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        for (AbstractReportColumn col : children) {
            if (col instanceof ReportColumnGroup) {
                recurGroupColumnUserFormat((ReportColumnGroup) col, format);
            } else {
                col.setUserFormat(format);
            }
        }
    }

    /**
     * Hidden only when the cv map holds the key with value false. Dots become underscores to match
     * cv keys, so org.name is looked up as org_name. A null map, no cv entry or a missing key all
     * count as visible.
     */
    private boolean isHiddenColumn(String fieldKey, Map<String, Object> gridInfo) {
        boolean isHidden = false;
        if (gridInfo != null) {
            Map<String, Object> columnVisible = (Map<String, Object>) gridInfo.get("cv");
            if (columnVisible != null) {
                String replaceName = fieldKey;
                if (fieldKey.contains(".")) {
                    replaceName = fieldKey.replace('.', '_');
                }
                if (columnVisible.containsKey(replaceName)) {
                    boolean visible = (boolean) columnVisible.get(replaceName);
                    if (!visible) {
                        isHidden = true;
                    }
                }
            }
        }
        return isHidden;
    }


    /**
     * Builds the exporter's header tree from the top-level raw columns. A column is kept only if
     * cv marks it visible, and a group also needs a child left after hideGroupChildrenCol prunes
     * it. Fully hidden groups are removed from rawColumns through the iterator.
     */
    private List<AbstractReportColumn> removeHiddenColumn(List<AbstractReportColumn> exportColumns, List<AbstractReportColumn> rawColumns, Map<String, Object> columnSetting, Set<String> hideColKeys) {
        List<AbstractReportColumn> showColumns = new ArrayList<>(10);
        Iterator<AbstractReportColumn> iterator = rawColumns.iterator();
        while (iterator.hasNext()) {
            AbstractReportColumn column = iterator.next();
            String fieldKey = "";
            if (column instanceof ReportColumn) {
                fieldKey = ((ReportColumn) column).getFieldKey();
            } else if (column instanceof ReportColumnGroup) {
                fieldKey = ((ReportColumnGroup) column).getFieldKey();
            }
            boolean isHidden = isHiddenOrUnlistedColumn(fieldKey, columnSetting);
            if (!isHidden) {
                if (column instanceof ReportColumnGroup) {
                    boolean hide = hideGroupChildrenCol((ReportColumnGroup) column, hideColKeys);
                    if (hide) {
                        iterator.remove();
                    } else {
                        showColumns.add(column);
                    }
                } else {
                    showColumns.add(column);
                }

            }
        }

        return showColumns;
    }

    /**
     * Works like isHiddenColumn, except that once a cv map exists a key missing from it counts as
     * hidden. With no settings or no cv map, nothing is hidden.
     */
    private boolean isHiddenOrUnlistedColumn(String fieldKey, Map<String, Object> gridInfo) {
        boolean isHidden = false;
        if (gridInfo != null) {
            Map<String, Object> columnVisible = (Map<String, Object>) gridInfo.get("cv");
            if (columnVisible != null) {
                String replaceName = fieldKey;
                if (fieldKey.contains(".")) {
                    replaceName = fieldKey.replace('.', '_');
                }
                if (columnVisible.containsKey(replaceName)) {
                    boolean visible = (boolean) columnVisible.get(replaceName);
                    if (!visible) {
                        isHidden = true;
                    }
                } else {
                    isHidden = true;
                }
            }
        }
        return isHidden;
    }

    /**
     * Appends every leaf below the group to result, depth first in child order.
     */
    private void initChildren(ReportColumnGroup reportColumnGroup, List<AbstractReportColumn> result) {
        if (!CollectionUtils.isEmpty(reportColumnGroup.getChildren())) {
            for (AbstractReportColumn temp : reportColumnGroup.getChildren()) {
                if (temp instanceof ReportColumnGroup) {
                    initChildren((ReportColumnGroup) temp, result);
                } else {
                    result.add(temp);
                }
            }
        }
    }

    /**
     * Merges the field control rules that apply to the page's org into one rule with new lists and
     * sets, and returns null when the service returns none. A rule applies when its main org
     * matches, or when it includes sub-orgs and lists this org among them.
     */
    private FieldControlRule getFieldControlRule(ReportList reportList) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, ShowFormHelper.getBizAppId(reportList.getView().getFormShowParameter()), reportList.getView().getEntityId());
        FieldControlRule fieldControlRule = null;
        // 当前页面的组织id
        String mainOrg = reportList.getModel().getDataEntityType().getMainOrg();
        long orgId;
        if (StringUtils.isNotBlank(mainOrg)) {
            orgId = getMainOrgId(reportList, mainOrg);
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        if (fieldControlRules == null) {
            return null;
        }
        fieldControlRule = new FieldControlRule();
        fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotReadFields(new HashSet<>());
        fieldControlRule.setCanNotWriteFields(new HashSet<>());
        for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
            // 挑选出真正属于该组织的控制规则
            if (!Objects.equals(listField.getMainOrgId(), orgId)) {
                if (listField.getIncludeSubOrg()) {
                    if (!listField.getSubOrgId().contains(orgId)) {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            FieldControlRule temp = listField.getFieldControlRule();
            if (temp != null) {
                fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
            }
        }

        return fieldControlRule;

    }

    /**
     * Reads the main-org field from the report view's data entity. A referenced object gives its
     * primary key parsed as a long, a Long is used as is, and null or any other type gives -1.
     */
    private long getMainOrgId(ReportList reportList, String mainOrg) {
        DynamicObject obj = reportList.getView().getModel().getDataEntity();
        long orgId = -1L;
        Object orgObj = obj.get(mainOrg);
        if (orgObj == null) {
            return orgId;
        }
        if (orgObj instanceof DynamicObject) {
            orgId = Long.parseLong(String.valueOf(((DynamicObject) orgObj).getPkValue()));

        } else if (orgObj instanceof Long) {
            orgId = (Long) orgObj;
        }
        return orgId;
    }

    /**
     * Prints the list's distinct shown columns, using either the selected rows or the current
     * page.
     */
    private String exportPdf(AbstractListView listView, PaperSetting info) {
        List<IListColumn> columns = getListColumns(listView);
        BillList billList = listView.getControl("billlistap");
        QueryResult queryResult = getQueryResult(listView, billList);

        String gridViewKey = "";
        // Only the first ListGridView among the bill list's items supplies the settings key; with
        // none, the empty key is looked up.
        Optional<Control> opt =
                billList.getItems().stream().filter(p -> p instanceof ListGridView).findFirst();
        if (opt.isPresent()) {
            ListGridView gridView = (ListGridView) opt.get();
            gridViewKey = gridView.getKey();
        }
        String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), listView.getFormShowParameter().getSettingKey());
        // Defaults to an empty map so the entries added below always have somewhere to go.
        Map<String, Object> columnSetting = new HashMap<>();
        if (StringUtils.isNotBlank(setting)) {
            Map<String, Object> settingMap = SerializationUtils.fromJsonString(setting, Map.class);
            columnSetting = (Map<String, Object>) settingMap.get(gridViewKey);
            if (columnSetting == null) {
                columnSetting = new HashMap<>();
            }
        }
        FieldControlRules fieldControlRules = billList.getFieldControlRules();
        String tempUrl = "";
        try {
            ListPdfExporter<IBaseColumn> exporter = new ListPdfExporter<>();
            info.setAppId(listView.getFormShowParameter().getAppId());
            //控制用户名/时间/当前页码的显示/隐藏
            Map<String, Object> customParams = getCustomParams();
            // Adds per-column visibility from the user's control-column config, and derived widths
            // for grouped columns, to the settings passed to the exporter.
            columnSetting.put("userConfigColumnSettings", parseUserConfigColumnSettings());
            collectGroupW(billList, columnSetting);
            tempUrl = exporter.export(fieldControlRules, listView.getBillFormId(), columns, queryResult, columnSetting, info, customParams);
        } catch (KDException e) {
            // Report-head-empty becomes a notification on the list view, and the empty URL is
            // returned; other errors are rethrown as system errors.
            if (!e.getErrorCode().equals(BosErrorCode.reportHeadEmpty)) {
                throw new KDException(e, BosErrorCode.systemError);
            }
            listView.showErrorNotification(BosErrorCode.reportHeadEmpty.getMessage());
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        return tempUrl;
    }

    /**
     * 初始化分组列宽
     *
     * @param billList
     * @param columnSetting
     */
    private void collectGroupW(BillList billList, Map<String, Object> columnSetting) {
        // Runs only when the settings hold a cw width map. It finds the bill list item whose key
        // matches the list grid view key (the last match wins) and fills in widths for its column
        // groups.
        Map<String, Object> columnWidth = (Map<String, Object>) columnSetting.get("cw");
        if (columnWidth != null) {
            Container gridView = null;
            String listGridViewKey = billList.getListGridViewKey();
            List<Control> containers = billList.getItems();
            for (Control c : containers) {
                if (c.getKey().equals(listGridViewKey)) {
                    gridView = (Container) c;
                }
            }
            if (null == gridView) {
                return;
            }
            List<Control> items = gridView.getItems();
            for (Control item : items) {
                if (item instanceof ListColumnGroup) {
                    collectGroupChildrenW(columnWidth, (ListColumnGroup) item);
                }
            }
        }
    }

    /**
     * When a group has a saved width, each direct child without its own width gets an equal share
     * by integer division, and nested groups pass their share down. For example, width 300 over 4
     * children gives 75 each, and over 7 children gives 42 each. A group without a saved width
     * skips its whole subtree.
     */
    private void collectGroupChildrenW(Map<String, Object> columnWidth, ListColumnGroup group) {
        String listFieldKey = String.valueOf(group.getListFieldKey());
        listFieldKey = getListFieldKey(listFieldKey);
        if (columnWidth.containsKey(listFieldKey)) {
            Integer width = (Integer) columnWidth.get(listFieldKey);
            List<Control> childrenItem = group.getItems();
            if (!CollectionUtils.isEmpty(childrenItem)) {
                int iW = width / childrenItem.size();
                for (Control control : childrenItem) {
                    // 处理二级列分组
                    if (control instanceof IListColumn) {
                        IListColumn listColumn = (IListColumn) control;
                        String fieldKey = String.valueOf(listColumn.getListFieldKey());
                        fieldKey = getListFieldKey(fieldKey);
                        if (!columnWidth.containsKey(fieldKey)) {
                            columnWidth.put(fieldKey, iW);
                        }
                    } else if (control instanceof ListColumnGroup) {
                        ListColumnGroup listColumnGroup = (ListColumnGroup) control;
                        String fieldKey = String.valueOf(listColumnGroup.getListFieldKey());
                        fieldKey = getListFieldKey(fieldKey);
                        if (!columnWidth.containsKey(fieldKey)) {
                            columnWidth.put(fieldKey, iW);
                        }
                        collectGroupChildrenW(columnWidth, listColumnGroup);
                    }
                }
            }
        }
    }

    /**
     * Converts dotted keys to the underscore form used in the width map, so org.name becomes
     * org_name; keys without dots are returned unchanged.
     */
    @NotNull
    private String getListFieldKey(String listFieldKey) {
        if (listFieldKey.contains(".")) {
            listFieldKey = listFieldKey.replace('.', '_');
        }
        return listFieldKey;
    }

    private Map<String, Boolean> parseUserConfigColumnSettings() {
        // Maps each list field key to its visibility in first-seen order, parsing each
        // control-column entry along with its nested items.
        Map<String, Boolean> userConfigColumnSettings = new LinkedHashMap<>();
        for (Map<String, Object> listFieldsControlColumn : getListFieldsControlColumns()) {
            parseUserConfigColumnSetting(userConfigColumnSettings, listFieldsControlColumn);
        }
        return userConfigColumnSettings;
    }

    private List<Map<String, Object>> getListFieldsControlColumns() {
        // The control-column config is stored per user under the parent list's bill form id as a
        // JSON array of maps, and a blank config yields an empty list. The parent view is cast to
        // IListView here.
        String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), ((IListView) getParentView()).getBillFormId());
        if (StringUtils.isNotBlank(setting)) {
            return (List<Map<String, Object>>) SerializationUtils.fromJsonStringToList(setting, Map.class);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 解析用户配置的显示隐藏设置
     *
     * @param userConfigColumnVisible
     * @param listFieldsControlColumn
     */
    private void parseUserConfigColumnSetting(Map<String, Boolean> userConfigColumnVisible, Map<String, Object> listFieldsControlColumn) {
        // Each entry needs visible and listFieldKey. The first entry seen for a key wins, and a
        // repeated key returns before its items are visited. Visibility comes from the numeric
        // visible value and whether the parent list is a lookup.
        int visibleValue = Integer.parseInt((listFieldsControlColumn.get("visible").toString()));
        String listFieldKey = listFieldsControlColumn.get("listFieldKey").toString();
        if (null != userConfigColumnVisible.get(listFieldKey)) {
            return;
        }
        userConfigColumnVisible.put(listFieldKey, ViewCommonUtil.getListColumnVisible(true, isLookup(), visibleValue));
        // 处理二级分组问题
        if (listFieldsControlColumn.containsKey("items") && listFieldsControlColumn.get("items") instanceof List) {
            List<Map> items = (List<Map>) listFieldsControlColumn.get("items");
            for (Map item : items) {
                parseUserConfigColumnSetting(userConfigColumnVisible, item);
            }
        }

    }


    /**
     * 判断列表类型
     *
     * @return
     */
    private boolean isLookup() {
        // 父列表界面
        IListView listView = (IListView) getParentView();
        // Tells whether the parent list was opened as a lookup; the cast requires its show
        // parameter to be a ListShowParameter.
        ListShowParameter listShowParameter =
                (ListShowParameter) listView.getFormShowParameter();
        return listShowParameter.isLookUp();
    }

    /**
     * 获取自定义参数
     *
     * @return
     */
    private Map<String, Object> getCustomParams() {
        // Copies the three hide flags from this dialog's custom parameters as strings, each
        // defaulting to "false"; a Boolean true arrives as "true".
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String hidePrintUser = String.valueOf(params.getOrDefault("hidePrintUser", "false"));
        String hidePrintTime = String.valueOf(params.getOrDefault("hidePrintTime", "false"));
        String hidePrintPageNum = String.valueOf(params.getOrDefault("hidePrintPageNum", "false"));
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("hidePrintUser", hidePrintUser);
        customParams.put("hidePrintTime", hidePrintTime);
        customParams.put("hidePrintPageNum", hidePrintPageNum);
        return customParams;
    }

    /**
     * Keeps the shown columns in order, skipping those without a list field key and any later
     * column whose key repeats an earlier one; for example, keys [a, b, a] give [a, b].
     */
    private List<IListColumn> getListColumns(AbstractListView listView) {
        List<IListColumn> columns = new ArrayList<>();
        for (IListColumn col : listView.getShowListColumns()) {
            if (col.getListFieldKey() != null) {
                boolean isExist = columns.stream().anyMatch(p -> p.getListFieldKey().contentEquals(col.getListFieldKey()));
                if (!isExist) {
                    columns.add(col);
                }
            }
        }
        return columns;
    }

    /**
     * 获取数据(当有勾选明细时，按照勾选的顺序，否则取界面当前页的数据)
     *
     * @param listView
     * @param billList
     * @return
     */
    private QueryResult getQueryResult(AbstractListView listView, BillList billList) {
        // With no selection the current page is queried; page indexes start at 1, so page 3 with
        // 20 rows starts at index 40. With a selection, the selected rows' data is fetched and
        // reordered to match the selection.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            AbstractGrid.GridState state = listView.getGridState();
            int startIndex = (state.getCurrentPageIndex() - 1) * state.getPageRows();
            return billList.queryBatchData(true, startIndex, state.getPageRows());
        } else {
            QueryResult queryResult = billList.getSelectedRowDatas(billList.getListFields(), selectedRows);
            sortRows(queryResult, selectedRows);
            return queryResult;
        }


    }

    /**
     * 重新根据原选择结果排序 防止用户排序与实际打印数据不一致的情况
     *
     * @param rows
     */
    private void sortRows(QueryResult rows, ListSelectedRowCollection subRowSelection) {
        // Reorders the row collection and its parallel formatted rows to follow the selection
        // order. A size mismatch between the selection and the fetched rows is only logged.
        List<FormatRowData> formatRowDatas = rows.getFormatRowDatas();
        DynamicObjectCollection collection = rows.getCollection();
        Map<FormatRowData, Object> sortFormatRowDataMap = new HashMap<>(16);
        Map<Object, Integer> sortRowMap = new HashMap<>(16);
        if (collection.size() != subRowSelection.size()) {
            List<Object> pkIds = collection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            log.warn("列表查询出来的数据有误,原pkIds:" + Arrays.toString(subRowSelection.getPrimaryKeyValues()) + "-----查询出来的pkIds:" + Arrays.toString(pkIds.toArray()));
        }
        // Records each primary key's position in the selection; for example, selected pks [p7, p2]
        // map p7 to 0 and p2 to 1, so p7's row sorts first.
        for (int i = 0; i < subRowSelection.size(); i++) {
            ListSelectedRow selectedRow = subRowSelection.get(i);
            sortRowMap.put(selectedRow.getPrimaryKeyValue(), i);
        }
        // Pairs each formatted row with the pk of the row at the same index before either list is
        // sorted, so both lists must start in the same order.
        for (int i = 0; i < collection.size(); i++) {
            sortFormatRowDataMap.put(formatRowDatas.get(i), collection.get(i).getPkValue());
        }
        // A row whose pk is not in the selection compares equal to everything, and the pair is
        // logged.
        collection.sort((row1, row2) -> {
            Integer seq1 = sortRowMap.get(row1.getPkValue());
            Integer seq2 = sortRowMap.get(row2.getPkValue());
            if(checkNull(seq1, seq2)){
                log.warn(row1.getPkValue()+":"+seq1+"-------"+row2.getPkValue()+":"+seq2);
                return 0;
            }
            return seq1 - seq2;
        });
        // Formatted rows are sorted by the same selection position, found through their paired pk.
        formatRowDatas.sort((formatRowData1, formatRowData2) -> {
            Object pkId1 = sortFormatRowDataMap.get(formatRowData1);
            Object pkId2 = sortFormatRowDataMap.get(formatRowData2);
            if (checkNull(pkId1, pkId2)) {
                return 0;
            }
            Integer seq1 = sortRowMap.get(pkId1);
            Integer seq2 = sortRowMap.get(pkId2);
            if (checkNull(seq1, seq2)) {
                return 0;
            }
            return seq1 - seq2;
        });
        List<Object> collect = collection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        log.debug("排序后:" + Arrays.toString(collect.toArray()));
    }

    private boolean checkNull(Object o1, Object o2) {
        if (Objects.isNull(o1) || Objects.isNull(o2)) {
            return true;
        }
        return false;
    }

    /**
     * Reads every option from the dialog model; paper, margins, proportion, title, remark and font
     * size are converted with toString. Row height follows beforeClick's rule: the fixed value in
     * fixedheight mode, otherwise 18.
     */
    private PaperSetting getPaperSetting() {
        // 获取打印报告列表设置项
        PaperSetting setting = new PaperSetting();
        setting.setPaperType(getModel().getValue(PAPER).toString());
        setting.setMarginBottom(Float.parseFloat(getModel().getValue(MARGINBOTTOM).toString()));
        setting.setMarginLeft(Float.parseFloat(getModel().getValue(MARGINLEFT).toString()));
        setting.setMarginRight(Float.parseFloat(getModel().getValue(MARGINRIGHT).toString()));
        setting.setMarginTop(Float.parseFloat(getModel().getValue(MARGINTOP).toString()));
        setting.setOrentation((String) getModel().getValue(ORIENTATION));
        setting.setWrap((Boolean) getModel().getValue("wrap"));
        // The width type is optional, but the proportion is always parsed.
        if (getModel().getValue(WIDE) != null) {
            setting.setWideType(getModel().getValue(WIDE).toString());
        }
        setting.setWideProportion(Float.parseFloat(getModel().getValue(WIDEPROPORTION).toString()));
        setting.setTitle(getModel().getValue(PRINT_TITLE).toString());
        setting.setPrintRemark(Boolean.parseBoolean(getModel().getValue(PRINT_REMARK).toString()));
        setting.setListFieldFont(Float.parseFloat(getModel().getValue(LIST_FIELD_FONT).toString()));
        if ("fixedheight".equals(getModel().getValue(LIST_LINE_HEIGHT).toString())) {
            setting.setListLineHeight(Float.parseFloat(getModel().getValue(FIXED_HEIGHT_VALUE).toString()));
        } else {
            setting.setListLineHeight(18f);
        }
        Object listFont;
        // A list font is passed only when one was chosen in the combo.
        if ((listFont = getModel().getValue(LISTFONT)) != null) {
            setting.setListFont(listFont.toString());
        }
        return setting;
    }

    // 保存打印报告列表设置
    private void saveSetting() {
        // Saves the whole dialog record as JSON under formid plus the suffix for the current user.
        // loadSetting reads the same key back, and afterCreateNewData restores its fields by model
        // key.
        String settingData = SerializationUtils.toJsonString(getModel().getDataEntity());
        String formId = this.getView().getFormShowParameter().getCustomParam(FORMID);
        String userId = RequestContext.get().getUserId();
        String key = formId + CONFIG_COMMON_SUFFIX;
        UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, settingData);

    }

    // 加载打印报告列表设置
    private Map<String, Object> loadSetting() {
        // Returns an empty map when nothing is stored or the stored text is blank, which
        // afterCreateNewData treats as nothing to restore.
        String formId = this.getView().getFormShowParameter().getCustomParam(FORMID);
        String userId = RequestContext.get().getUserId();
        String key = formId + CONFIG_COMMON_SUFFIX;
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
        Map<String, Object> setting = new HashMap<>(16);
        if (StringUtils.isNotBlank(settingData)) {
            setting = SerializationUtils.fromJsonString(settingData, Map.class);
        }
        return setting;
    }

}
