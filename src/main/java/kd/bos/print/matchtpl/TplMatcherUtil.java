/*
 * Picks print templates and printers for the bills shown in a form view and groups the bill ids
 * into PrintJob lists. runTplMatcher can run four stages: print conditions, the user's print
 * setting, the print scheme and the application default. All four write into one shared
 * TplMatcherResult. Each stage returns at once if an earlier stage has already set a nonzero end
 * match level, so the first stage that sets a level stops the rest, and setResult appends each
 * stage's jobs to the result. The "priority" value of the entity's print condition decides whether
 * conditions or the print setting runs first. resolveView fills the shared TplMatcherParam from a
 * view, and reset gives a fresh result and context to a reused instance.
 */
package kd.bos.print.matchtpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.operate.printop.PrintTemplateMatcher;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.scheme.dao.PrintConditionDao;
import kd.bos.form.plugin.print.ComplexSettingItem;
import kd.bos.print.business.scheme.util.PrintConditionHelpUtils;
import kd.bos.report.IReportView;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 打印模板匹配工具类
 *
 */
@SdkPublic
public class TplMatcherUtil {
    /**
     * Bill status that isBillPrintEnable requires by default for bill types marked
     * print-after-audit; it is also the fallback value of the BOS_AUDIT_CUSTOMAUDITVALUE option
     * variable.
     */
    private static final String AUDIT = "C";

    // 字段名
    private static final String FORMID_PRINTLOG = "bos_print_logs";
    /**
     * Keys into the print setting map that the context returns. TEMPLATEID holds a template id,
     * while TEMPLATE and the literal "selecttpl" hold template numbers that are resolved to ids
     * through MetadataDao.getIdByNumber only when TEMPLATEID is blank.
     */
    private static final String PRINTERID = "printerid";
    private static final String TEMPLATEID = "templateid";
    private static final String TEMPLATE = "template";
    private static final String BASESETTING = "basesetting";
    private static final String COMPLEXSETTING = "complexsetting";
    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_NOTEPRINT = "bos-noteprint";
    private static final Log log = LogFactory.getLog(TplMatcherUtil.class);

    /**
     * The context supplies the print setting, the default template and printer, template status
     * lookups and bill-type data to the stages; it is handed the current param in the constructor,
     * in resolveView and in reset.
     */
    private TplMatcherContext context = new TplMatcherContext();
    /**
     * Carries entity id, page id, pk ids, pdf name, app id, view type and operate option;
     * filterByBillParameterCondition can replace its pk id list in place.
     */
    private TplMatcherParam param = new TplMatcherParam();
    /**
     * Accumulates jobs, end match level, unmatched ids, template id sets and error text across all
     * stages of one run; only reset replaces it.
     */
    private TplMatcherResult result = new TplMatcherResult();
    /**
     * Under the keys "billType" and "billNo", collects the names of bill types that require audit
     * before printing and the numbers of bills that failed that check; buildBillTypeErrorMsg turns
     * both sets into one message. reset does not clear it.
     */
    Map<String, Set<String>> billTypeErrMsgMap = new HashMap<>(10);
    /**
     * Remembers every text passed to errorMsgAppend so each message is appended once. reset does
     * not clear it, so a message already given by this instance is skipped in later runs.
     */
    private Set<String> errorMsgSet = new HashSet<>(16);

    /**
     * Replaces the param created by the field initializer and hands the same object to the
     * context.
     */
    public TplMatcherUtil(TplMatcherParam param) {
        this.param = param;
        context.setParam(param);
    }

    /**
     * 模板匹配
     */
    public TplMatcherResult runTplMatcher() {
        String entityId = param.getEntityId();
        Map<String, Object> printConditionMap = PrintConditionDao.getPrintConditionByBillNumber(entityId);
        // High priority holds only when the entity has a print condition whose "priority" value is
        // exactly the string "1". An empty map, a missing value or "0" all lead to defaultMatcher,
        // where conditions run before the print setting.
        boolean psHiPriority = !CollectionUtils.isEmpty(printConditionMap) && "1".equals(printConditionMap.get("priority"));
        context.setPsHeightPrioriy(psHiPriority);
        if (!CollectionUtils.isEmpty(printConditionMap) && psHiPriority) {
            prtSPriorityMatcher(printConditionMap);
        } else {
            defaultMatcher(printConditionMap);
        }
        // The same result object is returned each time; without reset, a second call finds the end
        // level and jobs of the first run.
        return result;
    }

    /**
     * The print setting runs first here. It leaves the end level at 0 when the setting is empty,
     * or on PC when no template, base setting or enabled complex setting exists, and only in that
     * case do print conditions get their turn.
     */
    private void prtSPriorityMatcher(Map<String, Object> printConditionMap) {
        //打印设置处理
        buildResultByPrintSetting();
        //构造打印条件
        buildResultByNewPrintCondition(printConditionMap);
        // 方案处理
        buildResultByScheme();
        // The application default runs last and only when no earlier stage set an end level, so it
        // is the fallback that still produces a job.
        buildResultByDefault();
    }

    /**
     * Print conditions run first. Once validateCondition accepts the map, that stage sets level 1
     * even if it builds no job, and the print setting and scheme are then skipped.
     */
    private void defaultMatcher(Map<String, Object> printConditionMap) {
        //构造打印条件
        buildResultByNewPrintCondition(printConditionMap);
        //打印设置处理
        buildResultByPrintSetting();
        // 方案处理
        buildResultByScheme();
        buildResultByDefault();
    }

    /**
     * 模板匹配 新增匹配结果构造 自定义构造结果
     *
     * @return kd.bos.print.matchtpl.MatcherResult
     */
    public MatcherResult runMatcher() {
        // Runs the full stage sequence and converts the TplMatcherResult into per-bill and
        // per-template maps.
        return getMatcherResult(runTplMatcher());
    }

    /**
     * 构造打印条件匹配结果
     *
     * @return kd.bos.print.matchtpl.MatcherResult
     */
    public MatcherResult buildMatcherResultByNewPrintCondition() {
        // Runs only the condition stage on the shared result. If an end level is already set, it
        // just converts what the result holds. The same holds for the three builders below.
        String entityId = param.getEntityId();
        Map<String, Object> printConditionMap = PrintConditionDao.getPrintConditionByBillNumber(entityId);
        return getMatcherResult(buildResultByNewPrintCondition(printConditionMap));
    }

    /**
     * 构造打印设置匹配结果
     *
     * @return kd.bos.print.matchtpl.MatcherResult
     */
    public MatcherResult buildMatcherResultByPrintSetting() {
        return getMatcherResult(buildResultByPrintSetting());
    }

    /**
     * 构造打印方案匹配结果
     *
     * @return kd.bos.print.matchtpl.MatcherResult
     */
    public MatcherResult buildMatcherResultByScheme() {
        return getMatcherResult(buildResultByScheme());
    }

    /**
     * 构造应用级别默认模板处理结果
     *
     * @return kd.bos.print.matchtpl.MatcherResult
     */
    public MatcherResult buildMatcherResultByDefault() {
        return getMatcherResult(buildResultByDefault());
    }

