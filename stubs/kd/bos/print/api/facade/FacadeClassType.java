// Stand-in for the kinds of print facades that can be registered.
package kd.bos.print.api.facade;

public enum FacadeClassType {
    PRINT_SERVICE
}
