// Stand-in for the platform's print service helper.
package kd.bos.servicehelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

public class PrintServiceHelper {
    /** The entity number behind a form (a list or report form prints its entity's templates); the form itself otherwise. */
    public static String getRealBillFormId(String formId) {
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        AbstractMetadata meta = id == null ? null : MetadataDao.readMeta(id, MetaCategory.Form);
        if (meta instanceof FormMetadata && ((FormMetadata) meta).getEntityId() != null) {
            String entityNumber = MetadataDao.getNumberById(((FormMetadata) meta).getEntityId());
            return entityNumber == null ? formId : entityNumber;
        }
        return formId;
    }

    /** Copies the print template design srcFormId as a new design (number, name) in the app and unit; success and formid. */
    public static Map<String, Object> copyPrintMetadata(String srcFormId, String bizAppId, String bizUnitId, String number,
            LocaleString name) {
        DynamicObject src = QueryServiceHelper.queryOne("bos_formmeta", "entityid,modeltype", new QFilter[]{new QFilter("id", "=", srcFormId)});
        if (src == null) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", Boolean.FALSE);
            result.put("message", "source template " + srcFormId + " not found");
            return result;
        }
        Map<String, Object> page = new HashMap<>();
        page.put("entityId", src.getString("entityid"));
        page.put("id", number);
        page.put("name", name);
        page.put("modelType", src.getString("modeltype"));
        return DevportalUtil.buildNewPage(page, bizAppId, bizUnitId, null, false);
    }

    /** A sample file of the template without bill data (the stand-in renders no layout); its temp URL. */
    public static String createSamplePdfUrl(String pageId, String formId, String templateFormId) {
        byte[] data = ("sample of template " + templateFormId + ", form " + formId).getBytes(StandardCharsets.UTF_8);
        return PrintFileUtil.byteToTempUrl(templateFormId + ".pdf", null, formId, data);
    }
}
