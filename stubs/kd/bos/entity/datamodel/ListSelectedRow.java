// Stand-in for the platform's selected list row (pk, bill no, bill type).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private String billNo;
    private String number;
    private Long billTypeID;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public void setPrimaryKeyValue(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public Long getBillTypeID() { return billTypeID; }
    public void setBillTypeID(Long billTypeID) { this.billTypeID = billTypeID; }
}
