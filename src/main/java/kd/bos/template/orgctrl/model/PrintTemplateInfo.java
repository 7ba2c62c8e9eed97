/*
 * Holds a user's print settings for one form: the form id, print language, printer id, the
 * template id chosen in the user setting, and the TemplateInfo entries on offer. It is a plain
 * bean with no defaults. Every field, including the boxed Long printer id and the list, reads null
 * until its setter is called.
 */
package kd.bos.template.orgctrl.model;

import java.util.List;

/**
 * 用户的打印模板配置：打印设置与可用模板列表
 */
public class PrintTemplateInfo {
    private String formId;
    private String printLang;
    private Long printerId;
    private String userSettingTplId;
    private List<TemplateInfo> tplList;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public Long getPrinterId() {
        return printerId;
    }

    public void setPrinterId(Long printerId) {
        this.printerId = printerId;
    }

    public String getUserSettingTplId() {
        return userSettingTplId;
    }

    public void setUserSettingTplId(String userSettingTplId) {
        this.userSettingTplId = userSettingTplId;
    }

    public List<TemplateInfo> getTplList() {
        return tplList;
    }

    public void setTplList(List<TemplateInfo> tplList) {
        this.tplList = tplList;
    }
}