    /**
     * Converts the result's jobs into two maps: bill id to templates, and template to bill ids.
     * Bills from param that appear in no job go into unMatchPkIdSet. Example: jobs (tpl 10, bills
     * [1,2]) and (tpl 20, bills [2]) with param ids [1,2,3] give 1→{10}, 2→{10,20}, and 3
     * unmatched.
     */
    private MatcherResult getMatcherResult(TplMatcherResult result) {
        MatcherResult matcherResult = new MatcherResult();
        matcherResult.setEndMatchLevel(result.getEndMatchLevel());
        List<PrintJob> matchPrintJobs = result.getMatchPrintJob();
        Set<Object> unMatchPkIdSet = new HashSet<>(16);
        matcherResult.setUnMatchPkIdSet(unMatchPkIdSet);
        // With no jobs, every requested pk id counts as unmatched and both maps stay unset.
        if (CollectionUtils.isEmpty(matchPrintJobs)) {
            unMatchPkIdSet.addAll(param.getPkIds());
            return matcherResult;
        }
        List<Object> tplIds = matchPrintJobs.stream()
                .map(item -> item.getTemplateId()).collect(Collectors.toList());
        // Looks up the bos_manageprinttpl rows for the job templates to map each printtplid_id to
        // its type. A template without such a row gets a null type on its MatcherTpl.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_manageprinttpl", "id,type,printtplid_id", new QFilter[]{new QFilter("PRINTTPLID", "in", tplIds)});
        Map<String, String> config = new HashMap<>(16);

        for (DynamicObject obj : dynamicObjectMap.values()) {
            String type = obj.getString("type");
            String tplId = obj.getString("printtplid_id");
            config.put(tplId, type);
        }
        Map<Object, Set<MatcherTpl>> pkTplMap = new LinkedHashMap<>(16);
        Map<MatcherTpl, Set<Object>> tplPkMap = new LinkedHashMap<>(16);
        for (PrintJob printJob : matchPrintJobs) {
            Object templateId = printJob.getTemplateId();
            // Jobs without a template id are skipped, so their bills end up unmatched unless
            // another job lists them.
            if (ObjectUtils.isEmpty(templateId)) {
                continue;
            }
            List<Object> billIds = printJob.getBillIds();
            String tplId = String.valueOf(templateId);
            MatcherTpl matcherTpl = new MatcherTpl();
            matcherTpl.setTplId(tplId);
            matcherTpl.setTplType(config.get(tplId));
            for (Object billId : billIds) {
                // getOrDefault followed by put creates the set on first sight of a bill and keeps
                // insertion order, so a bill printed by several jobs lists their templates in job
                // order.
                Set<MatcherTpl> matcherTpls = pkTplMap.getOrDefault(billId, new LinkedHashSet<>(1));
                matcherTpls.add(matcherTpl);
                pkTplMap.put(billId, matcherTpls);
            }
            Set<Object> pkIdSet = tplPkMap.getOrDefault(matcherTpl, new LinkedHashSet<>(16));
            pkIdSet.addAll(billIds);
            tplPkMap.put(matcherTpl, pkIdSet);
        }
        // Only ids present in param are tested, so a bill id that appears in a job but not in
        // param is mapped but is never reported as unmatched.
        for (Object pkId : param.getPkIds()) {
            if (!pkTplMap.containsKey(pkId)) {
                unMatchPkIdSet.add(pkId);
            }
        }
        matcherResult.setPkTplMap(pkTplMap);
        matcherResult.setTplPkMap(tplPkMap);
        matcherResult.setUnMatchPkIdSet(unMatchPkIdSet);
        return matcherResult;
    }

    /**
     * Fills param from the view and returns it. getPKIds reads param's operate option first, so
     * the option must be set on param before this call. The view type is set last, and none of the
     * steps before it read it.
     */
    public TplMatcherParam resolveView(IFormView view) {
        String entityId = getEntityTypeId(view);
        String pageId = view.getPageId();
        List<Object> pkIds = getPKIds(view);
        String pdfName = getPdfName(view);
        String appId = view.getFormShowParameter().getAppId();
        param.setEntityId(entityId);
        param.setPageId(pageId);
        param.setPkIds(pkIds);
        param.setPdfName(pdfName);
        param.setAppId(appId);
        context.setParam(param);
        ViewType viewType = getViewType(view);
        param.setViewType(viewType);
        return param;
    }

    public TplMatcherContext getContext() {
        return context;
    }

    /**
     * The checks run in this order and the first match wins. A view that implements several of
     * these interfaces takes the earliest type; for example, a view that is both IMobileView and
     * IMobileListView becomes MOBILE.
     */
    private ViewType getViewType(IFormView view) {
        ViewType viewType = ViewType.OTHER;
        if (view instanceof IMobileView) {
            return ViewType.MOBILE;
        }
        if (view instanceof IReportView) {
            return ViewType.REPORT;
        }
        if (view instanceof IMobileListView) {
            return ViewType.MOBILE_LIST;
        }
        if (view instanceof IBillView) {
            return ViewType.BILL;
        }
        if (view instanceof IListView) {
            return ViewType.LIST;
        }
        return viewType;
    }

    /**
     * Uses the form caption in the current locale as the job name; without a form config or
     * caption the name is an empty string.
     */
    private String getPdfName(IFormView view) {
        String caption = "";
        FormShowParameter formShowParameter = view.getFormShowParameter();
        FormConfig fc = formShowParameter.getFormConfig();
        if (fc != null && fc.getCaption() != null) {
            caption = fc.getCaption().getLocaleValue();
        }
        return caption;
    }


