// Stand-in for the old print engine's data provider of a template.
package com.kingdee.bos.ctrl.reportone.r1.print.data;

public interface IPrintDataProvider<T> {
}
