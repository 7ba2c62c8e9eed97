// Stand-in for the platform's listener of row clicks on a list control.
package kd.bos.list.events;

public interface ListRowClickListener {
    void listRowClick(ListRowClickEvent evt);
}
