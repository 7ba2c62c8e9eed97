/*
 * Runs a print operation that prints nothing itself and instead opens the modal bos_selecttemplate
 * form. It passes that form the real bill form id, the chosen primary keys, extension parameters
 * and logging data. When the bill's parameters hold a print condition, records are first filtered
 * by it. If none match, a tip is shown. If only some match, a Yes/No confirm is shown. A call
 * whose sourceName is "MessageCallBackType" skips the prompts and keeps only the matching keys.
 * Primary keys and bill numbers are collected differently for mobile, list, report and single-bill
 * views. initialize keeps the op's own logEnable flag so that the form gets either an AppLogInfo
 * or a PrintLogParam.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.print.api.facade.param.PrintLogParam;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;

public class SelectTplPrint extends DefaultDynamicFormOperate {

	/**
	 * Resource project name passed to every ResManager.loadKDString call here.
	 */
	private static final String BOS_NOTEPRINT = "bos-noteprint";
	
	private final static Log log = LogFactory.getLog(SelectTplPrint.class);
	@Override
	public void initialize(Map<String, Object> opMeta) {
		// The flag is stored as text, so a missing flag becomes "null", and logEnable() reads
		// anything other than "true" as off.
		getParameter().put("logenable_logEnable",String.valueOf(opMeta.get("logEnable")));
		//控制容器不在其中打印日志，由打印功能自身生成日志。
		opMeta.put("logEnable",false);
		super.initialize(opMeta);
	}

	@Override
	protected OperationResult invokeOperation() {
		// The returned result is always empty. The actual printing is left to the form that
		// showSelectPrintForm opens.
		OperationResult result = new OperationResult();
		showSelectPrintForm();// 选择指定打印模板
		return result;
	}
	
	/**
	 * 获取op.getOption中的参数
	 */
    private Map<String, Object> getExtParamFromOption() {
    	//批量打印扩展参数传递(通过op的参数传递)
    	Map<String,Object> extParam = new HashMap<>(0);
    	OperateOption option = getOption();
		if (option == null) {
			return extParam;
		}
		// Read before the "extParam" check; the entries of the extParam JSON map are added to it
		// and win.
		if(getOption().containsVariable("calculateTotalPage")){
			extParam.put("calculateTotalPage", Boolean.parseBoolean( getOption().getVariableValue("calculateTotalPage") ));
		}
		// The option named "extParam" holds a JSON object, and its entries become extension
		// parameters.
		String param,key = "extParam";
		if( !option.containsVariable(key) ) {
			return extParam;
		}
		param = option.getVariableValue(key);
		//参数异常容错
		if( StringUtils.isBlank(param) ) {
			return extParam;
		}
		// Any key in the JSON that is also "calculateTotalPage" replaces the Boolean read above.
		extParam.putAll(SerializationUtils.fromJsonString(param, Map.class));
		return extParam;
    }
	  
	private void showSelectPrintForm() {
		String formId = getView().getFormShowParameter().getFormId();
		// List views and mobile views use their entity type id instead of the form id.
		// getRealBillFormId then maps the result to the bill form that holds the print settings.
		if (getView() instanceof IListView) {
			formId = ((ListView) getView()).getEntityTypeId();
		}
        if (getView() instanceof IMobileView) {
            FormConfig fc = getView().getFormShowParameter().getFormConfig();
            formId = fc.getEntityTypeId();
        }
        formId = PrintServiceHelper.getRealBillFormId(formId);
		List<Object> pkids = getPKIds();
		// True when this call comes back from the confirm dialog, in which case the non-matching
		// records are dropped without asking again.
		boolean isConfirm = "MessageCallBackType".equals(getParameter().get("sourceName"));
		DynamicObject obj = ParameterReader.getBillParameter(formId);
        String printcondition = null;
        String printconditionname = null;
        if (obj != null) {
            printcondition = obj.getString("printconditionvalue");
            printconditionname = obj.getString("printcondition");
        }
        // The stored condition is a JSON FilterCondition. It is built into a QFilter and ANDed
        // with a primary-key "in" filter, so only selected records that pass the condition are
        // loaded.
        if (StringUtils.isNotBlank(printcondition)) {
            FilterCondition filterCondition = SerializationUtils
                    .fromJsonString(printcondition, FilterCondition.class);
            MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
            FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
            filterBuilder.buildFilter(true);
            QFilter qfFormBillParameter = filterBuilder.getQFilter();
            if (qfFormBillParameter != null){
                QFilter[] filters = new QFilter[] { qfFormBillParameter, new QFilter(dt.getPrimaryKey().getName(), "in", pkids) };
                Map<Object, DynamicObject> filterObjs = BusinessDataServiceHelper.loadFromCache(formId, filters);
                if(!isConfirm){  //点击打印按钮
                    // For example, with 5 keys selected: 0 matches shows the tip and stops, 3
                    // matches shows the confirm and stops, and 5 matches goes straight on to open
                    // the form.
                    if(filterObjs.isEmpty()){
                        getView().showTipNotification(String.format(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u4e0d\u7b26\u5408%s\u6253\u5370\u6761\u4ef6\uff0c\u4e0d\u5141\u8bb8\u6253\u5370\u3002", "AbstractPrint_28", BOS_NOTEPRINT, new Object[0]),printconditionname));
                        return ;
                    }
                    //部分数据不满足打印条件时，提示确认
                    if (pkids.size() > filterObjs.size()) {
                        String confirmTip = ResManager.loadKDString("\u6279\u91cf\u6253\u5370\u65f6\uff0c\u6240\u9009\u6570\u636e\u4e2d\u5b58\u5728\u90e8\u5206\u6570\u636e\u4e0d\u6ee1\u8db3\u6253\u5370\u6761\u4ef6\uff0c\u5c06\u53ea\u6253\u5370\u6ee1\u8db3\u6253\u5370\u6761\u4ef6\u7684\u6570\u636e\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\u6253\u5370","AbstractPrint_29", BOS_NOTEPRINT, new Object[0]);
                        // The confirm answer is routed back to this operation under the callback
                        // id "contentChange".
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, this.getConfirmTypes(),confirmCallBacks);
                        return;
                    }
                }else{//确认按钮回调
                   // Replaces the keys with those of the loaded, matching records, so the form
                   // only gets keys that passed the condition.
                   pkids=filterObjs.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                }
            }
        }
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bos_selecttemplate");
		param.setCustomParam("formid", formId);
		param.setCustomParam("pkids", pkids);
		param.setCustomParam("type", "selectTpl");
		//批量打印扩展参数传递
		param.setCustomParam("extParam",SerializationUtils.toJsonString(this.getExtParamFromOption()));
		param.setCustomParam("ServiceAppId",getView().getFormShowParameter().getServiceAppId());

		// Forwarded to the form as the raw option string, without parsing.
		if( getOption().containsVariable("showprogressrowcount")){
			param.setCustomParam("showprogressrowcount",getOption().getVariableValue("showprogressrowcount"));
		}
		// AppLogInfo and PrintLogParam are exclusive. Both need logEnable(), but the first is
		// built only when the op log is not cancelled and the second only when it is.
		AppLogInfo appLogInfo = getAppLogInfo();
		if (appLogInfo != null){
			param.setCustomParam("appLogInfo", SerializationUtils.toJsonString(appLogInfo));
		}

		PrintLogParam logParam = getPrintLogParam(formId);
		if (logParam != null){
			param.setCustomParam("printLogParam", SerializationUtils.toJsonString(logParam));
		}
		getView().showForm(param);
	}

	private boolean logEnable(){
		return "true".equals(getParameter().get("logenable_logEnable"));
	}

	private AppLogInfo getAppLogInfo(){
		if ( !logEnable() ) {
			return null;
		}

		//取消操作日志时，不生成日志信息
		if ( PrintOpLogUtils.cancelOpLog() ) {
			return null;
		}
		String billNo = getBillNo();
		String desc = "";
		if( StringUtils.isNotBlank(billNo) ) {
			desc = String.format(ResManager.loadKDString("\u7f16\u53f7%1$s\uff0c%2$s\u6210\u529f\u3002", "AbstractPrint_44", BOS_NOTEPRINT, new Object[0]),billNo,String.valueOf(getOperateName()));
		}
		else {
			desc = String.format(ResManager.loadKDString("%s\u6210\u529f\u3002","AbstractPrint_39",BOS_NOTEPRINT,new Object[0]),String.valueOf(getOperateName()));
		}

		// The operation name goes in as its zh_CN value, or "" when there is no name.
		AppLogInfo appLogInfo =  PrintOpLogUtils.buildLogInfo(getView(), String.valueOf(getOperateKey()),
				String.valueOf(getOperateName()
							== null ? "" : getOperateName().getLocaleValue_zh_CN() ), billNo);
		return appLogInfo;
	}

	/**
	 * In a list view, a bill number is read only when exactly one row is selected, and otherwise
	 * "" is returned. Any exception is logged and also gives "".
	 */
	private String getBillNo() {
		String billNo = "";
		try {
			OpFieldValueReader fieldValueReader = OpFieldValueReader.get(getView());
			if( getView() instanceof IListView ) {
				ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
				if( selectedRows.size() == 1) {
					billNo = selectedRows.get(0).getBillNo();
				}
			} else {
				billNo = fieldValueReader.getBillNo( null );
			}
		} catch (Exception e) {
			log.error(e);
		}
		return billNo;
	}

	/**
	 * Carries the entity id, operation name and key-to-bill-number map, which lets printing write
	 * its own log once the op log is cancelled.
	 */
	private PrintLogParam getPrintLogParam(String formId){
		if ( !logEnable() ) {
			return null;
		}

		//未取消操作日志时，不构建此参数
		if ( !PrintOpLogUtils.cancelOpLog() ) {
			return null;
		}
		PrintLogParam logParam = new PrintLogParam();
		logParam.setEntityId(formId);
		logParam.setOpName(String.valueOf(getOperateName()));
		logParam.setPkBillNoMap(getPKIdBillNoMap(formId));
		return logParam;
	}

	/**
	 *  取单据编码属性
	 */
	private String getBillNoPropName(String entityId){
		// Returns "" for entities that are not bill entities and for lookup failures, and callers
		// read "" as having no bill number field.
		try {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
			if( !(dataEntityType instanceof BillEntityType) ) {
				return "";
			}
			BillEntityType billEntityType = (BillEntityType)dataEntityType;
			return billEntityType.getBillNo();
		} catch (Exception e) {
			log.error(e);
		}
		return "";
	}

	/**
	 * Sources are tried in order. With no bill number field, each key from getPKIds maps to null.
	 * Next, a "printPkIds" JSON list is loaded from cache. If it fails to parse, the error is
	 * logged and the view-based cases below run.
	 */
	private Map<Object, String> getPKIdBillNoMap(String entityId){
		Map<Object, String> res = new HashMap<Object, String>(16);

		String billNoPropName = getBillNoPropName(entityId);

		if( StringUtils.isBlank(billNoPropName) ) {
			List<Object> pkIds = getPKIds();
			for (Object pkId : pkIds) {
				res.put(pkId,null);
			}
			return res;
		}
		
		// Only records found by loadFromCache get an entry, so keys that load nothing are left out
		// of the map.
		if( getOption().containsVariable("printPkIds") ){
			String printPkIds = getOption().getVariableValue("printPkIds");
			if(StringUtils.isNotBlank(printPkIds)) {
				try {
					List<Object> pkIds = SerializationUtils.fromJsonStringToList(printPkIds, Object.class);
					MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
					Map<Object, DynamicObject> billOBjMap = BusinessDataServiceHelper.loadFromCache(pkIds.toArray(), dataEntityType);
					for (Map.Entry<Object, DynamicObject> entry : billOBjMap.entrySet()) {
						res.put(entry.getKey(), entry.getValue().getString(billNoPropName));
					}
					return res;
				}catch(Exception e){
					log.error("printPkIds\u53cd\u5e8f\u5217\u5316\u5f02\u5e38",e);
				}
			}
		}

		// Mobile list views give an empty map. A mobile bill view gives only the current entity,
		// and only when the primary key comparator returns false for its key.
		if (getView() instanceof IMobileView) {
			if (getView() instanceof IMobileListView) {
				return res;
			}
			else{
				// 移动版 非列表界面
				DynamicObject dataEntity = getView().getModel().getDataEntity();
				Object pkValue=dataEntity.getPkValue();
				PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
				if (!pkProp.getValueComparator().compareValue(pkValue)) {
					res.put(pkValue,dataEntity.getString(billNoPropName));
				}
				return res;
			}
		}
		if (getView() instanceof IListView) {
			ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
			if (!listSelectedRowCollection.isEmpty()) {
				for (ListSelectedRow selectedRow : listSelectedRowCollection) {
					Object pkv = selectedRow.getPrimaryKeyValue();
					res.put(pkv,selectedRow.getBillNo());
				}
			}
			return res;
		}
		// Report views have no bill keys, so the map stays empty.
		if (getView() instanceof IReportView) {
			return res;
		}
		// In a plain bill form, a null key is skipped before the comparator test.
		DynamicObject dataEntity = getView().getModel().getDataEntity();
		Object pkValue = dataEntity.getPkValue();
		if(pkValue != null)
		{
			PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
			if (!pkProp.getValueComparator().compareValue(pkValue)) {
				res.put(pkValue,dataEntity.getString(billNoPropName));
			}
		}
		return res;
	}
	
	/**
	 * Mobile views give a key only for MobileBillView. List views give the selected rows' keys,
	 * and report views give none. Any other form gives the current entity's key when the
	 * comparator returns false for it.
	 */
	private List<Object> getPKIds() {
	    List<Object> pkids = new ArrayList<>();
		if (getView() instanceof IMobileView) {
		    if(getView() instanceof MobileBillView){
		        DynamicObject obj = getView().getModel().getDataEntity();
		        Object pkValue = getView().getModel().getDataEntityType().getPrimaryKey().getValue(obj);
		        String defaultPk = "0";
		        // A null key, or one whose string form is "0", is left out.
		        if (pkValue != null && !defaultPk.equals(String.valueOf(pkValue))) {
                    pkids.add(pkValue);
                }
		    }
        } else if (getView() instanceof IListView) {
			ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
			if (!listSelectedRowCollection.isEmpty()) {
				for (ListSelectedRow listSelectedRowValue : listSelectedRowCollection) {
					Object pkv = listSelectedRowValue.getPrimaryKeyValue();
					// Each key is added once, in the order its first selected row appears.
					if(!pkids.contains(pkv)){
					    pkids.add(pkv);
					}
				}
			}
			
		} else if (getView() instanceof IReportView) {
		    // 报表界面不取主键
		} else {
		    Object pkValue = getView().getModel().getDataEntity().getPkValue();
            PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
            if (pkProp != null && !pkProp.getValueComparator().compareValue(pkValue)) {
                pkids.add(pkValue);
            }
		}
        return pkids;
	}
}
