/*
 * Provides the shared logic of print-style form operations: it works out which bills may be
 * printed, matches them to print templates, and then either lets the operation go on or opens a
 * dialog or notice instead. initialize reads the log switch and the paging, margin and
 * forced-dialog flags from the operation metadata. beforeInvokeOperation then runs the preview
 * facades, the size and print-condition checks, the confirmation prompts and the template matcher,
 * and keeps the matched print jobs in a field. afterInvokeOperation uses those jobs to write
 * print-log rows and an operation log, but only when the run succeeded without a selection dialog.
 * Bill-type rules, error text and bill-to-type links build up in instance fields that the
 * print-enable helpers fill and read, so one instance carries this state from call to call.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.condition.PrintConditionUtils;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.facade.IPrintServiceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.print.api.facade.param.PrintLogParam;
import kd.bos.print.api.facade.param.ShowMsg;
import kd.bos.print.api.facade.param.ShowMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.matchtpl.TplMatcherParam;
import kd.bos.print.matchtpl.TplMatcherResult;
import kd.bos.print.matchtpl.TplMatcherUtil;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * 打印操作的抽象类
 */
public abstract class AbstractPrint extends DefaultDynamicFormOperate {

	private static final Log log = LogFactory.getLog(AbstractPrint.class);

	/**
	 * Default audited status value: it is the fallback of BOS_AUDIT_CUSTOMAUDITVALUE in
	 * isBillPrintenable and, when that value is "C", the only status accepted.
	 */
	private final static String AUDIT = "C"; // 审核
	/**
	 * Entity of the print-log rows: writePrintLog saves rows into it, and currentPrintCount counts
	 * them per bill.
	 */
	private final static String FORMID_PRINTLOG = "bos_print_logs";
	private final static String FORMID_BILLTYPE = "bos_billtype";
	/**
	 * Appended to the entity type id to form the per-user config key, so entity "demo_bill" reads
	 * the setting "demo_bill_printsetting".
	 */
	private final static String CFG_SUFFIX = "_printsetting";

	/**
	 * Bill type objects keyed by their primary key, filled by isBillPrintenable each time a bill
	 * type is found in the cache.
	 */
	protected Map<Long, DynamicObject> billTypeObjCache = new HashMap<Long, DynamicObject>();
	/**
	 * Links a bill's primary key to its bill type id; getPrintenablePKIds and isBillPrintenable
	 * fill it, and writePrintLog reads it, so a bill never recorded here gets a null bill type in
	 * its log row.
	 */
	protected Map<Object, Long> billidToBillTypeId = new HashMap<Object, Long>();

	/**
	 * Collects user-facing error text from the bill-type checks; nothing here clears it, so later
	 * checks on the same instance append to earlier text.
	 */
	protected StringBuilder errorMsg = new StringBuilder();// 错误提示信息
	/**
	 * Compared with PrintTypes.Preview for the over-100 confirmation and with PrintTypes.Print for
	 * the printer check; it is not assigned in this class.
	 */
	protected PrintTypes printTypes; // 打印的类型
	/**
	 * Keeps its previous value unless a non-empty user print setting supplies a new one in
	 * getDefaultPrinter.
	 */
	protected Object dPrinter; // 上次选择的打印机
	/**
	 * Set from the operation parameter in initialize and set to true again when unmatched bills
	 * open the template dialog, which also suppresses the logs in afterInvokeOperation.
	 */
	protected boolean showSelectPrintForm = false; // 是否强制显示选择打印窗口，默认不显示
	protected boolean turnOffPaging = false; // 是否关闭分页
	protected boolean removeMargin = false; // 是否移除页边距
	private List<Object> otherIds = new ArrayList<>();

	/**
	 * Holds two keys, "billType" and "billNo", each a set of the names or numbers that failed the
	 * audit-before-print rule; buildBillTypeErrorMsg turns it into one message.
	 */
	Map<String, Set<String>> billTypeErrMsgMap = new HashMap<>(10);

	/**
	 * Template ids the user may use under org isolation; loaded lazily by checkUserHaveTemplate
	 * and reloaded on every call while it stays empty.
	 */
	private Map<String, String> hasPermTemplateMap = new HashMap(16);

	protected final static String PRINTERID = "printerid";
	private final static String TEMPLATEID = "templateid";

	private final static String BOS_NOTEPRINT = "bos-noteprint";

	private final static String TEMPLATE = "template";
	private final static String ENABLE = "enable";
	private final static String PRINTTPLIDID = "printtplid.id";
	private final static String BAS_MANAGEPRINTTPL = "bos_manageprinttpl";

	/**
	 * Resolved by getDefaultTemplateId through a fallback chain; an earlier value survives when
	 * every source is empty.
	 */
	protected Object dTemplateId; // 上次选择的模板

	@Override
	protected OperationResult invokeOperation() {
		return super.invokeOperation();
	}
	
	@Override
	protected void afterOperationClose(OperationResult opResult) {
		super.afterOperationClose(opResult);
	}

	/**
	 * 获取需要打印的所有单据id
	 */
	public List<Object> getOtherId() {
		return otherIds;
	}

	/**
	 * 设置需要打印的所有单据id
	 */
	public void setOtherId(List<Object> otherIds) {
		this.otherIds = otherIds;
	}

	@Override
	public void initialize(Map<String, Object> opMeta) {
		//保存operateMeta中的logEnable属性，用于判断是否记录打印日志
		getParameter().put("logenable_logEnable",String.valueOf(opMeta.get("logEnable")));
		//给父类处理用
		opMeta.put("logEnable",false);
		// The base class therefore always initializes with logging off, while the real switch
		// survives only as the string "true", "false" or "null" (key absent) that logEnable()
		// compares with "true".
		super.initialize(opMeta);
		// Missing keys leave the flags at their defaults of false; present values are cast
		// straight to Boolean, so the metadata must hold real booleans.
		Map<String, Object> parameters = (Map<String, Object>) opMeta.get("parameter");
		if (parameters != null) {
			if (parameters.containsKey("showSelectPrintForm")) {
				this.showSelectPrintForm = (Boolean) parameters.get("showSelectPrintForm");
			}
			if (parameters.containsKey("turnoffpaging")) {
				this.turnOffPaging = (Boolean) parameters.get("turnoffpaging");
			}
			if (parameters.containsKey("removemargin")) {
				this.removeMargin = (Boolean) parameters.get("removemargin");
			}
		}
	}

	/**
	 * 获取扩展属性map，放入关闭分页、移除页边距等属性，以及通过参数或操作选项传入的扩展属性
	 * @return
	 */
	protected Map<String, Object> getExtParamMap() {
		// Build order: the class flags first, then the entries of a non-empty "extParam" parameter,
		// then the option entries, each later one winning. Example: flags {turnoffpaging=false},
		// parameter {a=1}, option {a=2} gives {turnoffpaging=false, a=2}.
		Map<String, Object> extParamMap = new HashMap<>(16);
		extParamMap.put("turnoffpaging", turnOffPaging);
		extParamMap.put("removemargin", removeMargin);
		// Added only when the option defines the variable; parseBoolean turns anything except
		// "true" (in any case) into false.
		if (getOption().containsVariable("calculateTotalPage")) {
			extParamMap.put("calculateTotalPage", Boolean.parseBoolean(getOption().getVariableValue("calculateTotalPage")));
		}
		Object extParam = this.getParameter().get("extParam");
		// Only a non-empty Map is merged; any other value of extParam is ignored.
		if(extParam instanceof Map && !((Map) extParam).isEmpty()) {
			extParamMap.putAll((Map<String, Object>) extParam);
		}
		Map<String, Object> extParamFromOption = getExtParamFromOption();
		extParamMap.putAll(extParamFromOption);
		return extParamMap;
	}

	/**
	 * 从操作选项中获取扩展参数值，返回map
	 *
	 * @return
	 */
	protected Map<String, Object> getExtParamFromOption() {
		// Each early return gives a fresh empty map, so the putAll in getExtParamMap then adds
		// nothing.
		Map<String, Object> extParam = new HashMap<>(0);
		OperateOption option = getOption();
		if(option == null) return extParam;
		boolean containsVariable = option.containsVariable("extParam");
		if(!containsVariable) return extParam;
		String param = option.getVariableValue("extParam");
		if(StringUtils.isBlank(param)) return extParam;
		return SerializationUtils.fromJsonString(param, Map.class);
	}

