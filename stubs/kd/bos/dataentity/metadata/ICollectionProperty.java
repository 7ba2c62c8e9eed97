// Stand-in for the platform's collection (entry) property of an entity.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    Object getValueFast(Object dataEntity);
}
