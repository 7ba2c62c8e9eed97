// Stand-in for the platform's error code constants.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode reportHeadEmpty = new ErrorCode("bos.reportHeadEmpty", "report head is empty");
}
