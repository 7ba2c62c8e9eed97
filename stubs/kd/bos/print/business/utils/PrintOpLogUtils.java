// Stand-in for the platform's print operation log: entries go to the operation log service.
package kd.bos.print.business.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.print.api.facade.param.PrintLogParam;
import kd.bos.servicehelper.log.LogServiceHelper;

public class PrintOpLogUtils {

    /** Logs an operation of the view's form; keyword names what was changed. */
    public static void addLog(IFormView view, String keyword, PrintOpLogMsgEnum msg) {
        addLog(view.getFormShowParameter().getAppId(), view.getFormShowParameter().getFormId(), keyword, msg);
    }

    /** Logs an operation of a form in an app; keyword names what was printed or changed. */
    public static void addLog(String appId, String formId, String keyword, PrintOpLogMsgEnum msg) {
        OpLogAppInfo info = new OpLogAppInfo();
        fill(info, appId, formId, msg.getOpKey(), msg.getOpName(), keyword);
        info.setOpDescription(msg.getDescription());
        LogServiceHelper.addLog(info);
    }

    /** Whether print operations log each printed bill instead of one operation entry (setting cancelprintoplog). */
    public static boolean cancelOpLog() {
        return "true".equalsIgnoreCase(PrintParamUtils.param("cancelprintoplog"));
    }

    /** The operation entry of a print operation of the view's form; the bill number is its keyword. */
    public static AppLogInfo buildLogInfo(IFormView view, String opKey, String opName, String billNo) {
        AppLogInfo info = new AppLogInfo();
        fill(info, view.getFormShowParameter().getAppId(), view.getEntityId(), opKey, opName, billNo);
        return info;
    }

    /** Writes the operation entry, or one entry per printed bill. */
    public static void addOpLog(PrintLogParam logParam, AppLogInfo appLogInfo) {
        if (appLogInfo != null) {
            LogServiceHelper.addLog(appLogInfo);
        }
        if (logParam != null && logParam.getPkBillNoMap() != null) {
            logParam.getPkBillNoMap().forEach((pk, billNo) -> {
                OpLogAppInfo info = new OpLogAppInfo();
                fill(info, null, logParam.getEntityId(), "print", logParam.getOpName(), billNo == null ? String.valueOf(pk) : billNo);
                LogServiceHelper.addLog(info);
            });
        }
    }

    private static void fill(OpLogAppInfo info, String appId, String formId, String opKey, String opName, String keyword) {
        RequestContext ctx = RequestContext.get();
        info.setUserID(ctx.getCurrUserId());
        info.setOrgID(ctx.getOrgId());
        info.setClientIP(ctx.getLoginIP());
        info.setClientType(ctx.getClient());
        info.setOpTime(new Date());
        info.setBizAppID(appId);
        info.setBizObjID(formId);
        info.setOpName(opKey, opName);
        info.setKeyWord(keyword);
        info.setStatus("1");
    }
}
