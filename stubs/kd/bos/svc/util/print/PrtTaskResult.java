// Stand-in for the stored result of a print task: its export type and the files it produced.
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

public class PrtTaskResult {
    private String taskId;
    private String extType;
    private final List<Attach> attach = new ArrayList<>();

    public PrtTaskResult(String taskId, String extType) {
        this.taskId = taskId;
        this.extType = extType;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getExtType() {
        return extType;
    }

    /** The number of print jobs (files) of the task, as the client counts them. */
    public String getServiceN() {
        return String.valueOf(attach.size());
    }

    /** Where the files are kept: this host keeps them on the local disk, no other disk type. */
    public String getDiskType() {
        return null;
    }

    public List<Attach> getAttach() {
        return attach;
    }

    public static class Attach {
        private String attachId;
        private String fileName;
        private String filePath;
        /** The page's width/height ratio: the renderer stand-in lays every page on A4 portrait (210 x 297 mm). */
        private String extParam = String.valueOf(210d / 297);

        public Attach(String attachId, String fileName, String filePath) {
            this.attachId = attachId;
            this.fileName = fileName;
            this.filePath = filePath;
        }

        public String getAttachId() {
            return attachId;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getExtParam() {
            return extParam;
        }
    }
}
