// Stand-in for the platform's operation log entry built by an operation.
package kd.bos.log.api;

public class AppLogInfo extends OpLogAppInfo {
}
