// Stand-in for the print service's work description: its export types.
package kd.bos.print.api;

public class PrintWork {

    public enum EXP_TYPE {
        EXP_PDF("pdf"), EXP_XLS("xls"), EXP_CLIENT("client"), EXP_CLIENTPREVIEW("clientpreview"),
        EXP_MOBILEPREVIEW("mobilepreview"), EXP_SCPT("scpt"), EXP_ESCPOS_O("escpos_o");

        private final String code;

        EXP_TYPE(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
