// Stand-in for the platform's app information.
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() { return id; }
    public String getNumber() { return number; }
}
