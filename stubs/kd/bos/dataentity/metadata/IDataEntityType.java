// Stand-in of the host platform: an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
