// Stand-in for the platform's single-organisation mode helper (the stand-in runs with several organisations).
package kd.bos.form;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class SingleOrgContextHelper {
    /** With several organisations, report columns keep their organisation columns. */
    public static void createReportSingleOrgContext(List<AbstractReportColumn> columns) {
    }
}
