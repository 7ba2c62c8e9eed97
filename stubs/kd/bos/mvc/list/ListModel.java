// Stand-in for the platform's model of a list control: the data provider it reads its rows from.
package kd.bos.mvc.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ListModel {
    private ListDataProvider provider;
    private String entityId;

    public ListDataProvider getProvider() { return provider; }
    public void setProvider(ListDataProvider provider) { this.provider = provider; }

    public void setEntityId(String entityId) { this.entityId = entityId; }

    /** The entity type of the listed entity. */
    public MainEntityType getDataEntityType() { return EntityMetadataCache.getDataEntityType(entityId); }
}
