// Stand-in for the platform's delete operation: deletes the selected rows of the view's entity.
package kd.bos.entity.operate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.DefaultDynamicFormOperate;

public class Delete extends DefaultDynamicFormOperate {

    @Override
    protected OperationResult invokeOperation() {
        String[] table = storage(getEntityId());
        for (Object pk : getListSelectedData().getPrimaryKeyValues()) {
            DB.update(DBRoute.base, "delete from " + table[0] + " where " + table[1] + " = ?", new Object[] { pk });
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** Table and pk column of an entity: its own table, or for a view the table its id column is read from. */
    private static String[] storage(String entity) {
        String definition = DB.query(DBRoute.base, "select view_definition from information_schema.views where table_name = ?",
                new Object[] { entity.toLowerCase() }, rs -> rs.next() ? rs.getString(1) : null);
        if (definition == null) {
            return new String[] { entity, "id" };
        }
        Matcher id = Pattern.compile("\"(\\w+)\"\\.\"(\\w+)\" AS \"id\"").matcher(definition);
        if (!id.find()) {
            throw new IllegalStateException("view " + entity + " has no id column");
        }
        Matcher from = Pattern.compile("\"(\\w+)\" \"" + id.group(1) + "\"").matcher(definition);
        if (!from.find()) {
            throw new IllegalStateException("view " + entity + " has no table " + id.group(1));
        }
        return new String[] { from.group(1), id.group(2) };
    }
}
