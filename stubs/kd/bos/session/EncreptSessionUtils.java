// Stand-in for the platform's session encryption of download URLs; this host has no session to add.
package kd.bos.session;

public class EncreptSessionUtils {

    public static String encryptSession(String url) {
        return url;
    }
}
