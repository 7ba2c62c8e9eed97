// Stand-in for the platform's internal operation options.
package kd.bos.dataentity;

public class OperateOptionPrivate extends OperateOption {
}
