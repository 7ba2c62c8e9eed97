/*
 * Decides whether a print operation should show a progress dialog and, if so, builds and opens the
 * modal "bos_printing" form that carries the print request. checkToShowProgress lets an operation
 * option override decide first, then a per-bill parameter, and otherwise shows progress.
 * resolveOpObj copies the state of an AbstractPrint operation into a TaskParam, and
 * showProgressForm unpacks that TaskParam into a parameter map placed in the form's custom params.
 * isNewTpl decides whether the default template id is sent under the new-template key or the
 * old-template key. TaskParam is a plain carrier passed between these steps and holds no logic.
 */
package kd.bos.form.operate.printop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;

/**
 * 打印出来的进度条逻辑和其他异步机制不一样，打印不需要轮询，而是直接有结果，
 * 这里明确定义打印类的是否显示进度条的条件，方便维护
 */
public class OpPrintUtil {

	private final static Log log = LogFactory.getLog(OpPrintUtil.class);

	/**
	 * Used as the operation option variable name; the bill parameter property read below uses the
	 * same literal, so renaming one without the other splits the two settings.
	 */
	public static final String OP_EXT_KEY = "showprogressrowcount";

	/**
	 * A single static reader, shared by all callers, used only to fetch bill parameters for the
	 * progress decision.
	 */
	private static IParameterReaderService readerService = new ParameterReaderServiceImpl();

	/**
	 * 判断是否需要显示进度条
	 */
	public static boolean checkToShowProgress(OperateOption option, String formId, int selectNum) {
		// 虚表Id
		String realBillFormId = PrintServiceHelper.getRealBillFormId(formId);
		// 如果外部强制设置才外部
		if (option.containsVariable(OpPrintUtil.OP_EXT_KEY)) {
			// An option override wins outright; the bill parameter is not read at all once the
			// variable is present.
			return OpPrintUtil.checkToShowProgress(option, selectNum);
		}

		// A metadata lookup failure is logged and swallowed; dataEntityType then stays null, the
		// instanceof test below fails, and the method falls through to showing progress.
		MainEntityType dataEntityType = null;
		try {
			dataEntityType = EntityMetadataCache.getDataEntityType(realBillFormId);
		} catch (Exception e) {
			log.error(e);
		}
		// 单据直接设置才有
		if (dataEntityType instanceof BillEntityType) {
			// The per-bill threshold is consulted only for bill entity types; other entity types
			// always get the default.
			DynamicObject billParameter = readerService.getBillParameter(realBillFormId);
			if (billParameter != null && billParameter.containsProperty("showprogressrowcount")) {
				int limitCount = billParameter.getInt("showprogressrowcount");
				// Zero means always show progress; otherwise progress is shown only above the
				// limit, e.g. limit 5 gives false for 5 selected rows and true for 6.
				if (limitCount == 0) {
					return true;
				} else {
					return limitCount < selectNum;
				}
			}
		}

		// 全局的进度条逻辑,默认显示进度条
		return true;

	}

	/**
	 * 关键是传递了一个参数进来，打印逻辑里面无需在判断了单个和多个
	 * 
	 * @param option
	 * @param selectNum 选中行数
	 */
	public static boolean checkToShowProgress(OperateOption option, int selectNum) {

		// Default 0 means any positive selection shows progress; a value that fails to parse is
		// logged and leaves it at 0.
		int showprogressrowcount = 0;
		try {
			showprogressrowcount = Integer
					.parseInt(option.getVariableValue(OpPrintUtil.OP_EXT_KEY, "0"));
		} catch (Exception ex) {
			log.error(ex);
		}
		// Strict comparison, e.g. option "10" with 10 rows gives false and with 11 gives true;
		// unlike the bill parameter path, 0 here gives false when no rows are selected.
		return showprogressrowcount < selectNum;
	}

	/**
	 * Fills the TaskParam only when the operation is an AbstractPrint; for any other operate type,
	 * every field of the returned TaskParam is left unset.
	 */
	private static TaskParam resolveOpObj(DefaultDynamicFormOperate formOperate,
			List<PrintJob> printJobs, String printDataProviderType, String pkIdsJson, int selectRows) {
		TaskParam taskParam = new TaskParam();
		if (formOperate instanceof AbstractPrint) {
			AbstractPrint abstractPrint = (AbstractPrint) formOperate;
			Map<String, Object> printSetting = abstractPrint.getPrintSetting();
			String formId = abstractPrint.getFormId();
			String entityTypeId = abstractPrint.getEntityTypeId();
			String defaultTempId = abstractPrint.getDefaultTemplateId().toString();
			// The classified map is later read by showProgressForm under the keys "oldPrintJobs"
			// and "newPrintJobs".
			Map<String, List<PrintJob>> classifyPrintJob = abstractPrint.classifySortPrintJob(printJobs);
			String operateKey = abstractPrint.getOperateKey();
			Map<String, Object> extParamMap = abstractPrint.getExtParamMap();
			// 设置任务属性
			taskParam.setClassifyPrintJob(classifyPrintJob);
			taskParam.setView(abstractPrint.getView());
			taskParam.setDefaultTempId(defaultTempId);
			taskParam.setEntityTypeId(entityTypeId);
			taskParam.setExtParamMap(extParamMap);
			taskParam.setFormId(formId);
			taskParam.setOpKey(operateKey);
			taskParam.setPrintSetting(printSetting);
			taskParam.setPkIdsJson(pkIdsJson);
			taskParam.setPrintDataProviderType(printDataProviderType);
			taskParam.setSelectRows(selectRows);
			taskParam.setFormOperate(abstractPrint);
			//是否是附件中导出xls,单独设置一下，不然保存到附件后打开处理进度空白
			if(formOperate instanceof XlsPrint ) {
				// Only XlsPrint sets an export type; showProgressForm forwards it as "expType",
				// and it stays null for every other print operation.
				taskParam.setExpType(PrintWork.EXP_TYPE.EXP_XLS);
			}
		}

		return taskParam;
	}

