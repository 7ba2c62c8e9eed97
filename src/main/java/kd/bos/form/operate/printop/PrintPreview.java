/*
 * Runs the preview print operation for report, list, bill and other form views.
 * beforeInvokeOperation stops batch PDF requests that have too many bills and, when local printing
 * is chosen, checks for the local print client through a client callback that re-invokes the
 * operation. doPreview then uses the view type and the row or selection count to choose between a
 * progress form shown through OpPrintUtil and the in-place noTaskPrint path. noTaskPrint splits
 * jobs into new- and old-template jobs and prints both under one generated task id. It then runs
 * post-print hooks, opens the result as a local, mobile or standard preview, and updates print
 * counts.
 */
package kd.bos.form.operate.printop;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientCallbackListener;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.print.OldPrintOperationHelper;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.form.plugin.print.PrintOperationHelper.PrintOperateParam;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork.EXP_TYPE;
import kd.bos.print.api.facade.IPrintServiceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.print.service.provider.ClientScptServiceProvider;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResult.Attach;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * 预览
 */
public class PrintPreview extends AbstractPrint {

  /**
   * Resource project name passed to ResManager with every localized message key in this class.
   */
  private static final String BOS_NOTEPRINT = "bos-noteprint";
  private final static Log log = LogFactory.getLog(PrintPreview.class);
  /**
   * Default row threshold for bill views: if any non-link entry collection has more rows than
   * this, the preview goes through showProgressFormOrDirectPrint; otherwise it prints directly.
   * The option variable noTaskRowNum can override it.
   */
  private static final int MAX_NO_TASK_ROW_NUM = 100;

  /**
   * With previewtype "0" and fileCreateType "2" (one PDF per bill), selecting more pks than
   * PrintParamUtils.getMaxBillNoCreateFileNum() stops with a tip; e.g. a limit of 50 with 51 pks
   * returns false. Only previewtype "1" continues to the local client check; every other value
   * goes straight to the superclass.
   */
  @Override
  protected boolean beforeInvokeOperation(OperationResult opResult) {
    printTypes = PrintTypes.Preview;
    opResult.setShowMessage(false);
    Map<String, Object> printSetting = getPrintSetting();
    // 批量打印
    int maxZipFileNum = PrintParamUtils.getMaxBillNoCreateFileNum();
    List<Object> pkIds = getPKIds();
    Object previewType = printSetting.get("previewtype");
    if ("0".equals(previewType)
        && "2".equals(printSetting.get("fileCreateType"))
        && (pkIds != null && pkIds.size() > maxZipFileNum)) {
      getView().showTipNotification(
          ResManager.loadKDString("按不同单据生成多个PDF，批量打印最大支持%s张单据。", "AbstractPrint_48",
              BOS_NOTEPRINT, new Object[]{maxZipFileNum}));
      return false;
    }
    // 本地打印设置，判断是否已安装lsp
    if (!"1".equals(previewType)) {
      return super.beforeInvokeOperation(opResult);
    }
    // The installed flag is read first from the operation option, which PrintPreviewClientCallback
    // sets when it re-invokes printpreview. It then falls back to the page cache, where that
    // callback also stores it for later runs on the page.
    String lspInstall = getOption().getVariableValue("lspInstall", null);
    if (StringUtils.isBlank(lspInstall)) {
      lspInstall = getView().getPageCache().get("lspInstall");
    }
    // If the client is not known to be installed, the client is asked to call the local service's
    // /version url and PrintPreviewClientCallback handles the reply. This run returns false, so
    // the preview continues only through that callback.
    if (!"1".equals(lspInstall)) {
      ClientCallbackListener listener = new ClientCallbackListener();
      List<ClientCallback> list = new ArrayList<>();
      list.add(new PrintPreviewClientCallback());
      listener.setOptionVariables(getOption().getVariables());
      listener.setListCallBack(list);
      Map<String, Object> args = new HashMap<>();
      args.put("url", ClientScptServiceProvider.getClientLocalServerUrl() + "/version");
      getView().executeClientMethodCallback("lspInstall", args, listener);
      return false;
    }
    return super.beforeInvokeOperation(opResult);
  }

  /**
   * When the inherited showSelectPrintForm flag is set, a new empty result is returned and no
   * preview is made.
   */
  @Override
  protected OperationResult invokeOperation() {
    OperationResult result = new OperationResult();
    if (showSelectPrintForm) {
      return result;
    }
    return doPreview();
  }

