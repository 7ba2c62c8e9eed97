// Stand-in for the platform's client app type of a signed-in session.
package kd.bos.login.service.dto;

public enum AppType {
    WeCom, DingTalk;

    public String getName() {
        return name();
    }
}
