package kd.bos.testkit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Shared test kit: a fresh stand-in database and a session.
 * Typical use in @Before: {@code TestKit.reset(); TestKit.session(1L, 100L); TestKit.sql("insert into ...", args);}
 */
public final class TestKit {
    private TestKit() {
    }

    /** Drops the database and builds it again from schema.sql; starts a new session (user 0, org 0, zh_CN). */
    public static void reset() {
        // The database is rebuilt before the context is replaced, so nothing from the previous
        // test's session or rows remains.
        StandInDatabase.reset();
        RequestContext.set(new RequestContext());
    }

    /** Sets the session's user and org (tenant "tenant", language zh_CN). */
    public static RequestContext session(long userId, long orgId) {
        return session(userId, orgId, "tenant", Lang.zh_CN);
    }

    public static RequestContext session(long userId, long orgId, String tenantId, Lang lang) {
        // After reset this is the fresh context, so the session values below apply to it.
        RequestContext ctx = RequestContext.getOrCreate();
        // The user id is kept as a string; getCurrUserId parses it back to a long.
        ctx.setUserId(String.valueOf(userId));
        ctx.setOrgId(orgId);
        ctx.setTenantId(tenantId);
        ctx.setLang(lang);
        return ctx;
    }

    /** Runs SQL on the stand-in database with bound values, e.g. test rows. */
    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    /** The values of the first row a query returns, as strings (empty when there is none). */
    public static List<String> row(String sql, Object... params) {
        // Only the first row is read; any further rows are ignored.
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<String> values = new ArrayList<>();
            if (rs.next()) {
                // JDBC columns count from 1, so the loop runs up to the column count inclusive.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getString(i));
                }
            }
            return values;
        });
    }

    /** The first column of all rows a query returns, joined by commas. */
    public static String column(String sql) {
        return DB.query(DBRoute.base, sql, new Object[0], rs -> {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                // The separator goes before every value but the first; a null value is appended as
                // "null".
                sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
            }
            return sb.toString();
        });
    }

    /** Creates a bill entity table: id, bill no, bill status, bill type, then moreColumns (e.g. "amount INT"). */
    public static void billTable(String table, String moreColumns) {
        sql("create table " + table + " (id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus CHAR(1),"
                + " billtype BIGINT, " + moreColumns + ")");
    }

    /** New templates of the bill form in the template manage tool: tpl[X], number T_[X], name "Tpl [X]"; A is the default. */
    public static void templates(String billFormId, String... letters) {
        for (String t : letters) {
            sql("insert into bos_print_meta (id, number, name) values (?, ?, ?)", "tpl" + t, "T_" + t, "Tpl " + t);
            // The fid is the character code of the first letter, e.g. "A" gives 65 and "B" gives
            // 66, so letters that start with the same character share a fid.
            sql("insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, fnumber, fisdefault)"
                    + " values (?, ?, ?, ?, ?)", (long) t.charAt(0), "tpl" + t, billFormId, "T_" + t, "A".equals(t) ? "1" : "0");
        }
    }

    /** The bill list of the bill form (caption may be null) opened by a person, with these bills selected. */
    public static ListView billList(String billFormId, String caption, long... pks) {
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_list");
        sp.setBillFormId(billFormId);
        sp.setCaption(caption);
        ListView view = new ListView();
        view.openPage(sp, null);
        select(view, pks);
        return view;
    }

    /** Selects these rows in the view's list control (billlistap); returns them, e.g. to give them numbers. */
    public static ListSelectedRowCollection select(AbstractFormView view, long... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        ((BillList) view.getControl("billlistap")).setSelectedRows(rows);
        return rows;
    }

    /** Opens the form with a plug-in that adds the return data of every child form closed to returned. */
    public static FormView openHost(String formId, List<Object> returned) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        FormView view = FormView.open(p);
        // The plug-in is added after the form opens, so it only records child forms closed from
        // then on.
        view.addPlugin(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                // A child closed without return data adds null.
                returned.add(e.getReturnData());
            }
        });
        return view;
    }
}