	/**
	 * 获取打印设置中的默认打印机
	 * 
	 * @return
	 */
	protected Object getDefaultPrinter() {
		// An empty setting leaves dPrinter as it was, while a non-empty setting without printerid
		// sets it to null.
		Map<String, Object> printSetting = getPrintSetting();
		if(!printSetting.isEmpty()) {
			dPrinter = printSetting.get(PRINTERID);
		}

		return dPrinter;
	}

	/**
	 * 获取默认打印模板id：依次取打印设置、偏好方案、管理工具中的默认模板
	 * 
	 * @return
	 */
	protected Object getDefaultTemplateId() {
		Map<String, Object> printSetting = getPrintSetting();
		if(!printSetting.isEmpty()) {
			dTemplateId = printSetting.get(TEMPLATEID);
		}

		// ObjectUtils.isEmpty treats both null and an empty id as unset, so each later source is
		// tried only when every earlier one gave nothing.
		if (ObjectUtils.isEmpty(dTemplateId)) {
			DynamicObject preferenceScheme = getEnableScheme();
			if (preferenceScheme != null) {
				dTemplateId = preferenceScheme.get("defaulttemplate");
			}
		}
		if (ObjectUtils.isEmpty(dTemplateId)) {
			String formId = getEntityTypeId();
			// Falls back to the enabled default template of the management tool, which is "" when
			// there is none, so callers may get an empty string rather than null.
			dTemplateId = getDefaulttplInManangeTool(formId);// 没有默认模板，取管理工具中的默认模板
		}

		return dTemplateId;
	}

	// 只在第一次取的时候赋值
	private Map<String, Object> myPrintSetting = new HashMap<>(16);

