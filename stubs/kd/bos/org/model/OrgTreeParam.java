// Stand-in for the platform's org tree query parameter.
package kd.bos.org.model;

import java.util.List;

public class OrgTreeParam {
    private List<Long> orgRangeList;

    public List<Long> getOrgRangeList() { return orgRangeList; }
    public void setOrgRangeList(List<Long> orgRangeList) { this.orgRangeList = orgRangeList; }
}
