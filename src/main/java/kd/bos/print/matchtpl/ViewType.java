/*
 * Names the kinds of view a print can start from; TplMatcherParam defaults to OTHER.
 */
package kd.bos.print.matchtpl;

/**
 * 打印视图类型
 */
public enum ViewType {
    BILL, LIST, MOBILE, MOBILE_LIST, REPORT, OTHER
}
