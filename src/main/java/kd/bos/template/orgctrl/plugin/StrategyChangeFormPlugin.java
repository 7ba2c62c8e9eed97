/*
 * Runs the dialog that changes the control strategy of a batch of records. afterCreateNewData
 * shows the current strategy passed in by the caller. On save, click rejects an empty value or one
 * equal to the current strategy, then calls changeStrategy with the caller's ids. On success it
 * returns true to the parent, shows the message there, logs each selected parent row and closes;
 * on failure it shows a tip and stays open.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;

/**
 * 变更管控策略插件
 */
public class StrategyChangeFormPlugin extends AbstractFormPlugin {
    /**
     * Used only by changeStrategy to record the exception behind a failed change.
     */
    private static Log logger = LogFactory.getLog(StrategyChangeFormPlugin.class);
    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller must supply "ctrlStrategy", because click reads it again with toString to
        // compare against the new value.
        getModel().setValue("oribdctrl", getView().getFormShowParameter().getCustomParam("ctrlStrategy"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("save");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if ("save".equals(control.getKey())) {
            Object newCtrlStrategy = getModel().getValue("targetbdctrl");
            if (newCtrlStrategy == null) {
                getView().showTipNotification(ResManager.loadKDString("“新控制策略”不能为空。", "StrategyChangeFormPlugin_2", "bos-noteprint", new Object[0]));
                return;
            }
            String oldCtrlStrategy = getView().getFormShowParameter().getCustomParam("ctrlStrategy").toString();
            // The two values are compared by their string forms, so an old "1" and a new value
            // printing as "1" are treated as the same strategy.
            if (oldCtrlStrategy.equals(newCtrlStrategy.toString())) {
                getView().showTipNotification(ResManager.loadKDString("“新控制策略”不能和“原控制策略”一致。", "StrategyChangeFormPlugin_3", "bos-noteprint", new Object[0]));
                return;
            }
            List<Long> ids = getView().getFormShowParameter().getCustomParam("ids");
            // The ids are the caller's "ids" custom parameter, and the new strategy is passed as
            // its string form.
            Tuple<Boolean, String> result = changeStrategy(ids, newCtrlStrategy.toString());
            if (result.item1) {
                getView().returnDataToParent(Boolean.valueOf(true));
                IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
                parentView.showSuccessNotification(result.item2);
                // Logging happens only after a successful update, and before sendFormAction
                // delivers the parent's pending notification.
                addLog(oldCtrlStrategy, String.valueOf(newCtrlStrategy));
                getView().sendFormAction(parentView);
                getView().close();
            } else {
                getView().showTipNotification(result.item2);
            }
        }

    }

    /**
     * Wraps the single service call so that any exception is logged and returned as (false,
     * message) instead of propagating to click.
     */
    private Tuple<Boolean, String> changeStrategy(List<Long> dataIds, String newStrategy) {
        try {
            PrintTemplateDataService.batchUpdateCtrlStrategy(dataIds, newStrategy);
            return new Tuple<>(true, ResManager.loadKDString("变更管控策略成功。", "StrategyChangeFormPlugin_1", "bos-noteprint", new Object[0]));
        } catch (Exception e) {
            logger.error("变更管控策略失败", e);
            return new Tuple<>(false, ResManager.loadKDString("变更管控策略失败。", "StrategyChangeFormPlugin_0", "bos-noteprint", new Object[0]));
        }
    }

	/**
	 * 日志信息
	 */
	private void addLog(String oldCtrlStrategy, String newCtrlStrategy) {
		// Writes one entry of type TPL_CHANGE_STRATEGY for each row selected in the parent's
		// "billlistap" list, with the row number as the entry text; it returns at once if there is
		// no parent view.
		IFormView parentView = this.getView().getParentView();
		if(parentView==null){
			return;
		}
		BillList billList = parentView.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		for(ListSelectedRow selectedRow:selectedRows){
			String number = selectedRow.getNumber();
			PrintOpLogUtils.addLog(parentView, number, PrintOpLogMsgEnum.TPL_CHANGE_STRATEGY);
		}
	}

}
