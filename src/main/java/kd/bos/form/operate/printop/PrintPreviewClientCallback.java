/*
 * Handles the reply to the local print client version probe started by PrintPreview. On success it
 * records in the page cache that the client is installed, along with its version, and re-invokes
 * printpreview with lspInstall set so the check passes. On failure it shows a Yes/No confirm box
 * with a link, and confirmCallBack acts on the user's choice.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * 客户端回调打印预览
 */
public class PrintPreviewClientCallback extends ClientCallback implements IConfirmCallBack {

	private static final String BOS_NOTEPRINT = "bos-noteprint";
	public static final String LSP_INSTALL = "lspInstall";

	/**
	 * Page cache key for the client version, giving "lspInstall_V".
	 */
	private static String getLspInstallVerKey() {
		return LSP_INSTALL + "_V";
	}

	@Override
	public void afterCallClientMethod(ClientMethodResult ret) {
		if(ret.getSuccess()) {
			Map<Object, Object> result = ret.getResult();
			Object version = result.get("version");
			// The cache entry lets later previews on this page skip the probe, while the option
			// variable lets the re-invoked run skip it at once.
			getView().getPageCache().put(LSP_INSTALL, "1");
			getView().getPageCache().put(getLspInstallVerKey(), String.valueOf(version));
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("lspInstall", "1");
			getView().invokeOperation("printpreview", operateOption);
		}else {
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(LSP_INSTALL, this);
			Map<Integer, String> btnNameMaps = new HashMap<>(2);
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("安装客户端", "PrintPreviewClientCallback_0", BOS_NOTEPRINT));
			btnNameMaps.put(MessageBoxResult.No.getValue(),
					ResManager.loadKDString("取消", "PrintPreviewClientCallback_1", BOS_NOTEPRINT));

			List<MessageBoxLink> msglinks = new ArrayList<MessageBoxLink>(1);
			MessageBoxLink msglink = new MessageBoxLink();
			msglink.setIndex(0);
			msglink.setText(ResManager.loadKDString("点击修改打印方式", "PrintPreviewClientCallback_2", BOS_NOTEPRINT));
			msglinks.add(msglink);

			getView().showConfirm(
					ResManager.loadKDString("当前打印方式为本地打印，预览时需安装并运行客户端，或选择其他打印方式。#{0}",
							"PrintPreviewClientCallback_3", BOS_NOTEPRINT),
					msglinks, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBackListener, btnNameMaps);
		}
	}

	/**
	 * Yes opens the client download page, and CUSTOM invokes the printsetting operation. No, or
	 * any other result, does nothing.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		MessageBoxResult result = event.getResult();
		if (MessageBoxResult.Yes == result) {
			getView().openUrl("https://download.vendor.example/toolDownload");
		} else if (MessageBoxResult.CUSTOM == result) {
			getView().invokeOperation("printsetting");
		}
	}
}
