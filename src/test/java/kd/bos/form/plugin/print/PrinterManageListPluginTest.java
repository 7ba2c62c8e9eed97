/*
 * Tests the cloud printer management list. setUp seeds three print services, S1 and S2 of type B
 * and S3 of type A, and one printer in each service's group. It then marks only S1's client as
 * running by adding it to the static PrintClientUtil.ONLINE_SERVICES set, which tearDown empties
 * again. Each test opens the list through openList with a filter and an order, and reads the
 * loaded rows back through statuses. The tests pin the derived client-status column, filtering and
 * sorting on it, and the client messages sent when printers are deleted.
 */
package kd.bos.form.plugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.util.PrintClientMsgUtil;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.testkit.TestKit;

public class PrinterManageListPluginTest {

    @Before
    public void setUp() {
        TestKit.reset();
        TestKit.session(1L, 100L);
        TestKit.sql("insert into bos_cloudprintservice (id, number, name, servicetype) values"
                + " (1, 'S1', 'Front desk', 'B'), (2, 'S2', 'Store', 'B'), (3, 'S3', 'Cloud', 'A')");
        // fgroupid ties each printer to a service id: p1 to S1, p2 to S2, p3 to S3.
        TestKit.sql("insert into t_bas_cloudprinter (fid, fnumber, fname, fgroupid) values"
                + " (11, 'p1', 'P1', 1), (12, 'p2', 'P2', 2), (13, 'p3', 'P3', 3)");
        // only the client of service S1 runs
        PrintClientUtil.ONLINE_SERVICES.add("S1");
        // SENT is a static list shared by every test, so it is emptied here and the delete test
        // sees only its own messages.
        PrintClientMsgUtil.SENT.clear();
    }

    @After
    public void tearDown() {
        PrintClientUtil.ONLINE_SERVICES.clear();
    }

    private static ListView openList(QFilter filter, String orderBy) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_cloudprintmanage");
        param.setBillFormId("bos_cloudprintmanage");
        // A null filter becomes an empty list. A given filter is copied into an ArrayList because
        // Arrays.asList is fixed-size, and clearingTheStatusFilterShowsAllRowsAgain calls clear()
        // on this list later.
        param.setListFilterParameter(new ListFilterParameter(filter == null ? new java.util.ArrayList<>()
                : new java.util.ArrayList<>(Arrays.asList(filter)), orderBy));
        ListView view = new ListView();
        view.openPage(param, null);
        return view;
    }

    private static String statuses(DynamicObjectCollection rows) {
        // Joins the rows as number=status pairs in load order, for example "p1=在线,p2=离线".
        return rows.stream().map(r -> r.getString("number") + "=" + r.getString("clientstatus")).collect(Collectors.joining(","));
    }

    @Test
    public void eachRowShowsTheClientStatusOfItsService() {
        ListView view = openList(null, "number");

        assertFalse(view.isVisible("btnnew"));
        // clientstatus is a blank field not backed by a table column, yet it must still offer
        // ordering and filtering.
        assertTrue(((ListColumn) view.getControl("clientstatus")).isBlankFieldCanOrderAndFilter());
        // service type A counts as online whatever its clients
        assertEquals("p1=在线,p2=离线,p3=在线", statuses(view.loadData(0, 10)));
    }

    @Test
    public void statusFilterAndSortApplyToTheFetchedPage() {
        // Filtering on status code B keeps only p2, the printer whose service client is not
        // running.
        ListView offline = openList(new QFilter("clientstatus", "in", Arrays.asList("B")), "number");
        assertEquals("p2=离线", statuses(offline.loadData(0, 10)));

        // Ascending by status puts offline p2 ahead of both online rows. Descending puts p2 last,
        // and number breaks the tie between p1 and p3.
        assertEquals("p2=离线,p1=在线,p3=在线", statuses(openList(null, "clientstatus asc").loadData(0, 10)));
        assertEquals("p1=在线,p3=在线,p2=离线", statuses(openList(null, "clientstatus desc,number").loadData(0, 10)));
        // the status order only sorts the page already fetched
        assertEquals("p2=离线,p1=在线", statuses(openList(null, "number,clientstatus asc").loadData(0, 2)));
    }

    @Test
    public void clearingTheStatusFilterShowsAllRowsAgain() {
        ListView view = openList(new QFilter("clientstatus", "in", Arrays.asList("B")), "number");
        // This first load runs with the filter. The filter list on the show parameter is then
        // cleared in place, and the next load shows all three rows again.
        view.loadData(0, 10);
        ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters().clear();
        assertEquals("p1=在线,p2=离线,p3=在线", statuses(view.loadData(0, 10)));
    }

    @Test
    public void deletingPrintersTellsTheClientsOfTheirServices() {
        ListView view = openList(null, "number");
        TestKit.select(view, 11L, 12L);

        // p1 and p2 are selected, so the delete removes the printers of services S1 and S2.
        assertTrue(view.invokeOperation("delete").isSuccess());

        // One S_PRINTER_CHANGE message goes to each affected service, in the order S1 then S2. S2
        // is still messaged even though its client is not marked as running.
        assertEquals(Arrays.asList("S1:S_PRINTER_CHANGE", "S2:S_PRINTER_CHANGE"), PrintClientMsgUtil.SENT);
        // Only p3 is left in the table.
        assertEquals(1, QueryServiceHelper.query("bos_cloudprintmanage", "id", null).size());
    }
}
