// Stand-in for the platform's flex list column.
package kd.bos.list;

public class FlexListColumn extends ListColumn {
}
