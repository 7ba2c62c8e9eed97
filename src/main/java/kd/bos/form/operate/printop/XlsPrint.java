/*
 * Runs the print operation that exports the current view's print jobs as xls files. Before the
 * operation runs, the print type is forced to preview, and dynamic forms skip the base class
 * checks. The operation then counts the rows to print, by a rule that differs for reports, query
 * lists, other lists and forms. With that count it either hands the work to a progress form or
 * exports at once. A direct export sends new-style jobs to the print service and old-style jobs to
 * the legacy helper under one shared task id. It then downloads every attachment recorded for that
 * id, and after a successful run a print log entry is added.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.print.OldPrintOperationHelper;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.report.IReportView;
import kd.bos.service.ServiceFactory;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class XlsPrint extends AbstractPrint {

	private static final Log log = LogFactory.getLog(XlsPrint.class);

	@Override
	protected boolean beforeInvokeOperation(OperationResult opResult) {
 
		// The export always goes through the preview print type, whatever value was set before.
		printTypes = PrintTypes.Preview;

		// Dynamic forms return true here without the base class checks; every other view falls
		// through to them.
		if (isDynamicForm()) {
			return true;
		}
		
		return super.beforeInvokeOperation(opResult);
	}

	@Override
	protected OperationResult invokeOperation() {

		OperationResult result = new OperationResult();

		// While a print-template selection form is being shown, nothing is exported in this call.
		if (showSelectPrintForm) {
			return result;
		}
		

		// selectRows feeds the progress check below; pkIdsJson and printdataprovidertype stay
		// empty unless a branch below sets them.
		int selectRows = 0;
		String pkIdsJson = "";
		List<PrintJob> printJobs = getPrintJobs();

        String printdataprovidertype = "";
		if(getView() instanceof IReportView){
			// 报表-打印导出excel时，显示进度条
			 printdataprovidertype = "report";
			 ReportView rptFormView = (ReportView) getView();
			ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
			// For reports the row count of the report model is used as the number of rows to
			// print.
			selectRows = listModel.getRowCount();
		}else if (getView() instanceof IListView) {
			FormView formView = (FormView) getView();
			ListView listformView = (ListView) formView;
			ListModel listModel = (ListModel) listformView.getListModel();
			MainEntityType entityType = (MainEntityType) listModel.getDataEntityType();
			
			if (entityType instanceof QueryEntityType) {
				printdataprovidertype = "querylist";
				// Query lists read their rows from the selDatas entry state of the billlistap
				// control; the first element of each row list is taken as its primary key, e.g.
				// two selected rows [[101, ...], [102, ...]] give the key list 101, 102 serialized
				// as JSON and selectRows 2.
				BillList billList = getView().getControl("billlistap");
				List<Object> selectDataList = (List) billList.getEntryState().get("selDatas");
				
				Object[] pkArray = new Object[selectDataList.size()];
				
				for (int i = 0, size = selectDataList.size(); i < size; i++) {
					List<Object> selectPkList = (ArrayList)selectDataList.get(i);
					pkArray[i] = selectPkList.get(0);
				}
				List<Object> pkIds = Arrays.asList(pkArray);
				pkIdsJson = SerializationUtils.toJsonString(pkIds);
				selectRows = selectDataList.size();
			}else{				
				// Other lists count the selected rows of the list view.
				selectRows = ((IListView) getView()).getSelectedRows().size();			
			}			
		
		} else {
			// Forms count their primary keys; with no keys, a non-blank default template marks the
			// data provider as dynamic and selectRows stays 0.
			List<Object> pkIds = getPKIds();
			
			if(pkIds!=null && !pkIds.isEmpty()) {
				selectRows = pkIds.size();
			}else {
				// 校验模板是否为动态表单模板
				if (StringUtils.isNotBlank(getDefaultTemplateId().toString())) {
					printdataprovidertype = "dynamic";		
				}	
			}		
		}

		// The option, form id and row count decide whether to run asynchronously; if so, the
		// export is left to the progress form and this call returns without downloading.
		if (OpPrintUtil.checkToShowProgress(getOption(), getFormId(), selectRows)) {
			 // 报表打印异步支持，报表没有printJobs
			OpPrintUtil.showProgressForm(this, (getView() instanceof ReportView)?null:printJobs,printdataprovidertype, pkIdsJson,selectRows);
			return result;
		}

		// Otherwise the files are produced and downloaded within this request.
		return downloadXls();
	}

	@Override
	protected void afterInvokeOperation(OperationResult opResult) {

		// A log entry is written only for a successful export that did not stop at template
		// selection, and only when print jobs exist.
		if (opResult.isSuccess() && !showSelectPrintForm) {
			List<PrintJob> printJobs = getPrintJobs();
			if (printJobs == null) {
				return;
			}
			// 记录打印日志
			addLog();
		}
	}

	/**
	 * 下载xls
	 */
	private OperationResult downloadXls() {

		OperationResult result = new OperationResult();

		IFormView formview = getView();
		// The current language is saved so that the finally block can restore it after a print
		// language has been applied.
		Lang curLang = RequestContext.get().getLang();
		try {

			Map<String, Object> extParamMap = getExtParamMap();

			List<PrintJob> printJobs = getPrintJobs();

			// Jobs are split into the newPrintJobs and oldPrintJobs groups; a group that is absent
			// or empty is skipped.
			Map<String, List<PrintJob>> classifyPrintJob = classifySortPrintJob(printJobs);

			// A non-blank printlang setting switches the request language for the whole export;
			// the finally block restores the saved one even on failure.
			String printLangStr = (String) getPrintSetting().get("printlang");
            if (StringUtils.isNotBlank(printLangStr)) {
                RequestContext.get().setLang(Lang.from(printLangStr));
            }
			// 生成任务ID
			String printTaskId = String.valueOf(DB.genLongId("t_svc_printresult"));
			// 新版预览
			List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
			// Both paths use the same task id, so the attachments of new and old jobs are all
			// collected under it afterwards.
			if (!CollectionUtils.isEmpty(newPrintJobs)) {
				PrintParam printParam = buildNewPrintWork(newPrintJobs);
				printParam.setPrintLang(printLangStr);
				printParam.setExtParam(extParamMap);
				// 调用打印服务
				BosPrintBusinessService service = ServiceFactory
						.getService(BosPrintBusinessService.class);
				service.doPrint(printTaskId, printParam);
			}
			// 旧版预览
			List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
			if (!CollectionUtils.isEmpty(oldPrintJobs)) {
				OldPrintOperationHelper.doPrint(printTaskId, "xls", oldPrintJobs, extParamMap);
			}

			// A missing result, or one with no attachments, is reported as failure and nothing is
			// downloaded.
			PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(printTaskId);
			if (taskResult == null || taskResult.getAttach().isEmpty()) {
				result.setSuccess(false);
				return result;
			}
			String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
			// One download is started per attachment, each addressed by the task id and its attach
			// id.
			for (PrtTaskResult.Attach attach : taskResult.getAttach()) {
				getView().download(String.format(downloadUrl, printTaskId, attach.getAttachId()));
			}

		} catch (KDException e) {

			// Platform exceptions are handled here and not rethrown: business exceptions become a
			// tip notification, others an error message.
			result.setSuccess(false);

			log.error("打印预览报错: ", e);

			if (e instanceof KDBizException) {
				formview.showTipNotification(e.getMessage());
			} else {
				formview.showErrMessage(e.getMessage(), "");
			}

		} catch (Exception e) {
			// Any other exception is logged and rethrown after the result is marked failed.
			result.setSuccess(false);
			log.error("打印预览报错: ", e);
			throw e;
		} finally {
			RequestContext.get().setLang(curLang);
		}
		return result;

	}

	/**
	 * Builds one billForm task per job from its bill ids, form id, page id and template id, with
	 * xls as the export type.
	 */
	private PrintParam buildNewPrintWork(List<PrintJob> newPrintJobs) {

		List<PrintTask> taskList = new ArrayList<>(10);
		for (PrintJob job : newPrintJobs) {
			PrintTask task = new PrintTask();
			task.setPkIds(job.getBillIds());
			task.setFormId(job.getFormId());
			task.setPageId(job.getPageId());
			task.setTplId(String.valueOf(job.getTemplateId()));
			task.setPrintType("billForm");
			taskList.add(task);
		}

		PrintParam param = new PrintParam();
		// The page id comes from the first task; downloadXls calls this only with a non-empty
		// list, so get(0) has an element.
		param.setPageId(taskList.get(0).getPageId());
		param.setBillFormId(getFormId());
		param.setExpType("xls");
		param.setTaskList(taskList);

		return param;
	}

	/**
	 * Returns true only for a MobileFormView or for a view that is none of list, report, mobile or
	 * bill view; e.g. a mobile view of another class returns false.
	 */
	private boolean isDynamicForm() {
		boolean isDynamicForm = false;

		if (getView() instanceof IListView) {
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

}
