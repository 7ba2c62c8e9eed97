// Stand-in for the platform's proxy of the client page: actions queued for the browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
