// Stand-in for the platform's parameters of a mobile list being opened.
package kd.bos.list;

import kd.bos.bill.MobileFormPosition;

public class MobileListShowParameter extends ListShowParameter {
    private MobileFormPosition position;

    public MobileFormPosition getPosition() { return position; }
    public void setPosition(MobileFormPosition position) { this.position = position; }
}
