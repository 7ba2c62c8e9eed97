// Stand-in for the local print client's address on the user's machine.
package kd.bos.print.service.provider;

public class ClientScptServiceProvider {

    public static String getClientLocalServerUrl() {
        return System.getProperty("print.client.url", "http://localhost:1808");
    }
}
