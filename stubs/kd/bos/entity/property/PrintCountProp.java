// Stand-in for the platform's print count field of a bill (the column "printcount").
package kd.bos.entity.property;

public class PrintCountProp extends FieldProp {

    public PrintCountProp(String name) {
        super(name);
    }

    /** How a print is recorded: OPERATE counts one per print operation. */
    public enum PrintRecordModel {
        OPERATE
    }
}
