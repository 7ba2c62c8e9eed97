// Stand-in for the platform's entity design metadata (a row of bos_formmeta read as an entity).
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
}
