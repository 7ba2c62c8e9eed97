/*
 * Backs a dialog that creates a new print template for a business entity. When the dialog opens,
 * it fills the name, number and entity fields from the caller's custom params, and in "PrintModel"
 * mode it derives the number from the entity number through CreateNewNumber. Changing the entity
 * field derives the number again. Pressing OK refuses to run during a platform deployment, reads
 * the chosen entity's form metadata for its app and unit ids, and calls DevportalUtil.buildNewPage
 * by reflection. On success it writes an operation log and, unless the result carries an ISV check
 * result, returns that result to the parent and closes.
 */
package kd.bos.devportal.page.plugin;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

import org.apache.commons.beanutils.MethodUtils;

public class BizPageNewPrintTemplate extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
	public static final String BTN_LAST = "btnlast";
	public static final String BTN_OK = "btnok";
	public static final String BIZ_ENTITY = "bizentity";
	public static final String BIZ_APPID = "bizappid";
	public static final String BIZ_UNITID = "bizunitid";
	public static final String NAME = "name";
	public static final String NUMBER = "number";

	/**
	 * Compared case-insensitively with the current account's ISV id to choose which number suffix
	 * scheme CreateNewNumber applies.
	 */
	public static final String ISV_KINGDEE = "kingdee";
	private static final String MODELTYPE = "modeltype";

	private static final Log log = LogFactory.getLog(BizPageNewPrintTemplate.class);

	/**
	 * Only btnok triggers work in click; btnlast is registered but ignored there. The F7 hook on
	 * the entity field lets beforeF7Select scope the picker.
	 */
	public void registerListener(EventObject e) {
		addClickListeners(new String[] { BTN_LAST, BTN_OK });

		BasedataEdit bsdPrintTpl = getView().getControl(BIZ_ENTITY);
		bsdPrintTpl.addBeforeF7SelectListener(this);
	}

	public void afterCreateNewData(EventObject e) {
		Map<String, Object> configInfo = getView().getFormShowParameter().getCustomParams();

		// The caller must pass bizappid, because toString is called on it directly.
		String bizAppId = configInfo.get("bizappid").toString();

		ILocaleString name = (ILocaleString) configInfo.get("name");

		String number = (String) configInfo.get("number");

		String bizentity = (String) configInfo.get("bizentity");
		String modelType = (String) configInfo.get(MODELTYPE);
		Object isPrintTemplate = configInfo.get("isprinttemplate");
		// In this mode the caller's number is discarded and derived from the entity number. For
		// example, "sal_order" becomes "sal_order_prt" under a non-kingdee account. When the
		// entity is empty, the number is left as that empty value.
		if ("PrintModel".equals(modelType)) {
			number = bizentity;
			if (!StringUtils.isEmpty(bizentity)) {

				number = CreateNewNumber(number);
			}
		}
		getModel().setValue(NAME, name);
		getModel().setValue(NUMBER, number);
		getModel().setValue(BIZ_ENTITY, bizentity);
		// A caller flag for print templates hides the back button. Otherwise OK is hidden unless
		// the app's ISV matches the current developer's ISV.
		if (!ObjectUtils.isEmpty(isPrintTemplate)) {
			getView().setVisible(Boolean.FALSE, new String[] { BTN_LAST });
		} else if (!checkResourceBelongsToCurDeveloper(bizAppId)) {
			getView().setVisible(Boolean.FALSE, new String[] { BTN_OK });
		}

	}

	/**
	 * Under the kingdee account, "a_prt" gives "a_prt_s", "a_s" stays "a_s", and "a" gives
	 * "a_prt_s". Under any other account, "a_prt" stays, "a_s" has "_s" stripped to give "a", and
	 * "a" gives "a_prt", so "a_prt_s" becomes "a_prt". The number must not be null.
	 */
	public String CreateNewNumber(String number) {
		String accountIsv = ISVService.getISVInfo().getId();
		if (ISV_KINGDEE.equalsIgnoreCase(accountIsv)) {
			if (number.endsWith("_prt")) {
				return number + "_s";
			}
			if (number.endsWith("_s")) {
				return number;
			}
			return number + "_prt_s";

		}

		if (number.endsWith("_prt"))
			return number;
		if (number.endsWith("_s"))
			return number.substring(0, number.length() - 2);
		return number + "_prt";
	}

	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// The key is lowercased so it matches the lowercase button constants.
		String key = c.getKey().toLowerCase();
		if (key.equals(BTN_OK)) {
			finish();
		}
	}

	private void finish() {
		// Stops with an error notification while the platform is being upgraded.
		if (EnvTypeHelper.isDeploying()) {
			String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MainPlugin_8",
					"bos-designer-plugin", new Object[0]);

			getView().showErrorNotification(msg);
			return;
		}

		Map<String, Object> configInfo = getView().getFormShowParameter().getCustomParams();

		ILocaleString name = (ILocaleString) getModel().getValue(NAME);
		String number = (String) getModel().getValue(NUMBER);
		String modelType = (String) configInfo.get(MODELTYPE);
		boolean isPrintTemplate = false;
		// This check ignores case, whereas afterCreateNewData and propertyChanged compare
		// "PrintModel" exactly.
		if (StringUtils.isNotBlank(modelType) && "PrintModel".equalsIgnoreCase(modelType)) {
			isPrintTemplate = true;
		}
		DynamicObject layoutEntity = (DynamicObject) getModel().getValue(BIZ_ENTITY);
		if (layoutEntity == null) {
			getView().showTipNotification(ResManager.loadKDString("“业务实体”不能为空！", "BizPageNewPrintTemplate_0",
					"bos-devportal-plugin", new Object[0]));
			return;
		}
		// The selected entity row's dentityid is the id of the form metadata read next.
		String layoutEntityId = (String) layoutEntity.get("dentityid");

		// The app id is taken from the entity's form metadata, not from the dialog's custom
		// params.
		FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(layoutEntityId, MetaCategory.Form);
		String bizAppId = formMeta.getBizappId();

		String bizUnitId = getUnitId(layoutEntityId);

		// Parameters for buildNewPage; "id" carries the new template number.
		Map<String, Object> map = new HashMap();
		map.put("entityId", layoutEntityId);
		map.put("id", number);
		map.put("name", name);
		map.put("bizappid", bizAppId);
		map.put("bizunitid", bizUnitId);
		map.put("isprint", Boolean.valueOf(true));
		map.put("modelType", modelType);
		// If the reflective call fails, this is an empty map. Then success is absent, no log is
		// written, isvcheckresult is blank, and the empty map is returned to the parent before
		// closing.
		Map<String, Object> message = buildNewPage(map, bizAppId, bizUnitId, getView(), isPrintTemplate);

		if ((StringUtils.isNotBlank(message.get("success"))) && ((Boolean) message.get("success")).booleanValue()) {
			// The log write is best-effort: any exception is swallowed, so the dialog still
			// returns and closes.
			try {
				OpLogAppInfo appLogInfo = new OpLogAppInfo();

				appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
				appLogInfo.setOrgID(RequestContext.get().getOrgId());
				appLogInfo.setClientIP(RequestContext.get().getLoginIP());
				appLogInfo.setOpTime(new Date());

				// The app is looked up by the show parameter's app id used as a number. The logged
				// business object is always bas_manageprinttpl.
				DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",
						new QFilter[] { new QFilter("number", "=", getView().getFormShowParameter().getAppId()) });
				appLogInfo.setBizAppID(String.valueOf(bizApp.getPkValue()));

				DynamicObject bizObj = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
						new QFilter[] { new QFilter("number", "=", "bas_manageprinttpl") });
				appLogInfo.setBizObjID(String.valueOf(bizObj.getPkValue()));

				appLogInfo.setClientType(RequestContext.get().getClient());

				appLogInfo.setOpName("new",
						ResManager.loadKDString("新增", "BizPageNewPrintTemplate_1", "bos-devportal-plugin", new Object[0]));
				appLogInfo.setKeyWord(number);
				appLogInfo.setOpDescription(String.format(
						ResManager.loadKDString("编号%s，新增成功", "BizPageNewPrintTemplate_2", "bos-devportal-plugin", new Object[0]),
						new Object[] { number }));
				appLogInfo.setStatus("1");
				LogServiceHelper.addLog(appLogInfo);
			} catch (Exception e) {
			}
		}

		// When an ISV check result is present, the dialog stays open.
		if (StringUtils.isBlank(message.get("isvcheckresult"))) {
			getView().returnDataToParent(message);

			getView().close();
		}
	}

	/**
	 * Reacts only to changes of bizentity. Outside "PrintModel" mode, number stays null and the
	 * number field is cleared.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		String number = null;
		Map<String, Object> configInfo = getView().getFormShowParameter().getCustomParams();

		String modelType = (String) configInfo.get(MODELTYPE);

		if ("bizentity".equals(property)) {
			if ("PrintModel".equals(modelType)) {

				DynamicObject bizentity = (DynamicObject) getModel().getValue(BIZ_ENTITY);
				// Clearing the entity in "PrintModel" mode leaves the current number untouched.
				if (bizentity == null)
					return;
				number = (String) bizentity.get("number");

				if (!ObjectUtils.isEmpty(bizentity)) {

					number = CreateNewNumber(number);
				}
			}
			getModel().setValue(NUMBER, number);
		}
	}

	/**
	 * Passes the current tree node to the list picker. The root node id is that node with every
	 * "app_" and "cloud_" substring removed, so "app_123" becomes "123". currentNodeId must be
	 * present when the picker is a list.
	 */
	public void beforeF7Select(BeforeF7SelectEvent event) {
		FormShowParameter showParameter = event.getFormShowParameter();

		Map<String, Object> configInfo = getView().getFormShowParameter().getCustomParams();
		String currentNodeId = (String) configInfo.get("currentNodeId");

		if ((showParameter instanceof ListShowParameter)) {
			ListShowParameter listShowParameter = (ListShowParameter) showParameter;
			listShowParameter.setCustomParam("currentNodeId", currentNodeId);
			String curNodeId = currentNodeId.replace("app_", "");
			curNodeId = curNodeId.replace("cloud_", "");
			listShowParameter.setCustomParam("treeRootNodeId", curNodeId);
		}
	}

	/**
	 * Finds the business unit linked to the form in the unit-to-form relation. Returns "" when
	 * there is no such row.
	 */
	private String getUnitId(String formId) {
		QFilter qFormId = new QFilter("form", "=", formId);

		DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit",
				new QFilter[] { qFormId });

		if (StringUtils.isBlank(pageRelInfo)) {
			return "";
		}
		String unitId = pageRelInfo.getString("bizunit");
		return unitId;
	}

	/**
	 * Loads the utility class by name and invokes its static buildNewPage with the five arguments
	 * in this order. Any failure is logged and yields an empty, immutable map.
	 */
	private Map<String, Object> buildNewPage(Map<String, Object> map, String bizAppId, String bizUnitId, IFormView view,
			boolean isPrintTemplate) {
		String className = "kd.bos.devportal.util.DevportalUtil";
		try {
			Class<?> factory = TypesContainer.getOrRegister(className);
			Object[] params = { map, bizAppId, bizUnitId, view, Boolean.valueOf(isPrintTemplate) };
			return (Map) MethodUtils.invokeStaticMethod(factory, "buildNewPage", params);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return Collections.emptyMap();
	}

	/**
	 * A blank app id counts as not belonging. Otherwise the app's ISV must equal the current
	 * account's ISV id.
	 */
	private boolean checkResourceBelongsToCurDeveloper(String bizAppId) {
		return StringUtils.isBlank(bizAppId) ? false : getIsvByAppId(bizAppId).equals(getDeveloperInfo());
	}

	private String getIsvByAppId(String bizAppId) {
		return AppMetaServiceHelper.getIsvByAppId(bizAppId);
	}

	private static String getDeveloperInfo() {
		return ISVService.getISVInfo().getId();
	}
}
