// Stand-in for the platform's bill entity type: its bill no, bill status and bill type fields ("" when it has none).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo = "";
    private String billStatus = "";
    private String billType = "";

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getBillStatus() { return billStatus; }
    public void setBillStatus(String billStatus) { this.billStatus = billStatus; }
    public String getBillType() { return billType; }
    public void setBillType(String billType) { this.billType = billType; }
}