    /**
     * A JSON list in the option variable printPkIds takes precedence over the view. If parsing
     * fails, the error is logged and the ids are read from the view instead.
     */
    private List<Object> getPKIds(IFormView view) {
        // 优先从option变量获取
        String printPkIds;
        if (param.getOption().containsVariable("printPkIds")
                && StringUtils.isNotBlank(printPkIds = param.getOption().getVariableValue("printPkIds"))) {
            try {
                return SerializationUtils.fromJsonStringToList(printPkIds, Object.class);
            } catch (Exception e) {
                log.error("printPkIds反序列化异常", e);
            }
        }
        Set<Object> pkIdSet = new LinkedHashSet<>(16);
        // Mobile list views contribute no ids. A mobile bill adds its own pk value when the
        // primary key's value comparator does not flag it through compareValue.
        if (view instanceof IMobileView) {
            if (view instanceof IMobileListView) {
            } else {
                Object pkValue = view.getModel().getDataEntity().getPkValue();
                PKFieldProp pkProp = (PKFieldProp) view.getModel().getDataEntityType().getPrimaryKey();
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    pkIdSet.add(pkValue);
                }
            }
        } else {
            // List views use the selected rows in order. The LinkedHashSet drops a pk selected
            // twice but keeps the order of first selection.
            if (view instanceof IListView) {
                ListSelectedRowCollection listSelectedRowCollection = ((IListView) view).getSelectedRows();
                if (!listSelectedRowCollection.isEmpty()) {
                    for (ListSelectedRow listSelectedRowValue : listSelectedRowCollection) {
                        Object pkv = listSelectedRowValue.getPrimaryKeyValue();
                        pkIdSet.add(pkv);
                    }
                }
            } else {
                // Report views contribute no bill ids. Other PC views add their model's pk when it
                // is non-null and the key comparator does not flag it.
                if (view instanceof IReportView) {
                } else {
                    Object pkValue = view.getModel().getDataEntity().getPkValue();
                    if (pkValue != null) {
                        PKFieldProp pkProp = (PKFieldProp) view.getModel().getDataEntityType().getPrimaryKey();
                        if (!pkProp.getValueComparator().compareValue(pkValue)) {
                            pkIdSet.add(pkValue);
                        }
                    }
                }
            }
        }
        // Returns a new mutable list, so later setPkIds calls on param do not alter the view's
        // data.
        return new ArrayList<>(pkIdSet);
    }

    /**
     * List views report their own entity type id. Every other view uses the id from the form
     * config of its show parameter.
     */
    public static String getEntityTypeId(IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
        if (view instanceof AbstractListView) {
            return ((AbstractListView) view).getEntityTypeId();
        }
        if (view instanceof IMobileView) {
            entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
        }
        return entityTypeId;
    }


    /**
     * 默认处理
     */
    private TplMatcherResult buildResultByDefault() {
        if (checkMatcherEnd()) {
            return result;
        }
        result.setEndMatchLevel(4);

        List<PrintJob> printJobs = new ArrayList<>(10);
        boolean isContainBillType = isContainBillType();
        // Views without bill-type support, or entities without a bill type field, get one job for
        // all pk ids with the context's default template and printer and an empty name; the
        // template status is not checked.
        if (!isContainBillType) {
            String tplId = context.getDefaultTemplateId();
            String caption = "";
            PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
            jb.setBillIds(param.getPkIds());
            jb.setPrinterId(context.getDefaultPrinter());
            jb.setTemplateId(tplId);
            jb.setName(caption);
            printJobs.add(jb);
            return setResult(printJobs);
        }
        // If audit, print-count or bill-parameter filtering leaves no printable bill, the result
        // gets an empty job list and no fallback job, so the messages collected during filtering
        // explain why nothing prints.
        List<Object> printablePKIIds = getPrintEnablePKIds();
        if (CollectionUtils.isEmpty(printablePKIIds)) {
            result.setMatchPrintJob(printJobs);
            return result;
        }
        // 按模板分组单据 <tplId,List<Object>>
        Map<Object, List<Object>> tplBillIdMap = new HashMap<>(16);
        StringBuilder errorMsg = result.getErrorMsg();
        // Groups printable bills by the default template of their bill type. Bills whose type
        // gives no template are dropped, and a template with a status other than 1 adds a message
        // and drops the bill. Example: bills 1 and 2 on tpl A and bill 3 on tpl B give two jobs.
        for (Object pkid : printablePKIIds) {
            String templateId = context.getDefaultTemplateByBillType(pkid);
            if (StringUtils.isBlank(templateId)) {
                continue;
            }
            int tplStatus = context.getTplStatus(templateId);
            if (tplStatus != 1) {
                addErrMsgByTplStatus(tplStatus, errorMsg);
                continue;
            }
            if (tplBillIdMap.containsKey(templateId)) {
                tplBillIdMap.get(templateId).add(pkid);
            } else {
                List<Object> pks = new ArrayList<>(1);
                pks.add(pkid);
                tplBillIdMap.put(templateId, pks);
            }
        }
        for (Map.Entry<Object, List<Object>> entry : tplBillIdMap.entrySet()) {
            PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
            jb.setBillIds(entry.getValue());
            jb.setTemplateId(entry.getKey());
            jb.setName(param.getPdfName());
            jb.setPrinterId(context.getDefaultPrinter());
            printJobs.add(jb);
        }
        // When grouping produced nothing, for example because every bill-type template was blank
        // or unusable, a single job uses the context's default template for all requested pk ids,
        // not only the printable ones.
        if (printJobs.isEmpty()) {
            String tplId = context.getDefaultTemplateId();
            String caption = "";
            PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
            jb.setBillIds(param.getPkIds());
            jb.setPrinterId(context.getDefaultPrinter());
            jb.setTemplateId(tplId);
            jb.setName(caption);
            printJobs.add(jb);
        }
        return setResult(printJobs);
    }

    /**
     * Maps template status 0, 2 and 3 to the deleted, disabled and no-permission messages. Any
     * other status adds no text.
     */
    private void addErrMsgByTplStatus(int tplStatus, StringBuilder errorMsg) {
        if (0 == tplStatus) {
            errorMsgAppend(errorMsg, ResManager.loadKDString("当前单据类型设置的打印模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_22", BOS_NOTEPRINT));
        } else if (2 == tplStatus) {
            errorMsgAppend(errorMsg, ResManager.loadKDString("当前单据类型设置的打印模板为禁用状态，请到【打印设置】重新选择模板。", "AbstractPrint_23", BOS_NOTEPRINT));
        } else if (3 == tplStatus) {
            errorMsgAppend(errorMsg, ResManager.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
        }
    }

    /**
     * Deduplicates by exact text against errorMsgSet, so the same message raised for many bills or
     * by several stages appears once in the builder.
     */
    private void errorMsgAppend(StringBuilder errorMsgBuilder, String errorMsg) {
        //去重
        if (errorMsgSet.contains(errorMsg)) {
            return;
        }
        errorMsgSet.add(errorMsg);
        errorMsgBuilder.append(errorMsg);
    }

    /**
     * An empty print setting leaves the end level at 0 so the later stages run. Mobile and report
     * views are handled without checking isExistUserSetting. PC views are handled only when some
     * template, base setting or enabled complex setting exists.
     */
    private TplMatcherResult buildResultByPrintSetting() {
        if (checkMatcherEnd()) {
            return result;
        }
        //判断打印设置中是否有设置模板
        Map<String, Object> printSetting = context.getPrintSetting();

        if (printSetting.isEmpty()) {
            return result;
        }
        ViewType viewType = param.getViewType();
        if (viewType == ViewType.MOBILE) {
            return buildResultForMobile();
        }

        if (viewType == ViewType.REPORT) {
            return buildResultForRpt();
        }
        //默认处理 如果打印设置没有设置模板属性 则无法应用默认模板
        boolean isExistUserSetting = isExistUserSetting(printSetting);
        if (isExistUserSetting) {
            return buildResultForPC();
        }
        return result;
    }

    /**
     * 从前几个处理规则是否匹配结束
     *
     * @return boolean
     */
    private boolean checkMatcherEnd() {
        // Level 0 means no stage has claimed the result yet. The stages set 1 for conditions, 2
        // for print setting, 3 for scheme and 4 for default.
        return result.getEndMatchLevel() != 0;
    }


    /**
     * 按新打印条件匹配模板
     */
    private TplMatcherResult buildResultByNewPrintCondition(Map<String, Object> printConditionMap) {
        if (checkMatcherEnd()) {
            return this.result;
        }
        String entityId = param.getEntityId();
        //校验打印条件
        Tuple<Boolean, Object> validateResult = PrintConditionHelpUtils.validateCondition(printConditionMap);

        // An invalid or absent condition leaves the level at 0, so the print setting and later
        // stages still run.
        if (!validateResult.item1) {
            return this.result;
        }

        // The second item of the validation tuple holds the parsed condition items. checkCondition
        // supplies the template ids that checkTemplatePerm then filters down to the permitted
        // ones.
        List<ComplexSettingItem> objs = (List<ComplexSettingItem>) validateResult.item2;
        Tuple<StringBuilder, List<String>> checkResult = PrintConditionHelpUtils.checkCondition(objs);

        //检查模板权限,返回有权限的模板
        List<String> enableTemplates = PrintConditionHelpUtils.checkTemplatePerm(entityId, checkResult.item2);

        // Keeps enabled items whose template id is set and permitted; items pointing to templates
        // without permission are silently ignored here.
        List<ComplexSettingItem> availableFilterSetting = objs.stream()
                .filter(p -> p.isEnable() && StringUtils.isNotBlank(p.getFiltertemplateid()) && enableTemplates.contains(p.getFiltertemplateid()))
                .collect(Collectors.toList());
        //打印任务
        List<PrintJob> jobs = new ArrayList<>(10);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);

        //打印任务对应的模板id
        List<String> unUseTemplateIds = new ArrayList<>(10);
        List<Object> pkIds = param.getPkIds();
        String pageId = param.getPageId();
        String printerId = context.getDefaultPrinter();
        String pdfName = param.getPdfName();
        Map<String, Object> printSetting = context.getPrintSetting();
        Object psDefTplId = printSetting.get(TEMPLATEID);
        Object psDefTpl = printSetting.get(TEMPLATE);
        Object psSeleTpl = printSetting.get("selecttpl");
        Object psDefPrinter = printSetting.get(PRINTERID);
        Map<String, Object> wfParams = context.getWfParams();


        // The default template id comes from TEMPLATEID. When it is blank, the template number is
        // taken from TEMPLATE, or from "selecttpl" if that is blank too, and is converted to an id
        // through the metadata.
        if (StringUtils.isBlank(psDefTplId)) {
            if (StringUtils.isBlank(psDefTpl)) {
                psDefTpl = psSeleTpl;
            }
            if (StringUtils.isNotBlank(psDefTpl)) {
                Object templateId = MetadataDao.getIdByNumber(psDefTpl.toString(), MetaCategory.Form);
                psDefTplId = templateId;
            }
        }

        // Only type-1 items whose condition text is non-blank and has at least one filter row
        // build a query. Type-2 items are handled after the loop.
        for (ComplexSettingItem item : availableFilterSetting) {
            Object filterConditionJson = item.getFiltercondition();
            if (StringUtils.isBlank(filterConditionJson)) {
                continue;
            }
            if (item.getFiltertype() != 1) {
                continue;
            }
            FilterCondition filterCondition = getFilterCondition(filterConditionJson);
            if (null == filterCondition || CollectionUtils.isEmpty(filterCondition.getFilterRow())) {
                continue;
            }
            // 构造FilterBuilder
            FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
            filterBuilder.setTimeService(new TimeService());
            filterBuilder.setUserService(new UserService());
            filterBuilder.buildFilter(true);
            String pkName = dt.getPrimaryKey().getName();
            // Restricting the query to the requested pk ids means a bill that satisfies two items
            // gets a job from each, so it can be printed twice.
            QFilter[] filters = new QFilter[]{filterBuilder.getQFilter(), new QFilter(pkName, "in", pkIds)};
            Map<Object, DynamicObject> filterObjs = BusinessDataServiceHelper.loadFromCache(entityId, filters);
            if (filterObjs.size() > 0) {
                List<Object> billIds = new ArrayList<>(filterObjs.keySet());
                PrintJob job = new PrintJob();
                job.setPageId(pageId);
                job.setFormId(entityId);
                job.setBillIds(billIds);
                job.setPrinterId(printerId);
                job.setTemplateId(item.getFiltertemplateid());
                job.setName(pdfName);
                job.setWorkFlowParams(wfParams);
                jobs.add(job);
            }
            // Every type-1 item that reaches the query adds its template id here, whether or not
            // any bill matched it.
            unUseTemplateIds.add(item.getFiltertemplateid());
        }

        // Only the first type-2 item counts; any other type-2 items are ignored.
        Optional<ComplexSettingItem> other = availableFilterSetting.stream().filter(o -> o.getFiltertype() == 2).findFirst();
        List<Object> unMatchBillIds = new ArrayList<>(10);
        // The matched set also includes bills in jobs already stored in result by an earlier
        // stage, so those bills are not given to the type-2 item or the default template again.
        Set<Object> matchBillIds = getMatchBillIds(jobs);
        if (other.isPresent()) {
            ComplexSettingItem otherSetting = other.get();
            if (enableTemplates.contains(otherSetting.getFiltertemplateid())) {
                List<Object> otherMatchIds = new ArrayList<>();
                for (Object id : pkIds) {
                    boolean isMatch = matchBillIds.contains(id);
                    if (!isMatch) {
                        otherMatchIds.add(id);
                    }
                }
                if (!otherMatchIds.isEmpty()) {
                    PrintJob job = new PrintJob();
                    job.setPageId(pageId);
                    job.setFormId(entityId);
                    job.setBillIds(otherMatchIds);
                    job.setPrinterId(printerId);
                    job.setTemplateId(otherSetting.getFiltertemplateid());
                    job.setName(pdfName);
                    job.setWorkFlowParams(wfParams);
                    jobs.add(job);
                }
            }
        } else {
            //没有兜底的情况
            for (Object id : pkIds) {
                boolean isMatch = matchBillIds.contains(id);
                if (!isMatch) {
                    unMatchBillIds.add(id);
                }
            }
        }
        //打印设置的默认模板
        if (!CollectionUtils.isEmpty(unMatchBillIds)) {
            int tplStatus = context.getTplStatus((String) psDefTplId);
            if (tplStatus == 1) {
                PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
                jb.setBillIds(unMatchBillIds);
                jb.setPrinterId(psDefPrinter);
                jb.setTemplateId(psDefTplId);
                jb.setName(param.getPdfName());
                jobs.add(jb);
                unMatchBillIds = new ArrayList<>(10);
            }
        }
        // Level 1 is set even when jobs is empty, which stops the print setting, scheme and
        // default stages.
        this.result.setEndMatchLevel(1);
        setResult(jobs);
        this.result.setUnMatchBillIds(unMatchBillIds);
        this.result.setUnUseTempIds(unUseTemplateIds);
        return this.result;
    }

    /**
     * A string is parsed directly. Any other object, for example a map, is first serialized to
     * JSON and then parsed into a FilterCondition.
     */
    private FilterCondition getFilterCondition(Object filterConditionJson) {
        FilterCondition filterCondition;
        if (filterConditionJson instanceof String) {
            filterCondition = SerializationUtils.fromJsonString(filterConditionJson.toString(), FilterCondition.class);
        } else {
            filterCondition = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(filterConditionJson), FilterCondition.class);
        }
        return filterCondition;
    }


    /**
     * Level 2 is set first, so a deleted, disabled or unpermitted template ends matching with only
     * a message. Otherwise all pk ids share one job with the setting's printer and the context's
     * default template.
     */
    private TplMatcherResult buildResultForMobile() {
        this.result.setEndMatchLevel(2);
        Map<String, Object> printSetting = context.getPrintSetting();
        List<PrintJob> mjobs = new ArrayList<>(10);
        List<Object> pkIds = param.getPkIds();
        Object defaultPrinter = printSetting.get(PRINTERID);
        String defaultTemplateId = context.getDefaultTemplateId();
        StringBuilder errorMsg = this.result.getErrorMsg();
        int tplStatus = context.getTplStatus(defaultTemplateId);
        if (tplStatus == 1) {
            PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
            jb.setBillIds(pkIds);
            jb.setPrinterId(defaultPrinter);
            jb.setTemplateId(defaultTemplateId);
            jb.setName(param.getPdfName());
            mjobs.add(jb);
            setResult(mjobs);
        } else if (0 == tplStatus) {
            errorMsgAppend(errorMsg, ResManager.loadKDString("当前模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_10", BOS_NOTEPRINT));
        } else if (2 == tplStatus) {
            errorMsgAppend(errorMsg, ResManager.loadKDString("当前模板已为禁用状态，请到【打印设置】重新选择模板。", "AbstractPrint_11", BOS_NOTEPRINT));
        } else if (3 == tplStatus) {
            errorMsgAppend(errorMsg, ResManager.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
        }
        return this.result;
    }

    /**
     * 返回报表打印的作业列表
     */
    private TplMatcherResult buildResultForRpt() {
        // Report jobs carry no bill ids. A blank default template still ends matching at level 2
        // with neither a job nor a message.
        this.result.setEndMatchLevel(2);
        List<PrintJob> printJobs = new ArrayList<>(10);
        Map<String, Object> printSetting = context.getPrintSetting();
        Object defaultPrinter = printSetting.get(PRINTERID);
        String defaultTemplateId = context.getDefaultTemplateId();
        if (StringUtils.isBlank(defaultTemplateId)) {
            return this.result;
        }
        int tplStatus = context.getTplStatus(defaultTemplateId);
        if (tplStatus == 1) {
            PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
            jb.setPrinterId(defaultPrinter);
            jb.setTemplateId(defaultTemplateId);
            jb.setName(param.getPdfName());
            printJobs.add(jb);
            setResult(printJobs);
            return this.result;
        }
        StringBuilder errorMsg = this.result.getErrorMsg();
        if (0 == tplStatus) {
            errorMsgAppend(errorMsg, ResManager.loadKDString("当前模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_10", BOS_NOTEPRINT));
        } else if (2 == tplStatus) {
            errorMsgAppend(errorMsg, ResManager.loadKDString("当前模板已为禁用状态，请到【打印设置】重新选择模板。", "AbstractPrint_11", BOS_NOTEPRINT));
        } else if (3 == tplStatus) {
            errorMsgAppend(errorMsg, ResManager.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
        }
        return this.result;
    }

    /**
     * Tries, in this order, enabled complex conditions, then bill-type assignment from the base
     * setting, then the default template. It sets level 2 whenever one of these decides the
     * result, and otherwise leaves it at 0 so the scheme and the application default can still
     * run.
     */
    private TplMatcherResult buildResultForPC() {
        Map<String, Object> printSetting = context.getPrintSetting();
        List<PrintJob> pcJobs = new ArrayList<>(10);
        Object defaultPrinter = printSetting.get(PRINTERID);
        Object defaultTemplateId = printSetting.get(TEMPLATEID);
        Object defaultTemplate = printSetting.get(TEMPLATE);
        Object selectTpl = printSetting.get("selecttpl");
        Object complexSettingJson = printSetting.get(COMPLEXSETTING);
        Object baseSetting = printSetting.get(BASESETTING);
        boolean hasEnableComplexSetting = false;
        List<kd.bos.form.plugin.print.ComplexSettingItem> objs = new ArrayList<>(10);
        StringBuilder errorMsg = this.result.getErrorMsg();
        // A complex setting counts as active when at least one parsed item is enabled.
        if (!ObjectUtils.isEmpty(complexSettingJson)) {
            objs = getComplexSettingItems(complexSettingJson);
            hasEnableComplexSetting = objs.stream().anyMatch(p -> p.isEnable());
        }
        if (hasEnableComplexSetting) {
            this.result.setEndMatchLevel(2);
            //开启了条件
            List<kd.bos.form.plugin.print.ComplexSettingItem> availableFilterSetting = objs.stream().filter(p -> p.isEnable() && StringUtils.isNotBlank(p.getFiltertemplateid())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(availableFilterSetting)) {
                errorMsgAppend(errorMsg, ResManager.loadKDString("已启用打印的高级设置，但未设置打印模板，请到【打印设置】-【高级】中重新设置。", "AbstractPrint_14", BOS_NOTEPRINT));
                return errorResult();
            }
            // Condition jobs from the print setting carry no workflow parameters and use the
            // setting's printer.
            pcJobs = getPrintJobByFilter(availableFilterSetting, null, defaultPrinter);
            // Returns as soon as there are jobs or any message. Because errorMsg is shared, a
            // message recorded by an earlier stage also causes an early return here, even with no
            // job.
            if (!CollectionUtils.isEmpty(pcJobs) || errorMsg.length() != 0) {
                return setResult(pcJobs);
            }
            // No job and no message means no bill met the conditions. The message depends on
            // whether a type-2 item exists and whether it lacks a template.
            Optional<kd.bos.form.plugin.print.ComplexSettingItem> other = objs.stream().filter(o -> o.getFiltertype() == 2).findFirst();
            if (other.isPresent()) {
                kd.bos.form.plugin.print.ComplexSettingItem item = other.get();
                if (StringUtils.isBlank(item.getFiltertemplateid())) {
                    errorMsgAppend(errorMsg, ResManager.loadKDString("所选单据不符合过滤条件，并且类型为【其它】的条件没有设置打印模板，请检查单据或重新设置【打印设置】。", "AbstractPrint_12", BOS_NOTEPRINT));
                } else {
                    errorMsgAppend(errorMsg, ResManager.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印设置。", "AbstractPrint_13", BOS_NOTEPRINT));
                }
            } else {
                errorMsgAppend(errorMsg, ResManager.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印设置。", "AbstractPrint_13", BOS_NOTEPRINT));
            }
            return setResult(pcJobs);
        }
        if (ObjectUtils.isEmpty(baseSetting)) {
            //普通设置里找不到设置的模板
        } else {

            //单据分配处理
            boolean isContainBillType = isContainBillType();
            if (isContainBillType) {
                List<Object> printenablePKIds = getPrintEnablePKIds();
                // Messages from getPrintEnablePKIds, such as unaudited bills, a reached print
                // limit or disabled bill types, end matching at level 2 without any job.
                if (errorMsg.length() != 0) {
                    this.result.setEndMatchLevel(2);
                    return this.result;
                }
                if (!printenablePKIds.isEmpty()) {
                    pcJobs = getPrintJobByBillType(printenablePKIds);
                }
                if (errorMsg.length() != 0) {
                    this.result.setEndMatchLevel(2);
                    return this.result;
                }
                // Bill-type jobs end the stage. If no bill got a job and no message arose, the
                // code falls through to the default template below.
                if (!pcJobs.isEmpty()) {
                    this.result.setEndMatchLevel(2);
                    setResult(pcJobs);
                    return this.result;
                }
            }
        }

        // 找不到使用默认模板
        if (StringUtils.isBlank(defaultTemplateId)) {
            if (StringUtils.isBlank(defaultTemplate)) {
                defaultTemplate = selectTpl;
            }
            if (StringUtils.isNotBlank(defaultTemplate)) {
                Object templateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
                defaultTemplateId = templateId;
            }

        }
        // With no default template at all, the level stays 0 and pcJobs is empty, so the scheme
        // stage runs next.
        if (StringUtils.isNotBlank(defaultTemplateId)) {
            //默认模板处理
            this.result.setEndMatchLevel(2);
            int tplStatus = context.getTplStatus((String) defaultTemplateId);
            if (tplStatus == 1) {
                // The default-template job prints only the printable bills, so audit and
                // print-count filtering also apply here.
                List<Object> printenablePKIds = getPrintEnablePKIds();
                PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
                jb.setBillIds(printenablePKIds);
                jb.setPrinterId(defaultPrinter);
                jb.setTemplateId(defaultTemplateId);
                jb.setName(param.getPdfName());
                pcJobs.add(jb);
            } else if (tplStatus == 0) {
                // The deleted and disabled texts are added only when no other message exists. The
                // no-permission text is always offered to errorMsgAppend.
                if (errorMsg.length() == 0) {
                    errorMsgAppend(errorMsg, ResManager.loadKDString("当前模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_15", BOS_NOTEPRINT));
                }
            } else if (3 == tplStatus) {
                errorMsgAppend(errorMsg, ResManager.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
            } else {
                if (errorMsg.length() == 0) {
                    errorMsgAppend(errorMsg, ResManager.loadKDString("当前模板已为禁用状态，请到【打印设置】重新选择模板。", "AbstractPrint_16", BOS_NOTEPRINT));
                }
            }
        }
        return setResult(pcJobs);
    }

    /**
     * Brings unMatchBillIds in line with matchBillIds: unmatched ids are added and matched ids are
     * removed. Example: pkIds [1,2,3], matched {2}, list [2] becomes [1,3].
     */
    private void refreshUnMatchBillIds(List<Object> pkIds, Set<Object> matchBillIds, List<Object> unMatchBillIds) {
        for (Object id : pkIds) {
            boolean isMatch = matchBillIds.contains(id);
            if (!isMatch) {
                unMatchBillIds.add(id);
            } else {
                if (!CollectionUtils.isEmpty(unMatchBillIds) && unMatchBillIds.contains(id)) {
                    unMatchBillIds.remove(id);
                }
            }
        }
    }

    /**
     * 按单据类型匹配模板
     *
     * @param pkids
     * @return java.util.List<kd.bos.print.PrintJob>
     */
    private List<PrintJob> getPrintJobByBillType(List<Object> pkids) {
        List<PrintJob> bJobs = new ArrayList<>(10);
        Map<String, Object> printSetting = context.getPrintSetting();
        Map<Long, DynamicObject> billTypeObjCache = context.getBillTypeObjCache();
        Map<Object, Long> billidToBillTypeId = context.getBillIdToBillTypeId();
        PrintTemplateMatcher printTemplateMatcher = new PrintTemplateMatcher(printSetting, billTypeObjCache, billidToBillTypeId, true);
        Map<Object, List<Object>> tplBillIdMap = new HashMap<>(16);
        for (Object pkid : pkids) {
            Object templateId = printTemplateMatcher.getTemplateBySetting(pkid);
            // isBlank is applied to an Object here, so a template id of any type is accepted as
            // long as it is not blank.
            if (StringUtils.isBlank(templateId)) {
                templateId = printTemplateMatcher.getTemplateByDefault(pkid);
            }
            if (StringUtils.isBlank(templateId)) {
                templateId = context.getDefaultTemplateId();
            }
            if (StringUtils.isNotBlank(templateId)) {
                int tplStatus = context.getTplStatus(String.valueOf(templateId));
                StringBuilder errorMsg = result.getErrorMsg();
                if (tplStatus == 1) {
                    if (tplBillIdMap.containsKey(templateId)) {
                        tplBillIdMap.get(templateId).add(pkid);
                    } else {
                        List<Object> pks = new ArrayList<>(1);
                        pks.add(pkid);
                        tplBillIdMap.put(templateId, pks);
                    }
                } else {
                    addErrMsgByTplStatus(tplStatus, errorMsg);
                }
            }
        }
        for (Map.Entry<Object, List<Object>> entry : tplBillIdMap.entrySet()) {
            PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
            jb.setBillIds(entry.getValue());
            jb.setTemplateId(entry.getKey());
            jb.setName(param.getPdfName());
            jb.setPrinterId(context.getDefaultPrinter());
            bJobs.add(jb);
        }
        return bJobs;
    }

    /**
     * 是否是支持单据分配的场景
     *
     * @return boolean
     */
    protected boolean isContainBillType() {
        ViewType viewType = param.getViewType();
        //只支持单据与列表处理
        if (viewType != ViewType.BILL && viewType != ViewType.LIST) {
            return false;
        }
        BillEntityType billDT = (BillEntityType) EntityMetadataCache.getDataEntityType(param.getEntityId());
        return StringUtils.isNotBlank(billDT.getBillType());
    }

    /**
     * 按打印条件过滤pkids
     *
     * @param printCondition 打印条件
     * @return java.util.List<java.lang.Object>
     */
    public List<Object> filterByBillParameterCondition(String printCondition) {
        if (StringUtils.isBlank(printCondition)) {
            return param.getPkIds();
        }

        String entityId = param.getEntityId();
        FilterCondition filterCondition = SerializationUtils.fromJsonString(printCondition, FilterCondition.class);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
        FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
        filterBuilder.buildFilter(true);
        QFilter qfFormBillParameter = filterBuilder.getQFilter();
        if (qfFormBillParameter != null) {
            List<Object> pkIds = param.getPkIds();
            QFilter[] filters = new QFilter[]{qfFormBillParameter, new QFilter(dt.getPrimaryKey().getName(), "in", pkIds)};
            Map<Object, DynamicObject> filterObjs = BusinessDataServiceHelper.loadFromCache(entityId, filters);
            List<Object> filterPkList = new ArrayList<>(10);
            Set<Object> idSet = filterObjs.keySet();
            for (Object pkId : pkIds) {
                if (idSet.contains(pkId)) {
                    filterPkList.add(pkId);
                }
            }
            param.setPkIds(filterPkList);
        }
        return param.getPkIds();
    }

    /**
     * Returns null when the context has no bill parameter object.
     */
    public String getBillParameterCondition() {
        DynamicObject obj = context.getBillParameter();
        if (obj == null) {
            return null;
        }
        return obj.getString("printconditionvalue");
    }

    /**
     * 过滤掉有单据状态，没有设置启用的 单据类型的pkid
     *
     * @return java.util.List<java.lang.Object>
     */
    private List<Object> getPrintEnablePKIds() {
        ViewType viewType = param.getViewType();
        // 实体id
        String entityTypeId = param.getEntityId();
        BillEntityType billDT = (BillEntityType) EntityMetadataCache.getDataEntityType(entityTypeId);
        String billTypeFieldKey = billDT.getBillType();
        String billStatusFieldKey = billDT.getBillStatus();
        String printCondition = getBillParameterCondition();
        if (StringUtils.isNotBlank(printCondition)) {
            return filterByBillParameterCondition(printCondition);
        } else {
            if (StringUtils.isBlank(billStatusFieldKey) || StringUtils.isBlank(billTypeFieldKey)) {
                // 没有属性不做处理
                return param.getPkIds();
            }
            if (viewType != ViewType.LIST && viewType != ViewType.BILL) {
                return param.getPkIds();
            }
        }
        return filterPkIdByBillType(billDT, billTypeFieldKey);
    }

    /**
     * Walks the context's bill data map, not param's id list, so both which bills are checked and
     * their order come from that map. Bills without a bill type or a status always pass. When
     * ConfigConstUtil.isNewTenantOfVersion(7) holds, the checks are skipped and all pk ids pass.
     */
    private List<Object> filterPkIdByBillType(BillEntityType billDT, String billTypeFieldKey) {
        if (ConfigConstUtil.isNewTenantOfVersion(7)) {
            return param.getPkIds();
        }
        List<Object> printEnableIds = new ArrayList<>(10);
        Map<Object, String> pkStatusMap = context.getBillPkAndStatusMap();
        Map<Object, DynamicObject> billDataMap = context.getBillDataMap();
        Set<Object> pks = new HashSet<>(10);
        for (Map.Entry<Object, DynamicObject> entry : billDataMap.entrySet()) {
            Object pkValue = entry.getKey();
            DynamicObject dynamicObject = entry.getValue();
            DynamicObject billTypeDy = dynamicObject.getDynamicObject(billTypeFieldKey);
            String billStatus = pkStatusMap.get(pkValue);
            String billNo = dynamicObject.getString(billDT.getBillNo());

            // 去重
            if (pks.contains(pkValue)) {
                continue;
            }
            pks.add(pkValue);
            // 没有单据状态和类型的 无法受启用属性影响
            if (billTypeDy != null && !StringUtils.isBlank(billStatus)
                    // 没启用校验
                    && !isBillPrintEnable((Long) billTypeDy.getPkValue(), billStatus, pkValue, billNo)) {
                continue;
            }
            if (printEnableIds.contains(pkValue)) {
                continue;
            }
            printEnableIds.add(pkValue);
        }
        // 首先提示因单据类型未启用相关提示
        addUnEnableBillTypeTips();
        buildBillTypeErrorMsg();
        return printEnableIds;
    }

    /**
     * Joins the collected bill type names and bill numbers with "、" inside quotes and fills them
     * into the print-after-audit message. The sets are HashSets, so the order of the names is not
     * fixed. If the resulting text is already in errorMsg, nothing is added.
     */
    private void buildBillTypeErrorMsg() {
        if (!CollectionUtils.isEmpty(billTypeErrMsgMap)) {
            Set<String> billType = billTypeErrMsgMap.get("billType");
            Set<String> billNo = billTypeErrMsgMap.get("billNo");
            String billTypeS = "";
            String billNoS = "";
            if (!CollectionUtils.isEmpty(billType)) {
                String msg = ResManager.loadKDString("单据类型", "AbstractPrint_46", BOS_NOTEPRINT);
                billTypeS = msg + "“" + String.join("、", billType) + "“";
            }
            if (!CollectionUtils.isEmpty(billNo)) {
                String msg = ResManager.loadKDString("单据", "AbstractPrint_47", BOS_NOTEPRINT);
                billNoS = msg + "“" + String.join("、", billNo) + "“";
            }
            StringBuilder errorMsg = result.getErrorMsg();
            String tipMsg = String.format(ResManager.loadKDString("%1$s设置了“审核后打印”，而%2$s未审核。", "AbstractPrint_18", BOS_NOTEPRINT), billTypeS, billNoS);
            if (errorMsg.toString().contains(tipMsg)) {
                return;
            }
            errorMsgAppend(errorMsg, tipMsg);
        }
    }

    /**
     * 单据启用以及打印次数判断
     *
     * @param billTypeId   单据类型
     * @param billStatus   单据状态
     * @param pkId         单据id
     * @param billNo       单据编码
     * @return boolean
     */
    private boolean isBillPrintEnable(Long billTypeId, String billStatus, Object pkId, String billNo) {
        Map<Long, DynamicObject> billTypeObjCache = context.getBillTypeObjCache();
        if (CollectionUtils.isEmpty(billTypeObjCache)) {
            return true;
        }
        DynamicObject billTypeObj = billTypeObjCache.get(billTypeId);
        if (billTypeObj == null) {
            log.error("单据类型不存在！ 主键：" + billTypeId + " 对应的单据类型对象不存在");
            return true;
        }
        if (StringUtils.isBlank(billStatus)) {
            return true;
        }
        boolean printAfterAudit = billTypeObj.getBoolean("printafteraudit");
        boolean controlPrintCount = billTypeObj.getBoolean("controlprintcount");
        int maxPrintCount = billTypeObj.getInt("maxprintcount");
        OperateOption option = param.getOption();
        // The audit check runs only when the option variable BOS_AUDIT_OPENCUSTOMCHECKAUDIT is
        // "0", which is also its default when the variable is missing.
        String bosAuditOpencustomCheckAudit = option.getVariableValue("BOS_AUDIT_OPENCUSTOMCHECKAUDIT", "0");
        StringBuilder errorMsg = result.getErrorMsg();
        String name = "";
        ILocaleString localeString = billTypeObj.getLocaleString("name");
        if (localeString != null && localeString.getLocaleValue() != null) {
            name = localeString.getLocaleValue();
        }
        if ("0".equals(bosAuditOpencustomCheckAudit) && printAfterAudit) {
            String customAuditValue = option.getVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", AUDIT);
            boolean match;
            // A value of "c" or "C" takes this branch and needs the audited status "C". Any other
            // value is read as a comma-separated list of statuses.
            if (AUDIT.equalsIgnoreCase(customAuditValue)) {
                match = AUDIT.equals(billStatus);
            } else {
                String[] customAuditArr = customAuditValue.split(",");
                match = isContainInCustomAuditArr(customAuditArr, billStatus);
            }
            if (!match) {
                // Records the bill type name and bill number for the combined message instead of
                // appending a text per bill.
                Set<String> typeSet = billTypeErrMsgMap.get("billType");
                if (CollectionUtils.isEmpty(typeSet)) {
                    typeSet = new HashSet<>(10);
                    typeSet.add(name);
                    billTypeErrMsgMap.put("billType", typeSet);
                } else {
                    typeSet.add(name);
                }
                Set<String> billNoSet = billTypeErrMsgMap.get("billNo");
                if (CollectionUtils.isEmpty(billNoSet)) {
                    billNoSet = new HashSet<>(10);
                    billNoSet.add(billNo);
                    billTypeErrMsgMap.put("billNo", billNoSet);
                } else {
                    billNoSet.add(billNo);
                }
                return false;
            }
        }
        if (controlPrintCount) {
            // Counts logged prints for this bill. Example: a maximum of 3 and 3 log rows blocks
            // printing. A maximum of 0 with the control on blocks every bill, since the count is
            // never below 0.
            if (maxPrintCount <= currentPrintCount(pkId)) {
                String msg = String.format(ResManager.loadKDString("单据类型“%1$s”中设置了“最大打印次数”%2$s次，当前单据“%3$s”已到达最大打印次数。", "AbstractPrint_45", BOS_NOTEPRINT),
                        name, maxPrintCount, billNo);
                errorMsgAppend(errorMsg, msg);
                return false;
            }
        }
        return true;
    }

    /**
     * 添加未启用的单据类型提示
     */
    private void addUnEnableBillTypeTips() {
        Set<String> unEnableBillType = context.getUnEnableBillType();
        if (!unEnableBillType.isEmpty()) {
            result.getErrorMsg().append(String.format(ResManager.loadKDString("单据类型%s已经被禁用。", "AbstractPrint_42", BOS_NOTEPRINT), StringUtils.join(unEnableBillType.toArray(), "，")));
        }
    }

    /**
     * 自定义属性值是否存在该集合中
     *
     * @param arr
     * @param billStatus
     * @return boolean
     */
    private static boolean isContainInCustomAuditArr(String[] arr, String billStatus) {
        if (arr == null || arr.length == 0) {
            return false;
        }
        for (String s : arr) {
            if (billStatus != null && billStatus.equals(s)) {
                return true;
            }
            if (s == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前打印次数
     *
     * @param pkid 获取单据打印次数
     * @return int
     */
    private int currentPrintCount(Object pkid) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter("bizobjid", "=", pkid.toString()),
        };
        DynamicObjectCollection printCount = QueryServiceHelper.query(FORMID_PRINTLOG, "id", qFilters);
        return printCount != null ? printCount.size() : 0;
    }

    /**
     * Accepts either a JSON string or an object that is serialized to JSON first, and parses it
     * into a list of condition items.
     */
    private List<kd.bos.form.plugin.print.ComplexSettingItem> getComplexSettingItems(Object complexSettingJson) {
        List<kd.bos.form.plugin.print.ComplexSettingItem> objs;
        if (complexSettingJson instanceof String) {
            objs = SerializationUtils.fromJsonStringToList(complexSettingJson.toString(), kd.bos.form.plugin.print.ComplexSettingItem.class);
        } else {
            objs = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSettingJson), kd.bos.form.plugin.print.ComplexSettingItem.class);
        }
        return objs;
    }

    /**
     * 按条件过滤单据 并构造打印作业
     *
     * @param objs           complexSetting
     * @param wfParams
     * @param defaultPrinter
     * @return java.util.List<kd.bos.print.PrintJob>
     */
    private List<PrintJob> getPrintJobByFilter(List<kd.bos.form.plugin.print.ComplexSettingItem> objs, Map<String, Object> wfParams, Object defaultPrinter) {

        List<PrintJob> fJobs = new ArrayList<>();
        String entityTypeId = param.getEntityId();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityTypeId);
        Iterator<kd.bos.form.plugin.print.ComplexSettingItem> iterator = objs.iterator();
        List<Object> pkIds = param.getPkIds();
        StringBuilder errorMsg = result.getErrorMsg();
        while (iterator.hasNext()) {
            //过滤器条件匹配
            kd.bos.form.plugin.print.ComplexSettingItem item = iterator.next();
            Object filterConditionJson = item.getFiltercondition();
            if (StringUtils.isBlank(filterConditionJson)) {
                continue;
            }
            if (item.getFiltertype() != 1) {
                continue;
            }
            String tplId = item.getFiltertemplateid();
            int tplStatus = context.getTplStatus(tplId);
            if (0 == tplStatus) {
                errorMsgAppend(errorMsg, ResManager.loadKDString("当前条件设置的打印模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_19", BOS_NOTEPRINT));
                continue;
            } else if (2 == tplStatus) {
                errorMsgAppend(errorMsg, ResManager.loadKDString("当前条件设置的打印模板为禁用状态，请到【打印设置】重新选择模板。", "AbstractPrint_21", BOS_NOTEPRINT));
                continue;
            } else if (3 == tplStatus) {
                errorMsgAppend(errorMsg, ResManager.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
                continue;
            }

            FilterCondition filterCondition = getFilterCondition(filterConditionJson);


            //构造FilterBuilder
            FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
            filterBuilder.setTimeService(new TimeService());
            filterBuilder.setUserService(new UserService());
            filterBuilder.buildFilter(true);
            String pkName = dt.getPrimaryKey().getName();
            // As in the condition stage, a bill satisfying several items is placed in several
            // jobs.
            QFilter[] filters = new QFilter[]{filterBuilder.getQFilter(), new QFilter(pkName, "in", pkIds)};
            Map<Object, DynamicObject> filterObjs = BusinessDataServiceHelper.loadFromCache(entityTypeId, filters);
            if (filterObjs.size() > 0) {
                PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
                List<Object> billIds = new ArrayList<>(filterObjs.keySet());
                jb.setBillIds(billIds);
                jb.setPrinterId(defaultPrinter);
                jb.setTemplateId(tplId);
                jb.setName(param.getPdfName());
                jb.setWorkFlowParams(wfParams);
                fJobs.add(jb);
            }
            //添加不可见模板
            if (filterObjs.size() < pkIds.size()) {
                this.result.getInvisibleFilterTemplateId().add(item.getFiltertemplateid());
            }
        }
        Optional<kd.bos.form.plugin.print.ComplexSettingItem> other = objs.stream().filter(o -> o.getFiltertype() == 2).findFirst();
        if (other.isPresent()) {
            kd.bos.form.plugin.print.ComplexSettingItem item = other.get();
            String tplId = item.getFiltertemplateid();
            if (StringUtils.isNotBlank(tplId)) {
                int tplStatus = context.getTplStatus(tplId);
                if (0 == tplStatus) {
                    errorMsgAppend(errorMsg, ResManager.loadKDString("当前条件设置的打印模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_19", BOS_NOTEPRINT));
                } else if (2 == tplStatus) {
                    errorMsgAppend(errorMsg, ResManager.loadKDString("当前条件设置的打印模板为禁用状态，请到【打印设置】重新选择模板。", "AbstractPrint_21", BOS_NOTEPRINT));
                } else if (3 == tplStatus) {
                    errorMsgAppend(errorMsg, ResManager.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
                } else {
                    // The leftover bills are those in neither these jobs nor jobs already in
                    // result. If every bill matched, no type-2 job is built.
                    Set<Object> matchBillIds = getMatchBillIds(fJobs);
                    List<Object> otherMatchIds = new ArrayList<>();
                    for (Object id : pkIds) {
                        boolean isMatch = matchBillIds.contains(id);
                        if (!isMatch) {
                            otherMatchIds.add(id);
                        }
                    }
                    if (!otherMatchIds.isEmpty()) {
                        PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
                        jb.setBillIds(otherMatchIds);
                        jb.setPrinterId(defaultPrinter);
                        jb.setTemplateId(tplId);
                        jb.setName(param.getPdfName());
                        fJobs.add(jb);
                    }
                }
            }
        } else {
            //没有兜底的情况
            Set<Object> matchBillIds = getMatchBillIds(fJobs);
            List<Object> unMatchBillIds = this.result.getUnMatchBillIds();
            refreshUnMatchBillIds(pkIds, matchBillIds, unMatchBillIds);
        }
        // 刷新模板可见性状态
        for (PrintJob fJob : fJobs) {
            String tplId = String.valueOf(fJob.getTemplateId());
            this.result.getMatchFilterTemplateId().add(tplId);
        }
        this.result.getUnUseTempIds().addAll(this.result.getInvisibleFilterTemplateId());
        return fJobs;
    }


    /**
     * Returns the union of the bill ids in the given jobs and in the jobs already stored in
     * result.
     */
    public Set<Object> getMatchBillIds(List<PrintJob> fJobs) {
        Set<Object> matchBillIds = new HashSet<>(16);
        fJobs.forEach(job -> matchBillIds.addAll(job.getBillIds()));
        List<PrintJob> matchPrintJob = result.getMatchPrintJob();
        matchPrintJob.forEach(j -> matchBillIds.addAll(j.getBillIds()));

        return matchBillIds;
    }

    /**
     * 按打印方案匹配模板
     *
     * @return kd.bos.print.matchtpl.TplMatcherResult
     */
    private TplMatcherResult buildResultByScheme() {
        if (checkMatcherEnd()) {
            return this.result;
        }
        if (!ConfigConstUtil.isNewTenantOfVersion(7)) {
            DynamicObject preferenceScheme = context.getEnableScheme();
            if (preferenceScheme == null) {
                return errorResult();
            }
            this.result.setEndMatchLevel(3);
            List<PrintJob> jobs = new ArrayList<>(10);
            // The scheme supplies the printer and four workflow options, which are attached to
            // every job this stage builds from its template or conditions.
            Object printer = preferenceScheme.get("defaulcloudprinter_id");
            Object template = preferenceScheme.get("defaulttemplate");
            Map<String, Object> wfParams = new HashMap<>();
            wfParams.put("approveline", preferenceScheme.get("approveline"));
            wfParams.put("ordertype", preferenceScheme.get("ordertype"));
            wfParams.put("includesubmit", preferenceScheme.get("includesubmit"));
            wfParams.put("includeimage", preferenceScheme.get("includeimage"));
            StringBuilder errorMsg = this.result.getErrorMsg();
            DynamicObjectCollection complexSetting = preferenceScheme.getDynamicObjectCollection(COMPLEXSETTING);
            // Without condition rows, the scheme's default template prints all pk ids in one job,
            // but only if the template is set and its status is 1; otherwise the stage ends at
            // level 3 with only a message.
            if (complexSetting.isEmpty()) {
                // 构造默认模板
                if (ObjectUtils.isEmpty(template)) {
                    errorMsgAppend(errorMsg, ResManager.loadKDString("已配置打印方案，但未设置打印模板，请重新设置。", "AbstractPrint_24", BOS_NOTEPRINT));
                    return errorResult();
                }
                int tplStatus = context.getTplStatus(template.toString());
                if (tplStatus != 1) {
                    addErrMsgByTplStatus(tplStatus, errorMsg);
                    return errorResult();
                }
                PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
                jb.setBillIds(param.getPkIds());
                jb.setPrinterId(printer);
                jb.setTemplateId(template);
                jb.setName(param.getPdfName());
                jb.setWorkFlowParams(wfParams);
                jobs.add(jb);
                return setResult(jobs);
            }
            boolean isExistEnableFilter = false;
            List<kd.bos.form.plugin.print.ComplexSettingItem> filters = new ArrayList<>(10);
            // Any checked row sets isExistEnableFilter, but only checked rows with a template
            // become condition items. Example: one checked row without a template and no others
            // leads to the misconfiguration message below.
            for (Iterator iterator = complexSetting.iterator(); iterator.hasNext(); ) {
                DynamicObject complexItemObj = (DynamicObject) iterator.next();
                String filterTemplateId = complexItemObj.getString("filtertemplateid");
                boolean isEnable = complexItemObj.getBoolean("ischecked");
                if (isEnable) {
                    isExistEnableFilter = true;
                }
                if (!isEnable || StringUtils.isBlank(filterTemplateId)) {
                    continue;
                }
                kd.bos.form.plugin.print.ComplexSettingItem item = new kd.bos.form.plugin.print.ComplexSettingItem();
                item.setEnable(true);
                //设置过滤条件
                item.setFiltercondition(complexItemObj.getString("filtercondition"));
                item.setFiltername(complexItemObj.getString("filtername"));
                item.setFiltertemplateid(complexItemObj.getString("filtertemplateid"));
                item.setFiltertype(complexItemObj.getInt("filtertype"));
                filters.add(item);
            }
            if (!filters.isEmpty()) {
                jobs = getPrintJobByFilter(filters, wfParams, printer);
                // Condition jobs that are empty without any message mean the bills were filtered
                // out. If messages exist, the possibly empty job list is stored as is.
                if (jobs.isEmpty() && errorMsg.length() == 0) {
                    errorMsgAppend(errorMsg, ResManager.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印方案。", "AbstractPrint_32", BOS_NOTEPRINT));
                    return errorResult();
                }
                return setResult(jobs);
            }
            if (isExistEnableFilter) {
                errorMsgAppend(errorMsg, ResManager.loadKDString("打印方案中存在已启用但未设置模板的过滤条件，请检查并进行设置。", "AbstractPrint_25", BOS_NOTEPRINT));
                return errorResult();
            }
            // When no row is checked, the scheme's default template is used without a status
            // check.
            PrintJob jb = new PrintJob(param.getPageId(), param.getEntityId());
            jb.setBillIds(param.getPkIds());
            jb.setPrinterId(printer);
            jb.setTemplateId(template);
            jb.setName(param.getPdfName());
            jb.setWorkFlowParams(wfParams);
            jobs.add(jb);
            setResult(jobs);
            return this.result;
        }
        return this.result;
    }

    /**
     * Appends to the result's existing non-empty list. Otherwise it adopts the given list itself,
     * so later appends go into the caller's list object.
     */
    private TplMatcherResult setResult(List<PrintJob> jobs) {
        List<PrintJob> printJob = result.getMatchPrintJob();
        if (!CollectionUtils.isEmpty(printJob)) {
            printJob.addAll(jobs);
        } else {
            printJob = jobs;
        }
        result.setMatchPrintJob(printJob);
        return result;
    }

    /**
     * Replaces the job list with an empty one and leaves the end level unchanged.
     */
    private TplMatcherResult errorResult() {
        result.setMatchPrintJob(new ArrayList<>(0));
        return result;
    }


    /**
     * True when a template id is set, the base setting is non-empty, or the complex setting parses
     * to at least one enabled item.
     */
    private boolean isExistUserSetting(Map<String, Object> printSetting) {
        boolean isExistUserSetting = printSetting.containsKey(TEMPLATEID) && StringUtils.isNotBlank(printSetting.get(TEMPLATEID));
        if (isExistUserSetting) {
            return true;
        }

        if (printSetting.containsKey(BASESETTING) && !ObjectUtils.isEmpty(printSetting.get(BASESETTING))) {
            return true;
        }

        if (!printSetting.containsKey(COMPLEXSETTING)) {
            return false;
        }
        Object complexSetting = printSetting.get(COMPLEXSETTING);
        if (ObjectUtils.isEmpty(complexSetting)) {
            return false;
        }
        List<kd.bos.form.plugin.print.ComplexSettingItem> objs;
        if (complexSetting instanceof String) {
            objs = SerializationUtils.fromJsonStringToList(complexSetting.toString(), kd.bos.form.plugin.print.ComplexSettingItem.class);
        } else {
            objs = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSetting), kd.bos.form.plugin.print.ComplexSettingItem.class);
        }
        isExistUserSetting = objs.stream().anyMatch(kd.bos.form.plugin.print.ComplexSettingItem::isEnable);
        return isExistUserSetting;
    }


    /**
     * Same test as the first check in isExistUserSetting.
     */
    private boolean isExistDefTpl(Map<String, Object> printSetting) {
        return printSetting.containsKey(TEMPLATEID) && StringUtils.isNotBlank(printSetting.get(TEMPLATEID));
    }

    public TplMatcherParam getParam() {
        return param;
    }

    public void setParam(TplMatcherParam param) {
        this.param = param;
    }

    /**
     * Keeps param, including any pk ids narrowed by filterByBillParameterCondition, but discards
     * the result and context. billTypeErrMsgMap and errorMsgSet keep their contents.
     */
    public void reset() {
        result = new TplMatcherResult();
        context = new TplMatcherContext();
        context.setParam(param);
    }
}
