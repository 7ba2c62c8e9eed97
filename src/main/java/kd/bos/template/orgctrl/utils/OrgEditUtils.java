/*
 * Restricts an organization F7 picker so its list shows only organizations the current user holds
 * permission for, with the organization function locked to the value "15". The listener runs each
 * time the picker opens. It skips filtering for admin users who pass the admin permission check,
 * and for users whose permission covers all organizations.
 */
package kd.bos.template.orgctrl.utils;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能描述：F7组织过滤工具类
 *
 */
public class OrgEditUtils {

	private OrgEditUtils() {
	}

	/**
	 * A null field is ignored. Each call registers one more listener, so repeated calls stack
	 * identical filters.
	 */
	public static void addFilter(OrgEdit orgEdit) {
		if (orgEdit == null) {
			return;
		}
		orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				//锁定组织职能，并按当前用户有权限的组织过滤
				evt.getFormShowParameter().setCustomParam("islockfunc", true);
				evt.getFormShowParameter().setCustomParam( "orgFuncId", "15");
				String entityId = "bos_manageprinttpl";
				String appId = AppMetadataCache.getAppInfoByNumber("cts").getId();
				// Both the admin flag and the admin permission check must pass to skip filtering.
				// Anyone else goes on to the per-organization lookup.
				if( PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())
						&& AdminPermCache.checkAdminPerm(RequestContext.get().getCurrUserId(), appId,entityId, "47156aff000000ac")){
					return;
				}
				HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
						RequestContext.get().getCurrUserId(),
						"15",
						appId, entityId, "47156aff000000ac");

				if (allPermOrgs.hasAllOrgPerm()) {
					return;
				}
				// This point is reached only when permission is partial, so the picker is limited
				// to exactly these organization ids.
				List<Long> orgIds = allPermOrgs.getHasPermOrgs();
				evt.addCustomQFilter(new QFilter("id", "in", orgIds.toArray()));
			}
		});
	}
}
