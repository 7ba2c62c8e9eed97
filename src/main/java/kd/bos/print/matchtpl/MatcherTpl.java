/*
 * A template id and type pair used as a map key in match results. Two instances with equal id and
 * type act as the same key.
 */
package kd.bos.print.matchtpl;

import java.util.Objects;

/**
 * 匹配到的模板（模板id与模板类型），作为映射的键
 */
public class MatcherTpl {
    private String tplId;
    private String tplType;

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }

    /**
     * Both fields are compared with Objects.equals, so null matches null; hashCode hashes the same
     * two fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MatcherTpl)) {
            return false;
        }
        MatcherTpl other = (MatcherTpl) o;
        return Objects.equals(tplId, other.tplId) && Objects.equals(tplType, other.tplType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tplId, tplType);
    }
}
