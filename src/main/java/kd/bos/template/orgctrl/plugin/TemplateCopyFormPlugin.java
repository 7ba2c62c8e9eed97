/*
 * Backs the print-template copy form, adding organization handling when templates are isolated by
 * organization. afterCreateNewData picks a create organization from several sources, sets it once
 * under a page-cache flag, and clears it if the permission check fails. afterBindData always hides
 * the source-template field, and also hides the organization and strategy fields when isolation is
 * off. On close, beforeClosed reads the chosen organization and strategy and uses reflection to
 * find the new template's id in the data returned to the parent. It then updates that template and
 * adds its allocation data in one new transaction.
 */
package kd.bos.template.orgctrl.plugin;

import java.lang.reflect.Field;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.print.business.designer.plugin.NewPrintTplGuidePlugin;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;
import kd.bos.template.orgctrl.utils.CtrlStrategy;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * @Description 模板复制
 */
public class TemplateCopyFormPlugin extends TemplateBaseFormPlugin {
	private static final Log log = LogFactory.getLog(TemplateCopyFormPlugin.class);
	private static final String CREATE_ORG_KEY = "createorg";
	private static final String SOURCE_TEMPLATE_KEY="oritpl";
	private static final String NEW_FLAG_KEY="new";

	@Override
	public void afterCreateNewData(EventObject e) {
		//只对组织隔离的情况进行处理
		if (!ParamUtils.isTemplateOrgIsolated()){
			return;
		}
		//用于将父页面的组织值传到这里
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		//获取当前页面的参数
		String newOrgValue= this.getPageCache().get("newOrgValue");
		String createOrg;
		if (parentView != null) {
			if (StringUtils.isEmpty(newOrgValue)) {
				//正常情况获取父页面的组织值
				IPageCache pageCache = parentView.getService(IPageCache.class);
				createOrg = pageCache.get("createOrg");
			}else{
				//视图关闭再次打开获取newOrgValue
				createOrg=newOrgValue;
				//清除标记，以便重新赋值
				this.getPageCache().put(NEW_FLAG_KEY,null);
			}
		} else {
			//表单直接打开获取value
			if (this.getModel().getValue(CREATE_ORG_KEY) instanceof DynamicObject) {
				DynamicObject org = (DynamicObject) this.getModel().getValue(CREATE_ORG_KEY);
				createOrg = org.getPkValue().toString();
			}else{
				//其他情况取登录组织
				createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
			}
		}
		// A blank value, for example when the parent cache has no "createOrg", falls back to the
		// login organization.
		if (StringUtils.isBlank(createOrg)){
			//取不到时使用登录组织
			createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
		}
		// The value must be numeric, or parseLong throws.
		long createOrgId = Long.parseLong(createOrg);
		//未赋值过时设置创建组织
		if (this.getPageCache().get(NEW_FLAG_KEY)==null) {
			this.getPageCache().put(NEW_FLAG_KEY,"true");
			this.getModel().setValue(CREATE_ORG_KEY, createOrgId);
		}
		DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject(CREATE_ORG_KEY);
		if (orgObj != null) {
			if(!NewPrintTplGuidePlugin.checkTplPermission(orgObj.getLong("id"),"47156aff000000ac")) {
				// Clearing the field when the permission check fails makes the user pick an
				// organization that passes it.
				this.getModel().setValue(CREATE_ORG_KEY,null);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(Boolean.FALSE, SOURCE_TEMPLATE_KEY);
		//多组织相关隐藏
		if (!ParamUtils.isTemplateOrgIsolated()){
			// 隐藏创建组织和控制策略
			this.getView().setVisible(Boolean.FALSE, CREATE_ORG_KEY,"ctrlstrategy");
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		//不是多组织策略直接返回
		if (!ParamUtils.isTemplateOrgIsolated()) {
			return;
		}
		Object strategyValue = this.getModel().getValue("ctrlstrategy");
		Object orgValue = this.getModel().getValue(CREATE_ORG_KEY);
		// If the fields are empty, the global strategy and the login organization are used.
		String ctrlStrategy = CtrlStrategy.GLOBAL.getValue();
		long createOrg = RequestContext.get().getOrgId();
		if (strategyValue != null) {
			ctrlStrategy = strategyValue.toString();
		}
		if (orgValue != null) {
			createOrg = Long.parseLong(((DynamicObject) orgValue).getPkValue().toString());
		}
		Object obj = e.getSource();
		if (obj instanceof FormView) {
			try {
				FormView formView = (FormView) obj;
				//由于此方面咩有开放，所以使用反射去获取,不是abstractFormView直接返回
				Class<?> clz = formView.getClass().getSuperclass();
				if (clz!=AbstractFormView.class) {
					return;
				}
				Field returnToParentData = clz.getDeclaredField("returnToParentData");
				ReflectionUtils.makeAccessible(returnToParentData);
				Map<String, Object> param = (Map) returnToParentData.get(formView);
				//param为空直接返回
				if (param==null) {
					return;
				}
				//不用判断为空直接获取不为空的唯一标识
				Object formId = param.get("id");
				if (StringUtils.isBlank(formId)) {
					formId = param.get("bizpageid");
				}
				if (StringUtils.isBlank(formId)) {
					formId = param.get("tplId");
				}
				//反射获取不到formid(取消时等方式关闭页面)直接返回
				if (StringUtils.isBlank(formId)) {
					return;
				}
				// Both writes share one new transaction, so a failure undoes both; it is only
				// logged and does not stop the form from closing.
				try (TXHandle txHandle = TX.requiresNew()) {
					try {
						PrintTemplateDataService.updateByFormId(formId.toString(),createOrg, ctrlStrategy);
						PrintTemplateDataService.addAllocateData(formId.toString(),ctrlStrategy,createOrg);
					} catch (Exception error) {
						txHandle.markRollback();
						throw error;
					}
				}catch (Exception error){
					log.error("复制打印模版数据发生异常回滚",error);
				}
			} catch (Exception err) {
				log.error("复制打印模版数据发生异常",err);
			}
		}
	}

}
