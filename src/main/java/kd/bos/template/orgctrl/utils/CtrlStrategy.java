/*
 * Pairs each strategy with its string code; GLOBAL's code is "5", the fctrlstrategy value the
 * designer test uses.
 */
package kd.bos.template.orgctrl.utils;

/**
 * 打印模板控制策略
 */
public enum CtrlStrategy {
    /**
     * 全局共享：所有组织都可使用模板
     */
    GLOBAL("5");

    private final String value;

    CtrlStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
