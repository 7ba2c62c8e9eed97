// Stand-in for a message a print facade asks the view to show.
package kd.bos.print.api.facade.param;

public class ShowMsg {
    private ShowMsgEnum type;
    private String msg;

    public ShowMsgEnum getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }
}
