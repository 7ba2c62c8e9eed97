// Stand-in for the platform's entity type of a query list (a query over several entities).
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name) {
        super(name);
    }
}
