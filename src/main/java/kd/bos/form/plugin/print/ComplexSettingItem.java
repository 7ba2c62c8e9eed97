/*
 * Plain bean for one advanced setting of a print template, holding a rule name, template id, match
 * condition, printer, enable flag, filter type and two integers for identity and order.
 */
package kd.bos.form.plugin.print;

import kd.sdk.annotation.SdkPublic;

/**
 * 打印模板的高级配置项（对应打印任务的一条高级配置）
 *
 */
@SdkPublic
public class ComplexSettingItem {

    //流水号，界面唯一标识
    private int id;

    //顺序号，需要和id区别开
    private int seq;

    //规则名称
    private String filterName;

    //模板id
    private String filterTemplateId;

    //条件适配规则
    private Object filterCondition;

    //启用状态
    private boolean enable;

    //指定的打印机
    private String filterPrinter;

    //过滤类型
    private int type;

    /**
     * Several accessor names differ from their fields, such as getFiltertype for type and
     * getFiltername for filterName, so a search by field name will not find them.
     */
    public int getFiltertype() {
        return this.type;
    }

    public void setFiltertype(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getFiltername() {
        return filterName;
    }

    /**
     * The setter stores the value as given, with no trimming or null check.
     */
    public void setFiltername(String filtername) {
        this.filterName = filtername;
    }

    public String getFiltertemplateid() {
        return filterTemplateId;
    }

    public void setFiltertemplateid(String filtertemplateid) {
        this.filterTemplateId = filtertemplateid;
    }

    public Object getFiltercondition() {
        return filterCondition;
    }

    public void setFiltercondition(Object filtercondition) {
        this.filterCondition = filtercondition;
    }

    public String getFilterprinter() {
        return filterPrinter;
    }

    public void setFilterprinter(String filterprinter) {
        this.filterPrinter = filterprinter;
    }

    public boolean isEnable() {
        return enable;
    }



    /**
     * The enable flag defaults to false until this setter is called.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

}
