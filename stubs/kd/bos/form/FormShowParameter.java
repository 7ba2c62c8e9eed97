// Stand-in for the platform's parameters of a form being opened.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * In this stub, when no config has been set, getFormConfig builds one from this parameter's own
 * form id, app id and caption and keeps it, so the form counts as its own entity; the platform's
 * FormShowParameter reads the form's configuration from its metadata instead.
 */
public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String caption;
    private String settingKey;
    private String appId;
    private String serviceAppId;
    private boolean showTitle = true;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private FormConfig formConfig;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getRootPageId() { return rootPageId; }
    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getServiceAppId() { return serviceAppId; }
    public void setServiceAppId(String serviceAppId) { this.serviceAppId = serviceAppId; }
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public OpenStyle getOpenStyle() { return openStyle; }
    /** The name of the form shown (its caption). */
    public String getFormName() { return caption; }
    /** The key the user's settings of this form are kept under (the form id unless set). */
    public String getSettingKey() { return settingKey != null ? settingKey : formId; }
    public void setSettingKey(String settingKey) { this.settingKey = settingKey; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParams(Map<String, Object> customParams) { this.customParams = customParams; }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    /** The form's configuration; unless set, the form is its own entity and its caption is the show caption. */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = new FormConfig();
            formConfig.setEntityTypeId(formId);
            formConfig.setAppId(appId);
            if (caption != null) {
                formConfig.setCaption(new LocaleString(caption));
            }
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) { this.formConfig = formConfig; }
}
