// Stand-in for the platform's mobile list view interface.
package kd.bos.list;

import kd.bos.form.IMobileView;

public interface IMobileListView extends IListView, IMobileView {
}
