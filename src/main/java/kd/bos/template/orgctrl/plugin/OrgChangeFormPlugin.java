/*
 * Runs the dialog that moves a batch of records to a new create organization. afterCreateNewData
 * shows the original organization passed in by the caller. registerListener adds custom parameters
 * to the target-organization picker. On save, click checks that the target is set and differs from
 * the original. It then calls changeCreateOrg, which runs the update, the usage removal, the new
 * allocation and the logging in one new transaction. On success the plugin returns true to the
 * parent, shows the message there and closes; on failure it shows a tip and stays open.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;

/**
 * 变更创建组织-插件
 */
public class OrgChangeFormPlugin extends AbstractFormPlugin {
    /**
     * Used only by changeCreateOrg to record the exception behind a failed change.
     */
    private static Log logger = LogFactory.getLog(OrgChangeFormPlugin.class);
    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller must pass "createOrg" as a custom parameter, because click later calls
        // toString on the same parameter and would fail if it were absent.
        getModel().setValue("oriorg", getView().getFormShowParameter().getCustomParam("createOrg"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("save");
        // The guard skips the listener when the form has no "targetorg" control.
        OrgEdit orgEdit = this.getControl("targetorg");
        if (orgEdit != null) {
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    // These parameters are set each time the picker opens, so the organization
                    // list receives them on every selection.
                    evt.getFormShowParameter().setCustomParam("isAddUserPermOrgFilter", true);
                    evt.getFormShowParameter().setCustomParam("islockfunc", true);
                    evt.getFormShowParameter().setCustomParam("orgFuncId", "15");
                }
            });
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if ("save".equals(control.getKey())) {
            Object newOrg = getModel().getValue("targetorg");
            // An empty target stops the save before any data is touched.
            if (newOrg == null) {
                getView().showTipNotification(ResManager.loadKDString("“目标创建组织”不能为空。", "OrgChangeFormPlugin_2", "bos-noteprint", new Object[0]));
                return;
            }
            String oldOrg = getView().getFormShowParameter().getCustomParam("createOrg").toString();
            // Both sides are compared as primary-key strings, so an original "100" and a target
            // with key 100 count as equal and are rejected.
            if (oldOrg.equals(((DynamicObject)newOrg).getPkValue().toString())) {
                getView().showTipNotification(ResManager.loadKDString("“目标创建组织”不能和“原创建组织”一致。", "OrgChangeFormPlugin_3", "bos-noteprint", new Object[0]));
                return;
            }
            // The ids come from the caller unchanged and are passed straight to the service.
            List<Long> ids = getView().getFormShowParameter().getCustomParam("ids");
            Tuple<Boolean, String> result = changeCreateOrg(ids, Long.parseLong(((DynamicObject)newOrg).getPkValue().toString()), Long.parseLong(oldOrg));
            if (result.item1) {
                // The parent gets true for the refresh, the success message goes to the parent's
                // view, and sendFormAction pushes those pending actions before this dialog closes.
                getView().returnDataToParent(Boolean.valueOf(true));
                IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
                parentView.showSuccessNotification(result.item2);
                getView().sendFormAction(parentView);
                getView().close();
            } else {
                getView().showTipNotification(result.item2);
            }
        }

    }

    /**
     * Never throws: if any step fails, the catch blocks roll the transaction back and turn the
     * error into (false, message); item1 is true only after all four steps finish and the handle
     * commits.
     */
    private Tuple<Boolean, String> changeCreateOrg(List<Long> ids, Long newOrgId, Long oldOrgId) {
    	try (TXHandle txHandle = TX.requiresNew()) {
    		try {
    			PrintTemplateDataService.batchUpdateCreateOrg(ids, newOrgId);
                //变更创建组织后，需要把可用组织中原创建组织删除，并新增一条可用组织为目标创建组织,且需要考虑分配和取消分配
                PrintTemplateDataService.removeUsage(ids, oldOrgId,"0");
                // batchAllocate takes a set, so the single target organization is wrapped in one.
                Set<Long> orgs = new HashSet<>(1);
                orgs.add(newOrgId);
                PrintTemplateDataService.batchAllocate(ids, orgs,"0");
                // The logging runs inside the transaction, so an exception here also rolls back
                // the data changes.
                addLog(oldOrgId,newOrgId);
    		} catch (Exception e) {
    			// The handle is marked for rollback before the rethrow so that closing it in the
    			// try-with-resources undoes the partial changes.
    			txHandle.markRollback();
    			throw e;
    		}
            return new Tuple<>(true, ResManager.loadKDString("变更创建组织成功。", "OrgChangeFormPlugin_1", "bos-noteprint", new Object[0]));
        } catch (Exception e) {
            logger.error("变更创建组织失败", e);
            return new Tuple<>(false, ResManager.loadKDString("变更创建组织失败。", "OrgChangeFormPlugin_0", "bos-noteprint", new Object[0]));
        }
    }

	/**
	 * 日志信息
	 */
	private void addLog(Long oldOrgId, Long newOrgId) {
		// Writes one log entry per row selected in the parent's "billlistap" list, for example
		// "T001-100-->200" for row T001 moved from organization 100 to 200; it does nothing
		// without a parent view.
		IFormView parentView = this.getView().getParentView();
		if(parentView==null){
			return;
		}
		BillList billList = parentView.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		for(ListSelectedRow selectedRow:selectedRows){
			String number = selectedRow.getNumber();
			PrintOpLogUtils.addLog(parentView, number+"-"+oldOrgId+"-->"+newOrgId, PrintOpLogMsgEnum.TPL_CHANGE_ORG);
		}
	}

}
