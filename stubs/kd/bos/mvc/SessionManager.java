// Stand-in for the platform's session of open pages: a page by its id.
package kd.bos.mvc;

import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return AbstractFormView.getPage(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return AbstractFormView.getPage(pageId);
    }
}
