// Stand-in for the platform's time list column.
package kd.bos.list;

public class TimeListColumn extends ListColumn {
}
