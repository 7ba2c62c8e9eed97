/*
 * Runs a print preview in the desktop print client, in one of two ways. When the SKIP_VALIDATE
 * custom param is "true", beforeInvokeOperation skips the license and client checks and stores a
 * single PrintJob for one given pk and template in specifyJob. Otherwise it checks the license,
 * that the view is not mobile, and that the client is installed and online. invokeOperation uses
 * that stored job if there is one; if not, it takes the parent's print jobs and keeps only
 * new-template ones. It then creates a task id, renders through PrintOperationHelper.printNewTpl,
 * and opens the client preview for that task.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.matchtpl.TplMatcherUtil;
import kd.bos.print.service.util.PrintClientUtil;

public class ClientPreview extends AbstractPrint {
	public static final String SPECIFY_TEMPLATE = "SPECIFY_TEMPLATE";
	public static final String SPECIFY_SETTING_TPL = "SPECIFY_SETTING_TPL";
	public static final String SPECIFY_PKID = "SPECIFY_PKID";
	/**
	 * Custom param keys read from the form show parameter.
	 */
	public static final String SKIP_VALIDATE = "SKIP_VALIDATE";

	/**
	 * 指定预览打印
	 */
	private PrintJob specifyJob;

	/**
	 * 是否跳过打印前的校验
	 */
	private boolean isSkipValidate() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object customParam = formShowParameter.getCustomParam(SKIP_VALIDATE);
		// Only the exact string "true" enables skipping; a Boolean value does not match.
		return "true".equals(customParam);
	}

	@Override
	protected boolean beforeInvokeOperation(final OperationResult opResult) {
		if (isSkipValidate()) {

			Object specifyTemplate = null;
			Object useDefaultTpl = this.getView().getFormShowParameter().getCustomParam(SPECIFY_SETTING_TPL);
			// The flag is parsed from its string form, so "true" or Boolean true both select the
			// template id from the print setting.
			if (useDefaultTpl != null && Boolean.parseBoolean(useDefaultTpl.toString())) {
				Map<String, Object> printSetting = this.getPrintSetting();
				if (printSetting != null) {
					specifyTemplate = printSetting.get("templateid");
				}
			} else {

				specifyTemplate = this.getView().getFormShowParameter().getCustomParam(SPECIFY_TEMPLATE);
			}
			Object specifyPkId = this.getView().getFormShowParameter().getCustomParam(SPECIFY_PKID);
			// Without both a template and a pk, the operation is cancelled and no message is
			// shown.
			if (specifyTemplate == null || specifyPkId == null) {
				return false;
			}

			// The job targets the entity type that the template matcher resolves for this view,
			// with exactly one bill id.
			specifyJob = new PrintJob(this.getView().getPageId(),
					TplMatcherUtil.getEntityTypeId(this.getView()));
			ArrayList<Object> pkIds = new ArrayList<>(1);
			pkIds.add(specifyPkId);
			specifyJob.setBillIds(pkIds);
			specifyJob.setTemplateId(specifyTemplate);
			return true;
		} else {
			// Checks run in order: license, mobile view, client installed, client online. Each
			// failure shows its own tip and cancels.
			LicenseCheckResult licenseCheckResult = PrintClientUtil.checkCloudPrintLicense();
			if (!licenseCheckResult.getHasLicense()) {
				this.getView().showTipNotification(licenseCheckResult.getMsg());
				return false;
			}
			if ((this.getView() instanceof IMobileView)) {
				getView().showTipNotification(ResManager
						.loadKDString("移动端不支持打印预览。", "ClientPreview_2", "bos-noteprint", new Object[0]));
				return false;
			}
			if (!PrintClientUtil.existNewService()) {
				PrintOperationHelper.clientInstallTips(getView());
				return false;
			}
			if (!PrintClientUtil.existOnlineNewService()) {
				getView().showTipNotification(
						ResManager.loadKDString("打印客户端不在线。", "ClientPreview_3", "bos-noteprint", new Object[0]));
				return false;
			}
			// The parent's pre-checks run only on this non-skip path.
			return super.beforeInvokeOperation(opResult);
		}

	}

	@Override
	protected OperationResult invokeOperation() {
		OperationResult result = super.invokeOperation();
		List<PrintJob> printjobs;
		List<PrintJob> newPrintJobs;
		// A null specifyJob means the normal path built from the selected bills.
		if(specifyJob == null) {
			printjobs = this.getPrintJobs();
			if ((printjobs == null) || (printjobs.isEmpty())) {
				result.setSuccess(false);
				result.setMessage(
						ResManager.loadKDString("没有数据需要打印。", "AbstractPrint_8", "bos-noteprint", new Object[0]));
				this.getView().showTipNotification(
						ResManager.loadKDString("没有数据需要打印。", "AbstractPrint_8", "bos-noteprint", new Object[0]));
				return result;
			}
			
			Map<String, List<PrintJob>> classifyPrintJob = classifySortPrintJob(printjobs);
			newPrintJobs = classifyPrintJob.get("newPrintJobs");
			List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
			// Old-template jobs are dropped with a tip. Printing continues only if at least one
			// new-template job remains.
			if (oldPrintJobs.size() > 0) {
				getView().showTipNotification(ResManager.loadKDString("旧模板不支持客户端打印，请升级为新模板后使用。", "Print_6",
						"bos-noteprint", new Object[0]));
				if (newPrintJobs.size() <= 0) {
					return result;
				}
			}
		}else {
			// The specified job is used both for rendering and as the serialized job list passed
			// to the client preview.
			printjobs = new ArrayList<>(1);
			printjobs.add(specifyJob);
			newPrintJobs = printjobs;
		}

		String printLangStr;
		// The print language comes from the print setting, falling back to the request's language.
		if ((printLangStr = (String) this.getPrintSetting().get("printlang")) == null) {
			printLangStr = RequestContext.get().getLang().toString();
		}
		// The task id comes from the id sequence of t_svc_printresult and is exposed in the
		// result's custom data as "taskId".
		String printTaskId = String.valueOf(DB.genLongId("t_svc_printresult"));

		Map<String, String> customData = new HashMap<>(1);
		customData.put("taskId", printTaskId);
		result.setCustomData(customData);

		PrintOperationHelper.PrintOperateParam newPrintParam = new PrintOperationHelper.PrintOperateParam(
				this.getPageId(), this.getFormId(), printTaskId, "", this.getDefaultTemplateId().toString(),
				printLangStr, new ArrayList(0), newPrintJobs, this.getExtParamMap());
		if ((this.getView() instanceof IMobileView))
			newPrintParam.setExpType(PrintWork.EXP_TYPE.EXP_MOBILEPREVIEW);
		else {
			newPrintParam.setExpType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW);
		}
		PrintOperationHelper.printNewTpl(newPrintParam);

		// The client preview is opened only for non-mobile views.
		if ((StringUtils.isNotBlank(printTaskId)) && (!(this.getView() instanceof IMobileView))) {
			Map<String, Object> extParam = new HashMap(0);
			if (!CollectionUtils.isEmpty(newPrintParam.getExtParam())) {
				extParam = newPrintParam.getExtParam();
			}
			// Extension params are cached on the page as JSON under "extParam", as "{}" when there
			// are none.
			getView().getPageCache().put("extParam", SerializationUtils.toJsonString(extParam));
			PrintOperationHelper.clientPreview(this.getView(), this.getView(), printTaskId, this.getPKIds(),
					SerializationUtils.toJsonString(printjobs));
		}

		return result;
	}

}
