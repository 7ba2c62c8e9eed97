// Stand-in for the platform's messages to print clients: keeps each message sent, as "<service number>:<type>".
package kd.bos.print.service.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrintClientMsgUtil {
    /** The messages sent to the print clients, in order. */
    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    public enum MsgType {
        S_PRINTER_CHANGE
    }

    public static void sendMsgToClient(String serviceN, MsgType msgType) {
        SENT.add(serviceN + ":" + msgType);
    }
}
