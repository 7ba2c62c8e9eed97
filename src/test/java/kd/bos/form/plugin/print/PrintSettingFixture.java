package kd.bos.form.plugin.print;

import static org.junit.Assert.assertEquals;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.testkit.TestKit;

/** User 7 of org 100; a bill entity with two bills and two new templates in the template manage tool, m1 the default. */
final class PrintSettingFixture {
    private PrintSettingFixture() {
    }

    static void setUp(String form) {
        TestKit.reset();
        TestKit.session(7L, 100L);
        TestKit.sql("create table " + form + " (id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus CHAR(1),"
                + " billtype BIGINT, printcount INT)");
        TestKit.sql("insert into " + form + " values (1, 'S001', 'C', 11, 0), (2, 'S002', 'C', 11, 0)");
        TestKit.sql("insert into bos_billparameter (id, formid, showprogressrowcount) values (1, ?, 10)", form);
        TestKit.sql("insert into bos_formmeta (id, number, name, entityid) values ('f1', ?, 'Bill', 'f1')", form);
        TestKit.sql("insert into bos_print_meta (id, number, name) values ('m1', 'n1', 'Tpl 1'), ('m2', 'n2', 'Tpl 2')");
        TestKit.sql("insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, fisdefault)"
                + " values (1, 'm1', ?, '1'), (2, 'm2', ?, '0')", form, form);
    }

    /** The bill list opened by a person, with these bills selected. */
    static ListView list(String form, long... pks) {
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_list");
        sp.setBillFormId(form);
        ListView view = new ListView();
        view.openPage(sp, null);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        ((BillList) view.getControl("billlistap")).setSelectedRows(rows);
        return view;
    }

    /** Runs the operation on the view and returns the form it opened last, which must be formId. */
    static AbstractFormView open(AbstractFormView view, String operation, String formId) {
        view.invokeOperation(operation);
        List<FormShowParameter> shown = view.getShownForms();
        FormShowParameter param = shown.get(shown.size() - 1);
        assertEquals(formId, param.getFormId());
        return (AbstractFormView) view.getView(param.getPageId());
    }
}
