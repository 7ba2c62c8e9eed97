// Stand-in for the platform's entity field tree: the entity and the fields of its table.
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.entity.EntityMetadata;

public class EntityMetadataUtil {

	/** A root node for the entity (text as given) with one child node per field. */
	public TreeNode getFieldList(EntityMetadata entityMeta, String text) {
		TreeNode root = new TreeNode("", entityMeta.getKey(), text);
		for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityMeta.getKey()).getProperties()) {
			root.addChild(new TreeNode(entityMeta.getKey(), entityMeta.getKey() + "." + p.getName(), p.getName()));
		}
		return root;
	}
}
