package kd.bos.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * Plays the host for a print preview: a user of an org opens the list of a bill entity with three bills, selects
 * two and runs the operation "printpreview"; the entity has two templates in the template manage tool, one of
 * them the default. Prints what the user would see.
 */
public class PrintPreviewExample {

    public static void main(String[] args) throws IOException {
        // The shown code reads only the user name back, in the PDF footer's print-user text; the
        // other values stand in for a signed-in user of org 100.
        RequestContext ctx = RequestContext.getOrCreate();
        ctx.setUserId("1001");
        ctx.setUserName("demo user");
        ctx.setOrgId(100L);
        ctx.setTenantId("demo");
        ctx.setLang(Lang.zh_CN);
        sql("INSERT INTO bos_org (id, number, name) VALUES (?, ?, ?)", 100L, "HQ", "Head office");

        // the bill entity and its bills; bills of up to 10 rows print without the progress form
        sql("CREATE TABLE demo_saleorder (id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus CHAR(1), "
                + "billtype BIGINT, printcount INT)");
        for (long i = 1; i <= 3; i++) {
            sql("INSERT INTO demo_saleorder (id, billno, billstatus, printcount) VALUES (?, ?, 'C', 0)", i, "SO-00" + i);
        }
        // The limit of 10 is per bill entity; selecting two bills stays under it, so the progress
        // form is not opened.
        sql("INSERT INTO bos_billparameter (id, formid, showprogressrowcount) VALUES (1, 'demo_saleorder', 10)");

        // two templates in the template manage tool, the second one the default
        template(11L, "tpl_plain", "Sales order (plain)", "0");
        // Only template 12 is flagged as default. It is the one the manage tool's default lookup
        // returns when the user's print setting names no template.
        template(12L, "tpl_standard", "Sales order (standard)", "1");

        // the bill list with the first two bills selected
        ListShowParameter listParam = new ListShowParameter();
        listParam.setFormId("bos_list");
        listParam.setBillFormId("demo_saleorder");
        listParam.setCaption("Sales orders");
        ListView list = new ListView();
        // The page must be open before its list control can be looked up and given selected rows.
        list.openPage(listParam, null);
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        // Only bills 1 and 2 are selected, so bill 3 is in the list but never printed.
        for (long i = 1; i <= 2; i++) {
            ListSelectedRow row = new ListSelectedRow(i);
            row.setBillNo("SO-00" + i);
            selected.add(row);
        }
        ((BillList) list.getControl("billlistap")).setSelectedRows(selected);

        // Which forms, notifications and confirms appear depends on the operation's outcome; the
        // loops below print whatever the view recorded.
        OperationResult result = list.invokeOperation("printpreview");

        System.out.println("operation printpreview: " + (result.isSuccess() ? "success" : "failed"));
        for (FormShowParameter shown : list.getShownForms()) {
            System.out.println("form shown: " + shown.getFormId() + " " + shown.getOpenStyle().getShowType());
            for (Map.Entry<String, Object> p : shown.getCustomParams().entrySet()) {
                System.out.println("  " + p.getKey() + " = " + p.getValue());
            }
        }
        // what the preview page shows: the file the URL downloads
        for (FormShowParameter shown : list.getShownForms()) {
            String src = shown.getCustomParam("src");
            if (src != null) {
                // Takes the word characters after "taskId=" from the preview URL. If the URL has
                // no such part, the whole src is passed on unchanged.
                String taskId = src.replaceAll(".*taskId=(\\w+).*", "$1");
                // One attachment is printed per file the task produced. The files are read as
                // UTF-8 text.
                for (PrtTaskResult.Attach attach : PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach()) {
                    System.out.println("previewed file " + attach.getFileName() + ": "
                            + new String(Files.readAllBytes(Paths.get(attach.getFilePath())), StandardCharsets.UTF_8));
                }
            }
        }
        // A failed print usually surfaces here or as a confirm rather than as a shown form.
        list.getNotifications().forEach(n -> System.out.println("notification: " + n));
        list.getConfirms().forEach(c -> System.out.println("confirm: " + c.message));
    }

    private static void template(long id, String tplId, String name, String isDefault) {
        sql("INSERT INTO bos_print_meta (id, number, name, type) VALUES (?, ?, ?, 'B')", tplId, tplId, name);
        sql("INSERT INTO t_bas_printtplinfo (fid, fprinttplid, fbillformid, fnumber, fname, fenable, ftype, fisdefault, "
                + "fcreateorg) VALUES (?, ?, 'demo_saleorder', ?, ?, '1', 'B', ?, 100)", id, tplId, tplId, name, isDefault);
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }
}
