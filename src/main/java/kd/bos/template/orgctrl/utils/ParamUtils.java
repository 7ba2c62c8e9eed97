/*
 * Exposes the print template organization-isolation switch as an SDK-public method that delegates
 * directly to PrintParamUtils.
 */
package kd.bos.template.orgctrl.utils;

import kd.bos.print.business.utils.PrintParamUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 参数工具类
 *
 */
@SdkPublic
public class ParamUtils {
    /**
     * 校验模板组织隔离参数是否勾选
     * @return true：勾选；false：未勾选
     */
    public static boolean isTemplateOrgIsolated() {
        return PrintParamUtils.isTemplateOrgIsolated();
    }
}