  /**
   * Query lists and report views show the progress form when the option lacks showprogressrowcount
   * or OpPrintUtil.checkToShowProgress(option, rows) agrees. Other list views use the form-id
   * overload of that check. Any other view always gets the progress form. The jobs, type and pkids
   * arguments reach only the progress form, because noTaskPrint builds its own jobs.
   */
  private void showProgressFormOrDirectPrint(List<PrintJob> printjobs,
      String printdataprovidertype, String pkids, int selectRows) {

    if ("querylist".equals(printdataprovidertype) || getView() instanceof ReportView) {
      if (!getOption().containsVariable("showprogressrowcount")
          || OpPrintUtil.checkToShowProgress(getOption(), selectRows)) {
        OpPrintUtil.showProgressForm(this, printjobs, printdataprovidertype, pkids, selectRows);
      } else {
        noTaskPrint();
      }
      return;
    }
    // 动态单据列表
    if (getView() instanceof IListView) {
      if (OpPrintUtil.checkToShowProgress(getOption(), getFormId(), selectRows)) {
        OpPrintUtil.showProgressForm(this, printjobs, printdataprovidertype, pkids, selectRows);
      } else {
        noTaskPrint();
      }
      return;
    }
    OpPrintUtil.showProgressForm(this, printjobs, printdataprovidertype, pkids, selectRows);
  }

  /**
   * Reports need at least one row in the report model. Query lists pass their selected pks as
   * JSON. Other lists pass the selected row count. Views with pks go by entry size on bill views,
   * and by the progress form otherwise. With no pks, a non-blank default template previews a
   * "dynamic" source with 0 rows.
   */
  private OperationResult doPreview() {
    OperationResult result = new OperationResult();

    try {
      if (getView() instanceof IReportView) {
        ReportView rptFormView = (ReportView) getView();
        ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
        int rowCount = listModel.getRowCount();
        if (rowCount > 0) {
          showProgressFormOrDirectPrint(null, "report", "", rowCount);
        } else {
          getView().showTipNotification(
              ResManager.loadKDString("无可打印数据。", "Print_2", BOS_NOTEPRINT));
        }
      } else {
        if (getView() instanceof IListView) {
          FormView formView = (FormView) getView();
          ListView listformView = (ListView) formView;
          ListModel listModel = (ListModel) listformView.getListModel();
          MainEntityType entityType = (MainEntityType) listModel.getDataEntityType();
          if (entityType instanceof QueryEntityType) {
            BillList billList = getView().getControl("billlistap");
            // Each selDatas entry is a list whose first element is taken as that row's pk; e.g.
            // [[101, ...], [102, ...]] gives pkIds [101, 102].
            List<Object> selectDataList = (List<Object>) billList.getEntryState().get("selDatas");
            Object[] pkArray = new Object[selectDataList.size()];
            for (int i = 0, size = selectDataList.size(); i < size; i++) {
              List selectPkList = (ArrayList) selectDataList.get(i);
              pkArray[i] = selectPkList.get(0);
            }
            List<Object> pkIds = Arrays.asList(pkArray);
            showProgressFormOrDirectPrint(getPrintJobs(), "querylist",
                SerializationUtils.toJsonString(pkIds), selectDataList.size());

          } else {
            // 动态单据列表
            showProgressFormOrDirectPrint(getPrintJobs(), "", "",
                ((IListView) getView()).getSelectedRows().size());
          }
        } else if (getPKIds() != null && !getPKIds().isEmpty()) {
          if (getView() instanceof BillView) {
            // 单据页面打印，单据体超过一定行数时走队列，否则直接打印
            int noTaskRowNum = MAX_NO_TASK_ROW_NUM;
            String noTaskRowNumParam;
            // A blank noTaskRowNum option is ignored, and a non-numeric one is logged, so the
            // default of 100 stays.
            if (getOption().containsVariable("noTaskRowNum")
                && StringUtils.isNotBlank(noTaskRowNumParam =
                    getOption().getVariableValue("noTaskRowNum"))) {
              try {
                noTaskRowNum = Integer.parseInt(noTaskRowNumParam);
              } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
              }
            }
            // Copied into a final local so the lambda below can read it.
            final int finalNoTaskRowNum = noTaskRowNum;
            DynamicObject dataEntity = getView().getModel().getDataEntity(true);
            // Scans every collection property of the loaded bill except link entries; a value that
            // cannot be read counts as absent. If any collection has more rows than the threshold,
            // e.g. 150 rows against the default 100, the progress path is taken; otherwise
            // noTaskPrint runs.
            Optional<DynamicObjectCollection> bigEntryOp = getView().getModel().getDataEntityType()
                .getProperties().getCollectionProperties(true).stream()
                .filter(f -> !(f instanceof LinkEntryProp)).map(m -> {
                  try {
                    return (DynamicObjectCollection) m.getValueFast(dataEntity);
                  } catch (Throwable throwable) {
                    return null;
                  }
                }).filter(f -> f != null && f.size() > finalNoTaskRowNum).findAny();
            if (bigEntryOp.isPresent()) {
              showProgressFormOrDirectPrint(getPrintJobs(), "", "", getPKIds().size());
            } else {
              noTaskPrint();
            }
          } else {
            showProgressFormOrDirectPrint(getPrintJobs(), "", "", getPKIds().size());
          }
        } else {
          // Without pks, a preview can only be made from the default template.
          if (StringUtils.isNotBlank(getDefaultTemplateId().toString())) {
            showProgressFormOrDirectPrint(null, "dynamic", "", 0);
          } else {
            getView().showTipNotification(
                ResManager.loadKDString("没有设置打印模板，请在“打印”->“打印设置”中进行设置。",
                    "AbstractPrint_4", BOS_NOTEPRINT));
          }
        }
      }
    } catch (Exception e) {
      // Any failure marks the result unsuccessful. Errors other than KDException are wrapped in a
      // KDException with the localized preview-failed message and rethrown. A KDException is
      // instead shown as an error notification and the result is returned.
      result.setSuccess(false);
      log.error("打印预览报错: ", e);
      if (!(e instanceof KDException)) {
        throw new KDException(e, BosErrorCode.bOS,
            new Object[]{ResManager.loadKDString("打印预览失败。", "PrintPreview_0",
                BOS_NOTEPRINT)});
      }
      getView().showErrorNotification(ResManager
          .loadKDString(e.getMessage(), "PrintPreview_0", BOS_NOTEPRINT));
    }

