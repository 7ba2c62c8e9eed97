package kd.bos.testkit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.lang.Lang;

/**
 * Shared test kit: a fresh stand-in database and a session.
 * Typical use in @Before: {@code TestKit.reset(); TestKit.session(1L, 100L); TestKit.sql("insert into ...", args);}
 */
public final class TestKit {
    private TestKit() {
    }

    /** Drops the database and builds it again from schema.sql; starts a new session (user 0, org 0, zh_CN). */
    public static void reset() {
        StandInDatabase.reset();
        RequestContext.set(new RequestContext());
    }

    /** Sets the session's user and org (tenant "tenant", language zh_CN). */
    public static RequestContext session(long userId, long orgId) {
        return session(userId, orgId, "tenant", Lang.zh_CN);
    }

    public static RequestContext session(long userId, long orgId, String tenantId, Lang lang) {
        RequestContext ctx = RequestContext.getOrCreate();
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
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<String> values = new ArrayList<>();
            if (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getString(i));
                }
            }
            return values;
        });
    }
}
