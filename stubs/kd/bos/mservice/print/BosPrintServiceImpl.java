// Stand-in for the platform's print micro-service: keeps the ids of the print tasks asked to stop.
package kd.bos.mservice.print;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BosPrintServiceImpl implements BosPrintService {
    private final Set<String> stopped = ConcurrentHashMap.newKeySet();

    @Override
    public void stopPrint(String taskId) {
        stopped.add(taskId);
    }

    public boolean isStopped(String taskId) {
        return stopped.contains(taskId);
    }
}