    return result;
  }

  /**
   * Prints in place without a progress form, and returns silently when there are no print jobs.
   */
  private void noTaskPrint() {
    List<PrintJob> printjobs = getPrintJobs();
    if (printjobs == null || printjobs.isEmpty()) {
      return;
    }

    // classifySortPrintJob returns the jobs under the keys newPrintJobs and oldPrintJobs. The
    // default template counts as new only when isNewTpl finds it; a non-blank default that is not
    // new is treated as old.
    Map<String, List<PrintJob>> classifyPrintJob = classifySortPrintJob(printjobs);
    List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
    List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
    String defaultTempId = getDefaultTemplateId().toString();
    boolean isNewDefaultTpl = isNewTpl(defaultTempId);
    boolean isOldDefaultTpl = !isNewDefaultTpl && StringUtils.isNotBlank(defaultTempId);

    Map<String, Object> printSetting = getPrintSetting();
    String printLangStr = (String) printSetting.get("printlang");
    // Falls back to the request language when the setting has no printlang.
    if (StringUtils.isBlank(printLangStr)) {
      printLangStr = RequestContext.get().getLang().toString();
    }
    // One id from the t_svc_printresult sequence is shared by the new and old template runs, the
    // hooks and the result lookup below.
    String printTaskId = String.valueOf(DB.genLongId("t_svc_printresult"));
    // 登记打印业务记录
    Set<Object> billIds = PrintOperationHelper.recordPkIds(getEntityTypeId(), newPrintJobs,
        oldPrintJobs);

    // 新模板打印，预览
    PrintOperateParam newPrintParam = new PrintOperateParam(getPageId(), getFormId(),
        printTaskId, "", isNewDefaultTpl ? defaultTempId : "", printLangStr,
        new ArrayList<>(0), newPrintJobs, getExtParamMap());
    Object previewType = printSetting.get("previewtype");
    Object hideLocalPreview = printSetting.get("nlocalpreview");
    // Local printing exports as EXP_SCPT. It is refused before anything prints when there are
    // old-template jobs or the default template is old.
    if ("1".equals(previewType)) {
      newPrintParam.setExpType(EXP_TYPE.EXP_SCPT);
      // 旧模板判断
      if (!CollectionUtils.isEmpty(oldPrintJobs) || isOldDefaultTpl) {
        getView().showTipNotification(
            ResManager.loadKDString("旧模板不支持本地打印，请升级为新模板后使用。",
                "PrintPreviewClientCallback_4", BOS_NOTEPRINT));
        return;
      }
    }

    PrintOperationHelper.printNewTpl(newPrintParam);

    // 旧模板打印
    PrintOperateParam oldPrintParam = new PrintOperateParam(getPageId(), getFormId(), printTaskId,
        "", isOldDefaultTpl ? defaultTempId : "", new ArrayList<>(0), oldPrintJobs);
    oldPrintParam.setExtParam(getExtParamMap());
    OldPrintOperationHelper.printOldTpl(oldPrintParam);

    // 打印后hook
    boolean doNext = true;
    // Each facade receives the view as both iFormView and parentView, and the task id as result.
    // The first one to return false stops the remaining facades and the preview.
    Collection<IPrintServiceFacade> srvProviders = PrtFacadeFactory.getAllPrtServiceFacades();
    for (IPrintServiceFacade prtService : srvProviders) {
      Map params = new HashMap(3);
      params.put("iFormView", getView());
      params.put("parentView", getView());
      params.put("result", printTaskId);
      if (!prtService.afterDoOperate(params)) {
        doNext = false;
        break;
      }
    }

    // Returning here, or after fireAfterDoPrint below, also skips the print count update at the
    // end.
    if (!doNext) {
      return;
    }

    Map<String, Object> data = new HashMap<>(2);
    data.put("taskId", printTaskId);
    data.put("success", Boolean.TRUE.toString());
    doNext = PrintOperationHelper.fireAfterDoPrint(getView(), getView(), getOperateKey(), data);
    if (!doNext) {
      return;
    }

    if (StringUtils.isNotBlank(printTaskId)) {
      PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(printTaskId);
      // The stored task result decides the display. EXP_SCPT goes to the local client, whose
      // preview is shown unless nlocalpreview parses as true. Otherwise, mobile views use the
      // mobile preview when the tenant's PRT_MOBILE_PREVIEW is blank or true, and all other cases
      // use the standard preview.
      if (EXP_TYPE.EXP_SCPT.getCode().equals(taskResult.getExtType())) {
        // 本地打印
        PrintOperationHelper.clientLocalPrint(getView(), getView(), taskResult,
            !Boolean.parseBoolean(String.valueOf(hideLocalPreview)));
      } else {
        List<Attach> attachList = taskResult.getAttach();
        String isOpenMobPreview = SystemPropertyUtils
            .getProptyByTenant("PRT_MOBILE_PREVIEW", RequestContext.get().getTenantId());
        if (getView() instanceof IMobileView
            && (StringUtils.isBlank(isOpenMobPreview) || (StringUtils.isNotBlank(isOpenMobPreview)
                && Boolean.parseBoolean(isOpenMobPreview)))) {
          PrintOperationHelper.mobilePreview(getView(), getView(), printTaskId, attachList);
        } else {
          PrintOperationHelper.preview(getView(), getView(), printTaskId, attachList);
        }
      }
    }

    // 需要批量更新打印次数
    PrintOperationHelper.updatePrintCountField(getEntityTypeId(), new ArrayList<>(billIds));
  }

  /**
   * Looks the id up in bos_manageprinttpl through the cache. It returns true only when a row is
   * found whose type is "B"; a blank id or a missing row gives false.
   */
  private boolean isNewTpl(String tplId) {
    if (StringUtils.isBlank(tplId)) {
      return false;
    }

    DynamicObject dynamicObject =
        BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl",
            "id,type,printtplid_id", new QFilter[]{
                new QFilter("PRINTTPLID", "=", tplId)});
    if (dynamicObject == null) {
      return false;
    }

    String type = dynamicObject.getString("type");
    if ("B".equals(type)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Provider creation is delegated to OldPrintOperationHelper with the given provider type, page
   * id, entity type and print metadata.
   */
  @Override
  @SuppressWarnings("rawtypes")
  public IPrintDataProvider createDataProvider(String type, String pageId,
      MainEntityType entityType, PrintMetadata printMeta) {
    return OldPrintOperationHelper.createDataProvider(type, pageId, entityType, printMeta);
  }


}
