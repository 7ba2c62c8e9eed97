// Stand-in for the platform's mobile view marker interface.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
