// Stand-in for the platform's proxy of a report view's plug-ins.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

public class ReportViewPluginProxy extends FormViewPluginProxy {

    public ReportViewPluginProxy(List<IFormPlugin> plugIns) {
        super(plugIns);
    }

    /** Lets the report plug-ins change the columns; the stand-in's plug-ins have no such event, so the columns stay. */
    public void fireAfterCreateColumn(String listKey, List<AbstractReportColumn> columns, Object queryParam, Object otherParam) {
    }
}