	//保留兼容老接口
	static void showProgressForm(DefaultDynamicFormOperate formOperate,
			List<PrintJob> printJobs, String printDataProviderType, String pkIdsJson, int selectRows) {
		// Older entry point that converts the loose arguments into a TaskParam and then delegates.
		TaskParam taskParam = resolveOpObj(formOperate, printJobs, printDataProviderType, pkIdsJson, selectRows);
		showProgressForm(taskParam);
	}

	/**
	 * 打印类弹出进度条，进度条界面类似于异步导出的进度条，不过是连续弹出，
	 * 完成直接弹出附件页面
	 * 
	 * @param taskParam
	 */
	@SuppressWarnings("unchecked")
	public static void showProgressForm(TaskParam taskParam) {
		IFormView view = taskParam.getView();
		Map<String, Object> printSetting = taskParam.getPrintSetting();
		String printDataProviderType = taskParam.getPrintDataProviderType();
		String formId = taskParam.getFormId();
		String entityTypeId = taskParam.getEntityTypeId();
		String defaultTempId = taskParam.getDefaultTempId();
		String pkIdsJson = taskParam.getPkIdsJson();
		Map<String, List<PrintJob>> classifyPrintJob = taskParam.getClassifyPrintJob();
		Map<String, Object> extParamMap = taskParam.getExtParamMap();
		String opKey = taskParam.getOpKey();
		int selectRows = taskParam.getSelectRows();

		FormShowParameter showParameter = new FormShowParameter();
		// The progress form receives everything through custom params; "printParam" carries the
		// print request itself, and the remaining keys carry display and context data.
		showParameter.setFormId("bos_printing");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put("ServiceAppId",
				view.getFormShowParameter().getServiceAppId()); // 传递srA是用于平台加载srA

		// Stays empty when the view has no configured caption, so "entityname" is always put, even
		// though "entitynameL" may be absent.
		String caption = "";
		FormShowParameter formShowParameter = view.getFormShowParameter();
		FormConfig fc = formShowParameter.getFormConfig();
		if (fc != null && fc.getCaption() != null) {
			caption = fc.getCaption().toString();
			// entitynameL keeps the caption as LocaleString JSON, while entityname is its string form and
			// is empty when no caption is configured.
			showParameter.getCustomParams().put("entitynameL", SerializationUtils.toJsonString(fc.getCaption()));
		}
		showParameter.getCustomParams().put("entityname", caption);

		// The print setting's language takes priority; a blank or missing value falls back to the
		// current request's language.
		String printLangStr = (String) printSetting.get("printlang");
		if (StringUtils.isBlank(printLangStr)) {
			printLangStr = RequestContext.get().getLang().toString();
		}

		// 其他附件也有可能调用这个，因此做一下兼容
		Map<String, Object> param = new HashMap<>();
		param.put("lang", printLangStr);
		param.put("printdataprovidertype", printDataProviderType);
		param.put("pageid", view.getPageId());
		param.put("formid", formId);
		param.put("entityTypeId", entityTypeId); // 主实体标识
		param.put("defaulttemplateid", defaultTempId);
		// 需要在窗口重新组JPrintJob
		param.put("pkids", pkIdsJson);

		String previewType = (String) printSetting.get("previewtype");
		// Each job list is serialized only when non-empty, so absent keys mean no jobs of that
		// kind.
		List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
		if (!CollectionUtils.isEmpty(oldPrintJobs)) {
			param.put("oldPrintJobs", SerializationUtils.toJsonString(oldPrintJobs));
		}

		List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
		if (!CollectionUtils.isEmpty(newPrintJobs)) {
			param.put("newPrintJobs", SerializationUtils.toJsonString(newPrintJobs));
		}

		// The template id goes under exactly one of the two keys; a blank id, or one with no
		// managed-template record, is filed as old.
		if (isNewTpl(defaultTempId)) {
			param.put("newDefaultTplId", defaultTempId);
		} else {
			param.put("oldDefaultTplId", defaultTempId);
		}

		param.put("extParam", extParamMap);

		// The local-preview check runs only for previewtype "1" on a PrintPreview operation. It
		// shows a tip and returns without opening the form if any old-template jobs exist, or if
		// the default template is old and the provider is report, dynamic or querylist.
		if ("1".equals(previewType) && taskParam.getFormOperate() instanceof PrintPreview) {
			param.put("previewtype", previewType);
			param.put("nlocalpreview", printSetting.get("nlocalpreview"));
			if (!CollectionUtils.isEmpty(oldPrintJobs) || ((StringUtils.isNotBlank(param.get("oldDefaultTplId")))
					&& (("report".equals(printDataProviderType)) || ("dynamic".equals(printDataProviderType))
							|| ("querylist".equals(printDataProviderType)))))
			{
				view.showTipNotification(ResManager.loadKDString("旧模板不支持本地打印，请升级为新模板后使用。",
						"PrintPreviewClientCallback_4", "bos-noteprint"));
				return;
			}
		}
		//恢复记录的返回值类型，xls强制保存到附件
		if(taskParam.getExpType() !=null) {
			param.put("expType", taskParam.getExpType().name());
		}
		
		
		// The parameter map is attached only after all earlier exits, so a blocked preview never
		// opens the form.
		showParameter.getCustomParams().put("printParam", param);
		showParameter.getCustomParams().put("operateKey", opKey);
		showParameter.getCustomParams().put("selectrows", selectRows);
		showParameter.setShowTitle(Boolean.FALSE);
		// 弹出显示打印处理进度框
		view.showForm(showParameter);

	}

