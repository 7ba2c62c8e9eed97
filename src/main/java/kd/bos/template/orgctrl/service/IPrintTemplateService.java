package kd.bos.template.orgctrl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.template.orgctrl.model.PrintTemplateInfo;
import kd.bos.template.orgctrl.model.TemplateInfo;

/**
 * 打印模板服务接口
 */
public interface IPrintTemplateService {

    /**
     * 获取当前用户拥有明细权的打印模板信息
     *
     * @param billFormId 单据标识，当前表单标识
     * @return 打印模板数据列表，每个模板内容包含tempalteName, templateNumber, templateId, templateNo
     */
    List<Map<String, String>> getUserPermPrintTemplates(final String billFormId);

    /**
     * 获取当前用户拥有明细权的打印信息，新旧 对象列表
     *
     * @param billFormId 单据标识，当前表单标识
     * @return 打印模板数据列表，每个模板内容包含metaId，name
     */
    List<Map<String, Object>> getUserPermPrintTemplateList(final String billFormId);

    /**
     * 获取当前用户拥有明细权的打印信息，新旧 map集合
     *
     * @param billFormId 单据标识，当前表单标识
     * @return 打印模板数据Map集合，key: metaId，value: name
     */
    @Deprecated
    Map<String, String> getUserPermPrintTemplateMap(final String billFormId);

    /**
     * 获取当前用户拥有明细权的打印信息，新旧 map集合
     *
     * @param billFormId 单据标识，当前表单标识
     * @param appId      应用id
     * @return 打印模板数据Map集合，key: metaId，value: name
     */
    default Map<String, String> getUserPermPrintTemplateMap(final String billFormId, final String appId) {
        // Default for implementations without app scoping: an empty map, so callers never see null
        // and treat it as "no permitted templates".
        return new HashMap<>(0);
    }

    /**
     * 获取当前用户拥有明细权的打印信息，按业务类型biztype拆分结果
     *
     * @param billFormId     单据标识，当前表单标识
     * @param appId          应用id
     * @param includeBizType 是否包含业务类型
     * @return 业务类型为0与为1的打印模板数据Map集合，key: metaId，value: name
     */
    default Tuple<Map<String, String>, Map<String, String>> getUserPermPrintTemplateMap(final String billFormId,
                                                        final String appId, final boolean includeBizType) {
        // Default returns null rather than an empty tuple, so callers of an implementation that
        // does not override this must null-check before reading either map.
        return null;
    }


    /**
     * 获取当前用户拥有明细权的打印信息，旧版 Map集合
     *
     * @param billFormId 单据标识，当前表单标识
     * @return 打印模板数据Map集合，key: metaId，value: name
     */
    @Deprecated
    Map<String, String> getUserPermOldPrintTemplateMap(final String billFormId);

    /**
     * 获取当前用户拥有明细权的打印信息，旧版 Map集合
     *
     * @param billFormId 单据标识，当前表单标识
     * @param appId      应用id
     * @return 打印模板数据Map集合，key: metaId，value: name
     */
    default Map<String, String> getUserPermOldPrintTemplateMap(final String billFormId, final String appId) {
        // Default for old-style templates scoped by app: an empty map, meaning no permitted
        // templates.
        return new HashMap<>(0);
    }

    /**
     * 获取当前用户拥有明细权的打印信息，新版打印模板列表信息
     *
     * @param billFormId 单据标识，当前表单标识
     * @return 打印模板数据列表，每个模板内容包含metaId，name
     */
    @Deprecated
    List<Map<String, Object>> getUserPermNewPrintTemplates(final String billFormId);

    /**
     * 获取当前用户拥有明细权的打印信息，新版打印模板列表信息
     *
     * @param billFormId 单据标识，当前表单标识
     * @return 打印模板数据map集合，key: metaId，value: name
     */
    @Deprecated
    Map<String, String> getUserPermNewPrintTemplateMap(final String billFormId);

    /**
     * 判断用户是否有明细权
     *
     * @param billFormId 单据标识，当前表单标识
     * @param templateId 模板标识，当前打印模板标识
     * @return true 有明细权，false 无明细权
     */
    @Deprecated
    boolean checkUserHaveTemplate(final String billFormId, final String templateId);

    /**
     * 获取打印模板配置
     *
     * @param userId 用户id
     * @param formId 表单标识
     * @return 用户配置
     */
    default PrintTemplateInfo getPrintTemplate(final Long userId, final String formId) {
        // Default returns an empty config with no form id, language, printer or template list set.
        return new PrintTemplateInfo();
    }

    /**
     * 返回表单下的打印模板，包含新旧模板
     *
     * @param formId     表单标识
     * @param includeNew 是否包含新模板
     * @return tplList 所选表单下的可用模板列表
     */
    default List<TemplateInfo> getTemplates(String formId, Boolean includeNew) {
        // Default yields an empty, modifiable list when an implementation does not list form
        // templates.
        return new ArrayList<>(0);
    }


    /**
     * 返回表单下的打印模板，包含新旧模板
     *
     * @param formId         表单标识
     * @param includeNew     是否包含新模板
     * @param includeBizType 是否设置业务类型
     * @return tplList 所选表单下的可用模板列表
     */
    default List<TemplateInfo> getTemplates(String formId, Boolean includeNew, boolean includeBizType) {
        // Same empty default as the two-argument form; the biz type flag is ignored here.
        return new ArrayList<>(0);
    }
}
