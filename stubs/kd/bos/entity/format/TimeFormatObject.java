// Stand-in for the platform's user time format (read from the user's format JSON).
package kd.bos.entity.format;

public class TimeFormatObject {
}
