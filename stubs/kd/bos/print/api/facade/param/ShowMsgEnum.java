// Stand-in for the kinds of message a print facade asks the view to show.
package kd.bos.print.api.facade.param;

public enum ShowMsgEnum {
    SUCCESS, ERROR, TIP
}
