/*
 * Form plugin that copies a print template into a business app. It prefills the source template
 * and a derived number from the caller's parameters, and it limits the source picker to print
 * models. On OK it validates the input, chooses the target app, copies the metadata and logs the
 * operation. The suffix rules in createNewNumber run both when the data is created and whenever
 * the source template changes. When a vendor other than ISV_KINGDEE copies into another vendor's
 * app, finish sends the copy to an extension app, reusing one or creating it. On success the copy
 * result goes back to the parent and the dialog closes.
 */
package kd.bos.devportal.page.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 复制源管理打印模板界面插件
 */
public class BizPageCopyPrintTemplate extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Log
     */
    private static final Log log = LogFactory.getLog(BizPageCopyPrintTemplate.class);
    /**
     * 源模板字段标识符
     */
    private static final String KEY_PRINTTPL = "bizentity";
    /**
     * 开发商
     */
    private static final String ISV_KINGDEE = "kingdee";
    /**
     * 编码标识符
     */
    private static final String KEY_NUMBER = "number";
    /**
     * Resource project for this plugin's localized messages.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    @Override
    public void initialize() {
        // Both buttons are handled in click(); the F7 listener is attached only when the source
        // template control exists.
        this.addClickListeners("btncancel", "btnok");
        BasedataEdit bsdPrintTpl = this.getView().getControl(KEY_PRINTTPL);
        if (bsdPrintTpl != null){
            bsdPrintTpl.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 新建数据后，根据表单参数初始化源模板和编码
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 入参
        Map configinfo = getView().getFormShowParameter().getCustomParams();
        // Without custom params nothing is prefilled.
        if (configinfo != null) {
            String bizentity =  (String) configinfo.get("bizentity");
            String number =  (String) configinfo.get("number");
            // The number is adjusted only when a source template id is passed; e.g. for
            // ISV_KINGDEE, "sal_prt" becomes "sal_prt_s".
            if (!StringUtils.isEmpty(bizentity)){
                number = createNewNumber(number);
            }
            this.getModel().setValue(KEY_PRINTTPL, bizentity);
            this.getModel().setValue(KEY_NUMBER, number);
        }
    }

    /**
     * 点击事件
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Keys are lower-cased, so the match ignores case; other controls reach the empty default.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "btncancel":
                getView().close();
                break;
            case "btnok":
                finish();
                break;
            default:

        }
    }

    /**
     * 完成事件
     */
    private void finish() {
        //1.参数校验
        //1.1 开发商必须存在
        String isvName = ISVService.getISVInfo().getName();
        // Without a registered vendor name, the copy stops before any other check.
        if (isvName == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。", "ManagePrintInfoListEdit_11", "bos-noteprint", new Object[0]));
            return;
        }
        //1.2 名称和编码不能为空、不能重复
        ILocaleString objName = (ILocaleString)this.getModel().getValue("name");
        // An empty LocaleString is used when no name is entered, so a null name still reaches
        // validation as an empty value.
        LocaleString name = new LocaleString();
        if (objName != null) {
            name = LocaleString.fromMap(objName);
        }
        String number = (String)this.getModel().getValue(KEY_NUMBER);
        //源打印模板校验
        DynamicObject printEntity = (DynamicObject)this.getModel().getValue(KEY_PRINTTPL);
        // The source template is checked before name and number, so an empty source is reported on
        // its own.
        if (printEntity == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("源模板不能为空。", "PrintCopyTpl_1",
                            "bos-noteprint", new Object[0]));
            return;
        }
        //名称和编码校验
        String errorMsg = this.validateNameAndNumber(number, name);
        // All name and number messages are shown together as one text.
        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            return;
        }
        Map<String, Object> configinfo = getView().getFormShowParameter().getCustomParams();
        String bizUnitId = (String) configinfo.get("bizunitid");
        String bizAppId = (String) configinfo.get("bizappid");
        String isv = ISVService.getISVInfo().getId();

        // 当前用户不是原厂账户或者应用的isv和当前用户的isv不一致，需要为其创建扩展应用，以存放本次复制的打印模板
        if (!ISV_KINGDEE.equalsIgnoreCase(isv) && !BizAppServiceHelp.getAppIsvByAppId(bizAppId).equals(isv)
                && !isExtendedAPP(bizAppId,"bos_devportal_bizapp")){
            String extappid = sourceHasExtendedAPP(bizAppId,"bos_devportal_bizapp");
            // An existing extension app under the source is reused; otherwise one is created, and
            // if creation returns null the copy keeps the original bizAppId.
            if (StringUtils.isEmpty(extappid)) {
                Map<String, Object> extAppInfo = BizAppServiceHelp.createExtAppMetadata(bizAppId, "");
                if (extAppInfo != null) {
                    bizAppId = (String) extAppInfo.get("extappid");
                }
            }else {
                bizAppId = extappid;
            }
        }

        // Copies by the source template's primary key into the chosen app and unit, with the new
        // number and name; the result map carries "success" and "message".
        Map<String, Object> result = PrintServiceHelper.copyPrintMetadata(printEntity.getPkValue().toString(), bizAppId, bizUnitId, number, name);
        boolean isSuccess = (boolean) result.get("success");
        if (!isSuccess) {
            this.getView().showTipNotification(result.get("message").toString());
        } else {
            // Logging is best effort: a failure is only written as a warning, so a successful copy
            // still returns to the parent.
            try {
                OpLogAppInfo appLogInfo = new OpLogAppInfo();
                appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
                appLogInfo.setOrgID(RequestContext.get().getOrgId());
                appLogInfo.setClientIP(RequestContext.get().getLoginIP());
                appLogInfo.setOpTime(new Date());
                // The logged app is found by the number of the app this form was opened in, not by
                // the target bizAppId.
                DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",
                        new QFilter[]{new QFilter("number", "=", getView().getFormShowParameter().getAppId())});
                appLogInfo.setBizAppID(String.valueOf(bizApp.getPkValue()));
                // The logged business object is the print template management entity
                // bas_manageprinttpl.
                DynamicObject bizObj = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                        new QFilter[]{new QFilter("number", "=", "bas_manageprinttpl")});
                appLogInfo.setBizObjID(String.valueOf(bizObj.getPkValue()));
                appLogInfo.setClientType(RequestContext.get().getClient());
                appLogInfo.setOpName("donothing_copy",
                        ResManager.loadKDString("复制", "BizPageCopyPrintTemplate_10", BOS_DEVPORTAL_PLUGIN,
                                new Object[0]));
                appLogInfo.setKeyWord(number);
                appLogInfo.setOpDescription(String.format(
                        ResManager.loadKDString("编号%s，复制成功", "BizPageCopyPrintTemplate_11", BOS_DEVPORTAL_PLUGIN,
                                new Object[0]),
                        number));
                LogServiceHelper.addLog(appLogInfo);
            } catch (Exception e) {
                log.warn("记录操作日志失败：", e);
            }
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }
    /**
     * 校验名称和编码
     * @param number 编码
     * @param name 名称
     * @return 校验结果
     */
    private String validateNameAndNumber(String number, ILocaleString name) {
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        StringBuilder buffer = new StringBuilder();
        // Pattern.matches needs the whole number to match, so "Abc" or "a-b" fail.
        String regex = "[a-z0-9_]+";
        // The number checks form an else-if chain, so at most one number message is added, in the
        // order shown; e.g. "_x_devportal" gets the suffix message, not the underscore one.
        if (StringUtils.isBlank(number)) {
            buffer.append(ResManager.loadKDString("“编码”不能为空。\r\n", "BizPageCopyPrintTemplate_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if (number.endsWith("_devportal")) {
            buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以\"_devportal结尾。\"\r\n", "BizPageCopyPrintTemplate_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if (!Pattern.matches(regex, number)) {
            buffer.append(ResManager.loadKDString("编码必须由小写字母、数字或下划线组成。\r\n", "BizPageCopyPrintTemplate_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if (number.startsWith("_") || number.endsWith("_")) {
            buffer.append(ResManager.loadKDString("编码不能以下划线开头或结尾。\r\n", "BizPageCopyPrintTemplate_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }  else if (number.length() > 36) {
            buffer.append(ResManager.loadKDString("编码长度不能超过36个字符。\r\n", "PrintCopyTpl_2", "bos-noteprint", new Object[0]));
        } else if (metaDataUtil.checkNumber(number)) {
            buffer.append(ResManager.loadKDString("您输入的编码已存在，请重新输入。\r\n", "BizPageCopyPrintTemplate_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }

        // The name check is separate from the number chain, so one call can return both a number
        // message and a name message; uniqueness uses the name's current-locale value.
        if(StringUtils.isBlank(name)){
            buffer.append(ResManager.loadKDString("“名称”不能为空。\r\n", "BizPageCopyPrintTemplate_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }else {
            if (metaDataUtil.checkName(name.getLocaleValue())) {
                buffer.append(ResManager.loadKDString("您输入的名称已存在，请重新输入。\r\n", "BizPageCopyPrintTemplate_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            }
        }

        // An empty string means both passed; each message ends with CRLF.
        return buffer.toString();

    }

    /**
     * 属性变化事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        String number = null;
        // Only changes to the source template field update the number, and clearing the template
        // sets the number to null.
        if (KEY_PRINTTPL.equals(property)){
            DynamicObject bizentity = (DynamicObject)getModel().getValue(KEY_PRINTTPL);
            if (!ObjectUtils.isEmpty(bizentity)) {
                number = (String)bizentity.get(KEY_NUMBER);
                number = createNewNumber(number);
            }
            getModel().setValue(KEY_NUMBER, number);
        }
    }

    public String createNewNumber(String number){
        String accountIsv = ISVService.getISVInfo().getId();
        //原厂开发商编码以_prt_s结尾，其他开发商以_prt结尾
        if (ISV_KINGDEE.equals(accountIsv)) {
            if (number.endsWith("_prt")) {
                number = number + "_s";
            } else if(!number.endsWith("_s")) {
                number = number + "_prt_s";
            }
        } else {
            // For other vendors the number must end with _prt: "sal" becomes "sal_prt",
            // "sal_prt_s" drops its last two characters to become "sal_prt", and "sal_prt" is
            // kept.
            if(!number.endsWith("_prt") && !number.endsWith("_prt_s")){
                number = number + "_prt";
            }else if(number.endsWith("_s")){
                number = number.substring(0, number.length()-2);
            }
        }
        return number;
    }

    /**
     * 打印模板选择过滤事件
     *
     * @param event
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        FormShowParameter showParameter = event.getFormShowParameter();
        // Only a ListShowParameter has a list filter to set; any other show parameter is left as
        // it is.
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)showParameter;
            //过滤条件
            QFilter f = new QFilter("modeltype", "=", "printmodel");
            listShowParameter.getListFilterParameter().setFilter(f);
        }
    }

    /**
     * 打印模板存在于某个源应用的扩展应用中并归属当前用户的AppIsv，则允许复制至该源应用的扩展应用中
     * @param sourceId 源应用Id
     * @return 查询过滤器
     */
    private QFilter[] sourceBeloneToIsv(String sourceId){
        String currentIsv = ISVService.getISVInfo().getId();
        QFilter q = new QFilter("parentid", "=",sourceId);
        // Matches extension apps (type "2") whose parent is the source app.
        q.and(new QFilter("type", "=","2"));
        // 扩展应用所属isv或用户isv
        QFilter qIsv = new QFilter("isv", "=",currentIsv);
        // 判断是否是原厂环境（存在isv为空的数据）
        if (ISV_KINGDEE.equalsIgnoreCase(currentIsv)) {
            // 注册打印模板的开发商为空
            QFilter qIsvNull = new QFilter("isv", "is null",true);
            // For ISV_KINGDEE, apps whose isv is null or a single space also count as owned,
            // because or() widens qIsv.
            qIsvNull = qIsvNull.or(new QFilter("isv", "="," "));
            qIsv = qIsv.or(qIsvNull);
        }
        // The two filters must both hold: parent and type match, and the owner matches.
        QFilter[] filters = new QFilter[] { q, qIsv };
        return filters;
    }

    /**
     * 打印模板存在于某个源应用的扩展应用中并归属当前用户的AppIsv，则允许复制至该源应用的扩展应用中
     * @param sourceId 源应用Id
     * @param entityname
     * @return 打印模板存在于某个源应用的扩展应用中的id
     */
    private String sourceHasExtendedAPP(String sourceId, String entityname){
        String extappid = null;
        QFilter[] filters = sourceBeloneToIsv(sourceId);
        DynamicObject extAppInfo = QueryServiceHelper.queryOne(entityname, "id", filters);
        // Returns null when no owned extension app exists, which makes finish create one.
        if (extAppInfo != null){
            extappid = (String) extAppInfo.get("id");
        }
        return extappid;
    }
    /**
     *  判断拥有扩展应用元数据（bos_devportal_bizapp）是否在源应用的扩展应用中
     * @param sourceId 源应用id
     * @param entityname 查询实体的标识
     * @return 是否为扩展应用元数据
     */
    private boolean isExtendedAPP(String sourceId, String entityname){
        // True when sourceId is itself a type "2" extension app owned by the current vendor, with
        // the same null-or-space owner rule for ISV_KINGDEE as sourceBeloneToIsv.
        String currentIsv = ISVService.getISVInfo().getId();
        QFilter qId = new QFilter("id", "=",sourceId);
        QFilter q = new QFilter("type", "=","2");
        QFilter qIsv = new QFilter("isv", "=",currentIsv);
        // 判断是否是原厂环境（存在isv为空的数据）
        if (ISV_KINGDEE.equalsIgnoreCase(currentIsv)) {
            // 注册打印模板的开发商为空
            QFilter qIsvNull = new QFilter("isv", "is null",true);
            qIsvNull = qIsvNull.or(new QFilter("isv", "="," "));
            qIsv = qIsv.or(qIsvNull);
        }
        QFilter[] filters = new QFilter[] { q, qIsv, qId };
        // exists only checks whether a match is there and loads no row.
        return QueryServiceHelper.exists(entityname, filters);
    }
}
