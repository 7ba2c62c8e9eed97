// Stand-in for the platform's base form view: opens a form with its registered plug-ins, raises their events
// in the platform's order and keeps what a person would see (notifications, confirm boxes, URLs, downloads,
// shown forms) for the host to read.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.form.Registration;

public abstract class AbstractFormView implements IFormView {
    /** The open pages of the session, by page id. */
    private static final Map<String, AbstractFormView> PAGES = new ConcurrentHashMap<>();

    private FormShowParameter formShowParameter;
    private FormDataModel model;
    private final IPageCache pageCache = new MapPageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Set<String> hidden = new HashSet<>();
    private final Set<String> disabled = new HashSet<>();
    private Object returnToParentData;
    private boolean closed;

    private final List<String> notifications = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> clientCommands = new ArrayList<>();
    private final List<Object[]> clientCommandArgs = new ArrayList<>();
    private ClientCallbackListener clientCallbackListener;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Map<String, Object>> previewedAttachments = new ArrayList<>();

    /** A confirm or message box shown to the user, answered through {@link #answerConfirm}. */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final String customValue;
        public final Map<Integer, String> btnNames;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue,
                Map<Integer, String> btnNames) {
            this.message = message;
            this.options = options;
            this.listener = listener;
            this.customValue = customValue;
            this.btnNames = btnNames;
        }
    }

    private static class MapPageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        public String get(String key) { return values.get(key); }

        public void put(String key, String value) { values.put(key, value); }

        public void remove(String key) { values.remove(key); }
    }

    /**
     * Opens this view as the page of a form: registers the page, loads the form's controls and registered
     * plug-ins, then raises initialize, registerListener, afterCreateNewData, beforeBindData, afterBindData.
     */
    public void openPage(FormShowParameter param, IFormView parent) {
        this.formShowParameter = param;
        if (param.getPageId() == null) {
            param.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
        param.setRootPageId(parent == null ? param.getPageId() : parent.getFormShowParameter().getRootPageId());
        PAGES.put(param.getPageId(), this);
        model = new FormDataModel(param.getFormId(), this::firePropertyChanged);
        for (Map.Entry<String, String> c : Registration.getControls(param.getFormId()).entrySet()) {
            String[] typeAndEntity = c.getValue().split(":");
            Control control = newInstance(typeAndEntity[0]);
            if (control instanceof BasedataEdit) {
                if (typeAndEntity.length > 1) {
                    ((BasedataEdit) control).setBaseEntityId(typeAndEntity[1]);
                }
                model.addReference(c.getKey(), ((BasedataEdit) control).getBaseEntityId());
            } else if (control instanceof TextEdit) {
                model.addTextField(c.getKey());
            }
            putControl(c.getKey(), control);
        }
        for (String pluginClass : Registration.getFormPlugins(param.getFormId())) {
            addPlugin(newInstance(pluginClass));
        }
        EventObject e = new EventObject(this);
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        plugins.forEach(p -> p.afterCreateNewData(e));
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        new ArrayList<>(controls.values()).stream().filter(c -> c instanceof BillList).forEach(c -> ((BillList) c).refresh());
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private void putControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugins() { return plugins; }

    /** The view class a child form opens in. */
    protected AbstractFormView createView(FormShowParameter param) {
        return param instanceof MobileFormShowParameter ? new MobileFormView() : new FormView();
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        plugins.forEach(p -> p.propertyChanged(args));
    }

    // ---- what the host does as a person ----

    /** A person clicking the control with this key. */
    public void click(String key) {
        getControl(key).click();
    }

    /** The client raising a custom event (e.g. the answer of a client API call) on this view. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(this, key, eventName, eventArgs);
        new ArrayList<>(plugins).forEach(p -> p.customEvent(args));
    }

    /** A person answering the last unanswered confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        Confirm confirm = confirms.remove(confirms.size() - 1);
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this,
                confirm.listener == null ? null : confirm.listener.getCallBackId(), result, customValue(confirm));
        if (confirm.listener != null && confirm.listener.getCallBack() != null) {
            confirm.listener.getCallBack().confirmCallBack(evt);
        } else {
            new ArrayList<>(plugins).forEach(p -> p.confirmCallBack(evt));
        }
    }

    /** The box's custom value; unless one was given, the listener's operate option as JSON. */
    private static String customValue(Confirm confirm) {
        if (confirm.customValue != null || confirm.listener == null || confirm.listener.getOperateOption() == null) {
            return confirm.customValue;
        }
        return SerializationUtils.toJsonString(confirm.listener.getOperateOption());
    }

    /** Notifications shown, as "tip: ...", "success: ...", "error: ...", "message: ...". */
    public List<String> getNotifications() { return notifications; }

    public List<Confirm> getConfirms() { return confirms; }

    public List<String> getOpenedUrls() { return openedUrls; }

    public List<String> getDownloads() { return downloads; }

    public List<String> getClientCommands() { return clientCommands; }

    /** The args of each client command, in the order of {@link #getClientCommands}. */
    public List<Object[]> getClientCommandArgs() { return clientCommandArgs; }

    public List<FormShowParameter> getShownForms() { return shownForms; }

    public List<Map<String, Object>> getPreviewedAttachments() { return previewedAttachments; }

    public boolean isClosed() { return closed; }

    public boolean isVisible(String key) { return !hidden.contains(key); }

    public boolean isEnable(String key) { return !disabled.contains(key); }

    // ---- IFormView ----

    public String getPageId() { return formShowParameter.getPageId(); }

    public String getEntityId() { return formShowParameter.getFormConfig().getEntityTypeId(); }

    public FormShowParameter getFormShowParameter() { return formShowParameter; }

    public IDataModel getModel() { return model; }

    public IPageCache getPageCache() { return pageCache; }

    /** The control of a key: the one declared in the form's metadata, one a plug-in supplies, or a plain control. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            plugins.forEach(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : new Control();
            putControl(key, control);
        }
        return (T) control;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (serviceClass == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy(plugins);
        }
        return null;
    }

    public IFormView getParentView() { return getView(formShowParameter.getParentPageId()); }

    public IFormView getView(String pageId) { return pageId == null ? null : PAGES.get(pageId); }

    /** The open page of this id in the session, or null. */
    public static IFormView getPage(String pageId) { return pageId == null ? null : PAGES.get(pageId); }

    public IFormView getViewNoPlugin(String pageId) { return getView(pageId); }

    /** The root page this view was opened from. */
    public IFormView getMainView() {
        IFormView view = this;
        while (view.getParentView() != null) {
            view = view.getParentView();
        }
        return view;
    }

    public void setVisible(Boolean visible, String... keys) {
        switchOff(hidden, visible, keys);
    }

    public void setEnable(Boolean enable, String... keys) {
        switchOff(disabled, enable, keys);
    }

    /** Keeps in the set the keys switched off (on: removed). */
    private static void switchOff(Set<String> off, Boolean on, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(on)) {
                off.remove(key);
            } else {
                off.add(key);
            }
        }
    }

    /**
     * Does nothing in this stub; the platform's view sends the model's current values to the
     * client here.
     */
    public void updateView() {
    }

    /**
     * Does nothing in this stub; the platform refreshes this one control on the client from the
     * model.
     */
    public void updateView(String key) {
    }

    /**
     * Does nothing in this stub; the platform sends the changed control settings to the client.
     */
    public void updateControlMetadata(String key, Map<String, Object> config) {
    }

    /** Shows a form as a child of this view: the form opens with its registered plug-ins. */
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        // the operations pass the form's app for the platform to load
        Object serviceAppId = parameter.getCustomParam("ServiceAppId");
        if (serviceAppId != null) {
            parameter.setServiceAppId(String.valueOf(serviceAppId));
        }
        createView(parameter).openPage(parameter, this);
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs the operation registered for the key (op.<key> in the registration) on this view: the plug-ins'
     * beforeDoOperation (a cancel stops it), the operation's steps, then the plug-ins' afterDoOperation.
     */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String operationClass = Registration.getOperation(operateKey);
        if (operationClass == null) {
            throw new IllegalStateException("no operation registered for " + operateKey);
        }
        FormOperate operate = newInstance(operationClass);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate,
                this instanceof IListView ? ((IListView) this).getSelectedRows() : new ListSelectedRowCollection());
        new ArrayList<>(plugins).forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = operate.execute(this, operateKey, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        new ArrayList<>(plugins).forEach(p -> p.afterDoOperation(after));
        return result;
    }

    public void returnDataToParent(Object data) {
        this.returnToParentData = data;
    }

    /**
     * Closes the view: beforeClosed on each plug-in (a cancel keeps it open), then the opener's plug-in named in
     * the close callback gets closedCallBack with the data returned to the parent.
     */
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        PAGES.remove(getPageId());
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        AbstractFormView parent = (AbstractFormView) getParentView();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, callBack.getActionId(), returnToParentData);
            for (IFormPlugin p : new ArrayList<>(parent.plugins)) {
                if (p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(evt);
                }
            }
        }
    }

    /**
     * Does nothing in this stub; the platform sends the other view's pending client actions with
     * this response.
     */
    public void sendFormAction(IFormView view) {
    }

    public void showTipNotification(String msg) { notifications.add("tip: " + msg); }

    public void showSuccessNotification(String msg) { notifications.add("success: " + msg); }

    public void showErrorNotification(String msg) { notifications.add("error: " + msg); }

    public void showMessage(String msg) { notifications.add("message: " + msg); }

    public void showMessage(String msg, List<MessageBoxLink> links, MessageTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, MessageBoxOptions.OK, listener, null, null));
    }

    /**
     * The title is dropped in this stub; the platform shows it on the message box.
     */
    public void showErrMessage(String errMsg, String title) { notifications.add("message: " + errMsg); }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, options, listener, null, null));
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, options, listener, null, null));
    }

    public void showConfirm(String msg, List<MessageBoxLink> links, MessageBoxOptions options,
            ConfirmTypes confirmTypes, ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        confirms.add(new Confirm(msg, options, listener, null, btnNames));
    }

    public void showConfirm(String msg, String detail, List<MessageBoxLink> links, MessageBoxOptions options,
            ConfirmTypes confirmTypes, ConfirmCallBackListener listener, Map<Integer, String> btnNames,
            String customVaule) {
        confirms.add(new Confirm(msg, options, listener, customVaule, btnNames));
    }

    /** Asks the client to run a method; kept as a client command, the listener's callbacks wait for the client. */
    public void executeClientMethodCallback(String methodName, Map<String, Object> args, ClientCallbackListener listener) {
        executeClientCommand(methodName, args);
        clientCallbackListener = listener;
    }

    /** The client answering the last client method call: its listener's callbacks run on this view. */
    public void answerClientMethod(ClientMethodResult result) {
        for (ClientCallback callback : clientCallbackListener.getListCallBack()) {
            callback.setView(this);
            callback.afterCallClientMethod(result);
        }
    }

    public void previewAttachment(Map<String, Object> fileParam) { previewedAttachments.add(fileParam); }

    public void openUrl(String url) { openedUrls.add(url); }

    public void download(String url) { downloads.add(url); }

    public void executeClientCommand(String command, Object... args) {
        clientCommands.add(command);
        clientCommandArgs.add(args);
    }
}