	// 获取当前用户的打印设置
	protected Map<String, Object> getPrintSetting() {
		// The cache counts as loaded only once it is non-empty, so a user with no stored setting
		// triggers a fresh lookup on each call; the user id must parse as a long.
		if(myPrintSetting.isEmpty()) {
			String configKey = TplMatcherUtil.getEntityTypeId(getView()) + CFG_SUFFIX;
			String userId = RequestContext.get().getUserId();
			String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), configKey);
			if (StringUtils.isNotBlank(settingData)) {
				myPrintSetting = SerializationUtils.fromJsonString(settingData, Map.class);
			}
		}
		return myPrintSetting;
	}

	/**
	 * Filled from the matcher result in beforeInvokeOperation; it stays null when that method
	 * returns before matching (dynamic forms, forced dialog, failed checks), which writePrintLog
	 * and setPrintJob tolerate.
	 */
	private List<PrintJob> printJobs;

	protected List<PrintJob> getPrintJobs() {
		return printJobs;
	}

	/**
	 * @param unMatchBillIds
	 *            显示打印的表单
	 */
	private void showSelectPrintFormMethod(List<Object> unMatchBillIds, Set<String> matchFilterTemplateId,
                                           List<String> invisibleFilterTemplateId) {
		showSelectPrintFormMethod(false, unMatchBillIds, matchFilterTemplateId, invisibleFilterTemplateId);
	}

	/**
	 * Builds the parameters of the modal bos_selecttemplate form. sortPkids always holds every id
	 * from getPKIds, while pkids narrows to the unmatched ids when there are any, so the dialog
	 * knows both the full order and the subset to handle.
	 */
	private void showSelectPrintFormMethod(boolean isShowPrintType, List<Object> unMatchBillIds,
			Set<String> matchFilterTemplateId, List<String> invisibleFilterTemplateId) {
		String entityId = getEntityTypeId();
		List<Object> pkids = getPKIds();
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bos_selecttemplate");
		param.setCustomParam("formid", entityId);
		param.setCustomParam("sortPkids", pkids);
		param.setCustomParam("extParam", SerializationUtils.toJsonString(getExtParamMap()));
		if(getOption().containsVariable("showprogressrowcount")) {
			param.setCustomParam("showprogressrowcount", getOption().getVariableValue("showprogressrowcount"));
		}

		String caption = "";
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		param.setCustomParam("ServiceAppId",formShowParameter.getServiceAppId());
        FormConfig fc = formShowParameter.getFormConfig();
        if (fc != null && fc.getCaption() != null) {
            caption = fc.getCaption().getLocaleValue();
        }
        param.setCustomParam("jobname", caption);


		// Unmatched bills get the current print jobs and a hint; the wording depends on the total
		// selection size, not on how many bills were unmatched.
		if (!unMatchBillIds.isEmpty()) {
			pkids = unMatchBillIds;

			setPrintJob(param);

			String text = "";
			// 未匹配成功给文档一个提示
			if (getPKIds().size() == 1) {
				text = ResManager.loadKDString("由于打印条件未匹配成功，请选择其他可用的打印模板。",
						"AbstractPrint_2", BOS_NOTEPRINT, new Object[0]);
			} else {
				text = ResManager.loadKDString("批量打印时，存在不满足条件的数据，请选择其他可用的打印模板。",
						"AbstractPrint_7", BOS_NOTEPRINT, new Object[0]);
			}
			param.setCustomParam("text", text);

		}

		param.setCustomParam("invisibleFilterTemplateId",
				SerializationUtils.toJsonString(invisibleFilterTemplateId));
		param.setCustomParam("pkids", pkids);

		//获取日志信息
		AppLogInfo appLogInfo = getAppLogInfo();
		// getAppLogInfo and getPrintLogParam branch on the same cancelOpLog flag in opposite ways,
		// so at most one of these two log payloads reaches the dialog.
		if (appLogInfo != null) {
			param.setCustomParam("appLogInfo", SerializationUtils.toJsonString(appLogInfo));
		}

		//获取打印日志信息
		PrintLogParam logParam = getPrintLogParam();
		if (logParam != null) {
			param.setCustomParam("printLogParam", SerializationUtils.toJsonString(logParam));
		}

		// Maps the operation type to the dialog type: export, print (which also passes the
		// forced-dialog flag), client preview, and anything else shown as "printpreview".
		if ("printexportexcel".equals(getType())) {
			// 导出
			param.setCustomParam("type", "printexportexcel");
		} else if ("print".equals(getType())) {
			// 打印
			param.setCustomParam("type", "print");
			param.setCustomParam("showSelectPrintForm", showSelectPrintForm);
		} else if (PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode().equals(getType())) {
			//客户端打印
			param.setCustomParam("type", PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode());
		} else {
			// 预览
			param.setCustomParam("type", "printpreview");
		}

		param.setCustomParam("isShowPrintType", isShowPrintType);
		// Multi-template choice: the print jobs are attached again (the same keys as in the
		// unmatched case) together with the ids of every template whose filter matched.
		if (isShowPrintType) {

			setPrintJob(param);

			String text = ResManager.loadKDString("由于打印条件匹配多个模板，请选择打印方式。",
					"AbstractPrint_38", BOS_NOTEPRINT, new Object[0]);
			param.setCustomParam("text", text);
			param.setCustomParam("matchFilterTemplateId", SerializationUtils.toJsonString(matchFilterTemplateId));
		}

		getView().showForm(param);
	}

    /**
     * Without jobs nothing is attached. Otherwise the helper's split must hold both "oldPrintJobs"
     * and "newPrintJobs" lists, and each list is serialized only when it is non-empty.
     */
    private void setPrintJob(FormShowParameter param) {
        if (printJobs == null || printJobs.isEmpty()) {
			return;
		} 
		Map<String, List<PrintJob>> classifyPrintJob = classifyPrintJob(printJobs);
    	List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
        if (!oldPrintJobs.isEmpty()) { //老模板
        	param.setCustomParam("oldPrintJobs", SerializationUtils.toJsonString(oldPrintJobs));
        }
        List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
        if (!newPrintJobs.isEmpty()) { //新模板
            param.setCustomParam("newPrintJobs", SerializationUtils.toJsonString(newPrintJobs));
        }
    }
	
	/**
	 * Sorts and merges jobs by the order of getPKIds before splitting them; it only reassigns the
	 * parameter, so the printJobs field keeps its unsorted content.
	 */
	protected Map<String, List<PrintJob>> classifySortPrintJob(List<PrintJob> printJobs) {
	    printJobs = PrintOperationHelper.sortAndMergeJobs(getPKIds(), printJobs);
	    return classifyPrintJob(printJobs);
	}
	
	/**
	 * 对打印作业进行分类，主要是区分老模板和新模板的业务
	 * @param printJobs 打印作业
	 * @return <老模板, 新模板>
	 */
	protected Map<String, List<PrintJob>> classifyPrintJob(List<PrintJob> printJobs) {
	    return PrintOperationHelper.classifyPrintJob(printJobs);
	}

	/**
	 * Groups messages by type and joins each group with newlines, so ERROR "a", ERROR "b" and
	 * SUCCESS "c" give one error notice "a\nb" and one success notice "c"; unknown types fall
	 * through to a tip.
	 */
	private void viewShowMsg(List<ShowMsg> showMsgList) {
		// 合并相同类型的消息提示到一起,弹出提示
		showMsgList.stream().collect(Collectors.groupingBy(ShowMsg::getType, Collectors.mapping(ShowMsg::getMsg, Collectors.joining("\n"))))
				.forEach((type, msg) -> {
					if (ShowMsgEnum.SUCCESS == type) {
						this.getView().showSuccessNotification(msg);
					} else if (ShowMsgEnum.ERROR == type) {
						this.getView().showErrorNotification(msg);
					} else {
						this.getView().showTipNotification(msg);
					}

				});

	}

	/**
	 * The facade is expected to have put a List<ShowMsg> under "showMsg"; null or empty lists show
	 * nothing.
	 */
	private void resultMsgHandle(Map<String, Object> param) {
		Object showMsg;
		List<ShowMsg> showMsgList;
		if ((showMsg = param.get("showMsg")) != null && (showMsgList = (List<ShowMsg> ) showMsg).size() > 0) {
			this.viewShowMsg(showMsgList);
		}
	}

	/*
	 * return isNeedContinue是否需要继续执行
	 */
	@Override
	protected boolean beforeInvokeOperation(OperationResult opResult) {
		// The base checks run first, and their refusal ends the operation before any print logic
		// runs.
		boolean baseResult = super.beforeInvokeOperation(opResult);
		if (!baseResult) {
			return baseResult;
		}

		// Preview only: each registered facade gets its own fresh parameter map. The first facade
		// that refuses stops the operation with only its own messages shown, and messages gathered
		// from earlier facades are then dropped; when all accept, every message is shown together.
		if (this instanceof PrintPreview) {
		    List<ShowMsg> showMsgs = new ArrayList<>(8);
			for (IPrintServiceFacade facade : PrtFacadeFactory.getAllPrtServiceFacades()) {
				Map<String, Object> param = new HashMap<>(8);
				param.put("pkIds", this.getPKIds());
				param.put("option", this.getOption());
				param.put("view", this.getView());
				param.put("parameter", this.getParameter());
				param.put("listSelectedData", this.getListSelectedData());
				param.put("entityTypeId", this.getEntityTypeId());
				param.put("entityId", this.getEntityId());
				param.put("operateKey", this.getOperateKey());
				param.put("showMsg", new ArrayList<ShowMsg>(8));
				if (!facade.beforeDoOperate(param)) {
					log.info("IPrintServiceFacade 执行失败，class={},param={}", facade.getClass(), param);
					resultMsgHandle(param);
					return false;
				}
                showMsgs.addAll((Collection<? extends ShowMsg>) param.get("showMsg"));
			}
			viewShowMsg(showMsgs);
		}

		// Dynamic forms (see isDynamicForm) skip template matching entirely unless the operation
		// is a Print.
		if (isDynamicForm() && !(this instanceof Print)) {
			return true;
		}

		// resolveView loads the ids, bill parameter and context from the view; from here on the
		// ids come from the matcher's parameter, not from getPKIds.
		TplMatcherUtil tplMatcherUtil = new TplMatcherUtil(new TplMatcherParam());
		TplMatcherParam param = tplMatcherUtil.getParam();
		param.setOption(getOption());
		tplMatcherUtil.resolveView(getView()); //将视图实体赋值到tplMatcherUtil

		// A forced dialog opens the template chooser with no unmatched or filtered ids and still
		// returns true, so the operation goes on while afterInvokeOperation skips the logs.
		if (showSelectPrintForm) {
			showSelectPrintFormMethod(new ArrayList<>(0), new HashSet<>(0), new ArrayList<String>(0));
			return true;
		}
		List<Object> pkIds = param.getPkIds();

		if(pkIds.size() > 50000){
			this.getView().showTipNotification(ResManager.loadKDString("批量打印最大支持5万张单据。", "AbstractPrint_41", BOS_NOTEPRINT, new Object[0]));
			return false;
		}

		boolean isPrintReport = isPrintReport();
		boolean isNoPrintData = !isPrintReport && pkIds.size() == 0; // 报表打印时允许没有选中行
		if (isNoPrintData) {
			opResult.setSuccess(false);
			opResult.setMessage(ResManager.loadKDString("没有数据需要打印。", "AbstractPrint_8", BOS_NOTEPRINT, new Object[0]));

			this.getView().showTipNotification(ResManager.loadKDString("没有数据需要打印。", "AbstractPrint_8", BOS_NOTEPRINT, new Object[0]));
			return false;
		}

		// A call coming back from a confirm dialog carries sourceName MessageCallBackType, which
		// skips the over-100 prompt. For example, previewing 101 bills first shows an OK/Cancel
		// prompt and returns false, and the confirmed re-run passes here.
		boolean isConfirm = "MessageCallBackType".equals(getParameter().get("sourceName"));// 过100个数据时提示用户，是否继续
		if (!isConfirm) {
			boolean isNeedCofirm = !isPrintReport && printTypes == PrintTypes.Preview && pkIds.size() > 100;// 报表打印不需要提示
			if (isNeedCofirm) {
				String confirmTip = ResManager.loadKDString("您选择的单据已经超过100张，打印可能会有较长时间等待，是否继续？",
						"AbstractPrint_9", BOS_NOTEPRINT, new Object[0]);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
				Map<String, String> operateOption = new HashMap<>();
				operateOption.put("CallBackType", "NotForCondition");
				confirmCallBacks.setOperateOption(operateOption);
				getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, getConfirmTypes(), confirmCallBacks);
				return false;
			}
		}
		// CallBackType is empty on a first call; after a confirmation it is the value put on the
		// listener above: NotForCondition for the size prompt, ForCondition for the
		// partial-condition prompt.
		String callBackType = "";
		if (getOption().getVariables().containsKey("CallBackType")) {
			callBackType = getOption().getVariableValue("CallBackType");
		}

		String entityId = getEntityTypeId();
		// The bill parameter's print condition is checked on a first call or after the size
		// prompt. With 10 bills selected: 0 matching fails with a message, 7 matching asks Yes/No
		// and returns false, and 10 matching goes on with the filtered list.
		if (!isConfirm || "NotForCondition".equals(callBackType)) {
			DynamicObject obj = tplMatcherUtil.getContext().getBillParameter();
			String printcondition = null;
			String printconditionname = null;
			if (obj != null) {
				printcondition = obj.getString("printconditionvalue");
				printconditionname = obj.getString("printcondition");
			}
			if (StringUtils.isNotBlank(printcondition)) {
				// 先过滤出满足打印条件的id
				List<Object> filterPKIds = tplMatcherUtil.filterByBillParameterCondition(printcondition);
				if (filterPKIds.isEmpty()) {
					String errMsg = String.format(ResManager.loadKDString(
							"所选数据不符合%s打印条件，不允许打印。", "AbstractPrint_28", BOS_NOTEPRINT, new Object[0]),
							printconditionname);

					opResult.setSuccess(false);
					opResult.setMessage(errMsg);
					this.getView().showTipNotification(errMsg);
					return false;
				} else if (pkIds.size() > filterPKIds.size()) {
					String confirmTip = ResManager.loadKDString(
							"批量打印时，所选数据中存在部分数据不满足打印条件，将只打印满足打印条件的数据，请确认是否继续打印",
							"AbstractPrint_29", BOS_NOTEPRINT, new Object[0]);
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
					Map<String, String> operateOption = new HashMap<>();
					operateOption.put("CallBackType", "ForCondition");
					confirmCallBacks.setOperateOption(operateOption);
					getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, getConfirmTypes(), confirmCallBacks);
					return false;
				}
				pkIds = filterPKIds;
			}
		}
		// After the user accepts the partial-condition prompt, the filter is applied again so only
		// the matching ids stay in the local list used by the later checks and dialogs.
		if ("ForCondition".equals(callBackType)) {
			String billParameterCondition = tplMatcherUtil.getBillParameterCondition();
			if (StringUtils.isNotBlank(billParameterCondition)) {
				pkIds = tplMatcherUtil.filterByBillParameterCondition(billParameterCondition);
			}
		}

		// Copies the progress row count onto the current view's show parameter, where later
		// dialogs opened from this view can read it.
		if(getOption().containsVariable("showprogressrowcount")) {
			getView().getFormShowParameter().setCustomParam("showprogressrowcount", getOption().getVariableValue("showprogressrowcount"));
		}

		// The matcher fixes the jobs kept in the field, the level at which matching ended and the
		// bills that no template matched; the branches below depend on these three values.
		TplMatcherResult matcherResult = tplMatcherUtil.runTplMatcher();
		this.printJobs = matcherResult.getMatchPrintJob();
		int endMatchLevel = matcherResult.getEndMatchLevel();
		List<Object> unMatchBillIds = matcherResult.getUnMatchBillIds();

		// Level 1 path: a plain print needs a default printer first. Unmatched bills then open the
		// new chooser; for example, one bill with two jobs opens it with the matched ids, while
		// three bills with two jobs, or any run with a single job, continue unless the matcher
		// reported an error.
		if (1 == endMatchLevel) {
			String defaultPrinter = tplMatcherUtil.getContext().getDefaultPrinter();
			if ("print".equals(getType())
					&& (defaultPrinter == null || StringUtils.isBlank(defaultPrinter))) {

				this.getView().showTipNotification(ResManager.loadKDString("没有设置打印机，请在“打印”->“打印设置”中进行设置。",
						"AbstractPrint_6", BOS_NOTEPRINT, new Object[0]));
				return false;
			}
			List<String> unUseTempIds = matcherResult.getUnUseTempIds();
			IFormView view = getView();
			String printType = getType();
			view.getFormShowParameter().setCustomParam("extParam", SerializationUtils.toJsonString(getExtParamMap()));
			// 存在未匹配到模板的单据时，打开选择模板界面
			if(!CollectionUtils.isEmpty(unMatchBillIds)) {
				PrintConditionUtils.showSelectPrintNew(view, entityId, printType, this.printJobs, unMatchBillIds,
						unUseTempIds, new LinkedHashSet<>(0), false, showSelectPrintForm, pkIds);
				return false;
			}
			// 如果存在单据匹配到多个模板的情况，那么走这里的逻辑打开打印设置界面
			if (CollectionUtils.isEmpty(pkIds) || pkIds.size() != 1 || CollectionUtils.isEmpty(this.printJobs)
					|| this.printJobs.size() <= 1) {
				if (null != matcherResult.getErrorMsg() && matcherResult.getErrorMsg().length() > 0) {
					this.getView().showTipNotification(matcherResult.getErrorMsg().toString());
					return false;
				}
				// 正常继续
				return true;
			}
			// LinkedHashSet keeps the job order and lists a template once even if several jobs use
			// it.
			Set<String> matchIds = new LinkedHashSet<>(16);
			for(PrintJob job : printJobs) {
				matchIds.add(String.valueOf(job.getTemplateId()));
			}

			PrintConditionUtils.showSelectPrintNew(view, entityId, printType, this.printJobs, unMatchBillIds,
					unUseTempIds, matchIds, true, showSelectPrintForm, pkIds);
			return false;

		}

		// At other levels, unmatched bills set the forced-dialog flag, which keeps
		// afterInvokeOperation from logging, and open the classic chooser.
		if (!unMatchBillIds.isEmpty()) {
			this.showSelectPrintForm = true;
			showSelectPrintFormMethod(unMatchBillIds, matcherResult.getMatchFilterTemplateId(), matcherResult.getInvisibleFilterTemplateId());
			return false;
		}
		// The matcher's own error builder gets the checks below appended in place, so its earlier
		// text comes first in the final message.
		StringBuilder stringBuilder = matcherResult.getErrorMsg();
		// Runs when there is no error yet and either no jobs came back or some job has a blank
		// template. The hint depends on whether the management tool has any template for the form,
		// and mobile views get their own wording.
		boolean hasEmptyTemplate = this.printJobs.stream().anyMatch(p -> StringUtils.isBlank(p.getTemplateId()));
		if (stringBuilder.length() == 0 && (hasEmptyTemplate || printJobs.isEmpty())) {
			// 当前单据类型存在打印模板,提示相关内容
			String formId = getEntityTypeId();
			if (existAnyTplInManageTool(formId)) {
				if(getView() instanceof IMobileView) {
					stringBuilder.append(ResManager.loadKDString("没有设置打印模板，请通过“打印设置”设置。",
							"AbstractPrint_3", BOS_NOTEPRINT, new Object[0]));
				}else {
					stringBuilder.append(ResManager.loadKDString("没有设置打印模板，请在“打印”->“打印设置”中进行设置。",
							"AbstractPrint_4", BOS_NOTEPRINT, new Object[0]));
				}

			} else {
				stringBuilder.append(ResManager.loadKDString(
						"无打印模板，请联系管理员在【维护打印模板】新增模板。",
						"AbstractPrint_43", BOS_NOTEPRINT, new Object[0]));
			}

		}

		// Each distinct template id is checked once; the first one missing from the management
		// tool adds a single message and ends the loop.
		if (stringBuilder.length() == 0) {
			List<Object> tpls = this.printJobs.stream().map(pj -> pj.getTemplateId()).collect(Collectors.toList());
			HashSet hash = new HashSet(tpls);
			Iterator it = hash.iterator();
			while (it.hasNext()) {
				Object tplId = it.next();
				// 判断打印模板(模板管理工具中) 是否已经被删除，如果被删除提示用户重新设置模板
				boolean isExist = isExistTplInManangeTool(tplId);
				if (!isExist) {
					stringBuilder.append(ResManager.loadKDString("打印模板已被删除，请在“打印”->“打印设置”中重新设置。",
							"AbstractPrint_5", BOS_NOTEPRINT, new Object[0]));
					break;
				}
			}
		}

		// A printer is required only for real printing, not for preview or export.
		if (stringBuilder.length() == 0 && printTypes == PrintTypes.Print) {
			boolean hasEmptyPrinter = this.printJobs.stream().anyMatch(p -> StringUtils.isBlank(p.getPrinterId()));
			if (hasEmptyPrinter) {
				stringBuilder.append(ResManager.loadKDString("没有设置打印机，请在“打印”->“打印设置”中进行设置。",
						"AbstractPrint_6", BOS_NOTEPRINT, new Object[0]));
			}
		}

		if (stringBuilder.length() > 0) {
			opResult.setSuccess(false);
			opResult.setMessage(stringBuilder.toString());
			this.getView().showTipNotification(stringBuilder.toString());
			return false;
		}

		// A single bill whose filters matched more than one template on Print, PrintPreview or
		// XlsPrint opens the chooser in print-type mode instead of printing.
		if (pkIds.size() == 1 && (this instanceof Print || this instanceof PrintPreview || this instanceof XlsPrint)
				&& matcherResult.getMatchFilterTemplateId().size() > 1) {
			showSelectPrintFormMethod(true, matcherResult.getUnMatchBillIds(),
					matcherResult.getMatchFilterTemplateId(), matcherResult.getInvisibleFilterTemplateId());
			return false;
		}

		// Handles a result already marked unsuccessful (for example by the base permission check)
		// after all print checks passed.
		if (!opResult.isSuccess()) {
			this.doFailCheckRight(opResult);
			opResult.setSuccess(false);
			this.getOperateLog().info("FormOperate.beforeInvokeOperation: no right return");
			return false;
		}

		return true;
	}

	/**
	 * 是否为报表打印
	 * 
	 * @return
	 */
	private boolean isPrintReport() {
		boolean isPrintReport = false;
		if (getView() instanceof IReportView) {
			isPrintReport = true;
		}
		return isPrintReport;
	}

	@Override
	protected void afterInvokeOperation(OperationResult opResult) {
		// Logs only on success when no selection dialog was opened. Database print-log rows are
		// written only for entities with a bill type field, while addLog is still gated by the
		// metadata log switch.
		if ((opResult.isSuccess() && !showSelectPrintForm)) {
			// 如果有提示显示打印设置表单，则不记录打印信息
			boolean isContainBillType = isContainBillType();
			if (isContainBillType) {
				writePrintLog(this.printJobs);
			}
			addLog(); //成功之后记录日志
		}
		super.afterInvokeOperation(opResult);
	}

	private boolean logEnable() {
	    return "true".equals(getParameter().get("logenable_logEnable"));	}

	/**
	 * Both payloads are passed; because of cancelOpLog one of them is always null, which selects
	 * the kind of log written.
	 */
	protected void addLog() {
		if(!logEnable()){
			return;
		}
		PrintLogParam logParam = getPrintLogParam();
		AppLogInfo appLogInfo = getAppLogInfo();
		PrintOpLogUtils.addOpLog(logParam, appLogInfo);
	}

	/**
	 * 获取操作日志信息
	 * @return
	 */
	private AppLogInfo getAppLogInfo() {
		// Returns null when cancelOpLog is set, the opposite case of getPrintLogParam. The info is
		// built from the view, the operation key, the Chinese operation name (blank when the name
		// is null) and the bill number.
		boolean isOpLog = PrintOpLogUtils.cancelOpLog();
		if (isOpLog) {
			return null;
		}
		String billNo = getBillNo();
		String desc = "";
		if (StringUtils.isNotBlank(billNo)) {
			desc = String.format(ResManager.loadKDString("编号%1$s，%2$s成功。", "AbstractPrint_44", BOS_NOTEPRINT,
					new Object[0]), billNo, String.valueOf(this.getOperateName()));
		} else {
			desc = String.format(ResManager.loadKDString("%s成功。", "AbstractPrint_39", BOS_NOTEPRINT,
					new Object[0]), String.valueOf(this.getOperateName()));
		}
		AppLogInfo appLogInfo = PrintOpLogUtils.buildLogInfo(getView(), String.valueOf(this.getOperateKey()),
				String.valueOf(this.getOperateName() == null ? "" : this.getOperateName().getLocaleValue_zh_CN()),
				billNo);
		return appLogInfo;
	}

	/**
	 * A list gives a number only when exactly one row is selected; a form view asks the field
	 * reader. Any exception is logged and leaves "".
	 */
	private String getBillNo() {
		String billNo = "";
		try {
			OpFieldValueReader fieldValueReader = OpFieldValueReader.get(getView());
			if (getView() instanceof IListView) {
				// 列表拿选中行数据的billno
				ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
				if(selectedRows.size() == 1) {
					billNo = selectedRows.get(0).getBillNo();
				}
			} else {
					billNo = fieldValueReader.getBillNo(null);
			}
		} catch (Exception e) {
			log.error(e);
		}
		return billNo;
	}
	/**
	 * 获取打印日志参数
	 * @return
	 */
	private PrintLogParam getPrintLogParam() {
		// Present only when cancelOpLog is set. It holds the form id, the operation name and the
		// primary key to bill number map from getPKIdBillNoMap.
		boolean isOpLog = PrintOpLogUtils.cancelOpLog() ;
		if (!isOpLog) {
			return null;
		}
		PrintLogParam logParam = new PrintLogParam();
		logParam.setEntityId(getFormId());
		logParam.setOpName(String.valueOf(this.getOperateName()));
		logParam.setPkBillNoMap(getPKIdBillNoMap());
		return logParam;
	}

	/**
	 * 判断类型
	 *
	 * @return
	 */
	private boolean isDynamicForm() {
		boolean isDynamicForm = false;
		if (getView() instanceof IListView) { // 列表
			isDynamicForm = false;
		} else if (getView() instanceof IReportView) {
			isDynamicForm = false;
		} else if (getView() instanceof IMobileView) {
			if (getView() instanceof MobileFormView) {
				isDynamicForm = true;
			} else {
				isDynamicForm = false;
			}
		} else if (getView() instanceof IBillView) {
			isDynamicForm = false;
		} else {
			isDynamicForm = true;
		}
		return isDynamicForm;
	}

	/**
	 * Mobile views must carry a MobileBillShowParameter, since the cast reads the entity type from
	 * its form config; lists use the bill form id of the ListView.
	 */
	protected String getFormId() {
		String id = getView().getFormShowParameter().getFormId();
		if (getView() instanceof IMobileView) {
			MobileBillShowParameter mo = (MobileBillShowParameter) getView().getFormShowParameter();
			id = mo.getFormConfig().getEntityTypeId();
		} else if (getView() instanceof IListView) {
			id = ((ListView) getView()).getBillFormId();
		}
		return id;
	}

	/**
	 * Lists take the id from the ListView; every other view, mobile included, uses the form
	 * config's entity type id.
	 */
	protected String getEntityTypeId() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
		if (getView() instanceof IMobileView) {

			entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
		} else if (getView() instanceof IListView) {
			entityTypeId = ((ListView) getView()).getEntityTypeId();
		}
		return entityTypeId;
	}

	/**
	 * 更新打印次数
	 */
	protected void updatePrintCountField(List<PrintJob> jobs) {

		if (jobs == null) {
			return;
		}
		String formId = getEntityTypeId(); // formid
		// Bill ids are collected into a set, so a bill that appears in two jobs is counted once
		// per call.
		Set<Object> billIds = new HashSet<Object>(16);

		for (PrintJob job : jobs) {
			billIds.addAll(job.getBillIds());
		}

		PrintOperationHelper.updatePrintCountField(formId, billIds.stream().collect(Collectors.toList()));

	}

	/**
	 * Lists look up the metadata by entity id, bill views use the model's type; both must be
	 * BillEntityType. Any other view reports false.
	 */
	protected boolean isContainBillType() {
		// 判断单据是否设置了单据类型字段
		IFormView view = this.getView();
		BillEntityType billDT = null;
		if (view instanceof IListView) {
			String billFormId = ((ListView) view).getEntityTypeId();
			billDT = (BillEntityType) EntityMetadataCache.getDataEntityType(billFormId);
			return StringUtils.isNotBlank(billDT.getBillType());
		} else if (view instanceof IBillView) {
			billDT = (BillEntityType) view.getModel().getDataEntityType();
			return StringUtils.isNotBlank(billDT.getBillType());
		}
		return false;
	}

	/**
	 * 得到所有允许打印的id
	 */
	@Deprecated
	protected List<Object> getPrintenablePKIds() {
		// 获取所有Id
		IFormView view = this.getView();
		List<Object> printEnableIds = new ArrayList<>();

		String entityTypeId = getEntityTypeId();
		// Reads the bill type and status field names and the bill parameter's print condition,
		// which decide which of the three paths below applies.
		BillEntityType billDT = (BillEntityType) EntityMetadataCache.getDataEntityType(entityTypeId);
		String billTypeFieldKey = billDT.getBillType();
		String billStatusFieldKey = billDT.getBillStatus();
		DynamicObject obj = ParameterReader.getBillParameter(entityTypeId);
		// 单据参数里面的打印条件
		String printcondition = null;
		if (obj != null) {
			printcondition = obj.getString("printconditionvalue");
		}
		// With a print condition, only cached bills that satisfy it and are in getPKIds are
		// returned, and each bill's type is recorded. The early return skips the bill-type rules,
		// and a null filter falls through to them.
		if (StringUtils.isNotBlank(printcondition)) {
			FilterCondition filterCondition = SerializationUtils
					.fromJsonString(printcondition, FilterCondition.class);
			MainEntityType dt = EntityMetadataCache.getDataEntityType(entityTypeId);
			FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
			filterBuilder.buildFilter(true);
			QFilter qfFormBillParameter = filterBuilder.getQFilter();
			// 在符合打印条件的单据中进一步筛选
			if (qfFormBillParameter != null) {
				QFilter[] filters = new QFilter[] { qfFormBillParameter,
						new QFilter(dt.getPrimaryKey().getName(), "in", getPKIds()) };
				Map<Object, DynamicObject> filterObjs = BusinessDataServiceHelper.loadFromCache(entityTypeId, filters);
				printEnableIds = filterObjs.values().stream().map(DataEntityBase::getPkValue)
						.collect(Collectors.toList());
				for (Iterator<Map.Entry<Object, DynamicObject>> it = filterObjs.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Object, DynamicObject> entry = it.next();
					Object key = entry.getKey();
					DynamicObject dynamicObject = entry.getValue();
					if (StringUtils.isNotBlank(billTypeFieldKey)) {
						DynamicObject billType = dynamicObject.getDynamicObject(billTypeFieldKey);
						if (billType != null) {
							billidToBillTypeId.put(key, Long.parseLong(billType.getPkValue().toString()));
						}
					}
				}
				return printEnableIds;
			}
		}
		// 如果单据存在状态字段和单据类型字段，说明可以在单据类型中配置该种单据的打印策略
		if (StringUtils.isNotBlank(billStatusFieldKey) && StringUtils.isNotBlank(billTypeFieldKey)) {
			if (view instanceof IListView) {
				// 先查出pkid和对应单据状态
				Map<Object, String> pkStatusMap = getBillPkAndStatusMap(billStatusFieldKey);
				// 遍历
				ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
				Set<String> billNos = new HashSet<>();
				Set<Object> pks = new HashSet<>();
				// Duplicate selected rows are skipped; a row without a bill type is printable, and
				// a status missing from the map arrives as null, which isBillPrintenable treats as
				// printable.
				for (ListSelectedRow listSelectedRow : selectedRows) {
					Object pkValue = listSelectedRow.getPrimaryKeyValue();
					Long billTypeId = listSelectedRow.getBillTypeID();
					String billStatus = pkStatusMap.get(pkValue);
					String billNo = listSelectedRow.getBillNo();
					if (pks.contains(pkValue)) {
						continue;
					}
					pks.add(pkValue);
					if (billTypeId == null || isBillPrintenable(billTypeId, billStatus, pkValue, billNo)) {
						if (!printEnableIds.contains(pkValue)) {
							printEnableIds.add(pkValue);
						}
					}
					billNos.add(billNo);
				}


				// 增加提示信息
				addUnEnableBillTypeTips();
				buildBillTypeErrorMsg();
			} else if (view instanceof IBillView) {
				// 开始取单据参数的打印策略
				String billStatus = "";
				String billNo = "";
				if (StringUtils.isNotBlank(billStatusFieldKey)) {
					billStatus = (String) view.getModel().getValue(billStatusFieldKey);
					billNo = (String) view.getModel().getValue(billDT.getBillNo());
				}

				DynamicObject billTypeObj = (DynamicObject) view.getModel().getValue(billTypeFieldKey);
				// 添加主键id
				if (billTypeObj == null || StringUtils.isBlank(billStatus)
						|| isBillPrintenable((Long) billTypeObj.getPkValue(), billStatus,
								view.getModel().getDataEntity().getPkValue(), billNo)) {
					// 如果单据类型没有设置单据类型或者设置了单据类型满足条件
					printEnableIds.add(view.getModel().getDataEntity().getPkValue());
				}

				// 增加提示信息
				addUnEnableBillTypeTips();
				buildBillTypeErrorMsg();
			}

		} else {
			printEnableIds = getPKIds();
		}
		return printEnableIds;
	}

	/**
	 * 增加单据类型不可用的提示
	 */
	private void addUnEnableBillTypeTips() {
		if (!unEnableBillType.isEmpty()) {
			this.errorMsg.append(String.format(ResManager.loadKDString("单据类型%s已经被禁用。", "AbstractPrint_42", BOS_NOTEPRINT,
					new Object[0]), StringUtils.join(unEnableBillType.toArray(), "，")));
		}
	}

	/**
	 * For billType {Std} and billNo {001,002} this builds "[单据类型Std]" and "[单据001][单据002]" and
	 * fills them into the message template; set order is not fixed. An identical message already
	 * in errorMsg is not appended again.
	 */
	private void buildBillTypeErrorMsg() {
		if (!CollectionUtils.isEmpty(billTypeErrMsgMap)) {
			// 存在未满足“审核后打印”的单据时，生成提示信息
			Set<String> billType = this.billTypeErrMsgMap.get("billType");
			Set<String> billNo = this.billTypeErrMsgMap.get("billNo");
			String billTypeS = "";
			String billNoS = "";
			if (!CollectionUtils.isEmpty(billType)) {
				String msg = ResManager.loadKDString("单据类型", "AbstractPrint_46", BOS_NOTEPRINT, new Object[0]);
				billTypeS = billType.stream().map(e -> "[" + msg + e + "]").collect(Collectors.joining());
			}
			if (!CollectionUtils.isEmpty(billNo)) {
				String msg = ResManager.loadKDString("单据", "AbstractPrint_47", BOS_NOTEPRINT, new Object[0]);
				billNoS = billNo.stream().map(e -> "[" + msg + e + "]").collect(Collectors.joining());
			}

			String str = String.format(ResManager.loadKDString("%1$s设置了“审核后打印”，而%2$s未审核。",
					"AbstractPrint_18", BOS_NOTEPRINT, new Object[0]), billTypeS, billNoS);
			if(errorMsg.toString().contains(str)) {
				// 信息已经提示了,不再重复拼接提示
				return;
			}
			errorMsg.append(str);
		}
	}

	@Deprecated
	protected Map<Object, Long> getBillPKidsAndBillType(IFormView view) {
		// Lists map each selected row to its bill type, and a later duplicate row overwrites an
		// earlier one; a bill view gives one entry, possibly with a null type; other views give an
		// empty map.
		Map<Object, Long> billTypeAndPkids = new HashMap<>(135);
		if (view instanceof IListView) {
			ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
			for (ListSelectedRow listSelectedRow : selectedRows) {
				billTypeAndPkids.put(listSelectedRow.getPrimaryKeyValue(), listSelectedRow.getBillTypeID());
			}
		} else if (view instanceof IBillView) {
			BillEntityType billDT = (BillEntityType) view.getModel().getDataEntityType();
			String billTypeFieldKey = billDT.getBillType();
			Long billTypeId = null;
			if (StringUtils.isNotBlank(billTypeFieldKey)) {
				DynamicObject billTypeObj = (DynamicObject) view.getModel().getValue(billTypeFieldKey);
				if (billTypeObj != null) {
					billTypeId = (Long) billTypeObj.getPkValue();
				}
			}
			billTypeAndPkids.put(view.getModel().getDataEntity().getPkValue(), billTypeId);
		}
		return billTypeAndPkids;
	}

	/**
	 * Loads only id and status from the cache. Blank statuses are left out, so looking such a bill
	 * up returns null.
	 */
	private Map<Object, String> getBillPkAndStatusMap(String billStatusFieldKey) {
		Map<Object, String> pkStatusMap = new HashMap<>(135);
		QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", getPKIds()) };
		String entityTypeId = getEntityTypeId();

		Map<Object, DynamicObject> cacheDatas = BusinessDataServiceHelper.loadFromCache(entityTypeId,
				"id," + billStatusFieldKey, qFilters);

		if (!cacheDatas.isEmpty()) {
			for (Map.Entry<Object, DynamicObject> cacheData : cacheDatas.entrySet()) {
				Object id = cacheData.getKey();
				DynamicObject obj = cacheData.getValue();
				Object statusObj = obj.get(billStatusFieldKey);
				if (StringUtils.isNotBlank(statusObj)) {
					pkStatusMap.put(id, statusObj.toString());
				}
			}
		}

		return pkStatusMap;
	}

	/**
	 * Names of disabled bill types seen by isBillPrintenable, reported by addUnEnableBillTypeTips.
	 */
	Set<String> unEnableBillType = new HashSet<>(10);

	/**
	 * 判断单据是否可打印
	 * @param billTypeId
	 * @param billStatus
	 * @param pkid
	 * @param billNo
	 * @return
	 */
	@Deprecated
	protected boolean isBillPrintenable(Long billTypeId, String billStatus, Object pkid, String billNo) {
		Long[] ids = {billTypeId};
		MainEntityType dt = EntityMetadataCache.getDataEntityType(FORMID_BILLTYPE);
		Map<Object,DynamicObject> cacheData = BusinessDataReader.loadFromCache(ids, dt);
		DynamicObject billTypeObj = cacheData.get(billTypeId);

		if (billTypeObj == null) {
			log.debug("单据类型不存在！ 主键：" + billTypeId + " 对应的单据类型对象不存在");
			return true;
		}

		Long billTypePKId = (Long) billTypeObj.getPkValue();
		// 单据类型从缓存读取，无法按enable条件查询，这里判断是否禁用
		if ("0".equals(billTypeObj.get(ENABLE))) {
			//存放禁用的单据类型
			unEnableBillType.add(billTypeObj.get("name").toString());
		}
		billTypeObjCache.put(billTypePKId, billTypeObj);

		billidToBillTypeId.put(pkid, billTypePKId);

		// No status value means no audit or count rule can apply, so the bill is allowed.
		if (StringUtils.isBlank(billStatus)) {
			// 单据没有审核状态字段
			return true;
		}

		boolean printAfterAudit = billTypeObj.getBoolean("printafteraudit"); // 打印前是否需要审核
		boolean controlPrintCount = billTypeObj.getBoolean("controlprintcount"); // 控制打印次数
		int maxPrintCount = billTypeObj.getInt("maxprintcount"); // 可打印最大次数

		OperateOption option = this.getOption();
		String bosAuditOpencustomCheckAudit = option.getVariableValue("BOS_AUDIT_OPENCUSTOMCHECKAUDIT", "0"); // 打开自定义审核
		// Audit is enforced only when the custom audit check is off ("0") and the bill type
		// requires it. With "C" in either case the status must be "C". Any other
		// value is read as a comma list, so "B,C" accepts status "B" or "C".
		if ("0".equals(bosAuditOpencustomCheckAudit) && printAfterAudit) {
			// 获取是否为C为审批，默认为C
			String customAuditValue = option.getVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", AUDIT); // 自定义审核
			boolean match = false;
			if (AUDIT.equalsIgnoreCase(customAuditValue)) {
				match = AUDIT.equals(billStatus);
			} else {
				// split neither trims nor keeps trailing empties: "B,C" accepts "C", but "B, C"
				// yields " C", which does not match "C".
				String[] customAuditArr = customAuditValue.split(",");
				match =  isContainInCustomAuditArr(customAuditArr, billStatus);
			}
			// A failed audit check records the type's name and the bill number for
			// buildBillTypeErrorMsg instead of writing errorMsg directly.
			if (!match) {

				Set<String> typeSet = billTypeErrMsgMap.get("billType");
				if (CollectionUtils.isEmpty(typeSet)) {
					typeSet = new HashSet<>(10);
					typeSet.add(billTypeObj.getLocaleString("name").getLocaleValue());
					billTypeErrMsgMap.put("billType", typeSet);
				} else {
					typeSet.add(billTypeObj.getLocaleString("name").getLocaleValue());
				}

				Set<String> billNoSet = billTypeErrMsgMap.get("billNo");
				if (CollectionUtils.isEmpty(billNoSet)) {
					billNoSet = new HashSet<>(10);
					billNoSet.add(billNo);
					billTypeErrMsgMap.put("billNo", billNoSet);
				} else {
					billNoSet.add(billNo);
				}

				return false;
			}
		}
		// Short-circuit: the print log is queried only when the count is controlled. With a
		// maximum of 3 and 3 log rows for the bill, 3 <= 3 rejects it and appends the message to
		// errorMsg.
		if (controlPrintCount && maxPrintCount <= this.currentPrintCount(pkid)) {
			this.errorMsg
					.append(ResManager.loadKDString("单据类型", "AbstractPrint_17", BOS_NOTEPRINT, new Object[0]))
					.append('“').append(billTypeObj.getLocaleString("name").getLocaleValue()).append('”')
					.append(ResManager.loadKDString("中设置了“最大打印次数”", "AbstractPrint_20", BOS_NOTEPRINT, new Object[0]))
					.append(maxPrintCount)
					.append(ResManager.loadKDString("次，当前单据", "AbstractPrint_26", BOS_NOTEPRINT, new Object[0]))
					.append("“").append(billNo).append("”")
					.append(ResManager.loadKDString("已到达最大打印次数。", "AbstractPrint_27", BOS_NOTEPRINT, new Object[0]));
			return false;
		}

		return true;
	}

	/**
	 * 判断单据的状态值是否在“打印前是否需要审核”的审核值范围内。
	 * @param arr 自定义审核值
	 * @param billStatus 单据状态值
	 * @return
	 */
	private static boolean isContainInCustomAuditArr(String[] arr, String billStatus) {
	    if ((arr == null) || (arr.length == 0)) {
	        return false;
	    }
	    for (int i = 0; i < arr.length; i++) {
	        if ((billStatus != null) && (billStatus.equals(arr[i]))) {
	            return true;
	        }
	        if (arr[i] == null) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * 获取多PK
	 * 
	 * @return
	 */
	protected List<Object> getPKIds() {
		String printPkIds;
		if (getOption().containsVariable("printPkIds")
				&& StringUtils.isNotBlank(printPkIds = getOption().getVariableValue("printPkIds"))) {
			try {
				return SerializationUtils.fromJsonStringToList(printPkIds, Object.class);
			} catch (Exception e) {
				log.error("printPkIds反序列化异常", e);
			}
		}
		// Set能去重，但无序,故这里使用LinkedHashSet
		Set<Object> pkIdSet = new LinkedHashSet<>(16);
		if (getView() instanceof IMobileView) {
			// Mobile lists, mobile dynamic forms and reports yield no ids; mobile and PC bills add
			// their primary key only when the comparator does not treat it as an empty value.
			if (getView() instanceof IMobileListView) {
				// 移动端列表
				// 这里不做操作
			} else if (getView() instanceof MobileFormView) {
				// 移动端动态表单，这里不做操作
			} else { // 移动端单据
				Object pkValue = getView().getModel().getDataEntity().getPkValue();
				PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
				if (!pkProp.getValueComparator().compareValue(pkValue)) { // 非空判断
					pkIdSet.add(pkValue);
				}
			}
		} else if (getView() instanceof IListView) { // 列表
			ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();
			if (!listSelectedRowCollection.isEmpty()) {
				for (ListSelectedRow listSelectedRowValue : listSelectedRowCollection) {
					Object pkv = listSelectedRowValue.getPrimaryKeyValue();
					pkIdSet.add(pkv);
				}
			}

		} else if (getView() instanceof IReportView) {
			// 报表
			// 报表无pkid
		} else { // 单据页面

			Object pkValue = getView().getModel().getDataEntity().getPkValue();

			if (pkValue != null) {
				PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
				if (!pkProp.getValueComparator().compareValue(pkValue)) { // 非空判断
					pkIdSet.add(pkValue);
				}
			}
		}

		return new ArrayList<>(pkIdSet);
	}

	/**
	 * 从元数据获取单据编号属性名
	 *
	 * @param entityId
	 * @return
	 */
	private String getBillNoPropName(String entityId) {
		// Non-bill entities and lookup failures both return "", which getPKIdBillNoMap treats as
		// "no bill number".
		try {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
			if (!(dataEntityType instanceof BillEntityType)) {
				// 非单据
				return "";
			}
			BillEntityType billEntityType = (BillEntityType) dataEntityType;
			return billEntityType.getBillNo();
		} catch (Exception e) {
			log.error(e);
		}
		return "";
	}

	/**
	 * 获取主键与单据编号的映射
	 *
	 * @return
	 */
	private Map<Object, String> getPKIdBillNoMap() {
		Map<Object, String> res = new HashMap<>(16);

		//实体id和单据编码属性
		String entityId = getFormId();
		String billNoPropName = getBillNoPropName(entityId);
		// For non-bills every primary key is mapped to null, so the log still knows which records
		// were printed.
		if (StringUtils.isBlank(billNoPropName)) {
			//非单据
			List<Object> pkIds = getPKIds();
			for (Object pkId : pkIds) {
				res.put(pkId, null);
			}
			return res;
		}
		String printPkIds;
		// Keeps only option ids that are also selected list rows or the current bill; an empty
		// list gives an empty map, and an exception falls back to the view-based mapping below.
		if (getOption().containsVariable("printPkIds")
				&& StringUtils.isNotBlank(printPkIds = getOption().getVariableValue("printPkIds"))) {
			try {
				List<Object> pkIds = SerializationUtils.fromJsonStringToList(printPkIds, Object.class);
				if (CollectionUtils.isEmpty(pkIds)) {
					return new HashMap<>(0);
				}
				Set<Object> pkIdSet = new HashSet<>(pkIds);
				if (getView() instanceof IListView) {
					//单据列表取选中单据pk和单据编码
					ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();
					if (listSelectedRowCollection.isEmpty()) {
						return new HashMap<>(0);
					}
					for (ListSelectedRow selectedRow : listSelectedRowCollection) {
						Object pkv = selectedRow.getPrimaryKeyValue();
						if (pkIdSet.contains(pkv)) {
							res.put(pkv, selectedRow.getBillNo());
						}
					}
					return res;
				}
				//单据
				DynamicObject dataEntity = getView().getModel().getDataEntity();
				if (dataEntity == null) {
					return new HashMap<>(0);
				}
				Object pkValue = dataEntity.getPkValue();
				if (pkIdSet.contains(pkValue)) {
					PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
					if (!pkProp.getValueComparator().compareValue(pkValue)) { // 非空判断
						res.put(pkValue, dataEntity.getString(billNoPropName));
					}
				}
				return res;
			} catch (Exception e) {
				log.error(e);
			}
		}
		// Mobile lists and reports give an empty map; mobile forms and bills read the current
		// entity, while lists map every selected row to its number.
		if (getView() instanceof IMobileView) {
			if (getView() instanceof IMobileListView) {
				// 移动端列表
				// 这里不做操作
				return res;
			}
			//MobileFormView和移动端单据
			DynamicObject dataEntity = getView().getModel().getDataEntity();
			Object pkValue = dataEntity.getPkValue();
			PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
			if (!pkProp.getValueComparator().compareValue(pkValue)) { // 非空判断
				res.put(pkValue, dataEntity.getString(billNoPropName));
			}
		} else if (getView() instanceof IListView) { // 列表
			ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();
			if (!listSelectedRowCollection.isEmpty()) {
				for (ListSelectedRow selectedRow : listSelectedRowCollection) {
					Object pkv = selectedRow.getPrimaryKeyValue();
					res.put(pkv, selectedRow.getBillNo());
				}
			}
		} else if (getView() instanceof IReportView) {
			// 报表
			// 报表无pkid
			return res;
		} else { // 单据页面

			DynamicObject dataEntity = getView().getModel().getDataEntity();
			Object pkValue = dataEntity.getPkValue();
			if (pkValue != null) {
				PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
				if (!pkProp.getValueComparator().compareValue(pkValue)) { // 非空判断
					res.put(pkValue, dataEntity.getString(billNoPropName));
				}
			}
		}

		return res;
	}

	/**
	 * 打印日志
	 */
	protected void writePrintLog(List<PrintJob> jobs) {
		if (jobs == null) {
			return;
		}
		String formId = getEntityTypeId(); // formid
		List<DynamicObject> objs = new ArrayList<>();

		MainEntityType printLog = EntityMetadataCache.getDataEntityType(FORMID_PRINTLOG);

		for (int i=0; i<jobs.size(); i++) {
			PrintJob current = jobs.get(i);
			for(Object billid : current.getBillIds()){

				DynamicObject printLogObj = (DynamicObject) printLog.createInstance();
				printLogObj.set("formId", formId);
				Long billtypeId = billidToBillTypeId.get(billid);
				printLogObj.set("billtype", billtypeId);
				printLogObj.set("createtime", new Date());
				printLogObj.set("creater", Long.parseLong(RequestContext.get().getUserId()));
				printLogObj.set(TEMPLATE, current.getTemplateId());
				printLogObj.set("bizobjid", billid);
				printLogObj.set("operationtype", this.getClass().getSimpleName());
				objs.add(printLogObj);
			}
		}
		try {
			DynamicObject[] objArray = new DynamicObject[objs.size()];
			objArray = objs.toArray(objArray);
			SaveServiceHelper.save(objArray);
		} catch (Exception e) {
			log.warn("记录打印日志时发生错误" + e.getCause());
		}
	}

	/**
	 * 获取打印次数
	 *
	 * @return
	 */
	protected Map<String, Integer> getPrintCount() {
		Map<String, Integer> jsonData = null;
		String userId = RequestContext.get().getUserId();
		String suffix = "_printcount";

		// The key is just "_printcount" with no entity prefix, so it is per user only; with no
		// stored value an empty LinkedHashMap is returned.
		String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), suffix);
		if (StringUtils.isNotBlank(settingData)) {
			jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
		} else {
			jsonData = new LinkedHashMap<>(0);
		}

		return jsonData;
	}

	/**
	 * 当前单据有过几次打印记录，作业级的打印记录，不是单据级的
	 *
	 * @param pkid
	 * @return
	 */
	protected int currentPrintCount(Object pkid) {
		// Counts every print-log row whose bizobjid equals the key's string form; because
		// writePrintLog adds a row per job, one print of a bill in two jobs counts twice.
		QFilter[] qFilters = new QFilter[] { new QFilter("bizobjid", "=", pkid.toString()) };
		DynamicObjectCollection printCount = QueryServiceHelper.query(FORMID_PRINTLOG, "id", qFilters);
		return printCount != null ? printCount.size() : 0;
	}

	/**
	 * 获取管理工具中设置的默认模板
	 *
	 * @return
	 */
	protected String getDefaulttplInManangeTool(String formId) {
		String tplId = "";
		QFilter[] qFilters = new QFilter[] { new QFilter("billformid", "=", formId),
				new QFilter("isdefault", "=", Boolean.TRUE), new QFilter(ENABLE, "=", Boolean.TRUE) };
		// Returns the template id of an enabled default entry for the form, or "" when there is
		// none.
		DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, PRINTTPLIDID, qFilters);
		if (defaultObj != null) {
			tplId = (String) defaultObj.get(PRINTTPLIDID);
		}

		return tplId;
	}

	/**
	 * 当前单据是否在管理工具中设置了模板
	 *
	 * @param formId
	 * @return
	 */
	private boolean existAnyTplInManageTool(String formId) {
		// Checks only the form id, so disabled templates count too.
		return QueryServiceHelper.exists(BAS_MANAGEPRINTTPL, new QFilter("billformid", "=", formId).toArray());
	}

	/**
	 * 获取管理工具中设置的模板状态
	 *
	 * @return 0表示管理工具中不存在该模板，1表示管理工具中模板状态可以，2表示管理工具中模板被禁用，3表示用户无该模板权限
	 */
	protected int getTtplInManangeToolisenable(String tplId) {
		// Example: an enabled template ("1" or "") gives 1, or 3 under org isolation when the user
		// lacks it; "0" gives 2; no entry gives 0.
		int result = 0;
		QFilter[] qFilters = new QFilter[] { new QFilter(PRINTTPLIDID, "=", tplId) };
		DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, ENABLE, qFilters);
		if (defaultObj != null) {
			String enable = (String) defaultObj.get(ENABLE);
			// 状态：0-禁用；1-启用
			if (enable.equals("1") || enable.equals("")) {
				result = 1;
				// 是否模板组织隔离
				if(ParamUtils.isTemplateOrgIsolated()){
					boolean havePerm = checkUserHaveTemplate(tplId);
					if (!havePerm) {
						result = 3;
					}
				}
			} else {
				result = 2;
			}
		}
		return result;
	}

	/**
	 * 检查模板是否有权限，并获取模板权限集合
	 * @param templateId
	 * @return
	 */
	private boolean checkUserHaveTemplate(String templateId) {
		// The permission map for the entity and app is loaded on first use and reused while
		// non-empty; the template id must match its keys exactly as a string.
		if (CollectionUtils.isEmpty(hasPermTemplateMap)) {
			hasPermTemplateMap = PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(getEntityTypeId(), getView().getFormShowParameter().getAppId());
		}
		if (hasPermTemplateMap.containsKey(templateId)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断打印模板(模板管理工具中)是否已经被删除
	 *
	 * @param tplId
	 * @return
	 */
	private boolean isExistTplInManangeTool(Object tplId) {
		// True for any management-tool entry with this template, enabled or not.
		QFilter[] qFilters = new QFilter[] { new QFilter("printtplid", "=", tplId) };
		return QueryServiceHelper.exists(BAS_MANAGEPRINTTPL, qFilters);
	}

	/**
	 * 获取当前单据启用的偏好打印方案
	 * 
	 * @return
	 */
	private DynamicObject getEnableScheme() {
		DynamicObject scheme = null;

		String formId = getEntityTypeId();
		QFilter[] filters;
		filters = new QFilter[] { new QFilter("billformid", "=", formId), new QFilter("ispreference", "=", Boolean.TRUE),
				new QFilter(ENABLE, "=", "1") };

		// Several enabled preference schemes can match; the first value of the cached map is used,
		// so which one depends on the map's iteration order.
		Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);

		if (!schemes.isEmpty()) {
			Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
			if (firstScheme.isPresent()) {
				scheme = firstScheme.get();
			}
		}

		return scheme;
	}
}
