// Stand-in for the platform's main entity type (see EntityType).
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The main organisation field: the entity's "org" field when it has one. */
    public String getMainOrg() {
        return getAllFields().containsKey("org") ? "org" : null;
    }
}
