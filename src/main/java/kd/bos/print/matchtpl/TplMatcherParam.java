/*
 * Holds the input for matching print templates: the entity and page ids, the primary keys of the
 * bills to print, a PDF name, an app id, the view type and an operate option. Each field is a
 * plain getter and setter pair with no checks. The key list starts as an empty ArrayList, the view
 * type as ViewType.OTHER and the option as OperateOption.create(). A caller that sets none of
 * these three still reads non-null values for them, while the four String fields read null until
 * set.
 */
package kd.bos.print.matchtpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;

/**
 * 模板匹配参数
 */
public class TplMatcherParam {
    private String entityId;
    private String pageId;
    private List<Object> pkIds = new ArrayList<>(10);
    private String pdfName;
    private String appId;
    private ViewType viewType = ViewType.OTHER;
    private OperateOption option = OperateOption.create();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public String getPdfName() {
        return pdfName;
    }

    public void setPdfName(String pdfName) {
        this.pdfName = pdfName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
