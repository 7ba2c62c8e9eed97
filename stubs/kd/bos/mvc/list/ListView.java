// Stand-in for the platform's list view (see AbstractListView).
package kd.bos.mvc.list;

public class ListView extends AbstractListView {
}
