// Stand-in for the platform's print job (one template, one printer, the bills it prints).
package kd.bos.print;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrintJob {
    private String pageId;
    private String formId;
    private String name;
    private List<Object> billIds = new ArrayList<>();
    private Object templateId;
    private Object printerId;
    private String orderBy;
    private String type;
    private boolean sample;
    private String dataProvider;
    private Map<String, Object> workFlowParams;

    public PrintJob() {
    }

    public PrintJob(String pageId, String formId) {
        this.pageId = pageId;
        this.formId = formId;
    }

    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Object> getBillIds() { return billIds; }
    public void setBillIds(List<Object> billIds) { this.billIds = billIds; }
    public Object getTemplateId() { return templateId; }
    public void setTemplateId(Object templateId) { this.templateId = templateId; }
    public Object getPrinterId() { return printerId; }
    public void setPrinterId(Object printerId) { this.printerId = printerId; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isSample() { return sample; }
    public void setSample(boolean sample) { this.sample = sample; }
    public String getDataProvider() { return dataProvider; }
    public void setDataProvider(String dataProvider) { this.dataProvider = dataProvider; }
    public Map<String, Object> getWorkFlowParams() { return workFlowParams; }
    public void setWorkFlowParams(Map<String, Object> workFlowParams) { this.workFlowParams = workFlowParams; }
}
