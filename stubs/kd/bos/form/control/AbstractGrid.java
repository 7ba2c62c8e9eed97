// Stand-in for the platform's grid control base: the grid state the client reports (page, selection).
package kd.bos.form.control;

public class AbstractGrid extends Control {

	public static class GridState {
		private int currentPageIndex = 1;
		private int pageRows = 20;
		private int[] selectedRows = new int[0];

		/** One-based page index. */
		public int getCurrentPageIndex() { return currentPageIndex; }
		public void setCurrentPageIndex(int currentPageIndex) { this.currentPageIndex = currentPageIndex; }
		public int getPageRows() { return pageRows; }
		public void setPageRows(int pageRows) { this.pageRows = pageRows; }
		/** Zero-based indexes of the rows a person selected. */
		public int[] getSelectedRows() { return selectedRows; }
		public void setSelectedRows(int[] selectedRows) { this.selectedRows = selectedRows; }
	}
}
