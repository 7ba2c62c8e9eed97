package kd.bos.form.plugin.print;

import static org.junit.Assert.assertEquals;

import java.util.List;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.testkit.TestKit;

/** User 7 of org 100; a bill entity with two bills and two new templates in the template manage tool, m1 the default. */
final class PrintSettingFixture {
    private PrintSettingFixture() {
    }

    static void setUp(String form) {
        // Each test starts from an empty database and a fresh session for user 7 in org 100.
        TestKit.reset();
        TestKit.session(7L, 100L);
        TestKit.billTable(form, "printcount INT");
        // printcount is the last column and starts at 0 for both bills.
        TestKit.sql("insert into " + form + " values (1, 'S001', 'C', 11, 0), (2, 'S002', 'C', 11, 0)");
        TestKit.sql("insert into bos_billparameter (id, formid, showprogressrowcount) values (1, ?, 10)", form);
        TestKit.sql("insert into bos_formmeta (id, number, name, entityid) values ('f1', ?, 'Bill', 'f1')", form);
        TestKit.sql("insert into bos_print_meta (id, number, name) values ('m1', 'n1', 'Tpl 1'), ('m2', 'n2', 'Tpl 2')");
        TestKit.sql("insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, fisdefault)"
                + " values (1, 'm1', ?, '1'), (2, 'm2', ?, '0')", form, form);
    }

    /** Runs the operation on the view and returns the form it opened last, which must be formId. */
    static AbstractFormView open(AbstractFormView view, String operation, String formId) {
        view.invokeOperation(operation);
        List<FormShowParameter> shown = view.getShownForms();
        // Takes the form opened last, so forms opened earlier on the view do not matter. The
        // assert fails if the operation opened a different form.
        FormShowParameter param = shown.get(shown.size() - 1);
        assertEquals(formId, param.getFormId());
        return (AbstractFormView) view.getView(param.getPageId());
    }
}
