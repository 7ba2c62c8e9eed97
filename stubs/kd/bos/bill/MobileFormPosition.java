// Stand-in for the platform's position of a mobile form on the screen.
package kd.bos.bill;

public enum MobileFormPosition {
    Middle
}
