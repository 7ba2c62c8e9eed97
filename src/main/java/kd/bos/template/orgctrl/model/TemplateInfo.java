/*
 * Describes one print template by id, name, type and business type, all plain strings;
 * PrintTemplateInfo holds a list of these. No field has a default, so each reads null until set.
 */
package kd.bos.template.orgctrl.model;

/**
 * 打印模板信息
 */
public class TemplateInfo {
    private String id;
    private String name;
    private String type;
    private String bizType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }
}
