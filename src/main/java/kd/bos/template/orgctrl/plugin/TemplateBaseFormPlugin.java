package kd.bos.template.orgctrl.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 模板组织管控表单插件基类
 */
public class TemplateBaseFormPlugin extends AbstractFormPlugin {
}
