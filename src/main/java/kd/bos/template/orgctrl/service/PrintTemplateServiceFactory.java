/*
 * Supplies the print template service: each getService call returns a new
 * PrintTemplateServiceImpl, and the private constructor blocks instantiation.
 */
package kd.bos.template.orgctrl.service;

import kd.sdk.annotation.SdkPublic;

/**
 * 打印模板服务工厂类
 */
@SdkPublic
public class PrintTemplateServiceFactory {

    private PrintTemplateServiceFactory(){}

    /**
     * 获取打印模板服务类
     *
     * @return 模板配置实例
     */
    public static IPrintTemplateService getService() {
        return new PrintTemplateServiceImpl();
    }
}
