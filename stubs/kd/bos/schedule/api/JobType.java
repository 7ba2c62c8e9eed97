// Stand-in for the platform's background job types.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
