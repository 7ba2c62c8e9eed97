// Stand-in for the platform's list view helper (column visibility bits).
package kd.bos.list;

public class ViewCommonUtil {
	/** Bit 1: list, bit 2: lookup list, bit 4: mobile list. */
	public static boolean getListColumnVisible(boolean isPc, boolean isLookup, int visible) {
		int bit = !isPc ? 4 : isLookup ? 2 : 1;
		return (visible & bit) != 0;
	}
}
