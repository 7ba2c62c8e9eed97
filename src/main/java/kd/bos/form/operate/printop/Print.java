/*
 * Print operation that sends documents either to a cloud printer or, on a mobile bill view with
 * print model "1", to a Bluetooth printer. beforeInvokeOperation checks prerequisites in order and
 * stops with a tip at the first failure: for Bluetooth, a permitting option variable; for cloud, a
 * license, an installed client with printers, a default printer, that printer's existence and, for
 * service type "B", its status. It records serviceType for invokeOperation, which builds a
 * PrintOperateParam and hands it to PrintOperationHelper. afterInvokeOperation then updates print
 * counts for the printed bills and writes a log.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.service.util.PrintClientUtil;

/**
 * 打印操作，支持云打印和移动端蓝牙打印
 */
public class Print extends AbstractPrint {

	public static final String BIZ_FORM_ID = "bizFormId";
	/**
	 * Set only on the cloud path of beforeInvokeOperation, so it is null when printing over
	 * Bluetooth.
	 */
	private String serviceType;

	/**
	 * 是否蓝牙打印
	 */
	private boolean isBluetoothPrint() {
		// A missing printmodel defaults to "0", which means cloud printing; a non-mobile view is
		// never treated as Bluetooth.
		return getView() instanceof MobileBillView && "1".equals(getPrintSetting().getOrDefault("printmodel","0"));
	}

	@Override
	protected boolean beforeInvokeOperation(OperationResult opResult) {
		// 是否蓝牙打印
		if (isBluetoothPrint()) {
			OperateOption option = getOption();
			// Bluetooth printing must be enabled by the caller through this option variable;
			// without it, the user is told to switch to cloud printing.
			if (!option.containsVariable("AllowBlueMobilePrint")) {
				getView().showTipNotification(ResManager.loadKDString("请在“打印设置”中选择“云打印”方式，并添加打印机。", "Print_13", "bos-noteprint"));
				return false;
			}
			return super.beforeInvokeOperation(opResult);
		}
			
		/* 校验云打印授权信息，没有则禁止使用云打印 */
		LicenseCheckResult licenseCheckResult = PrintClientUtil.checkCloudPrintLicense();
		if (!licenseCheckResult.getHasLicense()) {
			getView().showTipNotification(licenseCheckResult.getMsg());
			return false;
		}
		// printTypes is set only on the cloud path, after the license check succeeds.
		printTypes = PrintTypes.Print;

		// 查询用户当前系统是否安装云打印，以及注册打印机
		if (!PrintClientUtil.existPrinter()) {
			if (getView() instanceof IMobileView) {
				getView().showTipNotification(ResManager.loadKDString("请联系管理员在网页端安装打印客户端并添加云打印机。", "Print_10", "bos-noteprint"));
			} else {
				PrintOperationHelper.clientInstallTips(getView());
			}
			return false;
		}
		/* 校验是否设置了默认打印机 */
		Object printerId;
		if (StringUtils.isBlank((printerId = getDefaultPrinter()))) {
			if (getView() instanceof IMobileView) {
				getView().showTipNotification(ResManager.loadKDString("没有设置打印机，请通过“打印设置”设置。", "Print_11", "bos-noteprint"));
			} else {
				PrintOperationHelper.printerSettingTips(getView());
			}
			return false;
		}
		/* 校验该打印机是否存在 */
		PrintClientUtil.CloudPrinter cloudPrint = PrintClientUtil
				.getCloudPrinter(Long.parseLong(printerId.toString()));
		if (cloudPrint == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint"));
			return false;
		}
		serviceType = cloudPrint.getServiceType();
		/* 校验该打印机状态 */
		if ("B".equals(cloudPrint.getServiceType())) {
			PrintClientUtil.PrinterStatus printerStatus = PrintClientUtil.printerStatus(cloudPrint.getServiceN(), cloudPrint.getPrinterName(),cloudPrint.getServiceType());
			if (printerStatus == PrintClientUtil.PrinterStatus.offline) {
				if (getView() instanceof IMobileView) {
					getView().showTipNotification(ResManager.loadKDString("客户端不在线，请联系管理员在网页端安装打印客户端。", "Print_12", "bos-noteprint"));
				} else {
					getView().showTipNotification(ResManager.loadKDString("打印客户端不在线。", "ClientPreview_3", "bos-noteprint"));
				}
				return false;
			}
			if (printerStatus == PrintClientUtil.PrinterStatus.busy) {
				getView().showTipNotification(ResManager.loadKDString("当前打印机繁忙，请稍后再试。", "ClientPreview_9", "bos-noteprint"));
				return false;
			}
		}
		return super.beforeInvokeOperation(opResult);
	}

	@Override
	protected OperationResult invokeOperation() {
		OperationResult result = new OperationResult();
		// When the select-print form is being shown, an empty result is returned without printing,
		// and afterInvokeOperation skips its count update for the same flag.
		if (showSelectPrintForm == true) {
			return result;
		}
		PrintOperationHelper.PrintOperateParam param = new PrintOperationHelper.PrintOperateParam();
		// 构造参数
		// 如果未进行设置语言，缺省使用操作人语言
		String curLang = RequestContext.get().getLang().toString();
		// 看打印类是否设置了语言，如果设置优先用打印类的
		String printLangStr = (String) getPrintSetting().get("printlang");
		if (StringUtils.isNotBlank(printLangStr)) {
			curLang = printLangStr;
		}
		param.setLang(curLang);
		param.setPrintJobs(getPrintJobs());
		param.setPkIds(getPKIds());
		param.setServiceType(serviceType);
		param.setFormId(getFormId());
		// 缺省为1
		param.setCopyNum(1);

		// 添加其他打印参数 打印操作
		param.setExtParam(getExtParamMap());
		Object printer;
		// Bluetooth uses the "escprinter" setting when present; otherwise, including Bluetooth
		// without escprinter, the default printer id is used, and it must parse as a long.
		if (isBluetoothPrint() && (printer = getPrintSetting().get("escprinter")) != null) {
			param.setBtPrinter(printer.toString());
		} else if ((printer = getDefaultPrinter()) != null) {
			param.setPrinterId(Long.valueOf(printer.toString()));
		}
		param.setOperateKey("print");
		// 打印的服务实现,默认使用云打印
		if (isBluetoothPrint()) {
			// Bluetooth output uses the ESC/POS export type through the new print path; cloud
			// printing uses the regular path.
			param.setExpType(PrintWork.EXP_TYPE.EXP_ESCPOS_O);
			result = PrintOperationHelper.doNewPrintOperation(getView(), param);
		} else {
			result = PrintOperationHelper.doPrintOperation(getView(), param);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void afterInvokeOperation(OperationResult opResult) {
		if (opResult.isSuccess() && showSelectPrintForm == false) {
			if (getPrintJobs() == null) {
				return;
			}
			// Print counts are keyed by the entity type id, not the form id.
			String formId = getEntityTypeId();
			// The set removes duplicates across jobs, e.g. jobs with bill ids {1,2} and {2,3} give
			// [1,2,3], so each bill's count is updated once.
			Set<Object> billIds = new HashSet<>(16);
			for (PrintJob job : getPrintJobs()) {
				if (job.getBillIds() == null) {
					continue;
				}
				billIds.addAll(job.getBillIds());
			}
			// 更新打印次数
			PrintOperationHelper.updatePrintCountField(formId, new ArrayList<>(billIds));

			addLog();
		}
	}


}
