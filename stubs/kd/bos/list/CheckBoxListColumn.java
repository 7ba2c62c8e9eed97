// Stand-in for the platform's check-box list column.
package kd.bos.list;

public class CheckBoxListColumn extends ListColumn {
}
