// Stand-in for the platform's upgrade-step result: success flag, level, log and error info.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private boolean success;
    private String el;
    private String log;
    private String errorInfo;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getEl() { return el; }
    public void setEl(String el) { this.el = el; }
    public void setLog(String log) { this.log = log; }
    public String getErrorInfo() { return errorInfo; }
    public void setErrorInfo(String errorInfo) { this.errorInfo = errorInfo; }
}