	// 判断是否是新模板：按模板id查管理模板，类型为 B 即为新模板
	@SuppressWarnings("unchecked")
	private static boolean isNewTpl(String tplId) {
		if (StringUtils.isBlank(tplId)) {
			return false;
		}
		// Looks up the cached managed-template record whose PRINTTPLID equals the given id; a type
		// of "B" marks a new template, and any other type or a missing record means old.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl",
				"id,type,printtplid_id", new QFilter[] { new QFilter("PRINTTPLID", "=", tplId) });
		if (dynamicObject == null) {
			return false;
		}
		String type = dynamicObject.getString("type");
		if ("B".equals(type)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 打印任务属性
	 */
	public static class TaskParam {
		/**
		 * Fields are package-private and set through plain setters; resolveOpObj fills all of them
		 * for an AbstractPrint, with expType set only for XlsPrint.
		 */
		DefaultDynamicFormOperate formOperate;
        IFormView view;
        String opKey;
        Map<String, Object> printSetting;
        Map<String, Object> extParamMap; // 打印任务扩展
        String formId;
        String entityTypeId;
        String defaultTempId;
        Map<String, List<PrintJob>> classifyPrintJob; // 按新老模板分类的打印任务
        String printDataProviderType;
        String pkIdsJson;
        PrintWork.EXP_TYPE expType; //是否需要强制转换成xls,目前暂时用于打印附件时强制保存成xls

        public DefaultDynamicFormOperate getFormOperate() {
			return formOperate;
		}
		public void setFormOperate(DefaultDynamicFormOperate formOperate) {
			this.formOperate = formOperate;
		}
		public IFormView getView() {
			return view;
		}
		public void setView(IFormView view) {
			this.view = view;
		}
		public String getOpKey() {
			return opKey;
		}
		public void setOpKey(String opKey) {
			this.opKey = opKey;
		}
		public Map<String, Object> getPrintSetting() {
			return printSetting;
		}
		public void setPrintSetting(Map<String, Object> printSetting) {
			this.printSetting = printSetting;
		}
		public Map<String, Object> getExtParamMap() {
			return extParamMap;
		}
		public void setExtParamMap(Map<String, Object> extParamMap) {
			this.extParamMap = extParamMap;
		}
		public String getFormId() {
			return formId;
		}
		public void setFormId(String formId) {
			this.formId = formId;
		}
		public String getEntityTypeId() {
			return entityTypeId;
		}
		public void setEntityTypeId(String entityTypeId) {
			this.entityTypeId = entityTypeId;
		}
		public String getDefaultTempId() {
			return defaultTempId;
		}
		public void setDefaultTempId(String defaultTempId) {
			this.defaultTempId = defaultTempId;
		}
		public Map<String, List<PrintJob>> getClassifyPrintJob() {
			return classifyPrintJob;
		}
		public void setClassifyPrintJob(Map<String, List<PrintJob>> classifyPrintJob) {
			this.classifyPrintJob = classifyPrintJob;
		}
		public String getPrintDataProviderType() {
			return printDataProviderType;
		}
		public void setPrintDataProviderType(String printDataProviderType) {
			this.printDataProviderType = printDataProviderType;
		}
		public String getPkIdsJson() {
			return pkIdsJson;
		}
		public void setPkIdsJson(String pkIdsJson) {
			this.pkIdsJson = pkIdsJson;
		}
		public int getSelectRows() {
			return selectRows;
		}
		public void setSelectRows(int selectRows) {
			this.selectRows = selectRows;
		}
		int selectRows;
		public PrintWork.EXP_TYPE getExpType() {
			return expType;
		}
		public void setExpType(PrintWork.EXP_TYPE expType) {
			this.expType = expType;
		}
		
	}
}
