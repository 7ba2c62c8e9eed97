// Stand-in for the platform's print micro-service: stopping a print task.
package kd.bos.mservice.print;

public interface BosPrintService {
    void stopPrint(String taskId);
}
