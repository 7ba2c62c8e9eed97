// Stand-in for the platform's entity metadata: an entity's fields are its table's columns, its primary key "id".
package kd.bos.entity;

import java.util.List;

import kd.bos.db.StandInDatabase;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PrintCountProp;

public class EntityMetadataCache {

    /**
     * Column "id" is the pk; a column x with quoted "x.*" columns beside it is a base data (reference) field, a
     * column printcount the print count field. Every entity is a bill; its bill number, status and type are the
     * billno, billstatus and billtype columns, blank where the table has none.
     */
    public static MainEntityType getDataEntityType(String entityName) {
        List<String> cols = StandInDatabase.columns(entityName);
        BillEntityType type = new BillEntityType(entityName);
        type.setBillNo(cols.contains("billno") ? "billno" : "");
        type.setBillStatus(cols.contains("billstatus") ? "billstatus" : "");
        type.setBillType(cols.contains("billtype") ? "billtype" : "");
        for (String c : cols) {
            if (c.indexOf('.') >= 0) {
                continue;
            }
            if ("id".equals(c)) {
                type.addProperty(new PKFieldProp(c));
            } else if (cols.stream().anyMatch(x -> x.startsWith(c + "."))) {
                type.addProperty(new BasedataProp(c));
                type.addReference(c, "");
            } else if ("printcount".equals(c)) {
                type.addProperty(new PrintCountProp(c));
            } else {
                type.addProperty(new FieldProp(c));
            }
        }
        return type;
    }
}
