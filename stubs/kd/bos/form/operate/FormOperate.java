// Stand-in for the platform's form operation: one operation of a view, run in the platform's steps.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FormOperate implements IConfirmCallBack {
    private static final Log LOG = LogFactory.getLog(FormOperate.class);

    private IFormView view;
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final Map<String, Object> parameter = new HashMap<>();

    /**
     * What the view does for {@code invokeOperation(key, option)}: takes the view, key and option, initializes
     * the operation from its meta (this host registers only the key) and runs beforeInvokeOperation,
     * invokeOperation and afterInvokeOperation.
     */
    public OperationResult execute(IFormView view, String operateKey, OperateOption option) {
        this.view = view;
        if (option != null) {
            this.option = option;
        }
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", operateKey);
        initialize(meta);
        return run();
    }

    private OperationResult run() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        result = invokeOperation();
        afterInvokeOperation(result);
        return result;
    }

    public void initialize(Map<String, Object> opMeta) {
        operateKey = String.valueOf(opMeta.get("key"));
    }

    protected boolean beforeInvokeOperation(OperationResult opResult) {
        return true;
    }

    protected OperationResult invokeOperation() {
        return new OperationResult();
    }

    protected void afterInvokeOperation(OperationResult opResult) {
    }

    protected void afterOperationClose(OperationResult opResult) {
    }

    /** Shows why the operation was refused. */
    protected void doFailCheckRight(OperationResult opResult) {
        if (opResult.getMessage() != null) {
            view.showTipNotification(opResult.getMessage());
        }
    }

    /**
     * The answer of a confirm box this operation showed: Yes or OK runs the operation again on the same
     * instance, marked as coming from the message box (parameter sourceName), with the operate option of the
     * answered listener (the event's custom value, as JSON) added to its option.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (event.getResult() != MessageBoxResult.Yes && event.getResult() != MessageBoxResult.OK) {
            return;
        }
        parameter.put("sourceName", "MessageCallBackType");
        if (event.getCustomVaule() != null) {
            Map<?, ?> operateOption = SerializationUtils.fromJsonString(event.getCustomVaule(), Map.class);
            operateOption.forEach((k, v) -> option.setVariableValue(String.valueOf(k), String.valueOf(v)));
        }
        run();
    }

    public boolean needSelectData() {
        return true;
    }

    public IFormView getView() {
        return view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's type; this host registers operations by key only, so it is the key. */
    public String getType() {
        return operateKey;
    }

    /** The operation's display name; this host registers operations by key only, so the key names it. */
    public LocaleString getOperateName() {
        return new LocaleString(operateKey);
    }

    public OperateOption getOption() {
        return option;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public String getPageId() {
        return view.getPageId();
    }

    public String getEntityId() {
        return view.getFormShowParameter().getFormConfig().getEntityTypeId();
    }

    public ListSelectedRowCollection getListSelectedData() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }

    public ConfirmTypes getConfirmTypes() {
        return ConfirmTypes.Default;
    }

    public Log getOperateLog() {
        return LOG;
    }
}
