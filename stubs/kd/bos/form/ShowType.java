// Stand-in for the platform's form show types.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, Floating, NonModal
}
