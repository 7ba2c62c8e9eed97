// Stand-in for the platform's org service: orgs and their tree per view are rows of bos_org_structure.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id",
                new QFilter[]{new QFilter("view.number", "=", viewNumber)}, "org.id")) {
            ids.add(row.getLong("org.id"));
        }
        return ids;
    }

    /** The top org (no parent) of the org structure, as a tree node with parent "" and its number as data. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        DynamicObject top = QueryServiceHelper.queryOne("bos_org_structure", "org.id,org.name,org.number,longnumber",
                new QFilter[]{new QFilter("parent", "is null", null)});
        if (top == null) {
            return null;
        }
        TreeNode root = new TreeNode("", top.getString("org.id"), top.getString("org.name"), top.getString("org.number"));
        root.setLongNumber(top.getString("longnumber"));
        return root;
    }
}
