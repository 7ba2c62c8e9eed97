// Stand-in for the platform's decimal list column.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
}
