/*
 * Checks CloudPrinterDataUpgradeService, which, going by the assertions, copies each printer's
 * zh_CN name from t_bas_cloudprinter_l over fname in t_bas_cloudprinter. Each test resets TestKit,
 * seeds printers, runs upgrade() once and compares names() with the expected rows.
 */
package kd.bos.form.plugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.testkit.TestKit;

public class CloudPrinterDataUpgradeServiceTest {

    @Before
    public void setUp() {
        TestKit.reset();
    }

    private static String names() {
        // Renders the printers as "fid=fname;" in fid order, e.g. "1=old1;2=old2;".
        return DB.query(DBRoute.base, "select fid, fname from t_bas_cloudprinter order by fid", rs -> {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append(rs.getLong(1)).append('=').append(rs.getString(2)).append(';');
            }
            return sb.toString();
        });
    }

    private static UpgradeResult upgrade() {
        // The arguments are the same in every test; only the table data varies.
        return new CloudPrinterDataUpgradeService().afterExecuteSqlWithResult("1.0", "1", "base", "upgrade.sql");
    }

    @Test
    public void copiesTheZhCnNameOfEachPrinter() {
        TestKit.sql("insert into t_bas_cloudprinter (fid, fnumber, fname) values (1, 'p1', 'old1'), (2, 'p2', 'old2'), (3, 'p3', 'old3')");
        TestKit.sql("insert into t_bas_cloudprinter_l (fpkid, fid, flocaleid, fname) values"
                + " ('a', 1, 'zh_CN', '前台打印机'), ('b', 1, 'en_US', 'Front desk'), ('c', 2, 'zh_CN', '仓库打印机'), ('d', 3, 'en_US', 'Office')");

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        // A successful run still reports the level "warning".
        assertEquals("warning", result.getEl());
        // printer 3 has no zh_CN row and keeps its name
        assertEquals("1=前台打印机;2=仓库打印机;3=old3;", names());
    }

    @Test
    public void emptyTableIsASuccessWithNothingChanged() {
        // There is a printer but no language rows, so nothing is copied and the run is still a
        // success.
        TestKit.sql("insert into t_bas_cloudprinter (fid, fnumber, fname) values (1, 'p1', 'old1')");

        assertTrue(upgrade().isSuccess());
        assertEquals("1=old1;", names());
    }

    @Test
    public void aFailingQueryIsReportedAsFailure() {
        // Without the language table the query fails; the service returns a failed result with
        // error info instead of throwing.
        TestKit.sql("drop table t_bas_cloudprinter_l");

        UpgradeResult result = upgrade();

        assertFalse(result.isSuccess());
        assertNotNull(result.getErrorInfo());
    }
}
