// Stand-in for the platform's print operation log messages (operation key, operation name, description).
package kd.bos.print.business.utils;

public enum PrintOpLogMsgEnum {
    PRINT_SUCEESS("print", "打印", "打印成功"),
    TPL_CHANGE_STRATEGY("changestrategy", "修改控制策略", "修改打印模板控制策略"),
    TPL_CHANGE_ORG("changeorg", "修改创建组织", "修改打印模板创建组织");

    private final String opKey;
    private final String opName;
    private final String description;

    PrintOpLogMsgEnum(String opKey, String opName, String description) {
        this.opKey = opKey;
        this.opName = opName;
        this.description = description;
    }

    public String getOpKey() { return opKey; }
    public String getOpName() { return opName; }
    public String getDescription() { return description; }
}
