// Stand-in for the platform's callback of a client method call, run with the view that called it.
package kd.bos.form;

public abstract class ClientCallback {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public abstract void afterCallClientMethod(ClientMethodResult ret);
}
