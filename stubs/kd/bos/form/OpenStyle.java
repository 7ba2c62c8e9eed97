// Stand-in for the platform's form open style.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private Object custParam;

    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
    public Object getCustParam() { return custParam; }
    public void setCustParam(Object custParam) { this.custParam = custParam; }
}
