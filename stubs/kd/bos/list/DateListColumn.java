// Stand-in for the platform's date list column.
package kd.bos.list;

public class DateListColumn extends ListColumn {
}
