/*
 * Hooks that the print template designer calls around saving, creating, previewing and copying
 * templates. beforeSave and isCanEditTpl decide whether a user may edit a template, based on the
 * template's creating organization. beforeSave throws a business exception to block a save, while
 * checkPrintTemplateCanSave only returns a flag and allows the edit whenever it fails. afterSave
 * and afterCreateTpl keep three stores aligned with the designer's template, all keyed by the
 * template id: the bos_print_meta record, the t_bas_printtplinfo management row and the
 * t_svc_printmeta_L name rows.
 */
package kd.bos.designer;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.service.IFormDesignService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.print.UpdateLocalNameUtil;
import kd.bos.template.orgctrl.utils.CtrlStrategy;
import kd.bos.template.orgctrl.utils.ParamUtils;

public class PrintDesignerService implements IFormDesignService {

	/**
	 * Records the failures that afterCreateTpl and checkPrintTemplateCanSave catch and swallow.
	 */
	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * 保存前验证
	 * 
	 * @param content
	 */
	@Override
	public void beforeSave(Map<String, Object> content) {
		// When template org isolation is off, no permission checks are made before saving.
		if (!PrintParamUtils.isTemplateOrgIsolated()) {
			// 模版组织隔离管控参数未打开，无需判断
			return;
		}
		// 保存前检查，是否可以进行保存
		if (CollectionUtils.isEmpty(content)) {
			return;
		}

		// String.valueOf does not throw on a missing id; it passes the text "null" on to the
		// lookup below.
		String tplId = String.valueOf(content.get("id"));
		CustomParam customParam = new CustomParam();
		customParam.getSearchKeySet().add("printcheckPermission");// 模板修改权限系统参数
		Map<String, String> paramMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
		// 模板修改权限参数为false时不检查
		if ("false".equals(paramMap.get("printcheckPermission"))) {
			return;
		}

		// Looks up the management record by printtplid. Only its createorg is read below.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl",
				"id,createorg", new QFilter[] { new QFilter("printtplid", "=", tplId) });
		if (dynamicObject == null) {
			// 模板管理界面查不到数据，不拦截
			return;
		}
		DynamicObject orgObj = dynamicObject.getDynamicObject("createorg");
		if (orgObj == null) {
			// 创建组织为空，不拦截
			return;
		}
		long createorg = orgObj.getLong("id");
		// A creating org id of -1 is handled like a missing org and lets the save through.
		if (createorg == -1) {
			// 模板组织为-1
			return;
		}
		// checkPermission returns an int, and only the value 1 counts as granted. Any other result
		// blocks the save.
		boolean hasPermission = 1 == PermissionServiceHelper.checkPermission(
				Long.valueOf(RequestContext.get().getCurrUserId()), Long.valueOf(createorg), "15",
				AppMetadataCache.getAppInfoByNumber("cts").getId(), "bos_manageprinttpl", "4715a0df000000ac");
		if (!hasPermission) {
			// 无模板编辑权限，拦截保存
			String permItemName = String.valueOf(PermissionServiceHelper.getPermItemNameById("4715a0df000000ac"));
			String formName = String.valueOf(FormMetadataCache.getFormConfig("bos_manageprinttpl").getCaption());
			// %1$s is filled with the management form's caption and %2$s with the permission
			// item's name.
			String msg = String.format(
					ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
							"PrintDesignerPlugin_15", "bos-print-business", new Object[0]),
					new Object[] { formName, permItemName });
			throw new KDBizException(msg);
		}
	}

	/**
	 * 
	 * 保存前判断模板编辑权限
	 * 
	 * @param tplId
	 */

	@Override
	public boolean isCanEditTpl(String tplId) {
		// Unlike beforeSave, this never throws. It reports the result of the org-based check as a
		// boolean.
		return checkPrintTemplateCanSave(tplId);
	}

	/**
	 * 保存后
	 * 
	 * @param content
	 */
	@Override
	public void afterSave(Map<String, Object> content) {

		// The order is: stamp the management row, then create or touch the bos_print_meta record,
		// then replace the localized name for the current language.
		String tplId = String.valueOf(content.get("id"));

		// 同步修改管理模板界面的修改者信息，修改时间
		updateManagetpl(tplId);

		// 同步bos_print_meta表
		boolean isExists = QueryServiceHelper.exists("bos_print_meta", tplId);
		// No meta record exists yet, so one is built from the template's data. Its creator and
		// modifier both come from the template's modifierid, and it starts with status C, enable 1
		// and version 1.
		if (!isExists) {
			QFilter qFilter = new QFilter("id", "=", tplId);
			DynamicObject formMeta = OldPrintTemplateUtil.loadSingleFromCache(
					"id,number,name,bizappid,basedatafield,modifierid", new QFilter[] { qFilter });
			DynamicObject metaObj = BusinessDataServiceHelper.newDynamicObject("bos_print_meta");
			DynamicObject printTplInfo = BusinessDataServiceHelper.loadSingleFromCache("bas_manageprinttpl",
					new QFilter[] { new QFilter("printtplid", "=", tplId) });
			Object createorg = getCreateorg(printTplInfo);
			String number = (String) formMeta.get("number");
			metaObj.set("id", tplId);
			metaObj.set("masterid", tplId);
			metaObj.set("number", number);
			metaObj.set("name", formMeta.get("name"));
			DynamicObject basedatafield = formMeta.getDynamicObject("basedatafield");
			// formMeta and its basedatafield must both be present, or these calls throw
			// NullPointerException and abort the rest of afterSave.
			metaObj.set("formid", basedatafield.get("number"));
			metaObj.set("creator", formMeta.get("modifierid"));
			metaObj.set("modifier", formMeta.get("modifierid"));
			metaObj.set("type", "A");
			metaObj.set("bizappid", formMeta.get("bizappid"));
			metaObj.set("createtime", new Date());
			metaObj.set("modifytime", new Date());
			metaObj.set("org", createorg);
			metaObj.set("status", "C");
			metaObj.set("enable", "1");
			metaObj.set("version", "1");
			SaveServiceHelper.save(new DynamicObject[] { metaObj });
		}
		// An existing meta record only has its modify time refreshed. Its name and number are left
		// untouched here.
		if (isExists) {
			DynamicObject metaObj = BusinessDataServiceHelper.loadSingleFromCache(tplId, "bos_print_meta");
			metaObj.set("modifytime", new Date());
			SaveServiceHelper.update(metaObj);
		}

		String name = String.valueOf(content.get("caption"));
		// A blank caption ends the method here, so the name rows and the cached entity stay as
		// they were.
		if (StringUtils.isBlank(name)) {
			return;
		}
		String curLang = String.valueOf(content.get("language"));

		// A delete followed by an insert replaces one language's name. For example, saving caption
		// "Invoice" in the current language removes that template's row for that language and
		// writes a new row with a freshly generated fpkid. Rows in other languages stay as they
		// are.
		String sql = "delete from %s where fid=? and flocaleid=? ";
		sql = String.format(sql, "t_svc_printmeta_L");
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter("fid", Types.VARCHAR, tplId);
		params[1] = new SqlParameter("flocaleid", Types.VARCHAR, curLang);
		DB.execute(DBRoute.basedata, sql, params);

		sql = "insert %s (fid,fpkid,fname,flocaleid) values(?,?,?,?)";
		sql = String.format(sql, "t_svc_printmeta_L");
		params = new SqlParameter[4];
		params[0] = new SqlParameter("fid", Types.VARCHAR, tplId);
		params[1] = new SqlParameter("fpkid", Types.VARCHAR, DB.genStringId("t_svc_printmeta_L"));
		params[2] = new SqlParameter("fname", Types.VARCHAR, name);
		params[3] = new SqlParameter("flocaleid", Types.VARCHAR, curLang);
		DB.execute(DBRoute.basedata, sql, params);

		// Evicts the cached entity for this id so that later loads read the new name instead of
		// the cached one.
		DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_svc_printmeta");
		cacheManager.removeByPrimaryKey(new Object[] { tplId });
	}

	/**
	 * Uses the management record's createorg. If the record is missing or the value is blank, it
	 * falls back to the org of the current request.
	 */
	private Object getCreateorg(DynamicObject printTplInfo) {
		Object createorg = null;
		if (printTplInfo != null) {
			createorg = printTplInfo.get("createorg");
		}
		if (StringUtils.isBlank(createorg)) {
			createorg = RequestContext.get().getOrgId();
		}
		return createorg;
	}

	/**
	 * 打印模板预览
	 * 
	 * @param pageId
	 * @param formId
	 * @param templateFormId
	 */
	@Override
	public String preview(String pageId, String formId, String templateFormId) {
		// Delegates entirely to PrintServiceHelper and returns the URL it builds for a sample PDF.
		return PrintServiceHelper.createSamplePdfUrl(pageId, formId, templateFormId);
	}

	/**
	 * 模板另存为
	 * 
	 * @param params
	 */
	@Override
	public Map<String, Object> copyPrintMetadata(Map<String, Object> params) {
		// All five values are cast to String, so a value of any other type fails with
		// ClassCastException. The template name is wrapped in a LocaleString before the copy.
		String bizFormId = (String) params.get("bizFormId");
		String bizAppId = (String) params.get("bizAppId");
		String bizUnitId = (String) params.get("bizUnitId");
		String formNumber = (String) params.get("formNumber");
		String tplName = (String) params.get("tplName");
		return PrintServiceHelper.copyPrintMetadata(bizFormId, bizAppId, bizUnitId, formNumber,
				new LocaleString(tplName));
	}

	/**
	 * 判断是否关闭 旧版打印
	 */
	@Override
	public boolean isOldPrintClose() {
		return ConfigConstUtil.isOldPrintClose();
	}

	/**
	 * Acts only when params holds Boolean true under "success". The write runs in its own new
	 * transaction, and any exception is logged at info level and swallowed, so a failed meta write
	 * never fails template creation.
	 */
	@Override
	public void afterCreateTpl(Map<String, Object> params) {
		Object success = params.get("success");
		if (success instanceof Boolean && (Boolean) success) {
			try (TXHandle h = TX.requiresNew()) {
				String tplId = (String) params.get("formid");
				PrintMetadata formMeta = OldPrintTemplateUtil.findOldPrintMetadata(tplId);
				DynamicObject metaObj = BusinessDataServiceHelper.newDynamicObject("bos_print_meta");
				String tplNum = formMeta.getKey();
				DynamicObject printTplInfo = BusinessDataServiceHelper.loadSingleFromCache("bas_manageprinttpl",
						"createorg", new QFilter[] { new QFilter("printtplid", "=", tplId) });
				boolean isExist = QueryServiceHelper.exists("bos_print_meta",
						new QFilter[] { new QFilter("number", "=", tplNum) });
				// When the template key is already used as a number, "(old)" is appended once. For
				// example, "SALE01" becomes "SALE01(old)". The suffixed number is not checked
				// again.
				if (isExist) {
					tplNum = tplNum + "(old)";
				}
				// The current user is recorded as both creator and modifier.
				String creator = RequestContext.get().getUserId();
				metaObj.set("id", tplId);
				metaObj.set("masterid", tplId);
				metaObj.set("number", tplNum);
				metaObj.set("name", formMeta.getName());
				metaObj.set("formid", MetadataDao.getNumberById(formMeta.getEntityId()));
				metaObj.set("creator", creator);
				metaObj.set("org", getCreateorg(printTplInfo));
				metaObj.set("modifier", creator);
				metaObj.set("type", "A");
				metaObj.set("bizappid", formMeta.getBizappId());
				metaObj.set("createtime", new Date());
				metaObj.set("modifytime", new Date());
				metaObj.set("status", "C");
				metaObj.set("enable", "1");
				metaObj.set("version", "1");
				SaveServiceHelper.save(new DynamicObject[] { metaObj });
			} catch (Exception e) {
				log.info("往bos_print_meta写入数据失败:", e);
			}
		}
	}

	/**
	 * Stamps the current time and user on every t_bas_printtplinfo row whose fprinttplid matches
	 * the id. It then lets UpdateLocalNameUtil refresh the template's name and number.
	 */
	private void updateManagetpl(String printMetaId) {
		String creator = RequestContext.get().getUserId();
		String updateSql = "update %s set  fmodifytime = ?,fmodifierid= ? where fprinttplid = ?";

		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter("fmodifytime", Types.DATE, new Date());
		params[1] = new SqlParameter("fmodifierid", Types.BIGINT, creator);
		params[2] = new SqlParameter("fprinttplid", Types.VARCHAR, printMetaId);

		updateSql = String.format(updateSql, "t_bas_printtplinfo");
		DB.execute(DBRoute.basedata, updateSql, params);

		// 更新模板名称和编码
		UpdateLocalNameUtil.updateManageOldTplNameAndNumber(printMetaId);

	}

	/**
	 * 判断当前用户是否有打印模板编辑权限
	 *
	 * @param tplId
	 */
	private boolean checkPrintTemplateCanSave(String tplId) {
		try {
			if (!ParamUtils.isTemplateOrgIsolated()) {
				// 打印模板-模板组织隔离未开启
				return true;
			}
			// A blank template id counts as editable.
			if (!StringUtils.isNotBlank(tplId)) {
				// 模板ID为空
				return true;
			}
			String selectSql = "select fcreateorg,fctrlstrategy from t_bas_printtplinfo where fprinttplid =?";
			List<SqlParameter> params = new ArrayList<SqlParameter>(10);
			params.add(new SqlParameter("fprinttplid", Types.VARCHAR, tplId));
			// The handler reads only the first matching row. When no row matches, it returns an
			// empty map, which is handled just below.
			Map<String, Object> data = DB.query(DBRoute.basedata, selectSql, params.toArray(new SqlParameter[0]),
					new ResultSetHandler<Map<String, Object>>() {
						@Override
						public Map<String, Object> handle(ResultSet resultSet) throws Exception {
							if (resultSet.next()) {
								long createOrg = resultSet.getLong("fcreateorg");
								String ctrlStrategy = resultSet.getString("fctrlstrategy");
								Map<String, Object> result = new HashMap<String, Object>(4);
								result.put("createOrg", Long.valueOf(createOrg));
								result.put("ctrlStrategy", ctrlStrategy);
								return result;
							}
							return Collections.emptyMap();
						}
					});
			if (data.isEmpty()) {
				// 模板管理中无该模板记录
				return true;
			}
			long userId = RequestContext.get().getCurrUserId();
			// A user with permission on all orgs is expanded to getAllOrg("15"); otherwise the
			// user's listed orgs are used. A null result or an empty list falls back to the
			// current request's org alone.
			HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
			List<Long> orgIds = null;
			if (result != null) {
				if (result.hasAllOrgPerm()) {
					orgIds = OrgUnitServiceHelper.getAllOrg("15");
				} else {
					orgIds = result.getHasPermOrgs();
				}
			}

			if (orgIds == null || orgIds.isEmpty()) {
				orgIds = new ArrayList<Long>(10);
				orgIds.add(Long.valueOf(RequestContext.get().getOrgId()));
			}
			// If the strategy column is null, toString throws, and the catch at the end turns that
			// into true.
			String ctrlStrategy = data.get("ctrlStrategy").toString();
			if (CtrlStrategy.GLOBAL.getValue().equals(ctrlStrategy)) {
				// 管控策略为5时所有组织都可编辑
				return true;
			}
			Object org = data.get("createOrg");
			if (org == null) {
				// 创建组织为空
				return true;
			}
			long createOrg = Long.parseLong(org.toString());
			// For example, with permitted orgs [100, 200], a template created by org 200 is
			// editable, and one created by org 300 is not.
			return orgIds.contains(Long.valueOf(createOrg));
		} catch (Exception e) {
			// Any exception, whether from the query, the permission service or the parsing, ends
			// in true, so errors never block editing.
			this.log.warn("旧打印设计器中判断模版是否可编辑出现异常", e);
			// 默认可编辑
			return true;
		}
	}
}
