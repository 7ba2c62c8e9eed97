/*
 * Reads and writes the print-template control tables on the basedata route. t_bas_printtplinfo
 * holds each managed template's control strategy and creating org. t_bas_printtplinfousage holds
 * one row per template and use-org pair, with an fisassign flag. The allocate methods insert usage
 * rows for every requested template and org pair that is not yet stored, and the unallocate and
 * removeUsage methods delete them. The query methods turn usage rows into small maps with dataId,
 * useOrgId and createOrgId, and the permission methods combine the user's permitted orgs, usage
 * rows and globally controlled templates to decide which templates a user may print with or which
 * org trees to show.
 */
package kd.bos.template.orgctrl.service;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.template.orgctrl.utils.CtrlStrategy;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * 管理打印模板数据库操作服务
 *
 */
public class PrintTemplateDataService {

    /**
     * Shared by the three batch write methods, which log the underlying exception here before
     * rethrowing a KDException that carries only a localized message.
     */
    private static Log logger = LogFactory.getLog(PrintTemplateDataService.class);

    /**
     * 根据模板id修改管理打印模板基础表
     *
     * @param formId       模板id
     * @param createOrg    创建组织id
     * @param ctrlStrategy 控制策略
     */
    public static void updateByFormId(String formId, long createOrg, String ctrlStrategy) {
        // The placeholders bind in order to strategy, create org and template id, so the parameter
        // list must keep that order. Every info row whose fprinttplid equals formId is updated,
        // and none if nothing matches. Unlike batchUpdateCtrlStrategy, no cache entry is evicted
        // here.
        String sql = "update t_bas_printtplinfo set fctrlstrategy=?,fcreateorg =? where  fprinttplid =?";
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter("fctrlstrategy", Types.VARCHAR, ctrlStrategy));
        params.add(new SqlParameter("fcreateorg", Types.BIGINT, createOrg));
        params.add(new SqlParameter("fprinttplid", Types.VARCHAR, formId));
        DB.update(DBRoute.basedata, sql, params.toArray(new SqlParameter[0]));
    }

    /**
     * 插入新建模板数据
     *
     * @param tplId        模板formId
     * @param ctrlStrategy 模板策略
     * @param createOrgId  创建组织id
     */
    public static void addAllocateData(String tplId, String ctrlStrategy, Long createOrgId) {
        // Looks up the info row for the template so that its fid can become the usage row's
        // fdataid. When no info row exists, nothing is inserted and the method returns without
        // error.
        String selectSql = "select fid from t_bas_printtplinfo where fprinttplid =?";
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter("fprinttplid", Types.VARCHAR, tplId));
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, selectSql,
                params.toArray(new SqlParameter[0]))) {
            if (!dataSet.isEmpty()) {
                // Only the first row is read, so if several info rows share the same fprinttplid,
                // only one of them gets a usage row.
                long id = dataSet.next().getLong("fid");
                long pKey = ID.genLongId();
                // The new row makes the creating org its own use org with fisassign "0". This is
                // the shape that getAllocateDataByOrgCreate reads back: fuseorgid equals
                // fcreateorgid and the flag is "0".
                String insertSql = " insert into t_bas_printtplinfousage (fid,fuseorgid, fdataid, fctrlstrategy,fisassign,fcreateorgid) values(?, ?, ?, ?,?,?) ";
                Object[] param = new Object[]{pKey, createOrgId, id, ctrlStrategy, "0", createOrgId};
                DB.execute(DBRoute.basedata, insertSql, param);
            }
        }
    }

    /**
     * 查询启用的业务单元列表
     *
     * @param ids 业务单元id集合
     * @return 查询到的业务单元，id,name,parentid,number,isleaf,longnumber
     */
    public static List<Map<String, Object>> getOrg(List<Long> ids) {
        // A null or empty id list returns an immutable empty list without querying, so callers
        // must not add to the result.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        String fields = "id,org,org.id,parent,parent.id,isleaf,org.number,org.name,longnumber";
        QFilter filter = new QFilter("org.id", "in", ids);
        // Only structure rows of the view numbered "15" are read. getAllOrg elsewhere in this
        // class is passed the same number, so both org sources refer to the same view.
        QFilter viewFilter = new QFilter("view.number", "=", "15");
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org_structure", fields,
                new QFilter[]{filter, viewFilter});
        Iterator<DynamicObject> iterator = org.iterator();
        List<Map<String, Object>> orgNodes = new ArrayList<>(10);
        while (iterator.hasNext()) {
            DynamicObject temp = iterator.next();
            Map<String, Object> data = new HashMap<>(16);
            // Each map stores org.id as "id" and parent.id as "parentid", so callers link nodes by
            // org id and not by the structure row's own id.
            data.put("id", temp.getLong("org.id"));
            data.put("name", temp.getString("org.name"));
            data.put("number", temp.getString("org.number"));
            data.put("parentid", temp.getLong("parent.id"));
            // The leaf flag is stored as a Character, not a String or Boolean. Callers compare
            // String.valueOf of it with "0", so '0' reads as not a leaf and '1' reads as a leaf.
            data.put("isleaf", temp.getBoolean("isleaf") ? '1' : '0');
            data.put("longnumber", temp.getString("longnumber"));
            orgNodes.add(data);
        }
        return orgNodes;
    }

    /**
     * Builds a linked tree of the current user's permitted orgs and returns the list stored under
     * the empty parent key. That list holds the root node from getTreeRootNodeById, and its
     * descendants are attached through setChildren.
     */
    public static List<TreeNode> getAllUserPermOrgTreeRootList() {
        long userId = RequestContext.get().getCurrUserId();
        // 指定查询范围
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
        // With no permission result, an empty mutable list is returned before any org lookup.
        if (result == null) {
            return new ArrayList<>(0);
        }
        List<Long> orgIds;
        // All-org permission expands to every org in view "15". Otherwise only the explicitly
        // permitted org ids are used, both for the root lookup and for the node query.
        if (result.hasAllOrgPerm()) {
            orgIds = OrgUnitServiceHelper.getAllOrg("15");
        } else {
            orgIds = result.getHasPermOrgs();
        }
        // 查询到根节点
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgRangeList(orgIds);
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // Giving the root the parent id "" lets it live in the map under the "" key, which is the
        // key read for the return value.
        root.setParentid("");
        List<Map<String, Object>> org = getOrg(orgIds);
        // An empty org query returns an empty list even though a root node was already fetched.
        if (org.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<String, List<TreeNode>> treeNodesMap = new HashMap<>(org.size());
        //初始化根节点
        List<TreeNode> rootList = new ArrayList<>(1);
        rootList.add(root);
        treeNodesMap.put("", rootList);
        // First pass: groups new nodes by the string form of their parent id. For example, org 100
        // with parent 10 goes into the list under key "10". A permitted org whose id equals the
        // root id also gets its own node here, grouped under its own parent.
        for (Map<String, Object> data : org) {
            String nodeId = String.valueOf(data.get("id"));
            String parentId = String.valueOf(data.get("parentid"));
            String name = String.valueOf(data.get("name"));
            String number = String.valueOf(data.get("number"));
            TreeNode treeNode = new TreeNode(parentId, nodeId, name, number);
            treeNode.setLongNumber(String.valueOf(data.get("longnumber")));
            // The stored Character becomes "0" or "1" through String.valueOf. Only "0" gives
            // setLeaf(false).
            treeNode.setLeaf(!"0".equals(String.valueOf(data.get("isleaf"))));
            // The first node seen for a parent creates that parent's list, and later siblings are
            // appended to the same list object.
            if (treeNodesMap.containsKey(parentId)) {
                List<TreeNode> nodes = treeNodesMap.get(parentId);
                nodes.add(treeNode);
                treeNodesMap.put(parentId, nodes);
            } else {
                List<TreeNode> nodes = new ArrayList<>(10);
                nodes.add(treeNode);
                treeNodesMap.put(parentId, nodes);
            }
        }
        // Second pass: each node, including the root in the "" list, gets the list keyed by its
        // own id as its children, sorted by display text. A node with id "10" receives the "10"
        // list. A list whose parent id matches no node is never attached, so those orgs are not
        // reachable from the returned root list.
        for (Map.Entry<String, List<TreeNode>> entry : treeNodesMap.entrySet()) {
            for (TreeNode treeNode : entry.getValue()) {
                String id = treeNode.getId();
                List<TreeNode> children = treeNodesMap.get(id);
                if (children != null && !children.isEmpty()) {
                    // The sort changes the shared list in place, so the order is the same wherever
                    // the list is reached through the map.
                    children.sort(Comparator.comparing(TreeNode::getText));
                    treeNode.setChildren(children);
                }
            }
        }
        return treeNodesMap.get("");
    }

    /**
     * 获取有打印权限的业务单元树列表
     *
     * @return key1 树结构集合
     */
    public static Tuple<List<TreeNode>, Map<String, TreeNode>> getAllUserPermOrgTree() {
        // Returns a flat node list plus an id-to-node map rather than a linked tree. Parent ids
        // are adjusted so that nodes whose parent is not shown appear at the top level.
        long userId = RequestContext.get().getCurrUserId();
        // 指定查询范围
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
        // A null permission result falls through to the empty tuple at the end.
        if (result != null) {
            List<Long> orgIds;
            if (result.hasAllOrgPerm()) {
                orgIds = OrgUnitServiceHelper.getAllOrg("15");
            } else {
                orgIds = result.getHasPermOrgs();
            }
            // 查询到根节点
            OrgTreeParam param = new OrgTreeParam();
            param.setOrgRangeList(orgIds);
            TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
            root.setParentid("");
            // The root id is compared with every org id and parent id below, as plain strings.
            String rootId = root.getId();
            // 判断树的根节点是否在列表内
            boolean isHaveTopOrg = false;
            List<Map<String, Object>> org = getOrg(orgIds);
            if (!org.isEmpty()) {
                List<TreeNode> treeNodes = new ArrayList<>(org.size());
                List<TreeNode> unCheckTreeNodes = new ArrayList<>(10);
                Map<String, TreeNode> treeNodeMap = new HashMap<>(org.size());
                for (Map<String, Object> data : org) {
                    String nodeId = String.valueOf(data.get("id"));
                    String parentId = String.valueOf(data.get("parentid"));
                    TreeNode tn = new TreeNode(parentId, nodeId, String.valueOf(data.get("name")),
                            String.valueOf(data.get("number")));
                    tn.setLongNumber(String.valueOf(data.get("longnumber")));
                    tn.setLeaf(!"0".equals(String.valueOf(data.get("isleaf"))));
                    // When the root org is itself permitted, the existing root node is reused. Its
                    // number is stored as node data, its long number is copied, and the root goes
                    // into the map under its id. The freshly built node for that org is dropped.
                    if (rootId.equals(nodeId)) {
                        isHaveTopOrg = true;
                        root.setData(String.valueOf(data.get("number")));
                        root.setLongNumber(String.valueOf(data.get("longnumber")));
                        treeNodeMap.put(nodeId, root);
                    } else {
                        treeNodeMap.put(nodeId, tn);
                        // Direct children of the root are held back in their own list, so they can
                        // be placed ahead of the other nodes and re-parented later depending on
                        // whether the root was found.
                        if (rootId.equals(parentId)) {
                            unCheckTreeNodes.add(tn);
                        } else {
                            // A node whose parent is not among the permitted ids is given the
                            // parent id "", which makes it top-level. With permitted ids {10, 20},
                            // org 20 with parent 5 becomes top-level, while org 20 with parent 10
                            // keeps "10".
                            if (!orgIds.contains(Long.parseLong(parentId))) {
                                tn.setParentid("");
                            }
                            treeNodes.add(tn);
                        }
                    }
                }
                // If the root org is not permitted, its direct children lose their parent link and
                // become top-level.
                if (!isHaveTopOrg) {
                    for (TreeNode temp : unCheckTreeNodes) {
                        temp.setParentid("");
                    }
                }
                // Inserting at index i keeps the root's children in query order at the front of
                // the list. The root, when present, is then placed at index 0, so the final order
                // is: root, root's children, everything else.
                for (int i = 0; i < unCheckTreeNodes.size(); i++) {
                    treeNodes.add(i, unCheckTreeNodes.get(i));
                }
                if (isHaveTopOrg) {
                    treeNodes.add(0, root);
                }
                return new Tuple<>(treeNodes, treeNodeMap);

            }
        }
        // No permission result or no org rows gives an immutable empty list and map.
        return new Tuple<>(Collections.emptyList(), Collections.emptyMap());

    }

    /**
     * 批量取消分配
     *
     * @param params 要取消分配的数据
     */
    public static void batchUnAllocate(List<Object[]> params) {
        // Each array in params must bind fdataid first and fuseorgid second. A pair with no
        // matching row simply deletes nothing.
        String deleteSql = "delete from t_bas_printtplinfousage where fdataid= ? and fuseorgid = ?";
        // The batch runs inside a handle from TX.requiresNew, which the try-with-resources closes.
        // Any exception is logged with its cause and rethrown as a KDException whose localized
        // message is the only part the caller sees.
        try (TXHandle h = TX.requiresNew()) {
            DB.executeBatch(DBRoute.basedata, deleteSql, params);
        } catch (Exception e) {
            logger.error("批量取消分配数据异常。", e);
            throw new KDException(ResManager.loadKDString("批量取消分配数据异常。",
                    "PrintTemplateDataService_0", "bos-noteprint", new Object[0]));
        }
    }

    /**
     * 单独取消分配组织
     *
     * @param dataId   管理打印模板数据id
     * @param orgIds   业务单元
     */
    public static void singleUnAllocate(long dataId, List<Object> orgIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The data id is concatenated into the statement text as a long value. The org ids are
        // bound through appendIn, restricting the delete to one template and the listed orgs.
        sqlBuilder.append("delete from t_bas_printtplinfousage where fdataid= "+ dataId);
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fuseorgid", orgIds);
        // Uses the same TX.requiresNew handle and the same log-then-rethrow handling as
        // batchUnAllocate, including the same message key.
        try (TXHandle h = TX.requiresNew()) {
            DB.execute(DBRoute.basedata,sqlBuilder);
        } catch (Exception e) {
            logger.error("批量取消分配数据异常。", e);
            throw new KDException(ResManager.loadKDString("批量取消分配数据异常。",
                    "PrintTemplateDataService_0", "bos-noteprint", new Object[0]));
        }
    }

    /**
     * 批量分配
     *
     * @param dataIds 管理打印模板数据id
     * @param orgIds  业务单元
     */
    public static void batchAllocate(List<Long> dataIds, Set<Long> orgIds) {
        // Passes "1" as fisassign. This is the flag value that getAllocateDataIdByDataId filters
        // on.
        batchAllocate(dataIds, orgIds, "1");
    }

    /**
     * 批量分配(新)
     *
     * @param dataIds  管理打印模板数据id
     * @param orgIds   业务单元
     * @param isAssign 直接分派或间接分派
     */
    public static void batchAllocate(List<Long> dataIds, Set<Long> orgIds, String isAssign) {
        String insertSql = " insert into t_bas_printtplinfousage (fid,fuseorgid, fdataid, fctrlstrategy,fisassign,fcreateorgid) values(?,?, ?, ?, ?,?) ";
        QFilter[] qFilters;
        // When ConfigConstUtil.isNewTenantOfVersion(7) is true, templates of type "A" are left out
        // of dataMap. They then get no usage rows, because of the null check in the loop below.
        if (ConfigConstUtil.isNewTenantOfVersion(7)) {
            qFilters = new QFilter[] { new QFilter("id", "in", dataIds), new QFilter("type", "!=", "A")};
        }else{
            qFilters = new QFilter[] { new QFilter("id", "in", dataIds) };
        }
        // Reads each template's control strategy and create org once. These are copied into every
        // usage row inserted for that template.
        DynamicObjectCollection data = QueryServiceHelper.query("bos_manageprinttpl", "id,createorg.id,ctrlstrategy", qFilters);
        Iterator<DynamicObject> iterator = data.iterator();
        Map<Long, DynamicObject> dataMap = new HashMap<>(data.size());
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            dataMap.put(obj.getLong("id"), obj);
        }
        // Reads the pairs already stored for the requested orgs and templates, keyed as
        // "dataId_orgId". For example, template 5 and org 9 become "5_9", so the loop below skips
        // pairs that already exist instead of inserting duplicates.
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid from ");
        useRegQuery.append("t_bas_printtplinfousage");
        useRegQuery.append("  where ");
        useRegQuery.appendIn("fuseorgid", new ArrayList(orgIds));
        useRegQuery.append("  and ");
        useRegQuery.appendIn("fdataid", new ArrayList(dataIds));
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
            Set<String> currentDataKey = new HashSet<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                currentDataKey.add(row.getLong("fdataid") + "_" + row.getLong("fuseorgid"));
            }
            // Pre-generates one id for every possible pair. For example, 3 templates and 4 orgs
            // give 12 ids. Each inserted row polls one id, so the queue cannot run dry; ids for
            // skipped pairs go unused.
            long[] ids = ID.genLongIds(dataIds.size() * orgIds.size());
            Queue<Long> idsQueue = new LinkedList<>(CollectionUtils.arrayToList(ids));
            List<Object[]> paramsList = new ArrayList<>(10);
            for (Long dataId : dataIds) {
                for (Long orgId : orgIds) {
                    String key = dataId + "_" + orgId;
                    if (!currentDataKey.contains(key)) {
                        // obj is null when the template was filtered out above or does not exist;
                        // such an id is not allocated.
                        DynamicObject obj = dataMap.get(dataId);
                        if (obj == null) {
                            continue;
                        }
                        String ctrlStrategy = obj.getString("ctrlstrategy");
                        // A template without a stored strategy is allocated as GLOBAL.
                        if (StringUtils.isBlank(ctrlStrategy)) {
                            ctrlStrategy = CtrlStrategy.GLOBAL.getValue();
                        }
                        long createOrgId = obj.getLong("createorg.id");
                        // The array order must match the insert column list: fid, fuseorgid,
                        // fdataid, fctrlstrategy, fisassign, fcreateorgid. The create org always
                        // comes from the template, not from the target org.
                        Object[] params = new Object[]{idsQueue.poll(), orgId, dataId, ctrlStrategy, isAssign, createOrgId};
                        paramsList.add(params);
                    }
                }
            }
            try (TXHandle h = TX.requiresNew()) {
                // When every pair already exists or was skipped, no statement is sent.
                if (!CollectionUtils.isEmpty(paramsList)) {
                    DB.executeBatch(DBRoute.basedata, insertSql, paramsList);
                }
            } catch (Exception e) {
                logger.error("批量分配数据异常", e);
                throw new KDException(ResManager.loadKDString("批量分配数据异常。",
                        "PrintTemplateDataService_1", "bos-noteprint", new Object[0]));
            }
            // 批量更新缓存
            DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_bas_printtplinfo");
            // Cache entries for all requested template ids are evicted, including those that got
            // no new rows. If the insert failed, the exception above ends the method before this
            // point.
            cacheManager.removeByPrimaryKey(dataIds.toArray());
        }
    }

    /**
     * 根据使用组织查询分配数据，不包含创建组织==使用组织的数据
     *
     * @param orgIds 使用组织id集合
     * @return 分配到的数据
     */
    public static List<Map<String, Object>> getAllocateDataByUseOrg(List<Long> orgIds) {
        // Returns one map per usage row, so a template allocated to two of the given orgs appears
        // twice. The orgIds collection is copied into an ArrayList for appendIn.
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid from ");
        useRegQuery.append("t_bas_printtplinfousage");
        useRegQuery.append("  where ");
        useRegQuery.appendIn("fuseorgid", new ArrayList(orgIds));
        useRegQuery.append("  and  fuseorgid <> fcreateorgid ");
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
            List<Map<String, Object>> result = new ArrayList<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> data = new HashMap<>(4);
                data.put("dataId", row.getLong("fdataid"));
                data.put("useOrgId", row.getLong("fuseorgid"));
                data.put("createOrgId", row.getLong("fcreateorgid"));
                result.add(data);
            }
            return result;
        }
    }

    /**
     * 打印模板基础表信息
     *
     * @param ids 打印模板基础表id
     * @return 模板基础表数据 id,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name
     */
    public static Map<Long, DynamicObject> getPrintTemplateDataById(Set<Long> ids) {
        // Loads from bos_manageprinttpl with no type filter. Ids with no row are simply absent
        // from the returned map.
        DynamicObject[] data = BusinessDataServiceHelper.load("bos_manageprinttpl", "id,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, DynamicObject> dataMap = new HashMap<>(data.length);
        if (data != null && data.length > 0) {
            for (DynamicObject obj : data) {
                dataMap.put(obj.getLong("id"), obj);
            }
        }
        return dataMap;
    }

    /**
     * 打印模板基础表信息
     *
     * @param ids 打印模板基础表id
     * @return 模板基础表数据 id,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name
     */
    public static Map<Long, DynamicObject> getPrintTemplateDataById(Set<Long> ids,String entityNumber) {
        // A blank entity number falls back to bas_manageprinttpl.
        if (StringUtils.isBlank(entityNumber)){
            entityNumber = "bas_manageprinttpl";
        }
        DynamicObject[] data = BusinessDataServiceHelper.load(entityNumber, "id,type,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name",
                new QFilter[]{new QFilter("id", "in", ids)});
        if (data != null && data.length > 0) {
            Map<Long, DynamicObject> dataMap = new HashMap<>(data.length);
                for (DynamicObject obj : data) {
                    // The type decides which rows are kept. bos_manageprinttpl keeps only type
                    // "B", and bas_manageprinttpl keeps everything except "B". Any other entity
                    // number loads rows but keeps none, giving an empty mutable map.
                    if ("bos_manageprinttpl".equals(entityNumber) && "B".equals(obj.get("type"))) {
                        dataMap.put(obj.getLong("id"), obj);
                    }else if("bas_manageprinttpl".equals(entityNumber) && !"B".equals(obj.get("type"))){
                        dataMap.put(obj.getLong("id"), obj);
                    }
                }
            return dataMap;
        }
        // No loaded rows gives an immutable empty map.
        return Collections.emptyMap();
    }

    /**
     * 查询注册打印模板列表
     *
     * @param ids       管理打印模板id集合
     * @param billFormId 单据标识
     * @return 返回注册的模板信息
     */
    private static List<Map<String, Object>> getNewPrintTemplateByIdAndBillId(List<Long> ids, String billFormId) {
        // The bill and enable filters drop ids that belong to another bill or are disabled, so the
        // result can be shorter than ids.
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter billFilter = new QFilter("billformid", "=", PrintServiceHelper.getRealBillFormId(billFormId));
        QFilter statusFilter = new QFilter("enable", "=", "1");
        String selectFields = "id,isdefault,printtplid.number,printtplid.name,printtplid.id,type";
        DynamicObject[] data = BusinessDataServiceHelper.load("bos_manageprinttpl", selectFields,
                new QFilter[]{idFilter, billFilter, statusFilter});
        // Each map carries id, number, name, metaId and isDefault. The name is resolved through
        // getName so that a blank value falls back across locales.
        List<Map<String, Object>> result = new ArrayList<>(data.length);
        for (DynamicObject obj : data) {
            Map<String, Object> temp = new HashMap<>(16);
            temp.put("id", obj.getLong("id"));
            temp.put("number", obj.getString("printtplid.number"));
            temp.put("name", getName(obj, "printtplid.name"));
            temp.put("metaId", obj.getString("printtplid.id"));
            temp.put("isDefault", obj.get("isdefault"));
            result.add(temp);
        }
        return result;
    }

    /**
     * 查询组织的名称和number
     *
     * @param orgIds 组织ids
     * @return key1 组织id
     */
    public static Map<Long, DynamicObject> getUsageOrgById(List<Long> orgIds) {
        // Unlike getOrg, there is no view filter, so one org can match several structure rows.
        // HashMap.put keeps the last row read for each org id.
        String fields = "org.id,org.number,org.name";
        QFilter filter = new QFilter("org.id", "in", orgIds);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org_structure", fields,
                new QFilter[]{filter});
        Iterator<DynamicObject> iterator = org.iterator();
        Map<Long, DynamicObject> dataMap = new HashMap<>(org.size());
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            dataMap.put(obj.getLong("org.id"), obj);
        }
        return dataMap;
    }

    /**
     * 获取用户有打印权限的组织列表
     *
     * @return 有权限的组织列表
     */
    public static DynamicObjectCollection getAllUserPermOrg() {
        // Uses the current user id from the request context and delegates the org expansion and
        // query to getHasPermDynamicObjects.
        long userId = RequestContext.get().getCurrUserId();
        // 指定查询范围
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
        return getHasPermDynamicObjects(result);
    }

    /**
     * A non-blank appId for an app that is not an all-user app asks for permitted orgs scoped to
     * that app, form and permission item. Otherwise, as with a null appId, the user's general
     * permitted orgs are used. The user id is parsed from the string form in the request context.
     */
    private static HasPermOrgResult getAllUserPermOrg(String appId, String formId, String permItem) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult result = null;
        if (!StringUtils.isBlank(appId) && !BizAppServiceHelp.isAllUserApp(appId)) {
            result = PermissionServiceHelper.getAllPermOrgs(userId, "15", appId, formId, permItem);
        } else {
            // 指定查询范围
            result = PermissionServiceHelper.getUserHasPermOrgs(userId);
        }
        return result;
    }

    /**
     * All-org permission expands to every org in view "15". The matching bos_org rows are returned
     * with id and name, ordered by id.
     */
    private static DynamicObjectCollection getHasPermDynamicObjects(HasPermOrgResult result) {
        if (result != null) {
            List<Long> orgIds;

            if (result.hasAllOrgPerm()) {
                orgIds = OrgUnitServiceHelper.getAllOrg("15");
            } else {
                orgIds = result.getHasPermOrgs();
            }
            OrgTreeParam param = new OrgTreeParam();
            param.setOrgRangeList(orgIds);
            QFilter idsFilter = new QFilter("id", "in", orgIds);
            QFilter[] filters = {idsFilter};
            return QueryServiceHelper.query("bos_org", "id,name", filters, "id");
        }
        // A null permission result gives an empty, mutable collection.
        return new DynamicObjectCollection();
    }

    /**
     * 根据管理打印模板id获取管理打印模板策略信息
     *
     * @param ids 管理打印模板id
     * @return 打印模板策略集合和打印基础数据
     */
    public static Tuple<Set<String>, Map<Long, DynamicObject>> getTemplateDataCtrlStrategyById(List<Long> ids, String entityNumber) {
        // Duplicate ids are collapsed; the rows are read from entityNumber's templates.
        Set<Long> dataIds = new HashSet<>(ids);
        Map<Long, DynamicObject> data = getPrintTemplateDataById(dataIds, entityNumber);

        // Collects the distinct strategies of the found templates, counting a blank strategy as
        // GLOBAL. For example, one template with strategy s and one with none give {s, GLOBAL
        // value}, so a set size above one means mixed strategies.
        if (!data.isEmpty()) {
            Set<String> ctrlStrategy = new HashSet<>(10);
            for (Map.Entry<Long, DynamicObject> entry : data.entrySet()) {
                DynamicObject obj = entry.getValue();
                String strategy = obj.getString("ctrlstrategy");
                if (StringUtils.isNotBlank(strategy)) {
                    ctrlStrategy.add(strategy);
                } else {
                    ctrlStrategy.add(CtrlStrategy.GLOBAL.getValue());
                }
            }
            return new Tuple<>(ctrlStrategy, data);
        }
        // When none of the ids is found for that entity, the result is an immutable empty set and
        // an immutable empty map.
        return new Tuple<>(Collections.emptySet(), Collections.emptyMap());
    }

    /**
     * 根据分配数据id获取分配到的数据
     *
     * @param ids 分配数据id集合
     * @return 返回分配到的组织数据，key1 为数据id
     */
    public static Map<Long, Map<String, Object>> getAllocateDataByDataId(List<Long> ids) {
        // Reads every usage row of the given templates, including the assignment flag.
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid,fisassign from ");
        useRegQuery.append("t_bas_printtplinfousage");
        useRegQuery.append("  where ");
        useRegQuery.appendIn("fdataid", new ArrayList(ids));
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
            Map<Long, Map<String, Object>> result = new HashMap<>(16);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> data = new HashMap<>(4);
                Long dataId = row.getLong("fdataid");
                data.put("dataId", dataId);
                data.put("useOrgId", row.getLong("fuseorgid"));
                data.put("createOrgId", row.getLong("fcreateorgid"));
                data.put("isAssign", row.getString("fisassign"));
                // The result is keyed by template id, so a template with several usage rows keeps
                // only the last row read. Callers therefore see one use org per template.
                result.put(dataId, data);
            }
            return result;
        }
    }

    /**
     * 通过分配数据id获取 被分配的管理打印模板id
     *
     * @param ids 分配数据
     * @return 返回被分配的管理打印模板id集合
     */
    public static List<Long> getAllocateDataIdByDataId(List<Long> ids) {
        // Only rows with fisassign "1" are counted. The group by returns each template id once,
        // however many orgs it is assigned to.
        SqlParameter assignParameter = new SqlParameter("fisassign", Types.VARCHAR, "1");
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid from ");
        useRegQuery.append("t_bas_printtplinfousage");
        useRegQuery.append("  where ");
        useRegQuery.appendIn("fdataid", new ArrayList(ids));
        useRegQuery.append("  and  fisassign=? ", new Object[]{assignParameter});
        useRegQuery.append("group  by fdataid ");
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
            List<Long> result = new ArrayList<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long dataId = row.getLong("fdataid");
                result.add(dataId);
            }
            return result;
        }
    }

    /**
     * 批量修改控制策略
     *
     * @param dataIds     管理打印模板id集合
     * @param newStrategy 新的控制策略
     */
    public static void batchUpdateCtrlStrategy(List<Long> dataIds, String newStrategy) {
        // Sets the same strategy on every listed template's info row, matched by fid.
        SqlParameter parameter = new SqlParameter("fctrlstrategy", Types.VARCHAR, newStrategy);
        SqlBuilder updateSql = new SqlBuilder();
        updateSql.append("update t_bas_printtplinfo set fctrlstrategy =?", new Object[]{parameter});
        updateSql.append(" where ");
        updateSql.appendIn("fid", new ArrayList(dataIds));
        DB.update(DBRoute.basedata, updateSql);
        // 批量更新缓存
        DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_bas_printtplinfo");
        // Evicting the cached rows forces later loads of these templates to read the new strategy.
        cacheManager.removeByPrimaryKey(dataIds.toArray());
    }

    /**
     * 批量修改创建组织
     *
     * @param dataIds   管理打印模板id集合
     * @param createOrg 创建组织id
     */
    public static void batchUpdateCreateOrg(List<Long> dataIds, Long createOrg) {
        // Changes only fcreateorg in the info table. Usage rows keep their stored fcreateorgid,
        // and no cache entry is evicted here.
        SqlParameter parameter = new SqlParameter("fcreateorg", Types.BIGINT, createOrg);
        SqlBuilder updateSql = new SqlBuilder();
        updateSql.append("update t_bas_printtplinfo set fcreateorg =?", new Object[]{parameter});
        updateSql.append(" where ");
        updateSql.appendIn("fid", new ArrayList(dataIds));
        DB.update(DBRoute.basedata, updateSql);
    }

    /**
     * 获取使用组织=创建组织的数据
     *
     * @return 打印模板数据
     */
    public static List<Map<String, Object>> getAllocateDataByOrgCreate() {
        // Uses the login org from the request context. It reads only that org's own rows with
        // fisassign "0", which are the rows addAllocateData writes for a newly created template.
        Long loginOrgId = RequestContext.get().getOrgId();
        String selectSql = " select fdataid,fuseorgid,fcreateorgid from t_bas_printtplinfousage where fuseorgid= ? and fisassign= ? and  fuseorgid=fcreateorgid";
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter("fuseorgid", Types.BIGINT, loginOrgId));
        params.add(new SqlParameter("fisassign", Types.VARCHAR, "0"));
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, selectSql, params.toArray(new SqlParameter[0]))) {
            List<Map<String, Object>> result = new ArrayList<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> data = new HashMap<>(4);
                data.put("dataId", row.getLong("fdataid"));
                data.put("useOrgId", row.getLong("fuseorgid"));
                data.put("createOrgId", row.getLong("fcreateorgid"));
                result.add(data);
            }
            return result;
        }
    }

    /**
     * 获取最初的分配数据
     *
     * @param orgIds 本级组织id集合
     * @return 返回最初的分配数据
     */
    public static List<Map<String, Object>> getAllAllocateDataByUseOrg(List<Long> orgIds) {
        // A null or empty org list returns an immutable empty list. Unlike
        // getAllocateDataByUseOrg, rows where the use org equals the create org are included.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyList();
        }
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid from ");
        useRegQuery.append("t_bas_printtplinfousage");
        useRegQuery.append("  where ");
        useRegQuery.appendIn("fuseorgid", new ArrayList(orgIds));
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
            List<Map<String, Object>> result = new ArrayList<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> data = new HashMap<>(4);
                data.put("dataId", row.getLong("fdataid"));
                data.put("useOrgId", row.getLong("fuseorgid"));
                data.put("createOrgId", row.getLong("fcreateorgid"));
                result.add(data);
            }
            return result;
        }
    }

    /**
     * 获取用户有权限的的管理打印模板
     *
     * @param billFormId 单据标识
     * @param appId 应用id
     * @param excludeNew 是否排除新模板
     * @return 符合条件的管理打印模板
     */
    private static List<Map<String, Object>> getUserPermPrintTemplate(String billFormId, String appId,boolean excludeNew){
        // Delegates with includeBizType false, so the returned maps carry no bizType key.
        return getUserPermPrintTemplate(billFormId,appId,excludeNew,false);
    }

    private static List<Map<String, Object>> getUserPermPrintTemplate(String billFormId, String appId,boolean excludeNew,boolean includeBizType) {
        // The real bill form id is used both in the template filters and in the permission lookup
        // below.
        String realBillFormId = PrintServiceHelper.getRealBillFormId(billFormId);
        QFilter billFilter = new QFilter("billformid", "=", realBillFormId);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        boolean isNewTenant = ConfigConstUtil.isNewTenantOfVersion(7);
        QFilter[] qFilters;
        // As in batchAllocate, type "A" templates are excluded for tenants where
        // isNewTenantOfVersion(7) holds.
        if (isNewTenant) {
            qFilters = new QFilter[] { billFilter, statusFilter, new QFilter("type", "!=", "A") };
        }else{
            qFilters = new QFilter[] { billFilter, statusFilter };

        }
        String selectFields = "id,isdefault,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name,printtplid.id,type";
        DynamicObject[] dataArray = BusinessDataServiceHelper.load("bos_manageprinttpl", selectFields, qFilters);
        // With no enabled candidate template for the bill, permissions are never queried.
        if (dataArray == null || dataArray.length == 0) {
            return new ArrayList<>(0);
        }
        Object[] tplIds = Arrays.stream(dataArray).map(DataEntityBase::getPkValue).toArray();
        List<Object> blueToothTplIds = null;
        // Finds the candidates' print metas whose biztype is "1" and keeps the ids of the managed
        // templates pointing at them. These ids decide the bizType flag, "1" or "0", written into
        // each result map.
        if(includeBizType){
            Object[] printTplId = Arrays.stream(dataArray).map( m-> m.get("printtplid.id")).filter(Objects::nonNull).toArray();
            DynamicObject[] filterData = BusinessDataServiceHelper.load("bos_print_meta", "id", new QFilter[]{new QFilter("biztype", "=", "1"),new QFilter("id","in",printTplId)});
            printTplId = Arrays.stream(filterData).map(DataEntityBase::getPkValue).toArray();
            Object[] finalPrintTplId = printTplId;
            blueToothTplIds = Arrays.stream(dataArray).filter(f-> ArrayUtils.contains(finalPrintTplId,f.get("printtplid.id"))).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        }
        // 从模板使用组织表中获取到有权限的使用组织，过滤出有权限的模板id
        HasPermOrgResult hasPermOrgResult = getAllUserPermOrg(appId, realBillFormId, "4730fc9e000000ac");
        List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();
        Set<Long> hasPermTplIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("fdataid", "in", tplIds);
        // Without all-org permission, only usage rows of permitted orgs grant access to a
        // template.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            qFilter.and(new QFilter("fuseorgid", "in", orgIds));
        }
        // When the user has neither all-org permission nor any permitted org, the usage query is
        // skipped, so only global templates can pass.
        if (hasPermOrgResult.hasAllOrgPerm() || !CollectionUtils.isEmpty(orgIds)) {
            // 先查询到有权限的模板ID列表
            DynamicObjectCollection useInfos = ORM.create().query("bos_svc_printtplinfousage", "id, fdataid,fuseorgid,fcreateorgid", new QFilter[]{qFilter});
            for (DynamicObject useInfo : useInfos) {
                hasPermTplIds.add(useInfo.getLong("fdataid"));
            }
        }
        // 查询全局的模板
        QFilter billFilter1 = new QFilter("billformid", "=", realBillFormId);
        QFilter ctrlFilter1 = new QFilter("ctrlstrategy", "=", CtrlStrategy.GLOBAL.getValue());
        QFilter statusFilter1 = new QFilter("enable", "=", "1");
        DynamicObject[] globalTplArray = BusinessDataServiceHelper.load("bos_manageprinttpl", "id", isNewTenant ?new QFilter[] { ctrlFilter1, billFilter1, statusFilter1, new QFilter("type", "!=", "A") } : new QFilter[] { ctrlFilter1, billFilter1, statusFilter1 });
        if (globalTplArray != null && globalTplArray.length != 0) {
            Object[] pkIds = Arrays.stream(globalTplArray).map(DataEntityBase::getPkValue).toArray();
            for (Object pkId : pkIds) {
                if (pkId instanceof Long) {
                    hasPermTplIds.add((Long) pkId);
                }
            }
        }
        // 过滤有权限的模板
        List<Map<String, Object>> result = new ArrayList<>(dataArray.length);
        // Walks the candidates in load order and keeps those in the granted set. For example, a
        // template with a usage row for permitted org 3 passes, while a non-global template used
        // only by an unpermitted org does not.
        for(DynamicObject obj : dataArray){
            if (hasPermTplIds.contains(Long.parseLong(String.valueOf(obj.getPkValue())))){
                Map<String, Object> temp = new HashMap<>(16);
                // Type "B" templates are dropped when excludeNew is true. All other types always
                // pass, with the same map keys.
                if ("B".equals(obj.getString("type"))){
                    if (!excludeNew){
                        temp.put("id", obj.getLong("id"));
                        temp.put("number", obj.getString("printtplid.number"));
                        temp.put("name", getName(obj, "printtplid.name"));
                        temp.put("metaId", obj.getString("printtplid.id"));
                        temp.put("isDefault", obj.get("isdefault"));
                        temp.put("type", obj.getString("type"));
                        if(includeBizType){
                            temp.put("bizType",blueToothTplIds.contains(obj.getLong("id"))?"1":"0");
                        }
                        result.add(temp);
                    }
                } else {
                    temp.put("id", obj.getLong("id"));
                    temp.put("number", obj.getString("printtplid.number"));
                    temp.put("name", getName(obj, "printtplid.name"));
                    temp.put("metaId", obj.getString("printtplid.id"));
                    temp.put("isDefault", obj.get("isdefault"));
                    temp.put("type", obj.getString("type"));
                    if(includeBizType){
                        temp.put("bizType",blueToothTplIds.contains(obj.getLong("id"))?"1":"0");
                    }
                    result.add(temp);
                }
            }
        }
        return result;
    }

    /**
     * 获取用户有权限的所有管理打印模板
     *
     * @param billFormId 单据标识
     * @return 符合条件的管理打印模板
     */
    public static List<Map<String, Object>> getUserPermAllPrintTemplate(String billFormId) {
        // Calls the two-argument overload with a null appId, so the general permission lookup is
        // used.
        return getUserPermAllPrintTemplate(billFormId,null);
    }

    /**
     * 获取用户有权限的所有打印模板
     *
     * @param billFormId 单据标识
     * @return 符合条件的管理打印模板
     */
    public static List<Map<String, Object>> getUserPermAllPrintTemplate(String billFormId,String appId) {
        // Passes excludeNew as false, so both type "B" and other templates are returned.
        return getUserPermPrintTemplate(billFormId,appId,false);
    }

    /**
     * 获取用户有权限的所有打印模板
     *
     * @param billFormId 单据标识
     * @return 符合条件的管理打印模板
     */
    public static List<Map<String, Object>> getUserPermAllPrintTemplate(String billFormId,String appId,boolean includeBizType) {
        // Same as the two-argument form, but each map also gets bizType "1" or "0".
        return getUserPermPrintTemplate(billFormId,appId,false,includeBizType);
    }

    /**
     * 获取用户有权限的旧打印模板
     *
     * @param billFormId 单据标识
     * @return 符合条件的管理打印模板
     */
    public static List<Map<String, Object>> getUserPermOldPrintTemplate(String billFormId) {
        // Passes excludeNew as true, so type "B" templates are left out.
        return getUserPermPrintTemplate(billFormId,null,true);
    }

    /**
     * 获取用户有权限的旧打印模板
     *
     * @param billFormId 单据标识
     * @return 符合条件的管理打印模板
     */
    public static List<Map<String, Object>> getUserPermOldPrintTemplate(String billFormId,String appId) {
        // Same as the one-argument form, but with app-scoped permissions when appId names an app
        // that is not an all-user app.
        return getUserPermPrintTemplate(billFormId,appId,true);
    }

    /**
     * 打印模板基础表信息
     *
     * @param ids 打印模板基础表id
     * @return 模板数据 id,isv,name,number
     */
    public static List<Map<String, Object>> getPrintTemplateDataList(List<Long> ids) {
        // Loads bas_manageprinttpl rows and indexes them by printtplid.id. If two rows share one
        // printtplid, the later row wins in rawData.
        QFilter tplIdFilter = new QFilter("id", "in", ids);
        String selectFields = "id,isdefault,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name,printtplid.id";
        DynamicObject[] data = BusinessDataServiceHelper.load("bas_manageprinttpl", selectFields, new QFilter[]{tplIdFilter});
        List<String> tplIds = new ArrayList<>(10);
        Map<String, DynamicObject> rawData = new HashMap<>(16);
        if (data != null && data.length > 0) {
            for (DynamicObject obj : data) {
                String tplId = obj.getString("printtplid.id");
                tplIds.add(tplId);
                rawData.put(tplId, obj);
            }
        }
        if (!CollectionUtils.isEmpty(tplIds)) {
            List<Map<String, Object>> result = new ArrayList<>(10);
            QFilter idFilter = new QFilter("id", "in", tplIds);
            // Each returned map is built per meta row, so its "id" is the meta id string, not the
            // managed template id. Name and number come from the managed row with that meta id.
            DynamicObjectCollection metas = OldPrintTemplateUtil.query("id,isv", new QFilter[]{idFilter});
            if (!CollectionUtils.isEmpty(metas)) {
                for (DynamicObject meta : metas) {
                    Map<String, Object> temp = new HashMap<>(16);
                    temp.put("id", meta.getString("id"));
                    temp.put("isv", meta.get("isv"));
                    DynamicObject obj = rawData.get(meta.getString("id"));
                    temp.put("name", getName(obj, "printtplid.name"));
                    temp.put("number", obj.getString("printtplid.number"));
                    result.add(temp);
                }
                return result;
            }
        }
        // When no managed rows or no meta rows are found, an immutable empty list is returned.
        return Collections.emptyList();
    }

    public static List<Map<String, Object>> getPrintTemplateDataList(List<Long> ids,boolean isNew){
        // When isNew is true, bos_manageprinttpl and bos_print_meta are read instead. When false,
        // the call goes to the one-argument overload.
        if (isNew){
            // 打印模板基础表信息
            QFilter tplIdFilter = new QFilter("id", "in", ids);
            String selectFields = "id,isdefault,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name,printtplid.id";
            DynamicObject[] data = BusinessDataServiceHelper.load("bos_manageprinttpl", selectFields, new QFilter[]{tplIdFilter});
            List<String> tplIds = new ArrayList<>(10);
            Map<String, DynamicObject> rawData = new HashMap<>(16);
            if (data != null && data.length > 0) {
                for (DynamicObject obj : data) {
                    String tplId = obj.getString("printtplid.id");
                    tplIds.add(tplId);
                    rawData.put(tplId, obj);
                }
            }
            if (!CollectionUtils.isEmpty(tplIds)) {
                List<Map<String, Object>> result = new ArrayList<>(10);
                // 打印元数据信息
                QFilter idFilter = new QFilter("id", "in", tplIds);
                DynamicObjectCollection metas = QueryServiceHelper.query("bos_print_meta", "id,tpltype", new QFilter[]{idFilter});
                if (!CollectionUtils.isEmpty(metas)) {
                    for (DynamicObject meta : metas) {
                        Map<String, Object> temp = new HashMap<>(16);
                        temp.put("id", meta.getString("id"));
                        // The isv value is derived from tpltype: "1" maps to one fixed string, and
                        // any other value to a second fixed string.
                        if ("1".equals(meta.get("tpltype"))) {
                            temp.put("isv", "kingdee");
                        }else{
                            temp.put("isv", "unkonwn");
                        }
                        DynamicObject obj = rawData.get(meta.getString("id"));
                        temp.put("name", getName(obj, "printtplid.name"));
                        temp.put("number", obj.getString("printtplid.number"));
                        result.add(temp);
                    }
                    return result;
                }
            }
            return Collections.emptyList();
        }
        // The old-template path is shared with the one-argument overload.
        return getPrintTemplateDataList(ids);
    }

    /**
     * 获取新注册的打印模板数据
     *
     * @param billFormId 单据标识
     * @return 返回有权限的注册打印模板
     */
    public static List<Map<String, Object>> getNewPrintTemplateByBillId(String billFormId) {
        // Collects candidate template ids from two sources and then keeps only those that pass the
        // bill, enable and type "B" filters.
        Set<Long> dataIds = new HashSet<>(10);
        // With org isolation, templates allocated to any of the user's permitted orgs are
        // candidates, whatever their assignment flag.
        if (ParamUtils.isTemplateOrgIsolated()) {
            Set<Long> orgIds = new HashSet<>(10);
            DynamicObjectCollection org = PrintTemplateDataService.getAllUserPermOrg();

            for (DynamicObject obj : org) {
                Long orgId = obj.getLong("id");
                orgIds.add(orgId);
            }

            List<Map<String, Object>> allocateData = PrintTemplateDataService.getAllAllocateDataByUseOrg(new ArrayList<>(orgIds));
            if (!CollectionUtils.isEmpty(allocateData)) {
                for (Map<String, Object> map : allocateData) {
                    dataIds.add(Long.parseLong(map.get("dataId").toString()));
                }
            }
        }
        QFilter billFilter = new QFilter("billformid", "=", PrintServiceHelper.getRealBillFormId(billFormId));
        QFilter statusFilter = new QFilter("enable", "=", "1");
        QFilter typeFilter = new QFilter("type", "=", "B");
        DynamicObjectCollection data;
        // With org isolation, only GLOBAL templates are added from the bill. Without it, every
        // enabled type "B" template of the bill is added.
        if (ParamUtils.isTemplateOrgIsolated()) {
            QFilter ctrlFilter = new QFilter("ctrlstrategy", "=", CtrlStrategy.GLOBAL.getValue());
            data = QueryServiceHelper.query("bas_manageprinttpl", "id", new QFilter[]{ctrlFilter, billFilter, statusFilter, typeFilter});
        } else {
            data = QueryServiceHelper.query("bas_manageprinttpl", "id", new QFilter[]{billFilter, statusFilter, typeFilter});
        }
        if (!CollectionUtils.isEmpty(data)) {
            for (DynamicObject obj : data) {
                dataIds.add(obj.getLong("id"));
            }
        }
        QFilter idFilter = new QFilter("id", "in", dataIds);
        // Re-queries the collected ids against the same filters, so allocated ids from other
        // bills, disabled templates or other types are dropped.
        DynamicObjectCollection dataNew = QueryServiceHelper.query("bas_manageprinttpl", "id,type", new QFilter[]{idFilter, billFilter, statusFilter, typeFilter});
        List<Map<String, Object>> result = new ArrayList<>(dataNew.size());
        List<Long> newIds = new ArrayList<>(10);
        for (DynamicObject obj : dataNew) {
            if ("B".equals(obj.getString("type"))) {
                newIds.add(obj.getLong("id"));
            }
        }
        if (!CollectionUtils.isEmpty(newIds)) {
            // The final rows are read from bos_manageprinttpl with the same bill and enable
            // filters, and the resulting maps are appended in that query's order.
            List<Map<String, Object>> newTpl = PrintTemplateDataService.getNewPrintTemplateByIdAndBillId(newIds, billFormId);
            if (!CollectionUtils.isEmpty(newTpl)) {
                result.addAll(newTpl);
            }
        }
        return result;

    }

    /**
     * 取消间接分配数据
     *
     * @param ids       要取消分配的数据id
     * @param orgId     使用组织
     * @param assignFlag 分派标记
     */
    public static void removeUsage(List<Long> ids, Long orgId, String assignFlag) {
        // Deletes only rows that match all three conditions: one of the template ids, the given
        // assignment flag and the given use org. Rows of other orgs or with the other flag stay.
        SqlParameter orgParameter = new SqlParameter("fuseorgid", Types.BIGINT, orgId);
        SqlParameter assignParameter = new SqlParameter("fisassign", Types.VARCHAR, assignFlag);
        SqlBuilder sql = new SqlBuilder();
        sql.append(" delete from ");
        sql.append("t_bas_printtplinfousage");
        sql.append("  where ");
        sql.appendIn("fdataid", new ArrayList(ids));
        sql.append(" and  fisassign=?", new Object[]{assignParameter});
        sql.append(" and fuseorgid=?", new Object[]{orgParameter});
        // Runs through DB.execute directly, with no cache eviction.
        DB.execute(DBRoute.basedata, sql);
    }

    /**
     * 获取多语言字段值
     */
    public static String getName(DynamicObject obj, String key) {
        // Tries the plain string first. If it is blank, it tries the locale value for the current
        // language, then the "GLang" entry, then the Simplified Chinese value. If the field has no
        // locale string, the blank or null original value is returned.
        String name = obj.getString(key);
        if (StringUtils.isBlank(name)) {
            ILocaleString localeString = obj.getLocaleString(key);
            if (localeString != null) {
                name = localeString.getLocaleValue();
                if (StringUtils.isBlank(name)) {
                    name = localeString.get("GLang");
                    if (StringUtils.isBlank(name)) {
                        name = localeString.getLocaleValue_zh_CN();
                    }
                }
            }
        }
        return name;
    }

}
