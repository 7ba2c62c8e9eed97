// Stand-in for the platform's default operation of a dynamic form, bill or list.
package kd.bos.form.operate;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.PrintMetadata;

public class DefaultDynamicFormOperate extends FormOperate {

    /** The data provider of an old-template print; an operation that prints old templates supplies it. */
    @SuppressWarnings("rawtypes")
    public IPrintDataProvider createDataProvider(String type, String pageId, MainEntityType entityType,
            PrintMetadata printMeta) {
        return null;
    }
}
