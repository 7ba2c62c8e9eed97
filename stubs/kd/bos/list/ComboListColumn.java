// Stand-in for the platform's combo list column.
package kd.bos.list;

public class ComboListColumn extends ListColumn {
}
